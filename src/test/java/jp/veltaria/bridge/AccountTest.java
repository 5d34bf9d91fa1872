/*
 * UI tests for the account menu items: starting another login, logging out, picking another stored
 * account after a restart, and deleting an account. Each test is checked against the sessions,
 * mappings, contents and history that MainApplication stores.
 */
package jp.veltaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import jp.veltaria.api.model.Session;
import jp.veltaria.bridge.db.Mapping;
import jp.veltaria.bridge.db.OperationHistory;
import jp.veltaria.bridge.def.ApiOperation;
import jp.veltaria.bridge.def.AppScene;

import org.junit.jupiter.api.Test;

/**
 * Job 12: log out, log in as another, switch to another stored account, delete the account.
 */
class AccountTest extends BridgeTestSupport {

    @Test
    void logoutLoginAsAnotherAndSwitchToAnotherAccount() throws Exception {
        login();
        String demo = app.settings.session_id;
        menu("別のアカウントでログイン");
        waitForScene(AppScene.LOGIN);
        // Starting another login clears the selected session id but keeps the demo account's
        // tokens.
        assertNull(app.settings.session_id);
        assertNotNull(app.loadSession(demo).access_token);

        login();
        menu("ログアウト");
        waitForScene(AppScene.LOGIN);
        Session session = app.loadSession(demo);
        // Logout nulls both tokens and the selected session id, while the session row itself can
        // still be loaded.
        assertEquals(Arrays.asList(null, null, null),
                Arrays.asList(session.access_token, session.secret_token, app.settings.session_id));

        login();
        // A second stored account with stale tokens; the restart rebuilds the menu so its display
        // name shows up as an item.
        Session other = new Session();
        other.server_url = SERVER_URL;
        other.user_name = "other@example.jp";
        other.display_name = "Other";
        other.access_token = other.secret_token = "stale";
        app.saveSession(other);
        restart();
        waitForScene(AppScene.MAPPING_LIST);
        waitForList();
        menu("Other");
        // Choosing it must select its session id and then show the login screen with its user name
        // filled in.
        waitUntil(() -> other.id.toString().equals(app.settings.session_id), 30);
        waitForScene(AppScene.LOGIN);
        assertEquals("other@example.jp", fx(() -> ((TextField) field(app.getCurrentController(), "userNameField")).getText()));
    }

    @Test
    void deleteAccountRemovesItsSessionMappingsAndHistoryButNotOtherHistory() throws Exception {
        login();
        UUID otherSession = UUID.randomUUID();
        // One history row for the logged-in session and one for an unrelated id, so the test can
        // check that deletion keeps the latter.
        for (UUID id : List.of(app.session.id, otherSession)) {
            app.saveOperationHistory(new OperationHistory(ApiOperation.UPLOAD, id, new Date(), "0", 200, null, false, null));
        }
        app.saveMapping(new Mapping());

        menu("アカウント削除");
        press(waitForDialog("全ての同期設定・操作履歴が削除されます"), ButtonType.OK);
        waitForScene(AppScene.LOGIN);
        assertEquals(List.of(0, 0, 0), List.of(app.loadSessions().size(), app.loadAllMappings().size(),
                app.loadAllFolderContents().size()));
        assertEquals(List.of(otherSession), app.loadAllOperationHistory().stream().map(h -> h.session_id).toList());
    }

}
