/*
 * A single ORMLite row of user settings: the current session id, the proxy choice and credentials,
 * the operation log export name and charset, transfer exclusions, Office to PDF conversion flags
 * and the transfer schedule. Field initializers supply the defaults for a row that has never been
 * saved. The four Office version fields carry no DatabaseField annotation, so they are not stored
 * and exist only in memory.
 */
package jp.veltaria.bridge.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.time.LocalTime;

import jp.veltaria.app.def.UseProxy;
import jp.veltaria.bridge.def.ScheduleType;

/**
 * 設定。1行だけ保存する。
 */
@DatabaseTable(tableName = "settings")
public class Settings {

    /**
     * Null until ORMLite assigns the generated key when the row is created.
     */
    @DatabaseField(generatedId = true)
    public Integer settings_id;

    /**
     * 現在のセッションID。
     */
    @DatabaseField
    public String session_id;

    // プロキシ
    @DatabaseField
    public UseProxy use_proxy = UseProxy.DEFAULT;

    @DatabaseField
    public String proxy_host;

    /**
     * Stored as text, so it needs parsing before it can be used as a port number.
     */
    @DatabaseField
    public String proxy_port;

    @DatabaseField
    public String proxy_user;

    @DatabaseField
    public String proxy_password;

    // 操作ログのエクスポート
    @DatabaseField
    public String operationLogFilename = "operation_log";

    @DatabaseField
    public String operationLogCharset = "UTF-8";

    // 転送
    @DatabaseField(dataType = DataType.LONG_STRING)
    public String excludePatterns;

    /**
     * Plain boolean, so a new object starts false.
     */
    @DatabaseField
    public boolean urlLinkConvert;

    // Office の PDF 変換 (Windows)。バージョンは起動時にインストール状況から設定する。
    public String excelVersion;
    public String wordVersion;
    public String powerpointVersion;
    public String visioVersion;

    /**
     * Each Office format has a convert flag and a PDF-only flag; all start false.
     */
    @DatabaseField
    public boolean excelToPDF;

    @DatabaseField
    public boolean excelPDFOnly;

    @DatabaseField
    public boolean wordToPDF;

    @DatabaseField
    public boolean wordPDFOnly;

    @DatabaseField
    public boolean powerpointToPDF;

    @DatabaseField
    public boolean powerpointPDFOnly;

    @DatabaseField
    public boolean visioToPDF;

    @DatabaseField
    public boolean visioPDFOnly;

    // スケジュール
    @DatabaseField
    public ScheduleType scheduleType = ScheduleType.REGULAR;

    /**
     * Defaults to 60 for settings that have never been saved.
     */
    @DatabaseField
    public Integer regularInterval = 60;

    /**
     * SERIALIZABLE stores each LocalTime as Java-serialized bytes; any of the six times may be
     * null.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public LocalTime specifiedTime1;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public LocalTime specifiedTime2;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public LocalTime specifiedTime3;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public LocalTime specifiedTime4;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public LocalTime specifiedTime5;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public LocalTime specifiedTime6;

}
