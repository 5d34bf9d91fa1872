/*
 * Drives the login screen. Fields are prefilled from the saved session, and Enter or the login
 * action validates the input before two chained asynchronous requests run: a session request that
 * yields tokens, then a login request. On success the stored record for this server and user is
 * updated, or else every stored session, syncpoint, content and mapping is deleted and a new
 * session is saved. Settings, the app's current session and the client session are then set. UI
 * changes inside the callbacks go through Platform.runLater.
 */
package jp.veltaria.bridge.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Session;
import jp.veltaria.api.model.Tokens;
import jp.veltaria.api.response.UsersSessionResponse;
import jp.veltaria.app.controller.BaseController;
import jp.veltaria.bridge.MainApplication;
import jp.veltaria.bridge.def.AppScene;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginController extends BaseAppController {

	private static final Log sLog = LogFactory.getLog(LoginController.class);

	@FXML
	private TextField displayNameField;

	@FXML
	private TextField userNameField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private TextField serverURLField;

	@FXML
	private Text actiontarget;


	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		// The default endpoint stays unless a saved session is found below.
		serverURLField.setText(MainApplication.DEFAULT_ENDPOINT);

		if (mApp.settings != null && mApp.settings.session_id != null) {
			Session session = mApp.loadSession(mApp.settings.session_id);
			if (session != null) {
				displayNameField.setText(session.display_name);
				userNameField.setText(session.user_name);
				serverURLField.setText(session.server_url);
			}
		}

		EventHandler<KeyEvent> enterHandler = (event) -> {
			if (event.getCode() == KeyCode.ENTER && isValid()) {
				login();
			}
		};

		displayNameField.setOnKeyPressed(enterHandler);
		userNameField.setOnKeyPressed(enterHandler);
		passwordField.setOnKeyPressed(enterHandler);
		serverURLField.setOnKeyPressed(enterHandler);
	}

	@FXML
	protected void login() {
		sLog.trace("login");

		final String displayName = displayNameField.getText();
		final String userName = userNameField.getText();
		final String password = passwordField.getText();
		final String serverURL = normalizeServerURL(serverURLField.getText());

		// Fields are read and the URL normalized before this check; nothing is sent if any field
		// is invalid.
		if (!isValid()) return;

		sLog.info(String.format("login: %s : %s : %s", displayName, userName, serverURL));

		mApp.showProgressInUiThread();

		Veltaria.client().session(null)
				.post_users_session(serverURL, userName, password)
				.subscribe((Response<UsersSessionResponse> response) -> {
					sLog.info("Session: " + response.code() + " : " + userName + " @ " + serverURL);

					// Failure codes map to fixed messages: 401 and 404 share the
					// authentication-failed text, and any other code, such as 500, is shown as its
					// number.
					if (!response.isSuccessful() || response.entity == null) {
						String msg = null;
						switch (response.code()) {
							case 400:
								msg = "パラメータが不正です";
								break;
							case 403:
								msg = "端末コードが不正です";
								break;
							case 401:
							case 404:
								msg = "認証に失敗しました";
								break;
							default:
								msg = String.valueOf(response.code());
								break;
						}
						showErrorMsg(msg);
						return;
					}

					// These tokens go into the session record; the login request starts only after
					// this response succeeds.
					final Tokens tokens = response.entity().body.tokens;
					Veltaria.client().post_users_login(serverURL, userName, password)
							.subscribe((loginResponse) -> {
								sLog.info("Login: " + loginResponse.code() + " : " + userName + " @ " + serverURL);

								if (!loginResponse.isSuccessful() || loginResponse.entity == null) {
									showErrorMsg("アクセス権限がありません");
									return;
								}

								// An existing record for this server and user keeps its identity
								// and only gets fresh tokens and a new display name.
								Session session = mApp.loadSession(serverURL, userName);
								if (session != null) {
									session.display_name = displayName;
									session.access_token = tokens.access_token;
									session.secret_token = tokens.secret_token;
									mApp.saveSession(session);
								} else {
									// 別ユーザーのセッションが残っていたら削除
									mApp.deleteAllSessions();
									mApp.deleteAllSyncpoints();
									mApp.deleteAllContents();
									mApp.deleteAllMappings();

									session = new Session();
									session.server_url = serverURL;
									session.user_name = userName;
									session.display_name = displayName;
									session.access_token = tokens.access_token;
									session.secret_token = tokens.secret_token;
									mApp.saveSession(session);
								}

								// 各種情報を保存
								mApp.saveSettings(session.id);
								mApp.session = session;
								Veltaria.client().session(mApp.session);

								// マッピング一覧画面へ遷移
								Platform.runLater(() -> {
									mApp.changeScene(AppScene.MAPPING_LIST);
									mApp.hideProgress();
								});
							}, new BaseController.ThrowableCallback(this, sLog, String.format("Error: post_users_login: %s @ %s", userName, serverURL))
					);
				}, new BaseController.ThrowableCallback(this, sLog, String.format("Error: post_users_session: %s @ %s", userName, serverURL))
		);
	}

	/**
	 * Both response handlers call this for unsuccessful responses. It also hides the progress
	 * indicator on the JavaFX thread.
	 */
	private void showErrorMsg(final String msg) {
		Platform.runLater(() -> {
			actiontarget.setFill(Color.FIREBRICK);
			actiontarget.setText("ログイン失敗 (" + msg + ")");
			mApp.hideProgress();
		});
	}

	private boolean isValid() {
		return StringUtils.isNotBlank(displayNameField.getText()) &&
				StringUtils.isNotBlank(userNameField.getText()) &&
				userNameField.getText().matches("[^@]+@[^@.]+(\\.[^@.]+)*") &&
				StringUtils.isNotBlank(passwordField.getText()) &&
				StringUtils.isNotBlank(serverURLField.getText()) &&
				serverURLField.getText().toLowerCase().matches("https?://[^/]+\\.syncnel\\.biz/?");
	}

	private String normalizeServerURL(final String serverURL) {
		if (StringUtils.isBlank(serverURL)) return null;
		String url = serverURL;
		if (StringUtils.startsWithIgnoreCase(url, "http:")) {
			url = "https:" + StringUtils.substring(url, 5);
		}
		if (!StringUtils.startsWithIgnoreCase(url, "https://")) {
			url = "https://" + url;
		}
		if (StringUtils.endsWith(url, "/")) {
			url = StringUtils.substring(url, 0, url.length() - 1);
		}
		return url;
	}

}
