/*
 * A row of the contents table that is also the Gson shape of each item in a contents reply, since
 * SyncpointsContentsResponse holds a list of Content. Fields keep the server's snake_case names,
 * so Gson maps the JSON keys to them by field name. Numbers use BigDecimal, and children carries
 * no DatabaseField annotation, so ORMLite does not store it.
 */
package jp.veltaria.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.List;

import jp.veltaria.api.def.ContentType;

/**
 * コンテンツ (同期ポイントのルート、フォルダ、ファイル、URL)。
 */
@DatabaseTable(tableName = "contents")
public class Content {

    /**
     * The server's content id is the primary key, not a generated value.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public BigDecimal version;

    @DatabaseField
    public String syncpoint_id;

    @DatabaseField
    public String syncpoint_type;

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

    /** 子コンテンツ (保存しない) */
    public List<Content> children;

    /**
     * 表示用の文字列表記。
     * @return コンテンツパス
     */
    @Override
    public String toString() {
        // Returns content_path as is, so the text is null when that field is absent.
        return content_path;
    }

}
