/*
 * Runs the sync against real server folders. Each test writes a local tree under a JUnit temp
 * folder, logs in, creates fresh server folders and stores mappings. It then syncs, either by
 * showing the mapping list again and calling the controller as its Edit menu would, or by letting
 * the list's timer fire. Results are read back as the server folder's children and as the sorted
 * operation history. Every server folder made here is recorded and deleted after the test.
 */
package jp.veltaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.scene.control.TableView;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.bridge.controller.MappingListController;
import jp.veltaria.bridge.db.Mapping;
import jp.veltaria.bridge.def.AppScene;
import jp.veltaria.bridge.def.ScheduleType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6: sync now uploads the local tree into the SYNCNEL folder by its rules (unchanged, changed,
 * clash, exclusions, size limits, URL links, deleting what is gone locally) and writes the history.
 * Job 7: the timer of the mapping list syncs the auto-sync mappings, and only those, at the specified times.
 */
class SyncTest extends BridgeTestSupport {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    /**
     * Filled by folder(), and its server folders are deleted by deleteServerFolders after each
     * test.
     */
    private final List<Content> folders = new ArrayList<>();

    /**
     * Set by a listener that may run on any thread and read by the test thread, hence volatile;
     * once true, it stays true.
     */
    private volatile boolean refreshedOffFxThread;

    @AfterEach
    void deleteServerFolders() {
        // Blocks on each delete, so the folders are gone before the next test starts.
        folders.forEach(f -> Veltaria.client().delete_syncpoints_contents(f.syncpoint_id, f.id, true).toBlocking().single());
    }

    @Test
    void syncUploadsTheLocalTree() throws Exception {
        Path dir = tmp.resolve("local");
        write(dir.resolve("a.txt"), "alpha");
        write(dir.resolve("sub/b.txt"), "beta");
        login();
        Content folder = folder();
        map(dir, folder, false);
        sync();

        Content server = serverContent(folder);
        assertEquals(sha1(dir.resolve("a.txt")), child(server, "a.txt").body_sha1);
        assertEquals(sha1(dir.resolve("sub/b.txt")), child(child(server, "sub"), "b.txt").body_sha1);
        assertNotNull(app.loadAllMappings().get(0).last_sync_dt);
        // The folder sub gets its own UPLOAD row next to the two files, since rows are compared by
        // title only.
        assertEquals(List.of("UPLOAD 0 a.txt", "UPLOAD 0 b.txt", "UPLOAD 0 sub"), history());
    }

    @Test
    void syncSkipsUnchangedReplacesChangedAndTurnsAServerFileIntoTheLocalFolder() throws Exception {
        Path dir = tmp.resolve("local");
        write(dir.resolve("same.txt"), "same");
        write(dir.resolve("changed.txt"), "v1");
        write(dir.resolve("clash/inner.txt"), "inner");
        login();
        Content folder = folder();
        // A file named clash, written outside the local tree, goes onto the server where the local
        // tree has a folder of that name.
        post(folder, write(tmp.resolve("server/clash"), "a file"), false);
        map(dir, folder, false);
        sync();
        write(dir.resolve("changed.txt"), "v2");
        sync();

        Content server = serverContent(folder);
        assertEquals(sha1(dir.resolve("changed.txt")), child(server, "changed.txt").body_sha1);
        assertEquals(ContentType.FOLDER, child(server, "clash").content_type);
        assertEquals(sha1(dir.resolve("clash/inner.txt")), child(child(server, "clash"), "inner.txt").body_sha1);
        // Across the two syncs, same.txt is uploaded once and changed.txt twice.
        assertEquals(1, Collections.frequency(history(), "UPLOAD 0 same.txt"), history()::toString);
        assertEquals(2, Collections.frequency(history(), "UPLOAD 0 changed.txt"), history()::toString);
    }

    @Test
    void syncSkipsExcludedHiddenAndTooLargeFilesAndSendsLargeOnesThroughTheFileRepository() throws Exception {
        Path dir = tmp.resolve("local");
        write(dir.resolve("keep.txt"), "keep");
        write(dir.resolve("a.tmp"), "excluded by the first pattern");
        write(dir.resolve("~lock.txt"), "excluded by the last pattern");
        write(dir.resolve(".git/config"), "hidden");
        // 11 << 20 is 11534336 bytes; the next file is 1 << 20 plus 1, or 1048577 bytes, and only
        // that one is expected on the server.
        size(dir.resolve("big.bin"), 11 << 20);
        size(dir.resolve("mid.bin"), (1 << 20) + 1);
        login();
        // Set after login on the settings in memory; ~* excludes ~lock.txt, and .git is expected
        // to be left out as hidden.
        app.settings.excludePatterns = "*.tmp\n~*\n";
        Content folder = folder();
        map(dir, folder, false);
        sync();

        Content server = serverContent(folder);
        assertEquals(Set.of("keep.txt", "mid.bin"), titles(server));
        assertEquals(sha1(dir.resolve("mid.bin")), child(server, "mid.bin").body_sha1);
        assertEquals(List.of("UPLOAD 0 keep.txt", "UPLOAD 0 mid.bin"), history());
    }

