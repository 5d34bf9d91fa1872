/*
 * Picks the first real screen at startup. It applies the stored proxy settings, starts an update
 * check, loads the saved session on an I/O thread and asks the server whether that session is
 * still valid. A valid session is registered with the API client and stored in mApp.session before
 * the scene switches to the mapping list. A missing session, one with a blank access or secret
 * token, or one the server rejects sends the user to the login scene. Every error path logs the
 * error, shows an alert and then goes to login.
 */
package jp.veltaria.bridge.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.model.Session;
import jp.veltaria.bridge.def.AppScene;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class SplashController extends BaseAppController {

    private static final Log sLog = LogFactory.getLog(SplashController.class);

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Proxy setup runs before any network call. If it throws, the session check is skipped
        // entirely.
        try {
            mApp.setProxySettings(mApp.settings);
        } catch (Throwable t) {
            sLog.error("Failed to set proxy.", t);
            changeSceneToLoginInUiThread(t);
            return;
        }

        // Check new version
        mApp.checkForUpdate(true);

        Observable.create( new Observable.OnSubscribe<Session>() {
            @Override
            public void call(Subscriber<? super Session> subscriber) {
                Session session = null;
                // With no settings or no saved session_id, null is emitted, and the subscriber
                // below treats null as a reason to show login.
                if (mApp.settings != null && mApp.settings.session_id != null) {
                    session = mApp.loadSession(mApp.settings.session_id);
                }
                subscriber.onNext(session);
            }
        }).subscribeOn(Schedulers.io()).subscribe(session -> {
            if (session == null || StringUtils.isAnyBlank(session.access_token, session.secret_token)) {
                mApp.changeSceneInUiThread(AppScene.LOGIN);
                return;
            } else {
                Veltaria.client().get_users_session(session)
                        .subscribe(r -> {
                            boolean valid = r.isSuccessful();
                            sLog.info("Session: " + session.id + " : " + valid);
                            if (valid) {
                                Veltaria.client().session(session);
                                mApp.session = session;
                                mApp.changeSceneInUiThread(AppScene.MAPPING_LIST);
                            } else {
                                mApp.changeSceneInUiThread(AppScene.LOGIN);
                            }
                        }, throwable -> {
                            sLog.error("Error: get_users_session: " + session, throwable);
                            changeSceneToLoginInUiThread(throwable);
                        });
            }
        }, throwable -> {
            sLog.error("Failed to load sesssion.", throwable);
            changeSceneToLoginInUiThread(throwable);
        });
    }

    /**
     * Shows an alert for t on the JavaFX thread through Platform.runLater. It switches to login
     * only if showAndWait returns a result.
     */
    private void changeSceneToLoginInUiThread(Throwable t) {
        Platform.runLater(() -> {
            mApp.createAlertDialog(t).showAndWait().ifPresent(rs -> mApp.changeScene(AppScene.LOGIN));
        });
    }
}
