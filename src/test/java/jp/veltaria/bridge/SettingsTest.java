/*
 * Drives the settings window by control ids inside fx, then checks app.settings directly. The
 * first test fills every field it checks, presses the close button, and checks the values both
 * before and after a restart, so they must be persisted. The second test runs the connection test
 * three times and reads the window's result text.
 */
package jp.veltaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Window;

import jp.veltaria.app.def.UseProxy;
import jp.veltaria.bridge.db.Settings;
import jp.veltaria.bridge.def.ScheduleType;

import org.junit.jupiter.api.Test;

/**
 * Job 10: the settings window saves what the user entered when it closes, and its connection test.
 */
class SettingsTest extends BridgeTestSupport {

    @Test
    void settingsAreSavedWhenTheWindowClosesAndKeptAfterARestart() throws Exception {
        Parent root = openSettings();
        // The exclude text mixes surrounding spaces, a tab and blank lines. The expected stored
        // value *.tmp\n~$*\n shows each line trimmed, blank ones dropped, and each kept line
        // ending in a newline.
        fx(() -> {
            ((RadioButton) root.lookup("#noProxy")).fire();
            ((TextField) root.lookup("#operationLogFilename")).setText("log");
            ((ChoiceBox<String>) root.lookup("#operationLogCharset")).setValue("Shift_JIS");
            ((TextArea) root.lookup("#excludePatterns")).setText("  *.tmp \n\n\t~$*\n  \n");
            ((CheckBox) root.lookup("#urlLinkConvert")).setSelected(true);
            ((RadioButton) root.lookup("#regular")).fire();
            ((TextField) root.lookup("#regularInterval")).setText("15");
            // Closing the window is what is expected to save the values.
            button(root, "閉じる").fire();
            return null;
        });
        assertSaved();
        restart();
        assertSaved();
    }

    @Test
    void connectionTestGoesThroughTheProxyAndReportsAPortThatIsNotANumber() throws Exception {
        Parent root = openSettings();
        fx(() -> {
            ((RadioButton) root.lookup("#noProxy")).fire();
            button(root, "接続テスト").fire();
            return null;
        });
        waitUntil(() -> "接続成功".equals(result(root)), 30);

        // Port 9 on localhost, where no proxy is expected to answer, so the result turns to
        // failure.
        fx(() -> {
            ((RadioButton) root.lookup("#specificProxy")).fire();
            ((TextField) root.lookup("#proxyHost")).setText("localhost");
            ((TextField) root.lookup("#proxyPort")).setText("9");
            button(root, "接続テスト").fire();
            return null;
        });
        waitUntil(() -> "接続失敗".equals(result(root)), 30);

        // The test is fired with later, so this thread is free to answer the error dialog it
        // opens.
        later(() -> {
            ((TextField) root.lookup("#proxyPort")).setText("port");
            button(root, "接続テスト").fire();
        });
        press(waitForDialog("プロキシ設定の適用に失敗しました。"), ButtonType.OK);
        // nothing of what could not be applied is kept
        assertEquals("9", app.settings.proxy_port);
        fx(() -> {
            ((RadioButton) root.lookup("#noProxy")).fire();
            return null;
        });
    }

    private void assertSaved() {
        Settings s = app.settings;
        // One list comparison shows all seven values on failure; 15 is expected as a number,
        // though it was typed as text.
        assertEquals(List.of(UseProxy.NO_PROXY, "log", "Shift_JIS", "*.tmp\n~$*\n", true, ScheduleType.REGULAR, 15),
                Arrays.asList(s.use_proxy, s.operationLogFilename, s.operationLogCharset, s.excludePatterns,
                        s.urlLinkConvert, s.scheduleType, s.regularInterval));
    }

    /** Opens the settings through the Tools menu: the root of its window. */
    private Parent openSettings() {
        menu("設定...");
        // A one-slot array, so the lambda in waitUntil can hand back the root it found.
        Parent[] root = new Parent[1];
        // The settings window is told apart from other windows by holding the
        // #operationLogFilename field.
        waitUntil(() -> (root[0] = fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot()).filter(r -> r.lookup("#operationLogFilename") != null)
                .findFirst().orElse(null))) != null, 30);
        return root[0];
    }

    private static Button button(Parent root, String text) {
        // Returns the first button whose text equals the given one; get() throws when there is
        // none.
        return (Button) root.lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst().get();
    }

    private static String result(Parent root) {
        return fx(() -> ((Text) root.lookup("#proxyTestResult")).getText());
    }

}
