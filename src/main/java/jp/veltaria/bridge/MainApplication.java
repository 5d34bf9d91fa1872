/*
 * Starts the desktop program and keeps one SQLite database, through ORMLite DAOs, for its
 * settings, login sessions, mappings, syncpoints, contents and operation history. start() must run
 * first. It opens the connection, creates any missing tables, loads or creates the single settings
 * row, records the versions of installed office programs on Windows, adds the tray icon and shows
 * the splash scene. stop() removes the icon and closes the connection. Every database call goes
 * through db(), which lets one caller at a time in on this instance and turns any failure into an
 * IllegalStateException. Proxy settings and the update check go through the shared Veltaria API
 * client, and PDF conversion runs PowerShell scripts.
 */
package jp.veltaria.bridge;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.Session;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.app.BaseApplication;
import jp.veltaria.app.def.UseProxy;
import jp.veltaria.bridge.db.Mapping;
import jp.veltaria.bridge.db.OperationHistory;
import jp.veltaria.bridge.db.Settings;
import jp.veltaria.bridge.def.AppScene;
import jp.veltaria.bridge.def.ScheduleType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SYNCNEL Bridge の起動と、設定・セッション・同期情報の保存。
 */
public class MainApplication extends BaseApplication {

    private static final Log sLog = LogFactory.getLog(MainApplication.class);

    public static final String APPLICATION_NAME = "SYNCNEL Bridge";
    public static final String APPLICATION_VERSION = "1.0.0";
    /**
     * Holds bridge.db and the tmp folder; start() creates both folders with one mkdirs call on the
     * tmp path.
     */
    public static final String APPLICATION_HOME = SystemUtils.USER_HOME + File.separator + ".syncnel-bridge";
    public static final String APPLICATION_TMPDIR = APPLICATION_HOME + File.separator + "tmp";
    public static final String DEFAULT_ENDPOINT = "https://www.syncnel.biz";

    /**
     * Each constructor call sets this, so getInstance() returns the most recently constructed
     * instance, or null before any.
     */
    private static MainApplication sInstance;

    /**
     * The single settings row, loaded or created in start(); each save method changes its fields
     * and writes the row back through updateSettings().
     */
    public Settings settings;
    /**
     * Current session; clearSessionTokens() checks it for null before touching it.
     */
    public Session session;

    private ConnectionSource mConnectionSource;
    private Dao<Session, UUID> mSessionDao;
    private Dao<Syncpoint, String> mSyncpointDao;
    private Dao<Content, String> mContentDao;
    private Dao<Mapping, Integer> mMappingDao;
    private Dao<OperationHistory, Long> mOperationHistoryDao;
    private Dao<Settings, Integer> mSettingsDao;

    private TrayIcon mTrayIcon;

    public static void main(String[] args) {
        // Set before launch so that default proxy selection in java.net follows the operating
        // system's proxy settings.
        System.setProperty("java.net.useSystemProxies", "true");
        launch(args);
    }

    public MainApplication() {
        sInstance = this;
    }

    public static MainApplication getInstance() {
        return sInstance;
    }

    @Override
    protected String getTitle() {
        return APPLICATION_NAME;
    }

    @Override
    public void start(Stage stage) throws Exception {
        sLog.info(String.format("start: %s %s", APPLICATION_NAME, APPLICATION_VERSION));
        // mkdirs also creates APPLICATION_HOME, which must exist before SQLite can create
        // bridge.db inside it.
        new File(APPLICATION_TMPDIR).mkdirs();

        // The DAOs below need this connection source, so it is opened first; later db() calls all
        // share it.
        mConnectionSource = new JdbcConnectionSource("jdbc:sqlite:" + APPLICATION_HOME + File.separator + "bridge.db");
        mSessionDao = createDao(Session.class);
        mSyncpointDao = createDao(Syncpoint.class);
        mContentDao = createDao(Content.class);
        mMappingDao = createDao(Mapping.class);
        mOperationHistoryDao = createDao(OperationHistory.class);
        mSettingsDao = createDao(Settings.class);

        // Only the first row is read; an empty table gets a default row inserted, so
        // updateSettings() has a row to update.
        settings = mSettingsDao.queryBuilder().queryForFirst();
        if (settings == null) {
            settings = new Settings();
            mSettingsDao.create(settings);
        }
        // Versions are detected again on each Windows start but stay in memory until the next
        // updateSettings(); a program that is not installed gives null.
        if (SystemUtils.IS_OS_WINDOWS) {
            settings.excelVersion = getOfficeVersion("Excel.Application");
            settings.wordVersion = getOfficeVersion("Word.Application");
            settings.powerpointVersion = getOfficeVersion("PowerPoint.Application");
            settings.visioVersion = getOfficeVersion("Visio.Application");
        }

        // Without tray support mTrayIcon stays null, and stop() and setSystemTrayIconImage() check
        // for that.
        if (SystemTray.isSupported()) {
            mTrayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/tray-normal.png")), APPLICATION_NAME);
            mTrayIcon.setImageAutoSize(true);
            SystemTray.getSystemTray().add(mTrayIcon);
        }

        showMainStage(stage, AppScene.SPLASH);
    }

