/*
 * Drives the mapping list scene through its controller and private fields. Mappings are stored
 * through app, and the app is restarted so the list loads them. The table's cells, selection and
 * items are then read on the JavaFX thread. Dialogs are awaited by their text and answered with
 * press, and a folder choice goes through the second change button and a combo box.
 */
package jp.veltaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.model.Content;
import jp.veltaria.bridge.controller.MappingListController;
import jp.veltaria.bridge.db.Mapping;
import jp.veltaria.bridge.def.AppScene;

import org.junit.jupiter.api.Test;

/**
 * Jobs 3, 4, 5 and 8: the mapping list with its folders and grey rows, the mapping dialog,
 * select all / delete / auto-sync, and reloading the SYNCNEL folders.
 */
class MappingListTest extends BridgeTestSupport {

    @Test
    void listLoadsTheFoldersAndGreysRowsWhoseFolderIsMissing() throws Exception {
        login();
        // Right after login the folder list holds at least these two roots; other folders may be
        // there too.
        assertTrue(folderPaths().containsAll(List.of("/マイボックス", "/共有フォルダ")));
        String local = Files.createTempDirectory("local").toString();
        store(local, "/マイボックス");
        // A local path under the temp folder that is never created.
        Mapping noLocal = store(local + "/gone", "/マイボックス");
        // nanoTime makes this server path unique, so no such folder exists.
        Mapping noServer = store(local, "/マイボックス/gone" + System.nanoTime());

        restart();
        waitForScene(AppScene.MAPPING_LIST);
        String grey = noLocal.mapping_id + " ローカルフォルダ," + noServer.mapping_id + " SYNCNELフォルダ";
        // The wait needs exactly three auto-sync cells, one per mapping, and exactly two grey
        // cells. The missing local folder greys the local column of noLocal, the missing server
        // folder greys the server column of noServer, and the valid mapping gets none.
        waitUntil(() -> cells().size() == 3 && grey.equals(fx(() -> table().lookupAll(".table-cell").stream()
                .map(c -> (TableCell<?, ?>) c).filter(c -> c.getTableRow().getItem() != null
                        && c.getStyle().contains("lightgray"))
                .map(c -> ((Mapping) c.getTableRow().getItem()).mapping_id + " " + c.getTableColumn().getText())
                .collect(Collectors.joining(",")))), 30);
    }

    @Test
    void mappingDialogReportsAFolderGoneAndStoresTheChosenOneAfterWarningThatItHoldsContents() throws Exception {
        login();
        Content gone = newServerFolder("gone" + System.nanoTime());
        Content folder = newServerFolder("full" + System.nanoTime());
        File file = Files.writeString(Files.createTempDirectory("f").resolve("a.txt"), "a").toFile();
        // The file makes the folder non-empty, which the dialog is expected to warn about.
        Veltaria.client().post_syncpoints_contents_body(SYNCPOINT_ID, folder.id, file, false, true).toBlocking().single();
        // the folders made after login show only once reloaded
        menu("SYNCNELフォルダ再読込");
        waitUntil(() -> folderPaths().contains(folder.content_path) && !app.isProgressVisible(), 30);
        // The folder is deleted only after the reload, so the list still offers it while the
        // server no longer has it.
        Veltaria.client().delete_syncpoints_contents(SYNCPOINT_ID, gone.id, true).toBlocking().single();
        Mapping mapping = new Mapping();
        mapping.local_path = Files.createTempDirectory("local").toString();

        // The dialog is opened with later, so this thread is free to wait for it and drive it.
        later(() -> controller().createMappingDialog(mapping));
        DialogPane dialog = waitForDialog("同期フォルダ設定");
        choose(dialog, gone.content_path);
        DialogPane error = waitForDialog("フォルダ情報の取得に失敗しました。");
        press(error, error.getButtonTypes().get(0));
        choose(dialog, folder.content_path);
        DialogPane warning = waitForDialog("選択したSYNCNELフォルダ内にコンテンツが存在します。");
        press(warning, warning.getButtonTypes().get(0));
        fx(() -> {
            ((CheckBox) dialog.lookup(".check-box")).setSelected(true);
            return null;
        });
        press(dialog, ButtonType.OK);

        waitUntil(() -> app.loadAllMappings().size() == 1, 30);
        Mapping s = app.loadAllMappings().get(0);
        // All six fields go into one assertion, so a mismatch shows every stored value at once.
        assertEquals(List.of(mapping.local_path, SYNCPOINT_ID, folder.id, folder.content_path, true, true),
                Arrays.asList(s.local_path, s.syncpoint_id, s.content_id, s.content_path, s.delete_server_content, s.scheduled));
    }

