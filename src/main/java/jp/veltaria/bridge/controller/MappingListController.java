/*
 * Shows a JavaFX table of folder mappings, each pairing a local directory with a remote folder,
 * and uploads local files to that remote folder on demand or on a timer. initialize fetches
 * service parameters, fills the table from stored mappings and the folder picker list from stored
 * or freshly loaded folder contents, then starts a minute timer. Sync requests go into syncQueue,
 * and sync takes one mapping at a time. It checks the mapping's paths and remote folder, walks the
 * local tree into an ordered upload map and hands that map to a background Task. The Task uploads,
 * skips unchanged items, can delete server items that are missing locally, and ends through
 * syncNextOrFinish, which picks up the next queued mapping. Four per-syncpoint maps cache remote
 * contents by id, folder path and child ids; loadSyncpoints clears and rebuilds them, and the
 * upload code reads and extends them.
 */
package jp.veltaria.bridge.controller;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.def.URLType;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.ServiceParameters;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.api.response.SyncpointsContentsResponse;
import jp.veltaria.api.response.UsersSyncpointsResponse;
import jp.veltaria.api.util.FileNameUtils;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.bridge.MainApplication;
import jp.veltaria.bridge.db.Mapping;
import jp.veltaria.bridge.db.OperationHistory;
import jp.veltaria.bridge.def.ApiOperation;
import jp.veltaria.bridge.def.AppScene;
import jp.veltaria.bridge.def.ScheduleType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Members used here but not declared here, such as mApp, processErrorResponse, formatDate,
 * getContentPath and syncpointToContent, come from BaseContentController.
 */
public class MappingListController extends BaseContentController {

    private static final Log sLog = LogFactory.getLog(MappingListController.class);

    @FXML private TableView<Mapping> mMappingListView;

    /**
     * Backing list of the table; replaced wholesale from mApp.loadAllMappings() after each save,
     * shrunk by deleteMappings, and filtered for scheduled rows by the timer.
     */
    private final ObservableList<Mapping> mVisibleMappingList = FXCollections.observableArrayList();
    /**
     * Folder contents offered in the folder ChoiceDialog and searched by findFolderContentByPath
     * to gray out content-path cells; filled from the app's stored folder contents.
     */
    private final ObservableList<Content> mFolderContentList = FXCollections.observableArrayList();

    /**
     * Holds the server size limits read by listUploadFiles and startUpload; assigned only when
     * get_service_parameters succeeds in initialize.
     */
    private ServiceParameters service_parameters;

    /**
     * Syncpoints by id, rebuilt by loadSyncpoints; sync uses it to confirm that a mapping's
     * syncpoint still exists, and startUpload reads storage_available_size from it.
     */
    private final Map<String, Syncpoint> mSyncpointMap = new HashMap<>();
    /**
     * Per syncpoint: content id to Content, seeded with the root built by syncpointToContent and
     * extended by putContentMap and by successful uploads.
     */
    private final Map<String, Map<String, Content>> mSyncpointContentsMap = new HashMap<>();
    /**
     * Per syncpoint: folder content_path to folder id; startUpload uses it to resolve the parent
     * folder of nested entries by their server path.
     */
    private final Map<String, Map<String, String>> mSyncpointFolderMap = new HashMap<>();
    /**
     * Per syncpoint: folder id to the ids of its known children; startUpload searches it for a
     * same-titled sibling before uploading an entry.
     */
    private final Map<String, Map<String, Set<String>>> mSyncpointFolderChildrenMap = new HashMap<>();

    /**
     * Daemon timer created by startTimer and cancelled by stopTimer; the dialogs and the 401
     * handling stop it, and the dialogs restart it afterwards.
     */
    private Timer syncTimer;
    /**
     * True while a chain of queued mappings is being synced; only the synchronized sync and
     * syncNextOrFinish change it, so only one chain runs at a time.
     */
    private boolean syncing;
    /**
     * Pending mappings; a concurrent queue because the timer thread, the FX thread and the upload
     * worker all add to or poll it.
     */
    private final ConcurrentLinkedQueue<Mapping> syncQueue = new ConcurrentLinkedQueue<Mapping>();

    /**
     * Column id that handleMappingClicked checks to tell a click on the scheduled checkbox column
     * from clicks on other cells.
     */
    private static final String TABLE_COLUMN_ID_SCHEDULED = "scheduled";

    /**
     * Menu labels; FOLDER_MAPPING_MENU is also the mapping dialog title and DELETE_MAPPING_MENU
     * the delete confirmation title.
     */
    private static final String FOLDER_MAPPING_MENU = "同期フォルダ設定";
    private static final String OPEN_LOCAL_FOLDER_MENU = "ローカルフォルダを開く";
    private static final String CREATE_MAPPING_MENU = "同期設定作成";
    private static final String DELETE_MAPPING_MENU = "削除";
    private static final String SELECT_ALL_MAPPINGS_MENU = "すべてを選択";
    private static final String SYNC_NOW_MENU = "今すぐ同期";
    private static final String ENABLE_SCHEDULED_MENU = "自動同期する";
    private static final String DISABLE_SCHEDULED_MENU = "自動同期しない";

