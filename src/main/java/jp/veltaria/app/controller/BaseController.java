/*
 * Base for screen controllers, giving them date formatting, FXML loading relative to the
 * controller class, and shared handling of failed API calls. processErrorResponse handles a
 * non-2xx Response by logging it and then, on the JavaFX thread, hiding the progress mask and
 * showing the matching ApiAlert. ThrowableCallback does the same for an exception delivered to an
 * RxJava error callback, showing the exception itself. Both can be called from any thread because
 * the UI work is posted with Platform.runLater.
 */
package jp.veltaria.app.controller;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;

import jp.veltaria.api.http.Response;
import jp.veltaria.app.BaseApplication;
import jp.veltaria.app.def.ApiAlert;
import jp.veltaria.app.def.BaseScene;

import org.apache.commons.logging.Log;

import rx.functions.Action1;

/**
 * 画面コントローラの基底。
 */
public abstract class BaseController implements Initializable {

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    protected abstract BaseApplication getApplication();

    protected String formatDate(Date date) {
        // Creates a new formatter on each call with a 24-hour year/month/day hour:minute:second
        // pattern; a null date gives null instead of throwing.
        return date == null ? null : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
    }

    protected Parent loadFXML(FXMLLoader loader, String fxml) throws IOException {
        // A leading slash resolves the path from the classpath root; without one it resolves from
        // the subclass's package.
        loader.setLocation(getClass().getResource(fxml));
        return loader.load();
    }

    protected void processErrorResponse(Log log, Response response, String api, String target) {
        processErrorResponse(log, response, api, target, true);
    }

    /**
     * エラー応答をログに残し、必要ならダイアログで知らせる。認証切れの時はログイン画面へ戻る。
     */
    protected void processErrorResponse(Log log, Response response, String api, String target, boolean showDialog) {
        // Logs api, target and code, e.g. Error: contents: folder1: 404, even when no dialog
        // follows.
        log.error(String.format("Error: %s: %s: %d", api, target, response.code()));
        if (!showDialog) {
            return;
        }
        // Codes without an entry, such as 403, map to SERVER_ERROR.
        ApiAlert alert = ApiAlert.of(response.code());
        Platform.runLater(() -> {
            getApplication().hideProgress();
            // The handler runs only when a button closed the alert; then, for a 401, the app
            // returns to the login screen.
            getApplication().showDialog(alert).ifPresent(buttonType -> {
                if (alert == ApiAlert.UNAUTHORIZED) {
                    getApplication().changeScene(BaseScene.LOGIN);
                }
            });
        });
    }

    /**
     * 通信エラーをログに残し、ダイアログで知らせる。
     */
    public static class ThrowableCallback implements Action1<Throwable> {

        private final BaseController mController;
        private final Log mLog;
        private final String mMessage;

        public ThrowableCallback(BaseController controller, Log log, String message) {
            mController = controller;
            mLog = log;
            mMessage = message;
        }

        @Override
        public void call(Throwable throwable) {
            // Logged on the thread that delivered the error; the dialog is posted to the JavaFX
            // thread.
            mLog.error(mMessage, throwable);
            Platform.runLater(() -> {
                mController.getApplication().hideProgress();
                mController.getApplication().createAlertDialog(throwable).showAndWait();
            });
        }
    }

}