    @Test
    void editMenuSelectsAllAndDeletesAndTheCheckBoxTogglesAutoSync() throws Exception {
        login();
        String local = Files.createTempDirectory("local").toString();
        Mapping first = store(local, "/マイボックス");
        store(local, "/共有フォルダ");
        restart();
        waitForScene(AppScene.MAPPING_LIST);
        waitUntil(() -> cells().size() == 2, 30);

        TableCell<?, ?> cell = cells().stream()
                .filter(c -> ((Mapping) c.getTableRow().getItem()).mapping_id.equals(first.mapping_id)).findFirst().get();
        fx(() -> {
            // A synthetic primary click with count 1, no modifier or button flags and
            // stillSincePress true, so it counts as a click made without moving.
            cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, true, null));
            return null;
        });
        // Index 0 is expected to be the first stored mapping, and only its flag turns on.
        waitUntil(() -> app.loadAllMappings().get(0).scheduled, 30);
        assertFalse(app.loadAllMappings().get(1).scheduled);

        menu("すべてを選択");
        waitUntil(() -> fx(() -> table().getSelectionModel().getSelectedItems().size()) == 2, 30);
        menu("削除");
        press(waitForDialog("2 件の設定を削除してもよろしいですか？"), ButtonType.OK);
        // Waiting for fewer than two items is enough here; the next line requires both the store
        // and the table to be empty.
        waitUntil(() -> fx(() -> table().getItems().size()) < 2, 30);
        assertEquals(List.of(List.of(), List.of()), List.of(app.loadAllMappings(), fx(() -> table().getItems())));
    }

    private Mapping store(String localPath, String contentPath) {
        Mapping mapping = new Mapping();
        mapping.local_path = localPath;
        mapping.content_path = contentPath;
        // Only the two paths are set; the syncpoint and content ids stay unset.
        app.saveMapping(mapping);
        return mapping;
    }

    /** Chooses the folder through the SYNCNEL folder's "変更...". */
    @SuppressWarnings("unchecked")
    private void choose(DialogPane dialog, String path) {
        // skip(1) takes the second 変更... button in lookup order, the one of the server folder.
        later(() -> ((Button) dialog.lookupAll(".button").stream()
                .filter(b -> "変更...".equals(((Button) b).getText())).skip(1).findFirst().get()).fire());
        DialogPane choice = waitForDialog("アップロード先のSYNCNELフォルダを選択してください。");
        fx(() -> {
            ComboBox<Content> box = (ComboBox<Content>) choice.lookup(".combo-box");
            // The item is matched by content_path, and get() throws when that path is not offered.
            box.getSelectionModel().select(box.getItems().stream()
                    .filter(c -> path.equals(c.content_path)).findFirst().get());
            return null;
        });
        press(choice, ButtonType.OK);
    }

    /** The auto-sync cells of the mappings. */
    private List<TableCell<?, ?>> cells() {
        // Rows without an item are the table's empty filler rows, so they are left out.
        return fx(() -> table().lookupAll(".check-box-table-cell").stream().map(c -> (TableCell<?, ?>) c)
                .filter(c -> c.getTableRow().getItem() != null).collect(Collectors.toList()));
    }

    private List<String> folderPaths() {
        return fx(() -> ((List<Content>) field(controller(), "mFolderContentList")).stream()
                .map(c -> c.content_path).collect(Collectors.toList()));
    }

    private MappingListController controller() {
        // The cast assumes the mapping list scene is the current one.
        return (MappingListController) app.getCurrentController();
    }

    private TableView<Mapping> table() throws Exception {
        return field(controller(), "mMappingListView");
    }

}
