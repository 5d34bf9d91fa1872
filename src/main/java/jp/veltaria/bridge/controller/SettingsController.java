/*
 * Backs the settings window. initialize copies each group of values from mApp.settings into the
 * FXML controls. saveSettings reads the controls back and hands them to mApp one group at a time,
 * in this order: proxy, export, transfer, Office, schedule. If the proxy step throws, the later
 * groups are not saved. testProxy runs the same proxy step, then sends one request to the server
 * and shows the result in proxyTestResult. Office conversion controls are shown and saved only on
 * Windows, and close shuts the stage without saving.
 */
package jp.veltaria.bridge.controller;

import com.google.common.io.LineReader;
import com.google.common.primitives.Ints;

import java.io.StringReader;
import java.net.URL;
import java.time.LocalTime;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import jp.veltaria.api.Veltaria;
import jp.veltaria.app.def.UseProxy;
import jp.veltaria.bridge.MainApplication;
import jp.veltaria.bridge.def.ScheduleType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SettingsController extends BaseAppController {

    private static final Log sLog = LogFactory.getLog(SettingsController.class);

    // Proxy Setting
    @FXML
    private ToggleGroup useProxy;
    @FXML
    private RadioButton noProxy;
    @FXML
    private RadioButton defaultProxy;
    @FXML
    private RadioButton specificProxy;
    @FXML
    private TextField proxyHost;
    @FXML
    private TextField proxyPort;
    @FXML
    private TextField proxyUser;
    @FXML
    private PasswordField proxyPassword;
    /**
     * Shows the result of testProxy, in blue on success and red on failure.
     */
    @FXML
    private Text proxyTestResult;

    // Export Setting
    @FXML
    private TextField operationLogFilename;
    @FXML
    private ChoiceBox<String> operationLogCharset;

    // Transfer Setting
    @FXML
    private GridPane excludeSettings;
    @FXML
    private TextArea excludePatterns;
    @FXML
    private CheckBox urlLinkConvert;
    /**
     * Hidden on non-Windows systems; on Windows it is made visible and given a preferred height of
     * 340.
     */
    @FXML
    private GridPane officeSettings;
    @FXML
    private CheckBox excelToPDF;
    @FXML
    private CheckBox excelPDFOnly;
    @FXML
    private CheckBox wordToPDF;
    @FXML
    private CheckBox wordPDFOnly;
    @FXML
    private CheckBox powerpointToPDF;
    @FXML
    private CheckBox powerpointPDFOnly;
    @FXML
    private CheckBox visioToPDF;
    @FXML
    private CheckBox visioPDFOnly;

    /**
     * Items for every specified-time hour combo: all 24 hours, listed from 8 up to 23 and then
     * wrapping from 0 to 7. Because the list is static, one instance is shared by all six hour
     * combos and by every controller instance.
     */
    private static ObservableList<Integer> sHourList = FXCollections.observableArrayList(
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6, 7);

    /**
     * Items for every specified-time minute combo, in 10-minute steps; shared in the same way as
     * sHourList.
     */
    private static ObservableList<Integer> sMinuteList = FXCollections.observableArrayList(
            0, 10, 20, 30, 40, 50);

    // Schedule Setting
    @FXML
    private RadioButton regular;
    @FXML
    private TextField regularInterval;
    @FXML
    private RadioButton specified;
    @FXML
    private ComboBox<Integer> specifiedTime1Hour;
    @FXML
    private ComboBox<Integer> specifiedTime1Minute;
    @FXML
    private ComboBox<Integer> specifiedTime2Hour;
    @FXML
    private ComboBox<Integer> specifiedTime2Minute;
    @FXML
    private ComboBox<Integer> specifiedTime3Hour;
    @FXML
    private ComboBox<Integer> specifiedTime3Minute;
    @FXML
    private ComboBox<Integer> specifiedTime4Hour;
    @FXML
    private ComboBox<Integer> specifiedTime4Minute;
    @FXML
    private ComboBox<Integer> specifiedTime5Hour;
    @FXML
    private ComboBox<Integer> specifiedTime5Minute;
    @FXML
    private ComboBox<Integer> specifiedTime6Hour;
    @FXML
    private ComboBox<Integer> specifiedTime6Minute;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Proxy
        if (mApp.settings.use_proxy == UseProxy.NO_PROXY) {
            useProxy.selectToggle(noProxy);
        } else if (mApp.settings.use_proxy == UseProxy.DEFAULT) {
            useProxy.selectToggle(defaultProxy);
        } else if (mApp.settings.use_proxy == UseProxy.SPECIFIC) {
            useProxy.selectToggle(specificProxy);
        }
        // If use_proxy matches none of the three known values, no toggle is selected above. The
        // four text fields are filled whatever the mode; only useProxyChanged changes whether they
        // are enabled.
        proxyHost.setText(mApp.settings.proxy_host);
        proxyPort.setText(mApp.settings.proxy_port);
        proxyUser.setText(mApp.settings.proxy_user);
        proxyPassword.setText(mApp.settings.proxy_password);

        // Export
        operationLogFilename.setText(mApp.settings.operationLogFilename);
        operationLogCharset.setValue(mApp.settings.operationLogCharset);

        // Transfer
        excludePatterns.setText(mApp.settings.excludePatterns);
        urlLinkConvert.setSelected(mApp.settings.urlLinkConvert);

        // Office 2 PDF
        if (SystemUtils.IS_OS_WINDOWS) {
            officeSettings.setVisible(true);
            officeSettings.setPrefHeight(340);

            // For Excel
            excelToPDF.setDisable(StringUtils.isBlank(mApp.settings.excelVersion));
            excelToPDF.setSelected(mApp.settings.excelToPDF);

            excelPDFOnly.setSelected(mApp.settings.excelPDFOnly);

            // For Word
            wordToPDF.setDisable(StringUtils.isBlank(mApp.settings.wordVersion));
            wordToPDF.setSelected(mApp.settings.wordToPDF);

            wordPDFOnly.setSelected(mApp.settings.wordPDFOnly);

            // For PowerPoint
            powerpointToPDF.setDisable(StringUtils.isBlank(mApp.settings.powerpointVersion));
            powerpointToPDF.setSelected(mApp.settings.powerpointToPDF);

            powerpointPDFOnly.setSelected(mApp.settings.powerpointPDFOnly);

            // For Visio
            visioToPDF.setDisable(StringUtils.isBlank(mApp.settings.visioVersion));
            visioToPDF.setSelected(mApp.settings.visioToPDF);

            visioPDFOnly.setSelected(mApp.settings.visioPDFOnly);
        } else {
            officeSettings.setVisible(false);
        }

        // Schedule
        specifiedTime1Hour.setItems(sHourList);
        // Every hour combo gets sHourList and every minute combo gets sMinuteList before any saved
        // values are set below.
        specifiedTime1Minute.setItems(sMinuteList);
        specifiedTime2Hour.setItems(sHourList);
        specifiedTime2Minute.setItems(sMinuteList);
        specifiedTime3Hour.setItems(sHourList);
        specifiedTime3Minute.setItems(sMinuteList);
        specifiedTime4Hour.setItems(sHourList);
        specifiedTime4Minute.setItems(sMinuteList);
        specifiedTime5Hour.setItems(sHourList);
        specifiedTime5Minute.setItems(sMinuteList);
        specifiedTime6Hour.setItems(sHourList);
        specifiedTime6Minute.setItems(sMinuteList);

        // The two checks are independent; for any other scheduleType neither radio button is
        // selected here.
        if (mApp.settings.scheduleType == ScheduleType.REGULAR) {
            regular.setSelected(true);
        }
        if (mApp.settings.scheduleType == ScheduleType.SPECIFIED) {
            specified.setSelected(true);
        }

        // A null interval leaves the text field with whatever text the FXML gave it.
        if (mApp.settings.regularInterval != null) {
            regularInterval.setText(String.valueOf(mApp.settings.regularInterval));
        }

        // Each saved LocalTime is split into hour and minute combo values; for example, 21:30 sets
        // hour 21 and minute 30. A null slot leaves both combos empty, and saveScheduleSetting
        // then reads that slot back as null.
        if (mApp.settings.specifiedTime1 != null) {
            specifiedTime1Hour.setValue(mApp.settings.specifiedTime1.getHour());
            specifiedTime1Minute.setValue(mApp.settings.specifiedTime1.getMinute());
        }
        if (mApp.settings.specifiedTime2 != null) {
            specifiedTime2Hour.setValue(mApp.settings.specifiedTime2.getHour());
            specifiedTime2Minute.setValue(mApp.settings.specifiedTime2.getMinute());
        }
        if (mApp.settings.specifiedTime3 != null) {
            specifiedTime3Hour.setValue(mApp.settings.specifiedTime3.getHour());
            specifiedTime3Minute.setValue(mApp.settings.specifiedTime3.getMinute());
        }
        if (mApp.settings.specifiedTime4 != null) {
            specifiedTime4Hour.setValue(mApp.settings.specifiedTime4.getHour());
            specifiedTime4Minute.setValue(mApp.settings.specifiedTime4.getMinute());
        }
        if (mApp.settings.specifiedTime5 != null) {
            specifiedTime5Hour.setValue(mApp.settings.specifiedTime5.getHour());
            specifiedTime5Minute.setValue(mApp.settings.specifiedTime5.getMinute());
        }
        if (mApp.settings.specifiedTime6 != null) {
            specifiedTime6Hour.setValue(mApp.settings.specifiedTime6.getHour());
            specifiedTime6Minute.setValue(mApp.settings.specifiedTime6.getMinute());
        }
    }

    // Proxy Settings

    @FXML
    public void useProxyChanged(Event e) {
        // Enables the four proxy detail fields only while specificProxy is the selected toggle;
        // for any other selection they are disabled.
        sLog.trace(e);
        if (specificProxy == useProxy.getSelectedToggle()) {
            proxyHost.setDisable(false);
            proxyPort.setDisable(false);
            proxyUser.setDisable(false);
            proxyPassword.setDisable(false);
        } else {
            proxyHost.setDisable(true);
            proxyPort.setDisable(true);
            proxyUser.setDisable(true);
            proxyPassword.setDisable(true);
        }
    }

    /**
     * Sends a top request through Veltaria.client() and reports success or failure in
     * proxyTestResult. The endpoint is the current session's server_url when a session with one
     * exists; otherwise it is MainApplication.DEFAULT_ENDPOINT.
     */
    @FXML
    public void testProxy() {
        sLog.trace("testProxy");
        String endpoint = MainApplication.DEFAULT_ENDPOINT;
        if (mApp.session != null && mApp.session.server_url != null) {
            endpoint = mApp.session.server_url;
        }
        try {
            // The on-screen proxy values are saved before the request. If saving throws, an error
            // dialog is shown and no request is sent.
            saveProxySettings();
        } catch (Exception e) {
            sLog.error("Failed to save settings", e);
            mApp.showDialog("エラー", "プロキシ設定の適用に失敗しました。");
            return;
        }

        Veltaria.client().top(endpoint).subscribe((response) -> {
            proxyTestResult.setFill(Color.BLUE);
            proxyTestResult.setText("接続成功");
        }, throwable -> {
            sLog.warn("Error: top", throwable);
            proxyTestResult.setFill(Color.RED);
            proxyTestResult.setText("接続失敗");
        });
    }

    /**
     * Maps the selected radio button to a UseProxy value: noProxy gives NO_PROXY, specificProxy
     * gives SPECIFIC, and any other selection passes null. The host, port, user and password text
     * is passed as typed, whatever the mode.
     */
    public void saveProxySettings() {
        UseProxy useProxy = null;
        if (noProxy.isSelected()) {
            useProxy = UseProxy.NO_PROXY;
        }
        if (specificProxy.isSelected()) {
            useProxy = UseProxy.SPECIFIC;
        }
        mApp.saveProxySettings(
                useProxy,
                proxyHost.getText(),
                proxyPort.getText(),
                proxyUser.getText(),
                proxyPassword.getText());
    }

    /**
     * Passes the filename text and the selected charset name to mApp.
     */
    private void saveExportSettings() {
        mApp.saveExportSettings(
                operationLogFilename.getText(),
                operationLogCharset.getValue());
    }

    /**
     * Normalizes the exclude patterns to one trimmed, non-blank pattern per line before saving
     * them with the URL-link flag.
     */
    private void saveTransferSettings() {
        // Text that is empty or only whitespace becomes null, and null is what gets saved.
        String patterns = StringUtils.stripToNull(excludePatterns.getText());
        if (patterns != null) {
            try {
                StringBuffer sb = new StringBuffer();
                LineReader reader = new LineReader(new StringReader(patterns));
                String line = null;
                // Strips each line, drops blank ones, and ends every kept line with a newline. For
                // example, "  *.tmp \n\n  .git" becomes "*.tmp\n.git\n".
                while ((line = reader.readLine()) != null) {
                    line = StringUtils.stripToNull(line);
                    if (line != null) {
                        sb.append(line).append('\n');
                    }
                }
                patterns = sb.toString();
            } catch (Exception e) {
                // If reading fails, the error is logged and patterns keeps its stripped but not
                // split form, which is still saved below.
                sLog.error("Error occurred while parsing excludePattern." + patterns);
            }
        }
        mApp.saveTransferSettings(
                patterns,
                urlLinkConvert.isSelected());
    }

    /**
     * Off Windows, mApp.saveOfficeSettings is not called at all.
     */
    private void saveOfficeSettings() {
        if (SystemUtils.IS_OS_WINDOWS) {
            mApp.saveOfficeSettings(
                    excelToPDF.isSelected(),
                    excelPDFOnly.isSelected(),
                    wordToPDF.isSelected(),
                    wordPDFOnly.isSelected(),
                    powerpointToPDF.isSelected(),
                    powerpointPDFOnly.isSelected(),
                    visioToPDF.isSelected(),
                    visioPDFOnly.isSelected());
        }
    }

    private void saveScheduleSetting() {
        // type starts as null, becomes REGULAR if that button is selected, then becomes SPECIFIED
        // if that button is selected. So SPECIFIED wins if both report selected, and null is saved
        // if neither does.
        ScheduleType type = null;
        if (regular.isSelected()) {
            type = ScheduleType.REGULAR;
        }
        Integer interval = null;
        // isNumeric accepts only digits, so "-5", "1.5" and blank text give a null interval.
        // Ints.tryParse also returns null when the digits overflow an int, for example
        // "3000000000".
        if (StringUtils.isNumeric(regularInterval.getText())) {
            interval = Ints.tryParse(regularInterval.getText());
        }

        LocalTime time1 = null, time2 = null, time3 = null, time4 = null, time5 = null, time6 = null;
        if (specified.isSelected()) {
            type = ScheduleType.SPECIFIED;
        }
        // A slot becomes a LocalTime only when both its hour and its minute combo hold values. For
        // example, hour 8 with minute 30 gives 08:30, while an hour with no minute leaves the slot
        // null. All six slots are saved whatever schedule type is selected.
        if (specifiedTime1Hour.getValue() != null && specifiedTime1Minute.getValue() != null) {
            time1 = LocalTime.of(specifiedTime1Hour.getValue(), specifiedTime1Minute.getValue());
        }
        if (specifiedTime2Hour.getValue() != null && specifiedTime2Minute.getValue() != null) {
            time2 = LocalTime.of(specifiedTime2Hour.getValue(), specifiedTime2Minute.getValue());
        }
        if (specifiedTime3Hour.getValue() != null && specifiedTime3Minute.getValue() != null) {
            time3 = LocalTime.of(specifiedTime3Hour.getValue(), specifiedTime3Minute.getValue());
        }
        if (specifiedTime4Hour.getValue() != null && specifiedTime4Minute.getValue() != null) {
            time4 = LocalTime.of(specifiedTime4Hour.getValue(), specifiedTime4Minute.getValue());
        }
        if (specifiedTime5Hour.getValue() != null && specifiedTime5Minute.getValue() != null) {
            time5 = LocalTime.of(specifiedTime5Hour.getValue(), specifiedTime5Minute.getValue());
        }
        if (specifiedTime6Hour.getValue() != null && specifiedTime6Minute.getValue() != null) {
            time6 = LocalTime.of(specifiedTime6Hour.getValue(), specifiedTime6Minute.getValue());
        }
        mApp.saveScheduleSetting(type, interval, time1, time2, time3, time4, time5, time6);
    }

    /**
     * Saves every group in a fixed order. Only the proxy step is guarded: if it throws, an error
     * dialog is shown and the export, transfer, Office and schedule settings are not saved.
     * Exceptions from the later steps are not caught here.
     */
    public void saveSettings() {
        try {
            saveProxySettings();
        } catch (Exception e) {
            sLog.error("Failed to save settings", e);
            mApp.showDialog("エラー", "プロキシ設定の適用に失敗しました。");
            return;
        }

        saveExportSettings();
        saveTransferSettings();
        saveOfficeSettings();

        saveScheduleSetting();
    }

    /**
     * Closes the stage registered as "SETTINGS" without calling saveSettings.
     */
    @FXML
    public void close() {
        mApp.closeStage("SETTINGS");
    }
}
