/*
 * Base JavaFX application that owns the main window and swaps screens inside it. showMainStage
 * must run first: it stores the stage that owns every dialog and window created here, and stacks a
 * hidden translucent mask over a BorderPane so showProgress can block input while the screen stays
 * visible. changeScene loads a screen's FXML into the center, puts a fresh menu bar on top and
 * keeps the loaded controller. Windows opened through showAndWait are tracked by name so
 * closeStage and closeAllStage can close them. The plain methods run on the JavaFX thread; the
 * InUiThread variants post to it.
 */
package jp.veltaria.app;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import jp.veltaria.app.controller.BaseController;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.app.def.BaseScene;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アプリケーションの基底。画面遷移、進捗表示、ダイアログ、ウィンドウを扱う。
 */
public abstract class BaseApplication extends Application {

    private static final Log sLog = LogFactory.getLog(BaseApplication.class);

    /**
     * Loaded again on every changeScene, so each screen gets its own menu bar instance.
     */
    private static final String MENU_BAR_FXML = "/fxml/MenuBar.fxml";

    private Stage mMainStage;
    private final BorderPane mSceneRoot = new BorderPane();
    /**
     * The indicator is the mask's first child; showProgress reaches it by that index to show or
     * hide it.
     */
    private final StackPane mProgressMask = new StackPane(new ProgressIndicator());
    private BaseScene mCurrentScene;
    private BaseController mCurrentController;
    /**
     * Windows currently open through showAndWait, keyed by name; registering a second window under
     * the same name replaces the first entry.
     */
    private final Map<String, Stage> mStages = new HashMap<>();

    /**
     * Title used for the main window and for every dialog and window created here.
     */
    protected abstract String getTitle();

    /**
     * メインウィンドウを表示する。
     * @param stage メインウィンドウ
     * @param scene 最初の画面
     */
    protected void showMainStage(Stage stage, BaseScene scene) {
        mMainStage = stage;
        // Translucent black lets the screen show through while the mask takes the mouse input.
        mProgressMask.setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
        mProgressMask.setVisible(false);
        stage.setTitle(getTitle());
        // The mask is added after mSceneRoot, so it lies on top whenever it is visible.
        stage.setScene(new Scene(new StackPane(mSceneRoot, mProgressMask)));
        // The first screen is loaded before show, so the window opens at that screen's size.
        changeScene(scene);
        stage.show();
    }

    public Stage getMainStage() {
        return mMainStage;
    }

    public BaseScene getCurrentScene() {
        return mCurrentScene;
    }

    public BaseController getCurrentController() {
        return mCurrentController;
    }

    /**
     * 画面を切り替える。メニューバーは画面の上に表示する。
     * @param scene 画面
     */
    public void changeScene(BaseScene scene) {
        sLog.info("changeScene: " + scene.fxml());
        try {
            mCurrentScene = scene;
            // Cleared first so that, if loading fails, getCurrentController returns null while
            // getCurrentScene already names the new screen.
            mCurrentController = null;
            FXMLLoader loader = new FXMLLoader(getClass().getResource(scene.fxml()));
            Parent content = loader.load();
            // Null when the loaded FXML declares no controller.
            mCurrentController = loader.getController();
            // Loaded after mCurrentController is set, so code that runs while the menu bar loads
            // already sees the new screen's controller.
            Parent menuBar = FXMLLoader.load(getClass().getResource(MENU_BAR_FXML));
            mSceneRoot.setTop(menuBar);
            mSceneRoot.setCenter(content);
        } catch (IOException e) {
            // Because setCenter comes last, a failed load leaves the previous content in place,
            // and the error alert blocks until it is dismissed.
            sLog.error("Failed to load " + scene.fxml(), e);
            createAlertDialog(e).showAndWait();
        }
    }

    public void changeSceneInUiThread(BaseScene scene) {
        // For callers off the JavaFX thread; the switch runs later, so this returns before the
        // screen changes.
        Platform.runLater(() -> changeScene(scene));
    }

    /**
     * 進捗表示 (操作を受け付けないマスク) を出す。
     * @param indicator 進捗インジケータを表示するかどうか
     */
    public void showProgress(boolean indicator) {
        // With indicator false only the mask shows, blocking input without a spinner.
        mProgressMask.getChildren().get(0).setVisible(indicator);
        mProgressMask.setVisible(true);
    }

    public void showProgressInUiThread() {
        Platform.runLater(() -> showProgress(true));
    }

    public void hideProgress() {
        mProgressMask.setVisible(false);
    }

    public void hideProgressInUiThread() {
        Platform.runLater(this::hideProgress);
    }

    public boolean isProgressVisible() {
        return mProgressMask.isVisible();
    }

    /**
     * Builds the dialog without showing it, owned by the main window and titled with getTitle;
     * buttonTypes replace any default buttons.
     */
    public Dialog<ButtonType> createDialog(String header, Node content, ButtonType... buttonTypes) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(mMainStage);
        dialog.setTitle(getTitle());
        dialog.setHeaderText(header);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().setAll(buttonTypes);
        return dialog;
    }

    public Alert createAlertDialog(Throwable t) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(mMainStage);
        alert.setTitle(getTitle());
        alert.setHeaderText("エラーが発生しました。");
        // Falls back to the exception class name when the message is null, so an exception without
        // a message still shows some text.
        alert.setContentText(t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.getClass().getName());
        return alert;
    }

    public Optional<ButtonType> showDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(mMainStage);
        // A null title falls back to the application title.
        alert.setTitle(title != null ? title : getTitle());
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Blocks until the alert closes and returns the button that closed it, or empty if none
        // did.
        return alert.showAndWait();
    }

    public Optional<ButtonType> showDialog(ApiAlert apiAlert) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(mMainStage);
        alert.setTitle(getTitle());
        alert.setHeaderText(null);
        // Shows only the alert's fixed text; the status code itself does not appear.
        alert.setContentText(apiAlert.text);
        return alert.showAndWait();
    }

    /**
     * Created without being shown; showing it through showAndWait is what tracks it by name.
     */
    public Stage createStage(Scene scene, Modality modality) {
        Stage stage = new Stage();
        stage.initOwner(mMainStage);
        stage.initModality(modality);
        stage.setTitle(getTitle());
        stage.setScene(scene);
        return stage;
    }

    /**
     * 名前を付けたウィンドウを表示し、閉じられるまで待つ。
     * @param stage ウィンドウ
     * @param name 名前
     */
    public void showAndWait(Stage stage, String name) {
        // Registered before showing, so closeStage can reach it while showAndWait blocks.
        mStages.put(name, stage);
        try {
            stage.showAndWait();
        } finally {
            // The two-argument remove drops the entry only if the name still maps to this stage,
            // so a newer window under the same name stays registered.
            mStages.remove(name, stage);
        }
    }

    public void closeStage(String name) {
        // Removes first, then closes; the finally in showAndWait then finds nothing left to
        // remove.
        Stage stage = mStages.remove(name);
        if (stage != null) {
            stage.close();
        }
    }

    public void closeAllStage() {
        // Iterates over a copy because closeStage removes entries from mStages during the loop.
        new HashMap<>(mStages).keySet().forEach(this::closeStage);
    }

}