    @Test
    void syncTurnsURLLinkFilesIntoURLContentsAndKeepsThem() throws Exception {
        Path dir = tmp.resolve("local");
        // An InternetShortcut file with CRLF line ends; its server content is expected to be
        // titled site, without the extension.
        write(dir.resolve("site.url"), "[InternetShortcut]\r\nURL=https://example.com/\r\n");
        write(dir.resolve("page.webloc"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">"
                + "<dict><key>URL</key><string>https://example.org/</string></dict></plist>");
        login();
        app.settings.urlLinkConvert = true;
        Content folder = folder();
        map(dir, folder, true);
        sync();
        // the second sync finds them unchanged and, though the mapping deletes what is gone locally, keeps them
        sync();

        Content server = serverContent(folder);
        assertEquals(Set.of("site", "page"), titles(server));
        assertEquals(ContentType.URL, child(server, "site").content_type);
        assertEquals("https://example.com/", child(server, "site").resource);
        assertEquals(ContentType.URL, child(server, "page").content_type);
        assertEquals("https://example.org/", child(server, "page").resource);
        // There is one UPLOAD per link across both syncs, so the second sync uploaded nothing.
        assertEquals(List.of("UPLOAD 0 page", "UPLOAD 0 site"), history());
    }

    @Test
    void syncDeletesServerContentsGoneLocallyOnlyWhenTheMappingSaysSo() throws Exception {
        Path dir = tmp.resolve("local");
        Path other = tmp.resolve("other");
        write(dir.resolve("keep.txt"), "keep");
        write(other.resolve("keep.txt"), "keep");
        Path gone = write(tmp.resolve("server/gone.txt"), "gone");
        login();
        Content folder = folder();
        Content kept = folder();
        post(folder, gone, false);
        // post returns the created folder, and inner.txt goes into it. The deletion of gonedir is
        // expected as a single row, with none for inner.txt.
        post(post(folder, tmp.resolve("server/gonedir"), true), write(tmp.resolve("server/inner.txt"), "inner"), false);
        // named like the deleted folder, but not in it
        post(folder, write(tmp.resolve("server/gonedir.txt"), "gone too"), false);
        // The same file also goes into the folder whose mapping does not delete, where it must
        // stay.
        post(kept, gone, false);
        map(dir, folder, true);
        map(other, kept, false);
        sync();

        assertEquals(Set.of("keep.txt"), titles(serverContent(folder)));
        assertEquals(Set.of("keep.txt", "gone.txt"), titles(serverContent(kept)));
        assertEquals(List.of("DELETE 0 gone.txt", "DELETE 0 gonedir", "DELETE 0 gonedir.txt"),
                history().stream().filter(h -> h.startsWith("DELETE")).collect(Collectors.toList()));
    }

    @Test
    void timerSyncsTheAutoSyncMappingsAtTheSpecifiedTimes() throws Exception {
        write(tmp.resolve("auto/auto.txt"), "auto");
        write(tmp.resolve("manual/manual.txt"), "manual");
        login();
        Content auto = folder();
        Content manual = folder();
        Mapping scheduled = map(tmp.resolve("auto"), auto, false);
        // The flag is set after map() stored the mapping, so the mapping is saved again.
        scheduled.scheduled = true;
        app.saveMapping(scheduled);
        map(tmp.resolve("manual"), manual, false);
        // The two times are now, cut to the minute, and one minute later, so the first run, 30 s
        // after the list loads, lands in one of those minutes. For example, now at 10:00:50 gives
        // 10:00 and 10:01, and a run at 10:01:20 lands in the second.
        LocalTime now = LocalTime.now().withSecond(0).withNano(0);
        app.settings.scheduleType = ScheduleType.SPECIFIED;
        app.settings.specifiedTime1 = now;
        app.settings.specifiedTime2 = now.plusMinutes(1);
        MappingListController controller = showList();

        // the first run is 30 s after the list loads
        waitUntil(() -> app.loadAllMappings().stream().anyMatch(m -> m.last_sync_dt != null), 45);
        // A last_sync_dt can be stored before the sync ends, so this also waits for the syncing
        // flag to drop.
        waitUntil(() -> fx(() -> !(Boolean) field(controller, "syncing")), 30);
        assertEquals(Set.of("auto.txt"), titles(serverContent(auto)));
        assertEquals(Set.of(), titles(serverContent(manual)));
        assertEquals(List.of("UPLOAD 0 auto.txt"), history());
    }

    private Content folder() {
        // nanoTime keeps the name unique on the server, and the folder is recorded for deletion
        // after the test.
        Content folder = newServerFolder("sync-" + System.nanoTime());
        folders.add(folder);
        return folder;
    }

    private Content post(Content parent, Path file, boolean folder) {
        // Blocks until the server answers and returns the first content of the reply, the one just
        // created.
        return Veltaria.client().post_syncpoints_contents_body(parent.syncpoint_id, parent.id, file.toFile(), folder, true)
                .toBlocking().single().entity.body.contents.get(0);
    }

    private Mapping map(Path dir, Content folder, boolean deleteServerContent) {
        Mapping mapping = new Mapping();
        mapping.local_path = dir.toString();
        mapping.syncpoint_id = folder.syncpoint_id;
        mapping.content_id = folder.id;
        mapping.content_path = folder.content_path;
        mapping.delete_server_content = deleteServerContent;
        app.saveMapping(mapping);
        return mapping;
    }

    /** Shows the mapping list afresh, selects all and syncs them now, as the Edit menu does. */
    private void sync() {
        MappingListController controller = showList();
        fx(() -> {
            controller.selectAllMappingsShortcut();
            TableView<Mapping> table = field(controller, "mMappingListView");
            // TableView.refresh() puts a key into the table's properties
            table.getProperties().addListener((MapChangeListener<Object, Object>) change ->
                    refreshedOffFxThread |= !Platform.isFxApplicationThread());
            // A copy of the selection is passed, so later selection changes do not alter the list
            // being synced.
            controller.syncNowShortcut(new ArrayList<>(table.getSelectionModel().getSelectedItems()));
            return null;
        });
        // Both the syncing flag and the progress indicator must be off, within 60 s.
        waitUntil(() -> fx(() -> !(Boolean) field(controller, "syncing") && !app.isProgressVisible()), 60);
        assertFalse(refreshedOffFxThread, "the mapping list was refreshed off the JavaFX thread");
    }

    /** Shows the mapping list afresh, with the stored mappings and settings. */
    private MappingListController showList() {
        // The old controller's timer is stopped before the scene changes, so it cannot start a
        // sync of its own.
        fx(() -> {
            ((MappingListController) app.getCurrentController()).stopTimer();
            app.changeScene(AppScene.MAPPING_LIST);
            return null;
        });
        waitForScene(AppScene.MAPPING_LIST);
        MappingListController controller = (MappingListController) app.getCurrentController();
        waitUntil(() -> fx(controller::isSelectAllMappingsAvailable), 30);
        return controller;
    }

    /** "OPERATION result title" of each history row, sorted. */
    private List<String> history() {
        // Sorting makes rows compare the same whatever order they were written in; UPLOAD 0 a.txt
        // sorts before UPLOAD 0 sub.
        return app.loadAllOperationHistory().stream().map(h -> h.operation + " " + h.result + " " + h.title)
                .sorted().collect(Collectors.toList());
    }

    private static Content child(Content parent, String title) {
        // A failed lookup throws an AssertionError that names the titles present.
        return parent.children.stream().filter(c -> c.title.equals(title)).findAny()
                .orElseThrow(() -> new AssertionError(title + " not in " + titles(parent)));
    }

    private static Set<String> titles(Content parent) {
        // A set, so order is ignored and duplicate titles count once.
        return parent.children.stream().map(c -> c.title).collect(Collectors.toSet());
    }

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private static void size(Path file, long length) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
            // Grows the file to the length without writing data; the added bytes' contents are
            // left undefined, and sha1 reads whatever is there.
            f.setLength(length);
        }
    }

    private static String sha1(Path file) throws IOException {
        // Lower-case hex SHA-1 of the whole file, read into memory at once, compared with the
        // server's body_sha1.
        return Hashing.sha1().hashBytes(Files.readAllBytes(file)).toString();
    }

}
