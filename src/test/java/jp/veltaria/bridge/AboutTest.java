/*
 * UI tests for the about dialog's licence link, the update check against the local server and
 * through an unusable proxy, and the debug mode menu item.
 */
package jp.veltaria.bridge;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import jp.veltaria.app.def.UseProxy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

/**
 * Jobs 13, 14 and 15: About with the licence page, the update check, debug mode.
 */
class AboutTest extends BridgeTestSupport {

    @Test
    void aboutShowsNameAndVersionAndItsLinkOpensTheLicences() {
        menu("バージョン情報");
        DialogPane about = waitForDialog("SYNCNEL Bridge (v1.0.0)");
        // Fired with later so the test thread does not block on the JavaFX thread while the new
        // window opens.
        later(() -> ((Hyperlink) about.lookup(".hyperlink")).fire());
        waitUntil(() -> fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .filter(w -> w.getScene().getRoot() instanceof WebView)
                .map(w -> ((WebView) w.getScene().getRoot()).getEngine())
                .anyMatch(e -> String.valueOf(e.getLocation()).endsWith("/License.html")
                        && e.getLoadWorker().getState() == Worker.State.SUCCEEDED)), 30);
    }

    @Test
    void updateCheckSaysTheVersionIsTheNewestAndReportsAnUnreachableServer() {
        menu("アップデートの確認");
        press(waitForDialog("最新のバージョン (v1.0.0) です。"), ButtonType.OK);

        // With the client's proxy set to localhost port 9, the same check is expected to fail and
        // show the failure dialog.
        app.saveProxySettings(UseProxy.SPECIFIC, "localhost", "9", null, null);
        menu("アップデートの確認");
        press(waitForDialog("アップデートの確認に失敗しました。"), ButtonType.OK);
    }

    @Test
    void debugModeRaisesTheLogLevelToTrace() {
        menu("デバッグモード");
        press(waitForDialog("デバッグモード ON"), ButtonType.OK);
        try {
            waitUntil(() -> LogManager.getRootLogger().getLevel() == Level.TRACE, 30);
        } finally {
            // Restores INFO even after a timeout, so later tests do not run at TRACE.
            Configurator.setRootLevel(Level.INFO);
        }
    }

}