    /**
     * Schedules a check every 60 seconds, the first after 30 seconds, on a daemon timer thread;
     * each run decides from the current wall-clock minute whether to queue the scheduled mappings.
     */
    public synchronized void startTimer() {
        sLog.info("startTimer");
        syncTimer = new Timer(true);
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Seconds and nanos are zeroed so that equals can compare the minute with the
                // configured times; a configured time with nonzero seconds would never match.
                LocalTime now = LocalTime.now().withSecond(0).withNano(0);
                // REGULAR fires when (minute - 1) is a multiple of the interval; with interval 15
                // that is minutes 1, 16, 31 and 46. At minute 0, Java's % yields -1, so minute 0
                // never fires. SPECIFIED fires when the minute equals any of the six times; equals
                // with a null argument is false, so unset slots never match.
                if ((mApp.settings.scheduleType == ScheduleType.REGULAR
                        && mApp.settings.regularInterval != null
                        && (((now.getMinute() - 1) % mApp.settings.regularInterval) == 0))
                        || (mApp.settings.scheduleType == ScheduleType.SPECIFIED
                        && (now.equals(mApp.settings.specifiedTime1)
                            || now.equals(mApp.settings.specifiedTime2)
                            || now.equals(mApp.settings.specifiedTime3)
                            || now.equals(mApp.settings.specifiedTime4)
                            || now.equals(mApp.settings.specifiedTime5)
                            || now.equals(mApp.settings.specifiedTime6)))) {
                    // filtered gives a view of the table list that holds only rows with scheduled
                    // set; addToSyncQueue copies those not yet queued and starts syncing if it is
                    // idle.
                    addToSyncQueue(mVisibleMappingList.filtered(mapping -> mapping.scheduled));
                }
            }
        }, 30000, 60000);
    }

    /**
     * Cancels the timer and drops the reference; when no timer exists it does nothing.
     */
    public synchronized void stopTimer() {
        sLog.info("stopTimer");
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        sLog.trace("MappingList: initialize");
        super.initialize(location, resources);

        // The table is bound to mVisibleMappingList before any data arrives, so the later setAll
        // shows up without rebinding.
        initTableView();
        // Sync state is reset, and the queue is emptied so that nothing queued before
        // initialization gets synced.
        syncTimer = null;
        syncing = false;
        syncQueue.clear();

        // Mappings and folders load only after the service parameters arrive, because the upload
        // listing and upload steps read their size limits.
        Veltaria.client().get_service_parameters(false)
            .subscribe(r -> {
                // On an unsuccessful response only processErrorResponse runs; the table stays
                // empty and the timer is not started.
                if (!r.isSuccessful()) {
                    processErrorResponse(sLog, r, "get_service_parameters", mApp.session.server_url);
                    return;
                }
                service_parameters = r.entity.body;
                sLog.debug(String.format("%s parameters: %s", mApp.session.server_url, service_parameters));

                mVisibleMappingList.setAll(mApp.loadAllMappings());
                List<Content> contentList = mApp.loadAllFolderContents();
                // Cached folder contents avoid a server round trip. Only when the cache is empty
                // is the remote folder tree loaded, with progress shown until its callback runs.
                if (contentList.size() > 0) {
                    mFolderContentList.setAll(contentList);
                    refreshView();
                    mApp.hideProgressInUiThread();
                    // On both branches the timer starts only after the folder list is in place.
                    startTimer();
                } else {
                    mApp.showProgressInUiThread();
                    loadAllFolderContents(o -> {
                        refreshView();
                        mApp.hideProgressInUiThread();
                        startTimer();
                    });
                }
            },
            throwable -> {
                sLog.error("Error: service get_service_parameters", throwable);
                mApp.createAlertDialog(throwable).showAndWait();
            });
    }

    private void initTableView() {
        TableColumn<Mapping, Boolean> scheduledCol = new TableColumn<>();
        scheduledCol.setId(TABLE_COLUMN_ID_SCHEDULED);
        scheduledCol.setText("自動同期");
        scheduledCol.setMinWidth(70);
        // Each cell gets a fresh property holding a snapshot of scheduled, so the check box does
        // not write back to the Mapping. Toggling goes through handleMappingClicked and
        // toggleScheduled, and the following refresh redraws the cell.
        scheduledCol.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().scheduled));
        scheduledCol.setCellFactory(column -> new CheckBoxTableCell(null, null));

        TableColumn<Mapping, String> localPathCol = new TableColumn<>();
        localPathCol.setText("ローカルフォルダ");
        localPathCol.setMinWidth(320);
        localPathCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().local_path));
        localPathCol.setCellFactory(column -> new TableCell<Mapping, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // A local path that is not a readable directory gets a gray background. The else
                // branch resets the style, so a reused cell does not keep gray from an earlier
                // row.
                if (!empty && getLocalPathFile(item) == null) {
                    setStyle("-fx-alignment: center-left; -fx-background-color: lightgray;");
                } else {
                    setStyle("-fx-alignment: center-left;");
                }
                setText(item);
            }
        });

        TableColumn<Mapping, String> contentPathCol = new TableColumn<>();
        contentPathCol.setText("SYNCNELフォルダ");
        contentPathCol.setMinWidth(320);
        contentPathCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().content_path));
        contentPathCol.setCellFactory(column -> new TableCell<Mapping, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Gray marks a content path that matches no folder in mFolderContentList, for
                // example after a folder reload no longer lists it.
                if (!empty && findFolderContentByPath(item) == null) {
                    setStyle("-fx-alignment: center-left; -fx-background-color: lightgray;");
                } else {
                    setStyle("-fx-alignment: center-left;");
                }
                setText(item);
            }
        });

        TableColumn<Mapping, String> deleteCol = new TableColumn<>();
        deleteCol.setText("コンテンツを削除");
        deleteCol.setMinWidth(120);
        deleteCol.setStyle("-fx-alignment: center;");
        // The column shows する when delete_server_content is set and しない otherwise.
        deleteCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(
                cellData.getValue().delete_server_content ? "する" : "しない"));

        TableColumn<Mapping, String> lastSyncDtCol = new TableColumn<>();
        lastSyncDtCol.setText("最終同期日時");
        lastSyncDtCol.setMinWidth(180);
        lastSyncDtCol.setStyle("-fx-alignment: center-left;");
        // last_sync_dt is stamped in startUpload's finally block after each upload run, so it is
        // updated on the next redraw after a sync.
        lastSyncDtCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(
                formatDate(cellData.getValue().last_sync_dt)));

        mMappingListView.setRowFactory(param -> {
            TableRow<Mapping> row = new TableRow<>();
            // row.getItem() is read at click time, so a reused row reports the mapping it shows
            // then; it is null for empty rows.
            row.setOnMouseClicked(event -> handleMappingClicked(event, row.getItem()));
            ContextMenu menu = new ContextMenu();
            // One placeholder item; onShowing replaces the whole item list before the menu
            // appears.
            menu.getItems().add(new MenuItem());
            row.setContextMenu(menu);
            menu.setOnShowing(event -> {
                Mapping mapping = row.getItem();
                sLog.debug("ContextMenu: " + mapping);
                // An empty row offers mapping creation, plus select-all and delete of the current
                // selection when those apply, placed after a separator.
                if (mapping == null) {
                    menu.getItems().setAll(createMappingMenuItem(new Mapping()));
                    List<MenuItem> editItems = new ArrayList<>();
                    if (isSelectAllMappingsAvailable()) {
                        editItems.add(selectAllMappingsMenuItem());
                    }
                    if (isDeleteMappingsAvailable()) {
                        editItems.add(deleteMappingMenuItem(mMappingListView.getSelectionModel().getSelectedItems()));
                    }
                    if (!editItems.isEmpty()) {
                        menu.getItems().add(new SeparatorMenuItem());
                        menu.getItems().addAll(editItems);
                    }
                } else {
                    ObservableList<Mapping> mappings = mMappingListView.getSelectionModel().getSelectedItems();
                    // With several rows selected, the actions work on a copy of the selection, so
                    // later selection changes do not alter their target. Toggling is offered only
                    // when all selected rows share one scheduled value.
                    if (mappings != null && mappings.size() > 1) {
                        List<Mapping> mappingList = new ArrayList<>(mappings);
                        menu.getItems().setAll(
                            selectAllMappingsMenuItem(),
                            deleteMappingMenuItem(mappingList),
                            new SeparatorMenuItem(),
                            syncNowMenuItem(mappingList));
                        if (isToggleScheduledAvailable()) {
                            menu.getItems().addAll(
                                new SeparatorMenuItem(),
                                toggleScheduledItem(mappingList));
                        }
                    } else {
                        // Right-clicking a row while at most one row is selected selects that row,
                        // so the single-row actions match the row under the pointer.
                        mMappingListView.getSelectionModel().select(mapping);
                        menu.getItems().setAll(folderMappingMenuItem(mapping));
                        // The open-folder item appears only when a local path is set.
                        if (StringUtils.isNotBlank(mapping.local_path)) {
                            menu.getItems().add(openLocalFolderMenuItem(mapping));
                        }
                        menu.getItems().addAll(
                            new SeparatorMenuItem(),
                            selectAllMappingsMenuItem(),
                            deleteMappingMenuItem(Lists.newArrayList(mapping)),
                            new SeparatorMenuItem(),
                            syncNowMenuItem(Lists.newArrayList(mapping)),
                            new SeparatorMenuItem(),
                            toggleScheduledItem(Lists.newArrayList(mapping)));
                    }
                }
            });
            return row;
        });

        // Because the table is not editable, cells never write into Mapping objects; all changes
        // go through the dialog or toggleScheduled.
        mMappingListView.setEditable(false);
        mMappingListView.getColumns().addAll(
            scheduledCol,
            localPathCol,
            contentPathCol,
            deleteCol,
            lastSyncDtCol);
        // Multiple selection enables the multi-row context menu and the bulk delete, sync and
        // toggle actions.
        mMappingListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        mMappingListView.setItems(mVisibleMappingList);
        mMappingListView.refresh();
    }

    private MenuItem folderMappingMenuItem(Mapping mapping) {
        MenuItem item = new MenuItem(FOLDER_MAPPING_MENU);
        item.setOnAction((ActionEvent event) -> createMappingDialog(mapping));
        return item;
    }

    private MenuItem openLocalFolderMenuItem(Mapping mapping) {
        MenuItem item = new MenuItem(OPEN_LOCAL_FOLDER_MENU);
        item.setOnAction((ActionEvent event) -> {
            mApp.getHostServices().showDocument("file://" + mapping.local_path);
        });
        return item;
    }

    private MenuItem createMappingMenuItem(Mapping mapping) {
        MenuItem item = new MenuItem(CREATE_MAPPING_MENU);
        item.setOnAction((ActionEvent event) -> createMappingDialog(mapping));
        return item;
    }

    /**
     * Edits a copy of the mapping's paths and ids and changes and saves the original only on OK.
     * The timer is stopped while the dialog is open and restarted in the finally block once the
     * dialog returns a button.
     */
    public void createMappingDialog(Mapping mapping) {
        sLog.trace("createMappingDialog");

        stopTimer();
        mApp.showProgress(false);

        // Working copy: both choosers write here, so Cancel leaves the passed mapping untouched.
        Mapping tmp = new Mapping();
        tmp.local_path = mapping.local_path;
        tmp.content_path = mapping.content_path;
        tmp.syncpoint_id = mapping.syncpoint_id;
        tmp.content_id = mapping.content_id;

        final TextField local_path_field = new TextField(tmp.local_path);
        local_path_field.setMinWidth(360);
        local_path_field.setEditable(false);

        Button local_path_change = new Button("変更...");
        local_path_change.setOnAction((ActionEvent event) -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("アップロード元のフォルダを選択して下さい。");
            // The chooser starts in the current folder only when that path still exists as a
            // directory.
            if (StringUtils.isNotEmpty(local_path_field.getText())) {
                File localDir = new File(local_path_field.getText());
                if (localDir.isDirectory()) {
                    dirChooser.setInitialDirectory(localDir);
                }
            }
            File file = dirChooser.showDialog(mApp.getMainStage());
            // A cancelled choice, a non-directory or a folder the process cannot write leaves the
            // field and the copy unchanged.
            if (file == null || !file.isDirectory() || !file.canWrite()) {
                return;
            }
            String local_path = file.getAbsolutePath();
            local_path_field.setText(local_path);
            tmp.local_path = local_path;
        });

        final TextField content_path_field = new TextField(tmp.content_path);
        content_path_field.setMinWidth(360);
        content_path_field.setEditable(false);

        Button content_path_change = new Button("変更...");
        content_path_change.setOnAction((ActionEvent event) -> {
            // The choices come from the cached folder list. The folder stored in the working copy
            // is preselected when the app can load it by syncpoint and content id.
            ChoiceDialog<Content> dialog = new ChoiceDialog<>(null, mFolderContentList);
            dialog.setTitle("SYNCNELフォルダ選択");
            dialog.setHeaderText("アップロード先のSYNCNELフォルダを選択してください。");
            if (StringUtils.isNoneBlank(tmp.syncpoint_id, tmp.content_id)) {
                Content content = mApp.loadContent(tmp.syncpoint_id, tmp.content_id);
                if (content != null) {
                    dialog.setSelectedItem(content);
                }
            }
            dialog.showAndWait().ifPresent(content -> {
                if (content != null) {
                    // The chosen folder is fetched again from the server, so the stored path and
                    // ids come from current server state rather than from the cached entry.
                    Veltaria.client().get_syncpoints_contents(
                            content.syncpoint_id, content.id, false, false, true)
                        .subscribe(r -> {
                            if (!r.isSuccessful() || r.entity() == null) {
                                processErrorResponse(sLog, r, "get_syncpoints_contents",
                                        content.syncpoint_id + ":" + content.id, false);
                                showTemporaryAlert(Alert.AlertType.ERROR, "エラー",
                                        "フォルダ情報の取得に失敗しました。",
                                        "SYNCNELフォルダリストを更新して再度選択してください。");
                                return;
                            }
                            Content folder = null;
                            List<Content> contentList = r.entity().body.contents;
                            // Only a response holding exactly one content is applied; any other
                            // count leaves the fields as they were and shows no alert.
                            if (contentList != null && contentList.size() == 1) {
                                folder = contentList.get(0);
                                content_path_field.setText(folder.content_path);
                                tmp.content_path = folder.content_path;
                                tmp.syncpoint_id = folder.syncpoint_id;
                                tmp.content_id = folder.id;
                            }

                            // The warning appears only when the chosen folder differs from the
                            // mapping's saved one and already has children. With
                            // delete_server_content on, those existing items become candidates for
                            // deletion at the next sync.
                            if (folder != null && (!StringUtils.equals(folder.syncpoint_id, mapping.syncpoint_id)
                                    || !StringUtils.equals(folder.id, mapping.content_id))) {
                                if (folder.children != null && folder.children.size() > 0) {
                                    showTemporaryAlert(Alert.AlertType.WARNING, "SYNCNELフォルダ選択",
                                            "選択したSYNCNELフォルダ内にコンテンツが存在します。",
                                            "「ローカルフォルダにないサーバ上のコンテンツを削除する」がONになっている時は既存のコンテンツは削除されます。");
                                }
                            }
                        },
                        throwable -> showTemporaryAlert(Alert.AlertType.ERROR, "エラー",
                            "フォルダ情報の取得に失敗しました。",
                            "SYNCNELフォルダリストを更新して再度選択してください。"));
                }
            });
        });

        final CheckBox delete_server_content = new CheckBox("ローカルフォルダにないサーバ上のコンテンツを削除する");
        // New mappings, which have no mapping_id, start with the box unchecked; existing ones show
        // their stored flag.
        delete_server_content.setSelected(mapping.mapping_id != null && mapping.delete_server_content);

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(20, 20, 20, 20));
        gridPane.add(new Label("ローカルフォルダ"), 0, 0);
        gridPane.add(new HBox(10, local_path_field, local_path_change), 1, 0);
        gridPane.add(new Label("SYNCNELフォルダ"), 0, 1);
        gridPane.add(new HBox(10, content_path_field, content_path_change), 1, 1);
        gridPane.add(delete_server_content, 0, 2, 2, 1);

        Dialog dlg = mApp.createDialog(null, gridPane, ButtonType.OK, ButtonType.CANCEL);
        dlg.setTitle(FOLDER_MAPPING_MENU);
        Optional<ButtonType> result = dlg.showAndWait();
        // Only OK copies the working values into mapping. Any button result, including Cancel,
        // runs the finally block, which hides progress and restarts the timer.
        result.ifPresent(buttonType -> {
            try {
                if (buttonType != ButtonType.OK) {
                    return;
                }
                mapping.local_path = tmp.local_path;
                mapping.content_path = tmp.content_path;
                mapping.syncpoint_id = tmp.syncpoint_id;
                mapping.content_id = tmp.content_id;
                // A new mapping defaults to scheduled; an edited mapping keeps its current
                // scheduled flag.
                if (mapping.mapping_id == null) {
                    mapping.scheduled = true;
                }
                mapping.delete_server_content = delete_server_content.isSelected();
                mApp.saveMapping(mapping);
                // The table is reloaded from storage, so a new mapping appears with whatever
                // saveMapping assigned to it.
                mVisibleMappingList.setAll(mApp.loadAllMappings());
                refreshView();
            } finally {
                mApp.hideProgressInUiThread();
                startTimer();
            }
        });
    }

    /**
     * Builds an application-modal alert owned by the main stage with a single close button;
     * showAndWait blocks the caller until the alert is dismissed.
     */
    private void showTemporaryAlert(Alert.AlertType type, String title, String headerText, String contentText) {
        Alert alert = new Alert(type);
        alert.initOwner(mApp.getMainStage());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        alert.getButtonTypes().setAll(new ButtonType("閉じる", ButtonBar.ButtonData.OK_DONE));
        alert.showAndWait();
    }

    private MenuItem deleteMappingMenuItem(List<Mapping> mappings) {
        MenuItem item = new MenuItem(DELETE_MAPPING_MENU);
        item.setOnAction((ActionEvent event) -> createDeleteMappingDialog(mappings));
        return item;
    }

    /**
     * Keyboard route to deletion; it passes the live selection list, and deleteMappings copies
     * that list before removing rows.
     */
    public void deleteMappingsShortcut() {
        if (isDeleteMappingsAvailable()) {
            createDeleteMappingDialog(mMappingListView.getSelectionModel().getSelectedItems());
        }
    }

    public boolean isDeleteMappingsAvailable() {
        ObservableList<Mapping> selected = mMappingListView.getSelectionModel().getSelectedItems();
        return (selected != null && selected.size() > 0);
    }

    /**
     * An empty or null list returns before the timer is stopped. Otherwise the header shows a
     * count when there is more than one mapping, OK deletes, and the timer restarts for any
     * dismissal that yields a button.
     */
    private void createDeleteMappingDialog(List<Mapping> mappings) {
        sLog.trace("deleteMappingDialog: " + mappings.size());
        if (mappings == null || mappings.size() == 0) {
            return;
        }
        stopTimer();

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(DELETE_MAPPING_MENU);
        if (mappings.size() == 1) {
            alert.setHeaderText("削除してもよろしいですか？");
        } else {
            alert.setHeaderText(mappings.size() + " 件の設定を削除してもよろしいですか？");
        }
        alert.showAndWait()
            .ifPresent(buttonType -> {
                if (buttonType == ButtonType.OK) {
                    deleteMappings(mappings);
                }
                startTimer();
            });
    }

    private MenuItem selectAllMappingsMenuItem() {
        MenuItem item = new MenuItem(SELECT_ALL_MAPPINGS_MENU);
        item.setOnAction((ActionEvent event) -> selectAllMappingsShortcut());
        return item;
    }

    public void selectAllMappingsShortcut() {
        if (isSelectAllMappingsAvailable()) {
            mMappingListView.getSelectionModel().selectAll();
        }
    }

    public boolean isSelectAllMappingsAvailable() {
        return !mMappingListView.getItems().isEmpty();
    }

    private MenuItem syncNowMenuItem(List<Mapping> mappingList) {
        MenuItem item = new MenuItem(SYNC_NOW_MENU);
        item.setOnAction((ActionEvent event) -> syncNowShortcut(mappingList));
        return item;
    }

    /**
     * The list to sync is passed in and can differ from the selection, since the context menu
     * passes a copy or a single row. Queuing happens only while some row is selected.
     */
    public void syncNowShortcut(List<Mapping> mappingList) {
        if (isSyncNowAvailable()) {
            addToSyncQueue(mappingList);
        }
    }

    public boolean isSyncNowAvailable() {
        return !mMappingListView.getSelectionModel().getSelectedItems().isEmpty();
    }

    /**
     * The label follows the first mapping's flag. For several rows, the menu offers this item only
     * after isToggleScheduledAvailable confirms that all rows share that flag.
     */
    private MenuItem toggleScheduledItem(List<Mapping> mappingList) {
        MenuItem item = new MenuItem();
        if (mappingList.get(0).scheduled) {
            item.setText(DISABLE_SCHEDULED_MENU);
        } else {
            item.setText(ENABLE_SCHEDULED_MENU);
        }
        item.setOnAction((ActionEvent event) -> toggleScheduled(mappingList));
        return item;
    }

    /**
     * True for one selected row, or for several rows that all share a scheduled value; for example
     * [true, true] gives true and [true, false] gives false.
     */
    public boolean isToggleScheduledAvailable() {
        if (mMappingListView.getSelectionModel().getSelectedItems().isEmpty()) {
          return false;
        }
        List<Mapping> list = mMappingListView.getSelectionModel().getSelectedItems();
        if (list.size() == 1) {
            return true;
        }
        boolean scheduled = list.get(0).scheduled;
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).scheduled != scheduled) {
                return false;
            }
        }
        return true;
    }

    @FXML
    public void handleAddPressed(MouseEvent event) {
        sLog.trace("handleAppPressed");
        createMappingDialog(new Mapping());
    }

    @FXML
    public void handleReloadPressed(MouseEvent event) {
        // The timer stays stopped during the reload and restarts in the callback. If the syncpoint
        // request fails, loadAllFolderContents only hides progress, so the timer is not restarted.
        stopTimer();
        mApp.showProgressInUiThread();
        loadAllFolderContents(o -> {
            refreshView();
            mApp.hideProgressInUiThread();
            startTimer();
        });
    }

    /**
     * A single primary click on a cell of the scheduled column toggles that row. A double click
     * opens the mapping dialog for the first selected mapping, unless the row is empty or more
     * than one row is selected.
     */
    public void handleMappingClicked(MouseEvent event, Mapping row) {
        sLog.trace("handleContentClicked: " + row + ":" + event);
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 1) {
            // The click target itself must be a CheckBoxTableCell, and its column id must equal
            // TABLE_COLUMN_ID_SCHEDULED.
            if (row != null && event.getTarget() instanceof CheckBoxTableCell) {
                CheckBoxTableCell<Mapping, Boolean> cell = (CheckBoxTableCell) event.getTarget();
                if (StringUtils.equals(cell.getTableColumn().getId(), TABLE_COLUMN_ID_SCHEDULED)) {
                    toggleScheduled(Arrays.asList(row));
                }
            }
        } else if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            ObservableList<Mapping> mappings = mMappingListView.getSelectionModel().getSelectedItems();
            if (row == null || mappings != null && mappings.size() > 1) {
                return;
            }
            createMappingDialog(mappings.get(0));
        }
    }

    //
    // SYNCNELからSyncpoints, Contentsデータを読み込んでマップに格納する
    //

    private void loadAllFolderContents(Action1 callback) {
        // For each syncpoint the folder tree is fetched on the current thread and stored by
        // saveContents. After the syncpoint loop, mFolderContentList is replaced from the store
        // and the callback runs.
        loadSyncpoints(false, syncpoint -> {
            // The per-syncpoint result needs no handling here because saveContents has already
            // stored it; errors show an alert dialog.
            loadSyncpointsContentsFolderOnly(syncpoint.id, syncpoint.contents_root_id, true,
            schedules -> {},
            throwable -> {
                mApp.createAlertDialog(throwable).showAndWait();
            });
        },
        response -> {
            mFolderContentList.setAll(mApp.loadAllFolderContents());
            if (callback != null) {
                callback.call(null);
            }
        },
        throwable -> {
            // On error only progress is hidden; the callback is not called.
            mApp.hideProgressInUiThread();
        });
    }

    /**
     * Fetches the user's syncpoints. callbackOnSyncpoint runs once per non-null syncpoint while
     * the maps are rebuilt, and callbackOnNext runs once afterwards. On an unsuccessful response
     * neither runs and the maps are left as they were.
     */
    private void loadSyncpoints(boolean currentThread,
            Action1<Syncpoint> callbackOnSyncpoint,
            Action1<Response<UsersSyncpointsResponse>> callbackOnNext,
            Action1<Throwable> callbackOnError) {
        sLog.debug("loadSyncpoints");
        Veltaria.client().get_users_syncpoints(currentThread)
        .subscribe(r -> {
            if (!r.isSuccessful()) {
                processErrorResponse(sLog, r, "get_users_syncpoints", mApp.session.user_name, false);
                return;
            }

            // All four maps are cleared together so no stale entry survives in one of them.
            // Callers that need contents therefore load them again after this call, as sync does.
            mSyncpointMap.clear();
            mSyncpointContentsMap.clear();
            mSyncpointFolderMap.clear();
            mSyncpointFolderChildrenMap.clear();
            List<Syncpoint> syncpoints = r.entity().body.syncpoints;
            if (syncpoints != null) {
                // Stored syncpoints are replaced and all stored contents deleted before the maps
                // are re-seeded, so the persisted state matches the new list.
                mApp.clearAndSaveSyncpoints(syncpoints);
                mApp.deleteAllContents();
                syncpoints.stream()
                    .filter(s -> s != null)
                    .forEach(s -> {
                        mSyncpointMap.put(s.id, s);
                        mSyncpointContentsMap.put(s.id, new HashMap<>());
                        mSyncpointFolderMap.put(s.id, new HashMap<>());
                        mSyncpointFolderChildrenMap.put(s.id, new HashMap<>());
                        // The root entry lets findContent and putContentMap resolve the
                        // syncpoint's root id before any of its contents are loaded.
                        Content root = syncpointToContent(s);
                        mSyncpointContentsMap.get(s.id).put(root.id, root);
                        if (callbackOnSyncpoint != null) {
                            callbackOnSyncpoint.call(s);
                        }
                    });
            }
            if (callbackOnNext != null) {
                callbackOnNext.call(r);
            }
        },
        throwable -> {
            sLog.error("Error: get_users_syncpoints", throwable);
            if (callbackOnError != null) {
                callbackOnError.call(throwable);
            }
        });
    }

    /**
     * Fetches one content and merges it, with any children in the response, into the cache maps.
     * callbackOnNext gets that content, or null when the response did not hold exactly one.
     * Unsuccessful responses only reach processErrorResponse, and neither callback runs then.
     */
    private void loadSyncpointsContent(String syncpoint_id, String content_id, boolean currentThread,
            Action1<Content> callbackOnNext,
            Action1<Throwable> callbackOnError) {
        sLog.debug(String.format("loadSyncpointsContent: %s, %s", syncpoint_id, content_id));
        Veltaria.client().get_syncpoints_contents(syncpoint_id, content_id, currentThread)
        .subscribe(r -> {
            if (r.isSuccessful() && r.entity() != null) {
                Content content = null;
                List<Content> contentList = r.entity().body.contents;
                if (contentList != null && contentList.size() == 1) {
                    content = contentList.get(0);
                    putContentMap(content);
                }
                if (callbackOnNext != null) {
                    callbackOnNext.call(content);
                }
                return;
            } else {
                processErrorResponse(sLog, r, "get_syncpoints_contents",
                        syncpoint_id + ":" + content_id, false);
            }
        },
        throwable -> {
            sLog.error(String.format("Error occurred on loadSyncpointsContent: %s:%s", syncpoint_id, content_id), throwable);
            if (callbackOnError != null) {
                callbackOnError.call(throwable);
            }
        });
    }

    /**
     * Skips the request when either id is blank. Otherwise it fetches the folder tree and stores
     * it with all nested children through saveContents; it does not touch the in-memory maps.
     */
    private void loadSyncpointsContentsFolderOnly(String syncpoint_id, String content_id, boolean currentThread,
            Action1<List<Content>> callbackOnNext,
            Action1<Throwable> callbackOnError) {
        if (StringUtils.isAnyBlank(syncpoint_id, content_id)) {
            return;
        }

        sLog.debug(String.format("loadSyncpointsContentsResursively: %s:%s", syncpoint_id, content_id));
        Veltaria.client().get_syncpoints_contents(syncpoint_id, content_id, true, true, currentThread)
        .subscribe(r -> {
            if (r.isSuccessful() && r.entity() != null) {
                List<Content> contents = r.entity().body.contents;
                saveContents(contents);
                if (callbackOnNext != null) {
                    callbackOnNext.call(contents);
                }
                return;
            } else {
                processErrorResponse(sLog, r, "get_syncpoints_contents", String.format("%s:%s", syncpoint_id, content_id));
            }
        },
        throwable -> {
            sLog.error(String.format("Error: get_syncpoints_contents: %s:%s", syncpoint_id, content_id), throwable);
            if (callbackOnError != null) {
                callbackOnError.call(throwable);
            }
        });
    }

    /**
     * Depth-first save: each level is stored before its children, and a null or empty list ends
     * the recursion.
     */
    private void saveContents(List<Content> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        mApp.saveContents(list);
        list.stream().forEach(c -> {
            saveContents(c.children);
        });
    }

    /**
     * Pages through a folder's children: each request asks for up to limit items after since_id,
     * and a full page makes its last id the next since_id. With limit 1000 and 2500 children, the
     * pages hold 1000, 1000 and 500 items, and the short third page goes to callbackOnNext. The
     * child-id set collects all 2500 ids, while parent.children ends up holding only the last
     * page.
     */
    private void loadSyncpointsContentsChildren(String syncpoint_id, String content_id,
            String since_id, long limit, boolean currentThread,
            Action1<List<Content>> callbackOnNext,
            Action1<Throwable> callbackOnError) {
        if (StringUtils.isAnyBlank(syncpoint_id, content_id, since_id)) {
            return;
        }
        sLog.debug(String.format("loadSyncpointsContentsChildren: %s:%s:%s:%d",
                    syncpoint_id, content_id, since_id, limit));
        Veltaria.client().get_syncpoints_contents_children(syncpoint_id, content_id,
                since_id, limit, currentThread)
        .subscribe(r -> {
            if (r.isSuccessful() && r.entity() != null) {
                List<Content> contentList = r.entity().body.contents;
                if (contentList != null) {
                    // The parent must already be cached; startUpload loads it with
                    // loadSyncpointsContent before calling this method.
                    Content parent = findContent(syncpoint_id, content_id);
                    parent.children = contentList;
                    putContentMap(parent);

                    if (contentList.size() >= limit) {
                        String last_content_id = contentList.get(contentList.size() - 1).id;
                        loadSyncpointsContentsChildren(syncpoint_id, content_id,
                                last_content_id, limit, currentThread, callbackOnNext, callbackOnError);
                        return;
                    }
                }
                if (callbackOnNext != null) {
                    callbackOnNext.call(contentList);
                }
                return;
            } else {
                processErrorResponse(sLog, r, "get_syncpoints_contents_children",
                        String.format("%s:%s:%s:%d", syncpoint_id, content_id, since_id, limit), false);
            }
        },
        throwable -> {
            sLog.error(String.format("Error: get_syncpoints_contents_children: %s:%s:%s:%d",
                        syncpoint_id, content_id, since_id, limit), throwable);
            if (callbackOnError != null) {
                callbackOnError.call(throwable);
            }
        });
    }

    /**
     * Looks up the three maps of the content's syncpoint, which must already be present from
     * loadSyncpoints.
     */
    private void putContentMap(Content content) {
        if (content == null) {
            return;
        }
        Map<String, Content> contentMap = mSyncpointContentsMap.get(content.syncpoint_id);
        Map<String, String> folderMap = mSyncpointFolderMap.get(content.syncpoint_id);
        Map<String, Set<String>> folderChildrenMap = mSyncpointFolderChildrenMap.get(content.syncpoint_id);
        putContentMap(contentMap, folderMap, folderChildrenMap, content);
    }

    /**
     * Indexes a content by id. Folders and syncpoints are also indexed by path and by child ids,
     * with recursion into child folders so a whole tree enters the maps. Child sets are only added
     * to, so ids removed on the server stay until loadSyncpoints clears the maps. Non-folder
     * children are indexed by id only.
     */
    private void putContentMap(Map<String, Content> contentMap, Map<String, String> folderMap,
            Map<String, Set<String>> folderChildrenMap, Content content) {
        contentMap.put(content.id, content);
        if (content.content_type == ContentType.FOLDER
                || content.content_type == ContentType.SYNCPOINT) {
            folderMap.put(content.content_path, content.id);
            if (content.children != null) {
                if (!folderChildrenMap.containsKey(content.id)) {
                    folderChildrenMap.put(content.id, new HashSet<>());
                }
                Set<String> children = folderChildrenMap.get(content.id);
                content.children.forEach(c -> {
                    contentMap.put(c.id, c);
                    children.add(c.id);
                    if (c.content_type == ContentType.FOLDER) {
                        putContentMap(contentMap, folderMap, folderChildrenMap, c);
                    }
                });
            }
        }
    }

    //
    // ローカルフォルダと同期設定の整合性をチェックする
    //

    public void refreshView() {
        refreshView(null);
    }

    /**
     * Redrawing makes each cell re-run its path checks and styles; the optional callback runs
     * later on the FX thread.
     */
    private void refreshView(Action1<Object> callback) {
        sLog.trace("refreshView");
        mMappingListView.refresh();
        if (callback != null) {
            Platform.runLater(() -> {
                callback.call(null);
            });
        }
    }

    /**
     * A mapping is valid when its local path is a readable directory and its content path matches
     * a cached folder, the same checks that gray out table cells.
     */
    private boolean isValidMapping(Mapping mapping) {
        return isValidLocalPath(mapping.local_path) && isValidContentPath(mapping.content_path);
    }

    private boolean isValidLocalPath(String local_path) {
        return getLocalPathFile(local_path) != null;
    }

    /**
     * Returns null for blank paths, non-directories and unreadable directories; callers treat null
     * as invalid.
     */
    private File getLocalPathFile(String local_path) {
        if (StringUtils.isBlank(local_path)) {
            return null;
        }
        File file = new File(local_path);
        return file.isDirectory() && file.canRead() ? file : null;
    }

    private boolean isValidContentPath(String content_path) {
        return findFolderContentByPath(content_path) != null;
    }

    //
    // 同期設定を削除する
    //

    private void deleteMappings(List<Mapping> list) {
        // Works on a copy because list may be the table's live selection, which shrinks as rows
        // are removed from mVisibleMappingList.
        sLog.info("deleteMappings: " + list.size());
        new ArrayList<>(list).stream().forEach(mapping -> {
            mApp.deleteMapping(mapping);
            mVisibleMappingList.remove(mapping);
        });
    }

    //
    // 同期する
    //

    private void toggleScheduled(List<Mapping> list) {
        // Each mapping's flag is flipped on its own, so a mixed list would invert each item rather
        // than set one value; the menus pass one row or a uniform list. Every change is saved
        // before the table is refreshed.
        sLog.info(String.format("toggleScheduled: %s %d", !list.get(0).scheduled, list.size()));
        list.stream().forEach(mapping -> {
            mapping.scheduled = !mapping.scheduled;
            mApp.saveMapping(mapping);
        });
        refreshView();
    }

    /**
     * Adds mappings not already queued, with contains and therefore Mapping equality deciding
     * duplicates, then tries to start syncing. The method is synchronized so the timer and FX
     * threads cannot interleave the check and the add.
     */
    private synchronized void addToSyncQueue(List<Mapping> mappingList) {
        mappingList.stream()
            .filter(mapping -> !syncQueue.contains(mapping))
            .forEach(mapping -> syncQueue.add(mapping));
        sync();
    }

    /**
     * Starts a chain only when none is running and something is queued. syncing is set before the
     * hand-off, so later calls only enqueue; syncNextOrFinish continues the chain.
     */
    private synchronized void sync() {
        sLog.info("sync queue: " + syncQueue.size());
        if (syncing || syncQueue.isEmpty()) {
            return;
        }
        mApp.showProgressInUiThread();
        mApp.setSystemTrayIconImageSyncing();
        syncing = true;
        sync(syncQueue.poll());
    }

    /**
     * Validates one mapping step by step and calls syncNextOrFinish on each failure so the queue
     * keeps moving. A mapping is skipped for blank path or ids, a missing local directory, a
     * syncpoint absent after reload, or a target folder absent after reload.
     */
    private void sync(Mapping mapping) {
        sLog.info("sync: " + mapping);
        if (StringUtils.isAnyBlank(mapping.local_path, mapping.syncpoint_id, mapping.content_id)) {
            syncNextOrFinish();
            return;
        }

        File localDir = getLocalPathFile(mapping.local_path);
        if (localDir == null) {
            sLog.warn("Failed to list files in " + mapping.local_path);
            syncNextOrFinish();
            return;
        }

        // Rebuilds the cache maps with currentThread true; the lookup on the next line reads
        // mSyncpointMap, which that call's subscribe callback fills.
        loadSyncpoints(true, null, null, null);
        if (mSyncpointMap.get(mapping.syncpoint_id) == null) {
            sLog.warn("Failed to find VELTARIA syncpoint: " + mapping.syncpoint_id);
            syncNextOrFinish();
            return;
        }
        // Fetches the target folder again so contentMap holds it; when the fetch fails, no entry
        // exists and the mapping is skipped.
        loadSyncpointsContent(mapping.syncpoint_id, mapping.content_id, true,
                null, null);
        Map<String, Content> contentMap = mSyncpointContentsMap.get(mapping.syncpoint_id);
        if (contentMap == null || contentMap.get(mapping.content_id) == null) {
            sLog.warn("Failed to find VELTARIA folder: " + mapping.content_path);
            syncNextOrFinish();
            return;
        }

        // Only the directory's top level is passed in; listUploadFiles descends into subfolders.
        uploadFiles(mapping, mapping.syncpoint_id, mapping.content_id,
                Arrays.asList(localDir.listFiles()));
    }

    /**
     * Builds the ordered upload map from the local files and logs the counts. It starts the upload
     * worker unless nothing is eligible; in that case it moves on through syncNextOrFinish.
     */
    private void uploadFiles(Mapping mapping, String syncpoint_id, String content_id, List<File> files) {
        sLog.trace(String.format("uploadFiles: %s %s", syncpoint_id, content_id));

        if (files == null || files.size() == 0) {
            syncNextOrFinish();
            return;
        }

        String excludePattern = createExcludePattern();
        sLog.debug("Exclude filename pattern: " + excludePattern);

        // LinkedHashMap keeps insertion order, and a directory is inserted before its entries. The
        // worker therefore posts each folder before its contents, and each parent is in folderMap
        // by the time its children come up.
        Map<String, File> fileMap = new LinkedHashMap<>();
        List<String> ignoreList = new ArrayList<>();
        List<String> excludeList = new ArrayList<>();
        // A null path marks the top level. Keys are relative paths built with getContentPath, and
        // PDF conversions add extra keys tagged with the converter script.
        listUploadFiles(fileMap, ignoreList, excludePattern, excludeList, null,
                files.toArray(new File[files.size()]));

        sLog.info(String.format("uploadFiles: %d, ignore: %d, exclude: %d",
                    fileMap.size(), ignoreList.size(), excludeList.size()));

        if (fileMap.size() == 0) {
            sLog.debug("アップロード対象となるファイルが存在しません。");
            syncNextOrFinish();
            return;
        }
        if (ignoreList.size() > 0) {
            sLog.trace(StringUtils.replace(StringUtils.join(ignoreList, '\n'), "/", SystemUtils.FILE_SEPARATOR));
        }

        startUpload(mapping, syncpoint_id, content_id, fileMap);
    }

    /**
     * Sorts each file in order: excluded by pattern, ignored for an invalid name, recursed into if
     * a directory, ignored if larger than the file-repository limit, otherwise added. Because
     * exclusion is tested first, an excluded directory is never descended into; directories skip
     * the size test.
     */
    private void listUploadFiles(Map<String, File> map, List<String> ignoreList, String excludePattern, List<String> excludeList,
        String path, File[] files) {
        if (files == null) {
            return;
        }
        // Settings are read once per call, so again at each recursion level.
        String excelVersion = mApp.settings.excelVersion;
        boolean excelToPDF = mApp.settings.excelToPDF;
        boolean excelPDFOnly = mApp.settings.excelPDFOnly;
        String wordVersion = mApp.settings.wordVersion;
        boolean wordToPDF = mApp.settings.wordToPDF;
        boolean wordPDFOnly = mApp.settings.wordPDFOnly;
        String powerpointVersion = mApp.settings.powerpointVersion;
        boolean powerpointToPDF = mApp.settings.powerpointToPDF;
        boolean powerpointPDFOnly = mApp.settings.powerpointPDFOnly;
        String visioVersion = mApp.settings.visioVersion;
        boolean visioToPDF = mApp.settings.visioToPDF;
        boolean visioPDFOnly = mApp.settings.visioPDFOnly;

        for (File file : files) {
            String filename = FileNameUtils.getNormalizedName(file);
            String filenameWithPath = getContentPath(path, filename);

            // String.matches needs the whole name to match, so with pattern (.*\.tmp) the name
            // a.tmp is excluded and a.tmp.bak is not.
            if (StringUtils.isNotBlank(excludePattern)
                    && filename.matches(excludePattern)) {
                sLog.info("Exclude filename: " + filename);
                excludeList.add(filenameWithPath);

            } else if (StringUtils.startsWith(filename, ".") || StringUtils.containsAny(filename, '\\', '/', '?')
                    || StringUtils.length(filename) > 200) {
                // Names starting with a dot, containing a backslash, slash or question mark, or
                // longer than 200 characters are recorded as ignored and never uploaded.
                sLog.info("Invalid filename: " + filename);
                ignoreList.add(filenameWithPath);

            } else if (file.isDirectory()) {
                map.put(filenameWithPath, file);
                listUploadFiles(map, ignoreList, excludePattern, excludeList, filenameWithPath, file.listFiles());

            } else if (file.length() > service_parameters.file_repository_filesize_limit.longValueExact()) {
                // longValueExact throws if the limit does not fit exactly in a long, which would
                // abort the listing.
                sLog.info("File size exceeds: " + filename);
                ignoreList.add(filenameWithPath);

            } else if (SystemUtils.IS_OS_WINDOWS) {
                // PDF conversion is considered only on Windows and needs both the conversion flag
                // and a configured version for that document type; the first matching type wins.
                // The PDF key maps to the same source file; with the PDF-only flag only the PDF
                // key is added, otherwise both keys are.
                String ext = Files.getFileExtension(filename);
                if (excelToPDF && StringUtils.isNotBlank(excelVersion) && mApp.isExcelFile(ext)) {
                    String pdf_name = getPDFNameWithConverter(
                            "Excel2PDF.ps1", filenameWithPath);
                    if (excelPDFOnly) {
                        map.put(pdf_name, file);
                    } else {
                        map.put(filenameWithPath, file);
                        map.put(pdf_name, file);
                    }
                } else if (wordToPDF && StringUtils.isNotBlank(wordVersion) && mApp.isWordFile(ext)) {
                    String pdf_name = getPDFNameWithConverter(
                            "Word2PDF.ps1", filenameWithPath);
                    if (wordPDFOnly) {
                        map.put(pdf_name, file);
                    } else {
                        map.put(filenameWithPath, file);
                        map.put(pdf_name, file);
                    }
                } else if (powerpointToPDF && StringUtils.isNotBlank(powerpointVersion) && mApp.isPowerPointFile(ext)) {
                    String pdf_name = getPDFNameWithConverter(
                            "PowerPoint2PDF.ps1", filenameWithPath);
                    if (powerpointPDFOnly) {
                        map.put(pdf_name, file);
                    } else {
                        map.put(filenameWithPath, file);
                        map.put(pdf_name, file);
                    }
                } else if (visioToPDF && StringUtils.isNotBlank(visioVersion) && mApp.isVisioFile(ext)) {
                    String pdf_name = getPDFNameWithConverter(
                            "Visio2PDF.ps1", filenameWithPath);
                    if (visioPDFOnly) {
                        map.put(pdf_name, file);
                    } else {
                        map.put(filenameWithPath, file);
                        map.put(pdf_name, file);
                    }
                } else {
                    map.put(filenameWithPath, file);
                }
            } else {
                map.put(filenameWithPath, file);
            }
        }
    }

    /**
     * Turns the newline-separated wildcard list into one alternation regex. Regex metacharacters
     * are escaped, * becomes .*, ? becomes . and each newline that is not last becomes |. Example:
     * "*.tmp\n~$*" gives (.*\.tmp|~\$.*). A blank setting gives null, which listUploadFiles treats
     * as no exclusion.
     */
    private String createExcludePattern() {
        String patterns = mApp.settings.excludePatterns;
        if (StringUtils.isBlank(patterns)) {
            return null;
        }
        final CharMatcher regexChar = CharMatcher.anyOf("\\+.{}()[]^$-|/");
        StringBuilder sb = new StringBuilder();
        // Starts as a newline so a leading * or ? is read as a wildcard.
        char previous = '\n';
        char current;
        for (int i = 0, n = patterns.length(); i < n; i++) {
            current = patterns.charAt(i);
            if (regexChar.matches(current)) {
                sb.append('\\');
                sb.append(current);
                previous = current;
            } else if (current == '*') {
                // A backslash in the input has already been emitted escaped, so a following * is
                // emitted as an escaped star; the pair then matches a literal backslash followed
                // by a literal star.
                if (previous == '\\') {
                    sb.append("\\*");
                } else {
                    sb.append(".*");
                }
                previous = current;
            } else if (current == '?'){
                if (previous == '\\') {
                    sb.append("\\?");
                } else {
                    sb.append(".");
                }
                previous = current;
            } else if (current == '\r') {
                // carriage returns are dropped
            } else if (current == '\n') {
                // A trailing newline adds nothing, so the last line leaves no empty alternative.
                sb.append(i + 1 < n ? "|" : "");
            } else {
                sb.append(current);
                previous = current;
            }
        }
        if (sb.length() > 0) {
            // Parentheses group the alternatives so the whole name must match one of them.
            sb = sb.insert(0, '(').append(')');
        }
        return sb.toString();
    }

    /**
     * Runs the upload as a JavaFX Task on a new thread. cancel(), called on 401, 403, 413, request
     * errors or lack of space, stops the loop at the next isCancelled check. Once past the target
     * lookup, every exit runs the finally block, which stamps last_sync_dt, saves the mapping,
     * schedules temp cleanup and calls syncNextOrFinish.
     */
    private void startUpload(Mapping mapping, String syncpoint_id, String content_id, Map<String, File> fileMap) {
        sLog.info(String.format("startUpload: %s %s %d %s",
                    syncpoint_id, content_id, fileMap.size(), mapping.delete_server_content));

        Task<Object> worker = new Task<Object>() {
            @Override
            protected Object call() throws Exception {
                // Refreshes the target folder in the maps before comparing. If it is still not
                // found, the worker moves on without entering the try block, so last_sync_dt is
                // not stamped.
                loadSyncpointsContent(syncpoint_id, content_id, true, null, null);
                Content currentContent = findContent(syncpoint_id, content_id);
                if (currentContent == null) {
                    // ユーザにはエラーを表示しない
                    sLog.trace("target not found.");
                    syncNextOrFinish();
                    return null;
                }
                // Loads all children of the target in pages of 1000 so the same-name checks see
                // current server state.
                loadSyncpointsContentsChildren(currentContent.syncpoint_id, currentContent.id,
                        "0", 1000, true, null, null);

                Map<String, Content> contentsMap = mSyncpointContentsMap.get(syncpoint_id);
                Map<String, String> folderMap = mSyncpointFolderMap.get(syncpoint_id);
                Map<String, Set<String>> folderChildrenMap = mSyncpointFolderChildrenMap.get(syncpoint_id);
                // Per-run directory for converted PDFs, emptied and removed in the finally block.
                File tmpDir = makeUploadTmpDir();
                // Server paths produced by this run's conversions and links. The deletion pass
                // keeps them because they never appear as plain fileMap keys.
                Set<String> generatedContentPathSet = new HashSet<>();

                try {
                    long i = 0;
                    long max = fileMap.size();
                    for (Map.Entry<String, File> entry : fileMap.entrySet()) {
                        // Set by cancel() from a response handler; the remaining entries are
                        // skipped and the deletion pass is skipped too.
                        if (isCancelled()) {
                            sLog.info("Cancel uploadTask");
                            break;
                        }

                        String key = entry.getKey();
                        File orig_file = entry.getValue();
                        // Skips entries with no file.
                        if (orig_file == null) {
                            continue;
                        }

                        String orig_filename = FileNameUtils.getNormalizedName(orig_file);

                        // key may be a PDF key. name is its upload path without the converter tag,
                        // so content_path is the server path the file or PDF will get.
                        boolean pdfConvert = isPDFConvert(key);
                        String name = getUploadName(key);
                        String content_path = currentContent.content_path + "/" + name;

                        i++;
                        String display_path = StringUtils.replace(name, "/", SystemUtils.FILE_SEPARATOR);
                        sLog.info(String.format("(%d / %d) %s", i, max, display_path));

                        Content parent = null;
                        // Nested entries need their parent in folderMap under the parent's server
                        // path; for name a/b.txt under target /T, the lookup key is /T/a. A
                        // missing parent records a NOT_FOUND failure and the entry is skipped.
                        if (StringUtils.contains(name, "/")) {
                            String parent_path = StringUtils.substringBeforeLast(content_path, "/");
                            String parent_id = folderMap.get(parent_path);
                            if (parent_id != null) {
                                parent = contentsMap.get(parent_id);
                            }
                            if (parent == null) {
                                sLog.warn("Failure: Parent folder not found: " + content_path);
                                mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                        OperationHistory.RESULT_FAILURE, ApiAlert.NOT_FOUND.code, orig_file.getAbsolutePath(),
                                        orig_file.isDirectory(), null));
                                continue;
                            }
                        }
                        // Top-level entries go straight into the target folder.
                        final String parent_folder_id = parent != null ? parent.id : content_id;

                        // SYNCNEL側のディレクトリ構造と同期設定が微妙にズレている可能性もあるので、該当するフォルダが見つからなかった時は強制的にロードし直す
                        Set<String> brotherList = folderChildrenMap.get(parent_folder_id);
                        if (brotherList == null) {
                            loadSyncpointsContentsChildren(syncpoint_id, parent_folder_id, "0", 1000, true, null, null);
                            brotherList = folderChildrenMap.get(parent_folder_id);
                        }

                        // Looks for a sibling with the same title. For .url, .website and .webloc
                        // files, a sibling titled with the name minus its extension also counts,
                        // since links are posted under that shorter title. orig_filename is the
                        // source file's name, so for a PDF key this matches the source document,
                        // not the PDF.
                        Content sameName = brotherList.stream()
                                .map(child_id -> contentsMap.get(child_id))
                                .filter(brother -> StringUtils.equals(brother.title, orig_filename)
                                        || (isURLLinkFile(orig_filename) && StringUtils.equals(brother.title, Files.getNameWithoutExtension(orig_filename))))
                                .findAny().orElse(null);
                        if (sameName != null) {
                            Content sameNamePDF = null;
                            // For conversions, it also looks for an existing PDF titled with the
                            // source name and a pdf extension.
                            if (pdfConvert) {
                                sameNamePDF = brotherList.stream()
                                        .map(child_id -> contentsMap.get(child_id))
                                        .filter(brother -> StringUtils.equals(brother.title,
                                                FileNameUtils.replaceFileExtension(orig_filename, "pdf")))
                                        .findAny().orElse(null);
                            }
                            // On a file/folder type clash, the server item is deleted and a
                            // CONFLICT failure recorded, then the loop falls through and uploads
                            // the local item.
                            if (sameName.content_type == ContentType.FILE && orig_file.isDirectory()
                                    || sameName.content_type == ContentType.FOLDER && orig_file.isFile()) {
                                deleteContent(sameName, true);
                                mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                        OperationHistory.RESULT_FAILURE, ApiAlert.CONFLICT.code, orig_file.getAbsolutePath(),
                                        true, sameName));
                            } else if (sameName.content_type == ContentType.FOLDER && orig_file.isDirectory()) {
                                // An existing folder is left alone; its contents are handled by
                                // their own entries.
                                sLog.debug("Skip: already exists: " + content_path);
                                continue;
                            } else if (mApp.settings.urlLinkConvert && isURLLinkFile(orig_filename)) {
                                // A link with an unchanged URL is skipped, and its server path
                                // goes into generatedContentPathSet so the deletion pass keeps it;
                                // a changed URL deletes the old link and posts it again.
                                if (StringUtils.equals(getURLFromLinkFile(orig_file), sameName.resource)) {
                                    sLog.debug("Skip: already exists: " + content_path);
                                    generatedContentPathSet.add((parent != null ? parent.content_path
                                                                                : currentContent.content_path)
                                            + "/" + Files.getNameWithoutExtension(orig_filename));
                                    continue;
                                } else {
                                    deleteContent(sameName, true);
                                    mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                            OperationHistory.RESULT_FAILURE, ApiAlert.CONFLICT.code, orig_file.getAbsolutePath(),
                                            true, sameName));
                                }
                            } else if (StringUtils.equals(sameName.body_sha1,
                                    Files.hash(orig_file, Hashing.sha1()).toString())) {
                                // With the same SHA-1 as the server copy, a plain file is skipped.
                                // For a conversion, the entry is skipped and the PDF path kept
                                // when the existing PDF is newer or either timestamp is missing;
                                // otherwise the PDF is regenerated. A different hash falls through
                                // to upload.
                                if (!pdfConvert) {
                                    sLog.debug("Skip: already exists: " + content_path);
                                    continue;
                                }
                                if (sameNamePDF != null && (sameNamePDF.updated == null
                                        || sameName.updated == null
                                        || sameNamePDF.updated.compareTo(sameName.updated) > 0)) {
                                    sLog.debug("Skip: already exists: " + content_path);
                                    generatedContentPathSet.add(sameNamePDF.content_path);
                                    continue;
                                }
                                if (sameNamePDF != null) {
                                    sLog.trace("Office File updated: " + sameName.updated);
                                    sLog.trace("PDF File updated: " + sameNamePDF.updated);
                                }
                            }
                        }

                        final File file;
                        final String filename;
                        // Conversion runs the PowerShell script named in the key and writes the
                        // PDF into tmpDir under the source name with a pdf extension. An empty
                        // result or unreadable output records an ERROR entry and skips the entry.
                        if (isPDFConvert(key)) {
                            filename = FileNameUtils.replaceFileExtension(orig_filename, "pdf");
                            // For key a/b.pdf<Word2PDF.ps1>, the search from index 1 finds < at 7,
                            // so the substring from 8 up to but excluding the final > is
                            // Word2PDF.ps1.
                            final String converter = key.substring(key.indexOf('<', 1) + 1, key.length() - 1);
                            final String orig_file_path = orig_file.getAbsolutePath();
                            final String pdf_path = tmpDir.getAbsolutePath() + SystemUtils.FILE_SEPARATOR + filename;

                            // The source's hash is logged before and after the conversion, so the
                            // trace log shows whether the conversion changed the file.
                            sLog.trace("Before PDF-Convert: " + Files.hash(orig_file, Hashing.sha1()));
                            final String converting_result = mApp.execPowerShell(converter, orig_file_path, pdf_path);
                            sLog.trace("After  PDF-Convert: " + Files.hash(orig_file, Hashing.sha1()));

                            file = new File(pdf_path);
                            if (StringUtils.isBlank(converting_result) || !file.canRead()) {
                                sLog.warn("Failure: PDF converting is failed: " + pdf_path);
                                Content c = new Content(); c.title = filename;
                                mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                        OperationHistory.RESULT_ERROR, null, orig_file_path, false, c));
                                continue;
                            }
                        } else {
                            filename = orig_filename;
                            file = orig_file;
                        }

                        // Handler shared by every upload route of this entry; it runs when the
                        // client delivers the response.
                        Action1<Response<SyncpointsContentsResponse>> actionOnNext = r -> {
                            sLog.debug("post_syncpoints_contents_body: onNext: " + r.code());
                            if (r.isSuccessful()
                                    && r.entity() != null
                                    && r.entity().body != null
                                    && r.entity().body.contents != null) {
                                // Only the first returned content is used.
                                Content content = r.entity().body.contents.get(0);
                                if (content.content_type == ContentType.FILE) {
                                    // For plain files, the server's body_sha1 is compared with the
                                    // local file; a mismatch records a FAILURE and skips the cache
                                    // update. If hashing throws, the upload is still recorded as a
                                    // success.
                                    if (!isPDFConvert(key)) {
                                        try {
                                            if (!StringUtils.equals(content.body_sha1,
                                                    Files.hash(file, Hashing.sha1()).toString())) {
                                                mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                                        OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(),
                                                        file.isDirectory(), content));
                                                return;
                                            }
                                        } catch (IOException e) {
                                            sLog.warn("Failure: uploaded file's hash code unchecked.");
                                        }
                                    } else {
                                        // A converted PDF is recorded as generated so the deletion
                                        // pass keeps it.
                                        generatedContentPathSet.add(content.content_path);
                                    }
                                } else if (content.content_type == ContentType.URL) {
                                    generatedContentPathSet.add(content.content_path);
                                }
                                sLog.info("Success: uploaded: " + content.content_path);
                                mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                        OperationHistory.RESULT_SUCCESS, r.code(), file.getAbsolutePath(),
                                        file.isDirectory(), content));

                                // Successful items join the cache: folders by path, so later
                                // entries can find them as parents, and other items into the
                                // parent's child set.
                                contentsMap.put(content.id, content);
                                if (content.content_type == ContentType.FOLDER) {
                                    folderMap.put(content.content_path, content.id);
                                } else {
                                    folderChildrenMap.get(parent_folder_id).add(content.id);
                                }
                            } else {
                                sLog.error("post_syncpoints_contents_body: error: " + r.code() + ": " + content_path);
                                // 401 stops the timer, shows the dialog and switches to the login
                                // scene on the FX thread, then cancels the task. 403 and 413 also
                                // cancel; 409 records the conflict and the loop continues. Other
                                // codes are only logged.
                                if (r.code() == 401) {
                                    // セッション有効期限切れ処理
                                    sLog.error("post_syncpoints_contents_body: unauthorized: " + r.code());
                                    mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                            OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(),
                                            file.isDirectory(), null));
                                    stopTimer();
                                    Platform.runLater(() -> {
                                        mApp.showDialog(ApiAlert.UNAUTHORIZED).ifPresent(buttonType -> {
                                            mApp.changeScene(AppScene.LOGIN);
                                        });
                                    });
                                    cancel();
                                } else if (r.code() == 403) {
                                    sLog.error("post_syncpoints_contents_body: forbidden: " + r.code());
                                    mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                            OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(),
                                            file.isDirectory(), null));
                                    cancel();
                                } else if (r.code() == 409) {
                                    sLog.error("post_syncpoints_contents_body: conflict: " + r.code());
                                    Content c = new Content();
                                    c.title = filename;
                                    c.content_path = content_path;
                                    mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                            OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(),
                                            file.isDirectory(), c));
                                } else if (r.code() == 413) {
                                    sLog.error("post_syncpoints_contents_body: disk_full: " + r.code());
                                    mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                            OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(),
                                            file.isDirectory(), null));
                                    cancel();
                                }
                            }
                        };

                        // Any request error records an ERROR entry and cancels the whole run.
                        Action1<Throwable> actionOnError = throwable -> {
                            sLog.error("Error: post_syncpoints_contents_body: " + content_path, throwable);
                            mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                    OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), file.isDirectory(), null));
                            cancel();
                        };

                        if (!file.canRead()) {
                            sLog.warn("Could not read file: " + file.getAbsolutePath());
                            mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                    OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), file.isDirectory(), null));
                            continue;
                        }
                        // Directories are posted as folder creations under the parent; the
                        // response handler records their ids in folderMap for the entries beneath
                        // them.
                        if (file.isDirectory()) {
                            Veltaria.client().post_syncpoints_contents_body(
                                    syncpoint_id, parent_folder_id, file, true, true)
                                .subscribe(actionOnNext, actionOnError);
                            continue;
                        }
                        // With link conversion on, a link file with a non-blank URL is posted as
                        // URL content titled with the file name minus its extension; without a URL
                        // it uploads as an ordinary file.
                        if (mApp.settings.urlLinkConvert && isURLLinkFile(filename)) {
                            String url = getURLFromLinkFile(file);
                            if (StringUtils.isNotBlank(url)) {
                                Veltaria.client().post_syncpoints_contents_body(
                                        syncpoint_id, parent_folder_id,
                                        Files.getNameWithoutExtension(filename), url, URLType.LINK, true)
                                    .subscribe(actionOnNext, actionOnError);
                                continue;
                            }
                        }

                        // Size checks in order: a file larger than the syncpoint's available
                        // storage cancels the run; a file strictly below upload_filesize_limit is
                        // posted directly; any other file goes to the file repository first and is
                        // then attached by the returned key. With a 10 MB limit, a 10 MB file
                        // takes the repository route and a 9 MB file the direct one.
                        if (file.length() > mSyncpointMap.get(syncpoint_id).storage_available_size.longValueExact()) {
                            sLog.warn("Not enough VELTARIA disk space.");
                            cancel();
                            break;
                        } else if (file.length() < service_parameters.upload_filesize_limit.longValueExact()) {
                            Veltaria.client().post_syncpoints_contents_body(
                                    syncpoint_id, parent_folder_id, file, false, true)
                                .subscribe(actionOnNext, actionOnError);

                        } else {
                            Veltaria.client().post_file_repository(file, true)
                                .subscribe(r -> {
                                    sLog.debug("post_file_repository: onNext: " + r);
                                    if (r.isSuccessful()
                                            && r.entity() != null
                                            && r.entity().body != null
                                            && r.entity().body.file != null) {
                                        String file_key = r.entity().body.file;
                                        sLog.debug("Success: post_file_repository: " + file_key);
                                        Veltaria.client().post_syncpoints_contents_body(
                                                syncpoint_id, parent_folder_id, file_key, filename,
                                                false, true)
                                            .subscribe(actionOnNext, actionOnError);
                                    } else {
                                        // A repository failure records a FAILURE entry, and the
                                        // entry is not attached.
                                        mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                                OperationHistory.RESULT_FAILURE, r.code(), file.getAbsolutePath(),
                                                file.isDirectory(), null));
                                        processErrorResponse(sLog, r, "post_file_repository", content_path, false);
                                    }
                                },
                                throwable -> {
                                    sLog.error("Error: post_file_repository: " + content_path, throwable);
                                    mApp.saveOperationHistory(newOperationHistory(ApiOperation.UPLOAD, mApp.session.id,
                                            OperationHistory.RESULT_ERROR, null, file.getAbsolutePath(), file.isDirectory(), null));
                                    cancel();
                                });
                        }
                    }

                    // Deletes server items that have no local counterpart, only if the run was not
                    // cancelled. It fetches the target tree again and flattens it with
                    // listServerContentsRecursively.
                    if (mapping.delete_server_content && !isCancelled()) {
                        List<Content> serverContentList = new ArrayList<>();
                        Veltaria.client().get_syncpoints_contents(syncpoint_id, content_id, true, false, true)
                            .subscribe(r -> {
                                if (r.isSuccessful() && r.entity() != null) {
                                    List<Content> contents = r.entity().body.contents;
                                    if (contents != null && contents.size() == 1) {
                                        listServerContentsRecursively(serverContentList, contents.get(0).children);
                                    }
                                    return;
                                } else {
                                    processErrorResponse(sLog, r, "get_syncpoints_contents",
                                            String.format("%s:%s", syncpoint_id, content_id), false);
                                }
                            },
                            throwable -> sLog.error(
                                    String.format("Error: get_syncpoints_contents: %s:%s", syncpoint_id, content_id),
                                    throwable));

                        // Server paths are compared relative to the target: with target /Docs,
                        // prefix_length is 6 and /Docs/a/b.txt becomes a/b.txt, which is kept when
                        // a fileMap key equals it. Paths in generatedContentPathSet are kept, and
                        // items under a folder deleted earlier in this pass are not deleted again.
                        final int prefix_length = StringUtils.length(currentContent.content_path) + 1;
                        Set<String> deletedContentPaths = new HashSet<>();
                        serverContentList.stream()
                            .filter(sc -> {
                                String path = StringUtils.substring(sc.content_path, prefix_length);
                                return deletedContentPaths.stream().noneMatch(deleted -> StringUtils.startsWith(sc.content_path, deleted + "/"))
                                        && !generatedContentPathSet.stream().anyMatch(generated -> StringUtils.equals(sc.content_path, generated))
                                        && !fileMap.keySet().stream().parallel().anyMatch(content_path -> StringUtils.equals(path, content_path));
                            })
                            .forEach(sc -> {
                                deleteContent(sc, true);
                                deletedContentPaths.add(sc.content_path);
                            });
                    }

                    return null;
                } catch (Exception e) {
                    sLog.error("Undefined error occured.", e);
                    // Rethrowing makes the Task fail; the finally block still runs.
                    throw e;
                } finally {
                    try {
                        // last_sync_dt is stamped for cancelled and failed runs as well.
                        mapping.last_sync_dt = new Date();
                        mApp.saveMapping(mapping);
                        // Cleanup runs on an IO scheduler after a 3-second wait. Only the
                        // directory's direct children are deleted before the directory itself,
                        // which fits the flat layout used for converted PDFs.
                        Observable.create(subscriber -> {
                            if (tmpDir != null) {
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                }
                                File[] children = tmpDir.listFiles();
                                if (children != null && children.length > 0) {
                                    Arrays.asList(children).stream().forEach(f -> f.delete());
                                }
                                tmpDir.delete();
                            }
                        }).subscribeOn(Schedulers.io()).subscribe();
                    } finally {
                        // The inner finally moves the queue on even if saving the mapping throws.
                        syncNextOrFinish();
                    }
                }
            }
        };

        // A daemon thread, so an upload still running does not keep the JVM alive.
        Thread th = new Thread(worker);
        th.setDaemon(true);
        th.start();
    }

    /**
     * Runs on whichever thread finished the previous mapping and syncs the next one on that same
     * thread. When the queue is empty it clears syncing, refreshes the table on the FX thread and
     * restores the tray icon and progress state.
     */
    private synchronized void syncNextOrFinish() {
        if (!syncQueue.isEmpty()) {
            sync(syncQueue.poll());
        } else {
            syncing = false;
            Platform.runLater(this::refreshView);
            mApp.setSystemTrayIconImageNormal();
            mApp.hideProgressInUiThread();
        }
    }

    /**
     * Pre-order flattening puts each item before its descendants, so the deletion pass meets a
     * folder before anything inside it.
     */
    private void listServerContentsRecursively(List<Content> list, List<Content> contentList) {
        if (contentList == null) {
            return;
        }
        contentList.stream().forEach(c -> {
            list.add(c);
            if (c.content_type == ContentType.FOLDER) {
                listServerContentsRecursively(list, c.children);
            }
        });
    }

    /**
     * Case-insensitive, so names like A.URL or b.WebLoc count as link files.
     */
    private boolean isURLLinkFile(String filename) {
        final String ext = Files.getFileExtension(filename);
        return StringUtils.equalsIgnoreCase(ext, "url")
                || StringUtils.equalsIgnoreCase(ext, "website")
                || StringUtils.equalsIgnoreCase(ext, "webloc");
    }

    /**
     * .url and .website files are read as Windows-31J text; the value after the first '=' on the
     * first line starting with URL= is returned trimmed. .webloc files are parsed as property
     * lists and their URL key is read. Any exception, including a missing key, logs a warning and
     * gives null.
     */
    private String getURLFromLinkFile(File file) {
        try {
            String ext = Files.getFileExtension(FileNameUtils.getNormalizedName(file));
            // .url / .website: the line "URL=<URL>" holds the link
            if (StringUtils.equalsIgnoreCase(ext, "url")
                    || StringUtils.equalsIgnoreCase(ext, "website")) {
                List<String> lines = Files.readLines(file, Charset.forName("Windows-31J"));
                if (lines == null) {
                    return null;
                }
                return lines.stream()
                    .filter(s -> StringUtils.startsWith(s, "URL="))
                    .map(s -> StringUtils.trim(StringUtils.substring(s, StringUtils.indexOf(s, "=") + 1)))
                    .findAny().orElse(null);
            } else if (StringUtils.equalsIgnoreCase(ext, "webloc")) {
                NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(file);
                return rootDict.objectForKey("URL").toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            sLog.warn("Error: Cannot read url file: " + file.getAbsolutePath());
            return null;
        }
    }

    /**
     * The key is the path after replaceFileExtension(..., "pdf"), followed by the converter name
     * in angle brackets; isPDFConvert, getUploadName and startUpload parse that shape back.
     */
    private String getPDFNameWithConverter(String converter, String filename) {
        return FileNameUtils.replaceFileExtension(filename, "pdf") + "<" + converter + ">";
    }

    /**
     * A key counts as a conversion when it ends with > and has a < after its first character, the
     * same shape getUploadName and the converter parsing in startUpload expect.
     */
    private boolean isPDFConvert(String key) {
        return key.endsWith(">") && key.indexOf('<') > 0;
    }

    /**
     * Strips the tag, turning a/b.pdf<Word2PDF.ps1> into a/b.pdf; other keys pass through
     * unchanged.
     */
    private String getUploadName(String key) {
        return isPDFConvert(key) ? key.substring(0, key.indexOf('<')) : key;
    }

    /**
     * A random UUID name keeps each run's directory separate under the application temp directory.
     */
    private File makeUploadTmpDir() {
        File tmpDir = new File(MainApplication.APPLICATION_TMPDIR
            + SystemUtils.FILE_SEPARATOR + UUID.randomUUID().toString());
        tmpDir.mkdirs();
        return tmpDir;
    }

    /**
     * Deletes one server item and records a DELETE history entry for success or failure;
     * currentThread is passed through to the client.
     */
    private void deleteContent(Content content, boolean currentThread) {
        sLog.info("deleteContent: " + content);
        Veltaria.client().delete_syncpoints_contents(
                content.syncpoint_id, content.id, currentThread)
            .subscribe(r -> {
                sLog.debug("delete_syncpoints_contents: onNext: " + r);
                if (r.isSuccessful() && r.entity() != null) {
                    sLog.debug("Success: delete_syncpoints_contents: " + content.content_path);
                    mApp.saveOperationHistory(newOperationHistory(ApiOperation.DELETE, mApp.session.id,
                            OperationHistory.RESULT_SUCCESS, r.code(), null, content.content_type == ContentType.FOLDER, content));
                    return;
                } else {
                    mApp.saveOperationHistory(newOperationHistory(ApiOperation.DELETE, mApp.session.id,
                            OperationHistory.RESULT_FAILURE, r.code(), null, content.content_type == ContentType.FOLDER, content));
                    processErrorResponse(sLog, r, "delete_syncpoints_content", content.content_path);
                }
            },
            throwable -> {
                sLog.error("Error: delete_syncpoints_contents: " + content.content_path, throwable);
                mApp.saveOperationHistory(newOperationHistory(ApiOperation.DELETE, mApp.session.id,
                        OperationHistory.RESULT_FAILURE, null, null, content.content_type == ContentType.FOLDER, null));
            });
    }

    /**
     * Stamps the entry with the current time, so each history row records when the outcome was
     * logged.
     */
    private OperationHistory newOperationHistory(ApiOperation operation, UUID session_id, String result,
            Integer code, String local_path, boolean is_directory, Content content) {
        return new OperationHistory(operation, session_id, new Date(), result, code, local_path, is_directory, content);
    }

    /**
     * Returns null for blank ids, an uncached syncpoint or an unknown content id.
     */
    private Content findContent(String syncpoint_id, String content_id) {
        if (StringUtils.isAnyBlank(syncpoint_id, content_id)) {
            return null;
        }
        Map<String, Content> syncpointContents = mSyncpointContentsMap.get(syncpoint_id);
        if (syncpointContents == null) {
            return null;
        }
        return syncpointContents.get(content_id);
    }

    /**
     * Returns the cached children of a folder as Content objects, folders only when folderOnly is
     * set, or null when they are not cached. The syncpoint must be present in
     * mSyncpointFolderChildrenMap.
     */
    private List<Content> findChildContents(String syncpoint_id, String content_id, boolean folderOnly) {
        Set<String> children = mSyncpointFolderChildrenMap.get(syncpoint_id).get(content_id);
        if (children == null) {
            return null;
        }
        Map<String, Content> syncpointContents = mSyncpointContentsMap.get(syncpoint_id);
        return children.stream()
            .map(children_id -> syncpointContents.get(children_id))
            .filter(child -> !folderOnly || child.content_type == ContentType.FOLDER)
            .collect(Collectors.toList());
    }

    /**
     * Exact path match over the folder list; if two syncpoints share a path, findAny on the
     * parallel stream may return either folder.
     */
    private Content findFolderContentByPath(String content_path) {
        if (content_path == null) {
            return null;
        }
        return mFolderContentList.parallelStream()
                .filter(content -> StringUtils.equals(content.content_path, content_path))
                .findAny().orElse(null);
    }
}
