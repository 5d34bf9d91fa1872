/*
 * Builds and handles the application's menu bar, including the account switcher, help, debug,
 * settings, history and mapping actions. At initialization it fills an account menu from the
 * stored sessions and shows the file, edit and view menus only on the mapping list scene. Its
 * handlers read and change state shared through mApp: the current session, the settings and the
 * current scene and controller. When the current controller is a MappingListController, its timer
 * is stopped before any scene change or settings window and restarted after settings close, and
 * edit actions are passed to it. Most handlers return early while the progress indicator is
 * visible, so a second action cannot start while one is running.
 */
package jp.veltaria.bridge.controller;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import jp.veltaria.api.model.Session;
import jp.veltaria.app.controller.BaseController;
import jp.veltaria.bridge.MainApplication;
import jp.veltaria.bridge.db.OperationHistory;
import jp.veltaria.bridge.def.AppScene;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class MenuBarController extends BaseAppController
{
    /**
     * One logger shared by all instances. The log level it uses can be raised at runtime by
     * debugMode.
     */
    private static Log sLog = LogFactory.getLog(MenuBarController.class);

    /**
     * The first Menu of this bar is the account menu that initialize adds one item per other
     * stored session to.
     */
    @FXML private MenuBar accountMenu;

    /**
     * Its title is the current session's display name, the account-selection prompt when no
     * session is active, or empty and hidden when no sessions are stored.
     */
    @FXML private Menu currentUser;
    @FXML private MenuItem deleteAccountMenuItem;

    @FXML private Menu fileMenu;
    @FXML private Menu editMenu;
    @FXML private MenuItem selectAllMappingsMenuItem;
    @FXML private MenuItem deleteMappingsMenuItem;
    @FXML private Menu viewMenu;

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        super.initialize(location, resources);
        sLog.trace("initialize");

        // A null or empty result hides the account menu entirely; otherwise every stored session
        // except the active one becomes a switch item.
        List<Session> sessions = mApp.loadSessions();
        if (sessions == null || sessions.size() == 0) {
            currentUser.setVisible(false);
            currentUser.setText(null);
        } else {
            currentUser.setVisible(true);
            // Both the stored session_id and a loaded session are required before the title shows
            // a name. Without either, the delete item is hidden because there is no account to
            // delete.
            if (mApp.settings.session_id != null && mApp.session != null) {
                currentUser.setText(mApp.session.display_name);
            } else {
                currentUser.setText("アカウント選択");
                deleteAccountMenuItem.setVisible(false);
            }
            sessions.stream()
                    .filter(session -> {
                        return mApp.session == null
                                || !(StringUtils.equals(mApp.session.user_name, session.user_name)
                                    && StringUtils.equals(mApp.session.server_url, session.server_url));
                    })
                    .forEach(session -> {
                MenuItem m = new MenuItem();
                m.setMnemonicParsing(false);
                m.setText(session.display_name);
                // Switching persists the chosen id first, then closes other windows and stops the
                // mapping list timer, so nothing keeps running against the old account when the
                // splash scene starts loading the new one.
                m.setOnAction(event -> {
                    mApp.settings.session_id = session.id.toString();
                    mApp.saveSettings(session.id);
                    mApp.closeAllStage();
                    if (isCurrentMappingListController()) {
                        ((MappingListController)mApp.getCurrentController()).stopTimer();
                    }
                    mApp.changeScene(AppScene.SPLASH);
                });
                ObservableList<MenuItem> menuItems = accountMenu.getMenus().get(0).getItems();
                // Inserts before the last existing item so that item stays at the bottom. For a
                // menu [A, B] the size is 2, the insert goes at index 1 and the result is [A, m,
                // B].
                menuItems.add(menuItems.size() - 1, m);
            });
        }

        editMenu.setVisible(isCurrentMappingListScene());
        // The disabled states are recomputed each time the menu opens, so they follow the mapping
        // list's current selection rather than its state at startup.
        editMenu.setOnShowing(event -> {
            if (!isCurrentMappingListController()) {
                return;
            }
            MappingListController controller = (MappingListController)mApp.getCurrentController();
            selectAllMappingsMenuItem.setDisable(!controller.isSelectAllMappingsAvailable());
            deleteMappingsMenuItem.setDisable(!controller.isDeleteMappingsAvailable());
        });

        fileMenu.setVisible(isCurrentMappingListScene());
        viewMenu.setVisible(isCurrentMappingListScene());
    }

    @FXML
    public void about()
    {
        sLog.info("about");
        // Turns the progress indicator on while the dialog is open, so guarded handlers stay
        // inactive until the dialog's hidden handler clears it.
        mApp.showProgress(false);
		Hyperlink link = new Hyperlink("オープンソースライセンス");
		link.setOnAction(event -> {
			// The license page is loaded from the classpath root into a WebView in its own modal
			// stage.
			String url = getClass().getResource("/License.html").toExternalForm();
			WebView webview = new WebView();
			WebEngine engine = webview.getEngine();
			engine.load(url);
			Stage stage = mApp.createStage(new Scene(webview), Modality.APPLICATION_MODAL);
			// Deferred with runLater so the stage is shown after the link's action handler returns
			// instead of blocking inside it.
			Platform.runLater(() -> { mApp.showAndWait(stage, "LICENSE"); });
		}); 

        VBox vbox = new VBox(10.0);
        vbox.getChildren().addAll(
            new Label("© 2015 Example Corp."),
            link
        );        
        String title = String.format("%s (v%s)", MainApplication.APPLICATION_NAME, MainApplication.APPLICATION_VERSION);
        Dialog dialog = mApp.createDialog(title, vbox, ButtonType.OK);
        // The progress indicator is cleared however the dialog is dismissed, because the hidden
        // handler runs on any close.
        dialog.setOnHidden((event) -> mApp.hideProgressInUiThread());
        dialog.showAndWait();
	}

	@FXML
	public void checkForUpdate() {
		mApp.checkForUpdate(false);
	}

    @FXML
    public void showOnlineManual()
    {
        mApp.showOnlineManual();
    }

    @FXML
    public void debugMode()
    {
        sLog.info("debugMode");
        // The notice is shown before the level is raised.
        mApp.showDialog(null, "デバッグモード ON");
        // ログレベルをTRACEに上げる (Log4j2専用)
        LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // The empty name gives the root logger configuration, so TRACE applies to every logger
        // that has no level of its own.
        LoggerConfig loggerConfig = config.getLoggerConfig("");
        loggerConfig.setLevel(Level.TRACE);
        // Pushes the changed configuration to the existing loggers. The new level is not applied
        // to them until this call.
        ctx.updateLoggers();
    }

    @FXML
    public void openApplicationHome()
    {
        sLog.info("openApplicationHome");
        // Builds a file URL from the home directory path and passes it to the platform's host
        // services.
        mApp.getHostServices().showDocument("file://" + MainApplication.APPLICATION_HOME);
    }

    @FXML
    public void clearAccount()
    {
        if (mApp.isProgressVisible()) {
            return;
        }
        // Clears the stored session id and the in-memory session, then returns to the login scene.
        // Both logout and deleteAccount end by calling this.
        sLog.info("clearAccount");

        if (isCurrentMappingListController()) {
            MappingListController controller = (MappingListController)mApp.getCurrentController();
            // The timer is stopped before the scene changes so it does not keep running after the
            // mapping list is left.
            controller.stopTimer();
        }
        mApp.saveSettings(null);
        mApp.session = null;
        mApp.closeAllStage();
        mApp.changeScene(AppScene.LOGIN);
    }

    @FXML
    public void deleteAccount()
    {
        if (mApp.isProgressVisible()) {
            return;
        }
        sLog.info("deleteAccount");
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("アカウント削除");
        alert.setHeaderText("アカウントを削除すると、全ての同期設定・操作履歴が削除されます。\nよろしいですか？");
        alert.setContentText("SYNCNELサーバ上のコンテンツは削除されません。");
        alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> result = alert.showAndWait();
        // Nothing is deleted unless OK is pressed. Cancel or closing the alert leaves every record
        // in place.
        result.ifPresent(buttonType -> {
            if (buttonType == ButtonType.OK) {
                // History and the session record are removed while mApp.session still refers to
                // the account. clearAccount nulls that session last, after the syncpoints,
                // contents and mappings are deleted.
                mApp.deleteOperationHistory(mApp.session);
                mApp.deleteSession(mApp.session);
                mApp.deleteAllSyncpoints();
                mApp.deleteAllContents();
                mApp.deleteAllMappings();
                clearAccount();
            }
        });
    }

    @FXML
    public void logout()
    {
        if (mApp.isProgressVisible()) {
            return;
        }
        sLog.info("logout");
        // Only the session tokens are cleared, so the session stays stored and still appears in
        // the account menu after logout.
        mApp.clearSessionTokens();
        clearAccount();
    }

    @FXML
    public void settings()
    {
        if (mApp.isProgressVisible()) {
            return;
        }
        sLog.info("settings");
        mApp.showProgress(false);

        // The mapping list timer is paused while the modal settings window is open and restarted
        // in the hiding handler below.
        if (isCurrentMappingListController()) {
            MappingListController controller = (MappingListController)mApp.getCurrentController();
            controller.stopTimer();
        }
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();           
            Parent parent = loadFXML(fxmlLoader, "/fxml/Settings.fxml");
            Stage stage = mApp.createStage(new Scene(parent), Modality.APPLICATION_MODAL);
            // Settings are saved in the hiding handler, so they are written whichever way the
            // window is closed, before the progress indicator is cleared and the timer restarts.
            stage.setOnHiding(event -> {
                SettingsController controller = fxmlLoader.getController();
                controller.saveSettings();
                mApp.hideProgressInUiThread();
                if (isCurrentMappingListController())
                {
                    MappingListController mappingListController = (MappingListController)mApp.getCurrentController();
                    mappingListController.startTimer();
                }
            });
            // Shown later on the UI thread so this menu handler returns first.
            Platform.runLater(() -> {
                mApp.showAndWait(stage, "SETTINGS");
            });
        } catch (IOException e) {
            sLog.warn("Error occurred while showing setting window.", e);
            // If the FXML fails to load, the error dialog is the place where the progress
            // indicator is cleared, because the hiding handler was never attached.
            Dialog dialog = mApp.createAlertDialog(e);
            dialog.setOnHidden((event) -> mApp.hideProgressInUiThread());
            dialog.showAndWait();
        }
    }

    @FXML
    public void history()
    {
        if (mApp.isProgressVisible()) {
            return;
        }
        sLog.info("history");
        mApp.showProgress(false);

        // Called with the arguments 0, 1000 and false. Export does not reuse this list; it loads
        // its rows again through loadAllOperationHistory.
        List<OperationHistory> list = mApp.loadOperationHistory(0, 1000, false);
        ObservableList<OperationHistory> data = FXCollections.observableArrayList(list);
        TableView<OperationHistory> tableView = new TableView<>();
        tableView.setItems(data);
        tableView.getColumns().addAll(
            operationHistoryColumn("日時", -1, -1, (param) -> new SimpleStringProperty(formatDate(param.getValue().operation_date))),
            operationHistoryColumn("操作", -1, -1, (param) -> new SimpleStringProperty(param.getValue().operation.text)),
            operationHistoryColumn("結果", -1, -1, (param) -> new SimpleStringProperty(param.getValue().result)),            
            operationHistoryColumn("結果コード", -1, -1, (param) -> new SimpleStringProperty(param.getValue().result_code != null ? param.getValue().result_code.toString() : null)),
            operationHistoryColumn("同期ポイントID", -1, -1, (param) -> new SimpleStringProperty(param.getValue().syncpoint_id)),
            operationHistoryColumn("コンテンツID", -1, -1, (param) -> new SimpleStringProperty(param.getValue().content_id)),
            operationHistoryColumn("コンテンツ名", -1, -1, (param) -> new SimpleStringProperty(param.getValue().title)),
            operationHistoryColumn("コンテンツパス", -1, -1, (param) -> new SimpleStringProperty(param.getValue().content_path)),
            operationHistoryColumn("ファイル", -1, -1, (param) -> new SimpleStringProperty(param.getValue().local_path))
        );
        BorderPane pane = new BorderPane();
        pane.setCenter(tableView);
        ButtonType exportButton = new ButtonType("エクスポート", ButtonBar.ButtonData.APPLY);
        Dialog dialog = mApp.createDialog("操作ログ", pane, exportButton, ButtonType.CLOSE);
        // When the dialog returns a button, the progress indicator is cleared in the finally block
        // even if export throws.
        dialog.showAndWait().ifPresent(buttonType -> {
            try {
                if (buttonType == exportButton) {
                    exportOperationHistory();
                }
            } finally {
                mApp.hideProgressInUiThread();
            }
        });
    }

    /**
     * A negative width leaves the TableView default in place. Every column in history passes -1
     * for both widths, so all of them use the default widths.
     */
    private TableColumn<OperationHistory, String> operationHistoryColumn(String text, double minWidth, double prefWidth, Callback<TableColumn.CellDataFeatures<OperationHistory, String>, ObservableValue<String>> value)
    {
        TableColumn<OperationHistory, String> column = new TableColumn<>();
        column.setText(text);
        if (minWidth >= 0) {
            column.setMinWidth(minWidth);
        }
        if (prefWidth >= 0) {
            column.setPrefWidth(prefWidth);
        }
        column.setCellValueFactory(value);

        return column;
    }

    private void exportOperationHistory() 
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存先を選択して下さい");
        // The suggested name comes from the configured base name plus a timestamp, for example
        // operationLog with a save at 14:05:09 gives operationLog_<yyyyMMdd>_140509.csv.
        fileChooser.setInitialFileName(getFilenameWithDateTime(mApp.settings.operationLogFilename, "csv"));
        File file = fileChooser.showSaveDialog(MainApplication.getInstance().getMainStage());
        // A null file means the chooser was cancelled, so nothing is written.
        if (file == null) {
            return;
        }

        BufferedWriter writer = null;
        try {
            // The configured charset name is passed through the Shift_JIS mapping before the
            // writer is created, so Japanese text uses the Windows code page variant when
            // Shift_JIS is configured.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), changeShiftJIS2Windows31J(mApp.settings.operationLogCharset)));
            List<OperationHistory> histories = MainApplication.getInstance().loadAllOperationHistory();

            // The EXCEL format writes the header row first. The nine header names match the
            // columns and the value order of printRecord below.
            CSVPrinter printer = CSVFormat.EXCEL.withHeader("日時", "操作", "結果", "結果コード", "同期ポイントID", "コンテンツID", "コンテンツ名", "コンテンツパス", "ファイル").print(writer);
            for (OperationHistory h : histories) {
                printer.printRecord(formatDate(h.operation_date), h.operation.text, h.result, h.result_code, h.syncpoint_id, h.content_id, h.title, h.content_path, h.local_path);
            }
            // Flushes the buffered writer so the CSV rows reach the file before it is closed in
            // the finally block.
            writer.flush();
        } catch (IOException e) {
            sLog.error("Failed to export upload history CSV.", e);
            mApp.createAlertDialog(e).showAndWait();
        } finally {
            if (writer != null) {
                // A failure while closing is ignored because the export has already finished or
                // already reported its error.
                try { writer.close(); } catch (IOException e) {}
            }
        }
    }

    private String getFilenameWithDateTime(String s, String ext) {
        // Uses the system default time zone, so the name reflects the local wall-clock time.
        ZonedDateTime now = Instant.now().atZone(ZoneId.systemDefault());
        return String.format("%s_%s_%s.%s", s, 
            now.format(DateTimeFormatter.ofPattern("yyyyMMdd")),
            now.format(DateTimeFormatter.ofPattern("HHmmss")),
            ext);
    }

    @FXML
    public void deleteMappings()
    {
        if (mApp.isProgressVisible()) {
            return;
        }
        sLog.info("deleteMappings");
        // The action is queued on the UI thread and the controller is checked only when it runs,
        // so a scene change in between makes it do nothing.
        Platform.runLater(() -> {
            if (isCurrentMappingListController()) {
                MappingListController controller = (MappingListController)mApp.getCurrentController();
                controller.deleteMappingsShortcut();
            }
        });
    }

    public void selectAllMappings()
    {
        if (mApp.isProgressVisible()) {
            return;
        }
        sLog.info("selectAllMappings");
        Platform.runLater(() -> {
            if (isCurrentMappingListController()) {
                MappingListController controller = (MappingListController)mApp.getCurrentController();
                controller.selectAllMappingsShortcut();
            }
        });
    }

    @FXML
    public void reloadContents()
    {
        if (mApp.isProgressVisible()) {
            return;
        }
        sLog.info("reloadContents");
        Platform.runLater(() -> {
            if (isCurrentMappingListController()) {
                MappingListController controller = (MappingListController)mApp.getCurrentController();
                // Passes null as the event argument because no real event comes from the menu
                // item.
                controller.handleReloadPressed(null);
            }
        });
    }

    private boolean isCurrentMappingListScene() {
        // Compares the scene, whereas isCurrentMappingListController checks the type of the
        // controller object.
        return mApp.getCurrentScene() == AppScene.MAPPING_LIST;
    } 

    private boolean isCurrentMappingListController() {
        BaseController controller = mApp.getCurrentController();
        return controller != null && controller instanceof MappingListController;
    }
    
    private String changeShiftJIS2Windows31J(String charset) {
        // Only the exact name Shift_JIS is changed, to Windows-31J, the Shift_JIS superset that
        // also has Windows vendor characters. Any other name, such as UTF-8, is returned
        // unchanged.
        return "Shift_JIS".equals(charset) ? "Windows-31J" : charset;
    }    
}
