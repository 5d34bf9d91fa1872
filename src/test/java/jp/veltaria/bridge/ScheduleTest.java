package jp.veltaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.model.Content;
import jp.veltaria.bridge.controller.MappingListController;
import jp.veltaria.bridge.db.Mapping;
import jp.veltaria.bridge.def.AppScene;
import jp.veltaria.bridge.def.ScheduleType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 7: the timer of the mapping list syncs the auto-sync mappings, and only those, at the specified times.
 */
class ScheduleTest extends BridgeTestSupport {

    @TempDir
    Path tmp;

    private final List<Content> folders = new ArrayList<>();

    @AfterEach
    void deleteServerFolders() {
        folders.forEach(f -> Veltaria.client().delete_syncpoints_contents(f.syncpoint_id, f.id, true).toBlocking().single());
    }

    @Test
    void timerSyncsTheAutoSyncMappingsAtTheSpecifiedTimes() throws Exception {
        login();
        Content auto = mapping("auto", true);
        Content manual = mapping("manual", false);
        LocalTime now = LocalTime.now().withSecond(0).withNano(0);
        app.settings.scheduleType = ScheduleType.SPECIFIED;
        app.settings.specifiedTime1 = now;
        app.settings.specifiedTime2 = now.plusMinutes(1);
        fx(() -> {
            ((MappingListController) app.getCurrentController()).stopTimer();
            app.changeScene(AppScene.MAPPING_LIST);
            return null;
        });
        waitForScene(AppScene.MAPPING_LIST);
        MappingListController controller = (MappingListController) app.getCurrentController();

        // the first run is 30 s after the list loads
        waitUntil(() -> lastSync(auto) != null, 45);
        waitUntil(() -> fx(() -> !(Boolean) field(controller, "syncing")), 30);
        assertEquals(List.of("auto.txt"), serverContent(auto).children.stream().map(c -> c.title).toList());
        assertEquals(List.of(), serverContent(manual).children);
        assertNull(lastSync(manual));
    }

    /** A local folder holding NAME.txt mapped to a new SYNCNEL folder. */
    private Content mapping(String name, boolean scheduled) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve(name));
        Files.writeString(dir.resolve(name + ".txt"), name);
        Content folder = newServerFolder(name + "-" + System.nanoTime());
        folders.add(folder);
        Mapping mapping = new Mapping();
        mapping.local_path = dir.toString();
        mapping.syncpoint_id = folder.syncpoint_id;
        mapping.content_id = folder.id;
        mapping.content_path = folder.content_path;
        mapping.scheduled = scheduled;
        app.saveMapping(mapping);
        return folder;
    }

    private Date lastSync(Content folder) {
        return app.loadAllMappings().stream().filter(m -> m.content_id.equals(folder.id)).findAny().get().last_sync_dt;
    }

}