    @Override
    public void stop() throws Exception {
        if (mTrayIcon != null) {
            SystemTray.getSystemTray().remove(mTrayIcon);
        }
        if (mConnectionSource != null) {
            mConnectionSource.close();
        }
    }

    /**
     * Creating the table first lets a new, empty database file work without a separate schema
     * step.
     */
    private <T, ID> Dao<T, ID> createDao(Class<T> clazz) throws Exception {
        TableUtils.createTableIfNotExists(mConnectionSource, clazz);
        return DaoManager.createDao(mConnectionSource, clazz);
    }

    /**
     * データベースを操作する。接続は一つなので、同時には一つだけ操作する。
     */
    private synchronized <T> T db(String operation, Callable<T> callable) {
        // The callable's result is returned unchanged; any exception is logged with the operation
        // name and rethrown wrapped, so callers need no throws clause.
        try {
            return callable.call();
        } catch (Exception e) {
            sLog.error("Database error: " + operation, e);
            throw new IllegalStateException(e);
        }
    }

    //
    // セッション
    //

    public Session loadSession(String id) {
        // A malformed id makes UUID.fromString throw, which db() turns into IllegalStateException;
        // an unknown id gives null.
        return db("loadSession", () -> mSessionDao.queryForId(UUID.fromString(id)));
    }

    public Session loadSession(String server_url, String user_name) {
        // Matches on both server URL and user name; if several rows match only the first is
        // returned, and null if none do.
        return db("loadSession", () -> mSessionDao.queryBuilder().where()
                .eq("server_url", server_url).and().eq("user_name", user_name).queryForFirst());
    }

    public List<Session> loadSessions() {
        return db("loadSessions", () -> mSessionDao.queryForAll());
    }

    public void saveSession(Session session) {
        // createOrUpdate inserts when the id is absent or not yet stored, and updates the row
        // otherwise.
        db("saveSession", () -> mSessionDao.createOrUpdate(session));
    }

    public void deleteSession(Session session) {
        db("deleteSession", () -> mSessionDao.delete(session));
    }

    public void deleteAllSessions() {
        // Removes every row but keeps the table.
        db("deleteAllSessions", () -> TableUtils.clearTable(mConnectionSource, Session.class));
    }

    /**
     * ログアウト: 現在のセッションのトークンを破棄する。
     */
    public void clearSessionTokens() {
        // The tokens are nulled and saved but the row stays, so the account is still listed; the
        // client's session is cleared even when there is no current session.
        if (session != null) {
            session.access_token = null;
            session.secret_token = null;
            saveSession(session);
        }
        Veltaria.client().session(null);
    }

    //
    // 設定
    //

    public void saveSettings(UUID session_id) {
        // Stored as text; null means no account is selected.
        settings.session_id = session_id != null ? session_id.toString() : null;
        updateSettings();
    }

    /**
     * プロキシ設定を適用して保存する。適用できない時は例外を投げ、何も変えない。
     */
    public void saveProxySettings(UseProxy use_proxy, String proxy_host, String proxy_port, String proxy_user, String proxy_password) {
        // A throwaway Settings is applied first, so a bad host or port (port "abc" makes
        // Integer.parseInt throw) raises before the saved settings change.
        Settings proxy = new Settings();
        proxy.use_proxy = use_proxy != null ? use_proxy : UseProxy.DEFAULT;
        proxy.proxy_host = proxy_host;
        proxy.proxy_port = proxy_port;
        proxy.proxy_user = proxy_user;
        proxy.proxy_password = proxy_password;
        setProxySettings(proxy);
        // The stored host and port keep the raw input; setProxySettings trims them each time it
        // applies them.
        settings.use_proxy = proxy.use_proxy;
        settings.proxy_host = proxy_host;
        settings.proxy_port = proxy_port;
        settings.proxy_user = proxy_user;
        settings.proxy_password = proxy_password;
        updateSettings();
    }

