/*
 * Base for the bridge controllers: after the parent initialization, it caches the application
 * singleton in mApp for subclasses.
 */
package jp.veltaria.bridge.controller;

import java.net.URL;
import java.util.ResourceBundle;

import jp.veltaria.app.controller.BaseController;
import jp.veltaria.bridge.MainApplication;

public class BaseAppController extends BaseController {

	protected MainApplication mApp;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		mApp = getApplication();
	}

	/**
	 * Narrows the return type so subclasses get the concrete application class.
	 */
	@Override
	protected MainApplication getApplication() {
		return MainApplication.getInstance();
	}

}
