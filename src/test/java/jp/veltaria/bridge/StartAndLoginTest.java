package jp.veltaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javafx.scene.text.Text;

import jp.veltaria.api.model.Session;
import jp.veltaria.bridge.def.AppScene;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 2: the start goes to Login or to the mapping list, and login saves the session.
 */
class StartAndLoginTest extends BridgeTestSupport {

    @Test
    void loginSavesTheSessionAndOpensTheMappingList() throws Exception {
        login();

        // The session is found through the id kept in the settings.
        Session session = app.loadSession(app.settings.session_id);
        assertEquals(USER, session.user_name);
        assertEquals(SERVER_URL, session.server_url);
        assertNotNull(session.access_token);
        assertNotNull(session.secret_token);
    }

    @Test
    void loginReportsAWrongPasswordAndAnAccountWithoutBridgeAccess() throws Exception {
        typeLogin(USER, "wrong", SERVER_URL);
        waitUntil(() -> actiontarget().equals("ログイン失敗 (認証に失敗しました)"), 30);

        // The password is right, but this account has no bridge access.
        typeLogin("nobridge@example.jp", PASSWORD, SERVER_URL);
        waitUntil(() -> actiontarget().equals("ログイン失敗 (アクセス権限がありません)"), 30);

        // a server URL outside syncnel.biz is not even tried, though the stand-in answers as localhost too:
        // the login would show its progress before this check runs
        typeLogin(USER, PASSWORD, "https://localhost");
        assertFalse(fx(() -> app.isProgressVisible()));
    }

    @Test
    void startOpensTheMappingListWithAValidSessionAndLoginWithAStaleOne() throws Exception {
        login();
        restart();
        waitForScene(AppScene.MAPPING_LIST);

        Session session = app.loadSession(app.settings.session_id);
        // A token the server does not know makes the start fall back to Login.
        session.access_token = "stale";
        app.saveSession(session);
        restart();
        waitForScene(AppScene.LOGIN);
    }

    private String actiontarget() {
        return fx(() -> ((Text) field(app.getCurrentController(), "actiontarget")).getText());
    }

}