    public void saveExportSettings(String operationLogFilename, String operationLogCharset) {
        settings.operationLogFilename = operationLogFilename;
        settings.operationLogCharset = operationLogCharset;
        updateSettings();
    }

    public void saveTransferSettings(String excludePatterns, boolean urlLinkConvert) {
        settings.excludePatterns = excludePatterns;
        settings.urlLinkConvert = urlLinkConvert;
        updateSettings();
    }

    public void saveOfficeSettings(boolean excelToPDF, boolean excelPDFOnly, boolean wordToPDF, boolean wordPDFOnly,
            boolean powerpointToPDF, boolean powerpointPDFOnly, boolean visioToPDF, boolean visioPDFOnly) {
        settings.excelToPDF = excelToPDF;
        settings.excelPDFOnly = excelPDFOnly;
        settings.wordToPDF = wordToPDF;
        settings.wordPDFOnly = wordPDFOnly;
        settings.powerpointToPDF = powerpointToPDF;
        settings.powerpointPDFOnly = powerpointPDFOnly;
        settings.visioToPDF = visioToPDF;
        settings.visioPDFOnly = visioPDFOnly;
        updateSettings();
    }

    public void saveScheduleSetting(ScheduleType scheduleType, Integer regularInterval, LocalTime specifiedTime1,
            LocalTime specifiedTime2, LocalTime specifiedTime3, LocalTime specifiedTime4, LocalTime specifiedTime5,
            LocalTime specifiedTime6) {
        settings.scheduleType = scheduleType;
        settings.regularInterval = regularInterval;
        settings.specifiedTime1 = specifiedTime1;
        settings.specifiedTime2 = specifiedTime2;
        settings.specifiedTime3 = specifiedTime3;
        settings.specifiedTime4 = specifiedTime4;
        settings.specifiedTime5 = specifiedTime5;
        settings.specifiedTime6 = specifiedTime6;
        updateSettings();
    }

    private void updateSettings() {
        // Writes the whole settings row by its id, so start() must have loaded or created it.
        db("updateSettings", () -> mSettingsDao.update(settings));
    }

    /**
     * プロキシ設定を API クライアントに渡す。
     * @param settings 設定
     */
    public void setProxySettings(Settings settings) {
        // A null settings object or a null use_proxy is handled like DEFAULT, and no proxy is
        // passed to the client.
        if (settings == null || settings.use_proxy == null || settings.use_proxy == UseProxy.DEFAULT) {
            Veltaria.client().proxy(null, null, null);
        } else if (settings.use_proxy == UseProxy.NO_PROXY) {
            Veltaria.client().proxy(Proxy.NO_PROXY, null, null);
        } else {
            // createUnresolved leaves the host lookup until connection time; a null or non-numeric
            // port makes parseInt throw, and a null host or a port outside 0 to 65535 makes
            // createUnresolved throw, so nothing reaches the client.
            InetSocketAddress address = InetSocketAddress.createUnresolved(
                    StringUtils.trim(settings.proxy_host), Integer.parseInt(StringUtils.trim(settings.proxy_port)));
            Veltaria.client().proxy(new Proxy(Proxy.Type.HTTP, address), settings.proxy_user, settings.proxy_password);
        }
    }

    //
    // 同期設定・同期ポイント・コンテンツ・操作履歴
    //

    public List<Mapping> loadAllMappings() {
        return db("loadAllMappings", () -> mMappingDao.queryForAll());
    }

    public void saveMapping(Mapping mapping) {
        db("saveMapping", () -> mMappingDao.createOrUpdate(mapping));
    }

    public void deleteMapping(Mapping mapping) {
        db("deleteMapping", () -> mMappingDao.delete(mapping));
    }

    public void deleteAllMappings() {
        db("deleteAllMappings", () -> TableUtils.clearTable(mConnectionSource, Mapping.class));
    }

