/*
 * Records one Web API operation as a row in the operation_histories table: which operation, the
 * session, when, the outcome, the local path, and a copy of the server content's fields. The full
 * constructor sets the operation fields first and then copies the content through setContent. The
 * no-argument constructor lets ORMLite build instances when it reads rows. Operation, session,
 * date and result are declared non-null, so they must be set before a row is written.
 */
package jp.veltaria.bridge.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.bridge.def.ApiOperation;

/**
 * WebAPIをコールして実行した処理の履歴。
 */
@DatabaseTable(tableName = "operation_histories")
public class OperationHistory {

    /**
     * Codes for result, kept as strings because result is a String column.
     */
    public final static String RESULT_SUCCESS = "0";
    public final static String RESULT_FAILURE = "1";
    public final static String RESULT_ERROR = "9";

    /**
     * オペレーション ID
     */
    @DatabaseField(generatedId = true)
    public long operation_history_id;

    /**
     * オペレーション
     */
    @DatabaseField(canBeNull = false)
    public ApiOperation operation;

    /**
     * セッションID
     */
    @DatabaseField(canBeNull = false)
    public UUID session_id;

    /**
     * オペレーション日付。
     */
    @DatabaseField(canBeNull = false)
    public Date operation_date;

    /**
     * Holds one of the RESULT_ codes and is declared non-null, so it must be set before insert.
     */
    @DatabaseField(canBeNull = false)
    public String result;

    /**
     * A nullable Integer, so a row can hold a result with no code.
     */
    @DatabaseField
    public Integer result_code;

    /**
     * ローカルパス。
     */
    @DatabaseField
    public String local_path;

    /**
     * A primitive, so it is false unless set.
     */
    @DatabaseField
    public boolean is_directory;

    /**
     * コンテンツID。
     */
    @DatabaseField
    public String content_id;

    /**
     * From here through updated, each field copies the Content field of the same name and is set
     * only by setContent.
     */
    @DatabaseField
    public BigDecimal version;

    @DatabaseField
    public String syncpoint_id;

    @DatabaseField
    public ContentType content_type;

    @DatabaseField
    public String parent_id;

    @DatabaseField
    public String title;

    @DatabaseField
    public String description;

    @DatabaseField
    public String content_path;

    @DatabaseField
    public String mime_type;

    @DatabaseField
    public BigDecimal content_length;

    @DatabaseField
    public String body_sha1;

    @DatabaseField
    public String body_hash;

    @DatabaseField
    public BigDecimal body_updated;

    @DatabaseField
    public String resource;

    @DatabaseField
    public BigDecimal expiration_from;

    @DatabaseField
    public BigDecimal expiration_to;

    /**
     * A boxed Boolean, so a missing value from the content stays null rather than false.
     */
    @DatabaseField
    public Boolean is_cooperate_app;

    @DatabaseField
    public BigDecimal preview_created;

    @DatabaseField
    public BigDecimal order_number;

    @DatabaseField
    public String mixed_field;

    @DatabaseField
    public BigDecimal created;

    @DatabaseField
    public BigDecimal updated;


    /* フレームワーク用コンストラクタ */
    public OperationHistory() {
    }

    /**
     * コンストラクタ。
     * @param operation オペレーション
     * @param session_id セッションID
     * @param operation_date オペレーション日付
     * @param result 結果
     * @param result_code 結果コード
     * @param local_path ローカルパス
     * @param is_directory フォルダかどうか
     * @param content コンテンツ情報
     */
    public OperationHistory(ApiOperation operation, UUID session_id, Date operation_date, String result, Integer result_code, String local_path, boolean is_directory, Content content) {
        this.operation = operation;
        this.session_id = session_id;
        this.operation_date = operation_date;
        this.result = result;
        this.result_code = result_code;
        this.local_path = local_path;
        this.is_directory = is_directory;
        // Called last; with a null content every content column stays null.
        setContent(content);
    }

    /**
     * コンテンツ情報を設定する。
     * @param content コンテンツ
     */
    public void setContent(Content content) {
        // A null content is skipped, so any fields set earlier are kept unchanged.
        if (content != null) {
            // Only the id is renamed, to content_id; the other fields keep their names.
            this.content_id = content.id;
            this.version = content.version;
            this.syncpoint_id = content.syncpoint_id;
            this.content_type = content.content_type;
            this.parent_id = content.parent_id;
            this.title = content.title;
            this.description = content.description;
            this.content_path = content.content_path;
            this.mime_type = content.mime_type;
            this.content_length = content.content_length;
            this.body_sha1 = content.body_sha1;
            this.body_hash = content.body_hash;
            this.body_updated = content.body_updated;
            this.resource = content.resource;
            this.expiration_from = content.expiration_from;
            this.expiration_to = content.expiration_to;
            this.is_cooperate_app = content.is_cooperate_app;
            this.preview_created = content.preview_created;
            this.order_number = content.order_number;
            this.mixed_field = content.mixed_field;
            this.created = content.created;
            this.updated = content.updated;
        }
    }

}