    public void clearAndSaveSyncpoints(List<Syncpoint> syncpoints) {
        // Clearing and inserting run inside one db() call, so no other database call on this
        // instance can run between them; the result is the number of rows created.
        db("clearAndSaveSyncpoints", () -> {
            TableUtils.clearTable(mConnectionSource, Syncpoint.class);
            return mSyncpointDao.create(syncpoints);
        });
    }

    public void deleteAllSyncpoints() {
        db("deleteAllSyncpoints", () -> TableUtils.clearTable(mConnectionSource, Syncpoint.class));
    }

    public void saveContents(List<Content> contents) {
        // callBatchTasks lets ORMLite run the loop as one batch; each content is inserted or
        // updated by its id.
        db("saveContents", () -> mContentDao.callBatchTasks(() -> {
            for (Content content : contents) {
                mContentDao.createOrUpdate(content);
            }
            return null;
        }));
    }

    public Content loadContent(String syncpoint_id, String content_id) {
        // The content id is matched together with the syncpoint id, so the same id under another
        // syncpoint does not match.
        return db("loadContent", () -> mContentDao.queryBuilder().where()
                .eq("syncpoint_id", syncpoint_id).and().eq("id", content_id).queryForFirst());
    }

    /**
     * 同期ポイントのルートとフォルダをパス順に読み込む。
     * @return コンテンツ
     */
    public List<Content> loadAllFolderContents() {
        // Ascending path order puts each folder before the paths that extend it, because a string
        // sorts before its own extensions.
        return db("loadAllFolderContents", () -> mContentDao.queryBuilder().orderBy("content_path", true)
                .where().in("content_type", ContentType.SYNCPOINT, ContentType.FOLDER).query());
    }

    public void deleteAllContents() {
        db("deleteAllContents", () -> TableUtils.clearTable(mConnectionSource, Content.class));
    }

    public void saveOperationHistory(OperationHistory history) {
        db("saveOperationHistory", () -> mOperationHistoryDao.create(history));
    }

    public List<OperationHistory> loadOperationHistory(long offset, long limit, boolean ascending) {
        // offset and limit page through the rows ordered by id; ascending false returns the
        // highest ids first.
        return db("loadOperationHistory", () -> mOperationHistoryDao.queryBuilder()
                .orderBy("operation_history_id", ascending).offset(offset).limit(limit).query());
    }

    public List<OperationHistory> loadAllOperationHistory() {
        return db("loadAllOperationHistory", () -> mOperationHistoryDao.queryBuilder()
                .orderBy("operation_history_id", true).query());
    }

    public void deleteOperationHistory(Session session) {
        db("deleteOperationHistory", () -> {
            DeleteBuilder<OperationHistory, Long> delete = mOperationHistoryDao.deleteBuilder();
            // Only this session's rows are deleted and other sessions' history stays; session must
            // not be null.
            delete.where().eq("session_id", session.id);
            return delete.delete();
        });
    }

    //
    // Office の PDF 変換 (Windows)
    //

    public boolean isExcelFile(String ext) {
        // ext is the extension without its dot and is compared ignoring case; null matches
        // nothing.
        return StringUtils.equalsAnyIgnoreCase(ext, "xls", "xlsx", "xlsm");
    }

    public boolean isWordFile(String ext) {
        return StringUtils.equalsAnyIgnoreCase(ext, "doc", "docx", "docm", "rtf");
    }

    public boolean isPowerPointFile(String ext) {
        return StringUtils.equalsAnyIgnoreCase(ext, "ppt", "pptx", "pptm");
    }

    public boolean isVisioFile(String ext) {
        return StringUtils.equalsAnyIgnoreCase(ext, "vsd", "vsdx");
    }

    /**
     * PowerShell のスクリプトを実行する。
     * @param script スクリプト名 (リソース)
     * @param in 変換元ファイル
     * @param out 変換先ファイル
     * @return スクリプトの出力 (失敗した時は null)
     */
    public String execPowerShell(String script, String in, String out) {
        try {
            // The script is copied from the classpath into the tmp folder on every call, replacing
            // any older copy, because PowerShell runs it from a file path; start() must have
            // created that folder.
            File file = new File(APPLICATION_TMPDIR, script);
            try (InputStream stream = getClass().getResourceAsStream("/" + script)) {
                // A missing resource gives a null stream, so the copy throws and the method
                // returns null.
                Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Bypass lets the unsigned script file run; stderr is merged into stdout so a single
            // read collects everything.
            Process process = new ProcessBuilder("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-File", file.getAbsolutePath(), in, out).redirectErrorStream(true).start();
            // Output is read to the end before waitFor, so a full pipe cannot stall the process.
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            sLog.debug(script + ": " + output);
            // Exit code 0 with output that is only whitespace also gives null, through trimToNull.
            return process.waitFor() == 0 ? StringUtils.trimToNull(output) : null;
        } catch (Exception e) {
            sLog.error("Failed to execute " + script, e);
            return null;
        }
    }

    private String getOfficeVersion(String progId) {
        try {
            // /ve prints the default value of the CurVer key, for example a line ending in
            // Word.Application.16.
            Process process = new ProcessBuilder("reg", "query", "HKCR\\" + progId + "\\CurVer", "/ve").start();
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            // Pattern.quote keeps the ProgID's dots literal; for Word.Application.16 group 1 is
            // "16", and no match or a failed command gives null.
            Matcher matcher = Pattern.compile(Pattern.quote(progId) + "\\.(\\d+)").matcher(output);
            return matcher.find() ? matcher.group(1) : null;
        } catch (Exception e) {
            sLog.warn("Failed to find " + progId, e);
            return null;
        }
    }

    //
    // タスクトレイ
    //

    public void setSystemTrayIconImageSyncing() {
        setSystemTrayIconImage("/images/tray-syncing.png");
    }

    public void setSystemTrayIconImageNormal() {
        setSystemTrayIconImage("/images/tray-normal.png");
    }

    private void setSystemTrayIconImage(String image) {
        if (mTrayIcon != null) {
            mTrayIcon.setImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(image)));
        }
    }

    //
    // アップデート・マニュアル
    //

    /**
     * 新しいバージョンがあればダウンロードページを案内する。
     * @param silent 最新の時や確認できなかった時に何も表示しない
     */
    public void checkForUpdate(boolean silent) {
        // The request runs asynchronously; either callback may show a dialog.
        Veltaria.client().get(DEFAULT_ENDPOINT + "/bridge/version").subscribe(response -> {
            // A non-success status or an empty body leaves latest null, and that counts as a
            // failed check.
            String latest = response.isSuccessful() ? StringUtils.trimToNull(response.entity) : null;
            sLog.info("checkForUpdate: " + response.code() + " : " + latest);
            // Server "1.1.0" against "1.0.0" compares [1,1,0] with [1,0,0], which is positive, so
            // the download page is offered; "1.0.0" gives 0 and, unless silent, the up-to-date
            // message.
            if (latest != null && compareVersion(latest, APPLICATION_VERSION) > 0) {
                createDialog(String.format("新しいバージョン (v%s) があります。ダウンロードページを開きますか？", latest),
                        new Label(String.format("現在のバージョン: v%s", APPLICATION_VERSION)), ButtonType.YES, ButtonType.NO)
                    .showAndWait()
                    .filter(buttonType -> buttonType == ButtonType.YES)
                    .ifPresent(buttonType -> getHostServices().showDocument(DEFAULT_ENDPOINT + "/bridge/"));
            } else if (!silent) {
                showDialog("アップデートの確認", latest != null
                        ? String.format("最新のバージョン (v%s) です。", APPLICATION_VERSION)
                        : "アップデートの確認に失敗しました。");
            }
        }, throwable -> {
            // Transport errors, such as an unreachable proxy, arrive here instead of as a
            // response.
            sLog.warn("Error: checkForUpdate", throwable);
            if (!silent) {
                showDialog("アップデートの確認", "アップデートの確認に失敗しました。");
            }
        });
    }

    private static int compareVersion(String a, String b) {
        // Each dot-separated part becomes an int, and a non-numeric part becomes 0. Arrays.compare
        // then goes element by element, and a shorter prefix sorts first, so "1.2" < "1.10" and
        // "1.0" < "1.0.0".
        int[] x = Arrays.stream(a.split("\\.")).mapToInt(NumberUtils::toInt).toArray();
        int[] y = Arrays.stream(b.split("\\.")).mapToInt(NumberUtils::toInt).toArray();
        return Arrays.compare(x, y);
    }

    public void showOnlineManual() {
        getHostServices().showDocument(DEFAULT_ENDPOINT + "/bridge/manual/");
    }

}
