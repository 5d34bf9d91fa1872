/*
 * Stores one link between a local folder and server content as a row in the mappings table through
 * ORMLite annotations. The id is generated on insert, and scheduled is the only column declared
 * non-null. toString shows the pair as local path then content path for display.
 */
package jp.veltaria.bridge.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * マッピング。
 * ローカルフォルダとサーバーのコンテンツとの関連付け情報。
 */
@DatabaseTable(tableName = "mappings")
public class Mapping {

    /**
     * マッピングID。
     * フレームワーク用に自動採番される。
     */
    @DatabaseField(generatedId = true)
    public Integer mapping_id;

    /**
     * Mapping Veltaria Syncpoint ID.
     */
    @DatabaseField
    public String syncpoint_id;

    /**
     * Veltaria コンテンツID。
     */
    @DatabaseField
    public String content_id;

    /**
     * コンテンツパス。
     */
    @DatabaseField
    public String content_path;

    /**
     * ブリッジ起動環境におけるローカルパス。
     */
    @DatabaseField
    public String local_path;

    /**
     * ローカルフォルダ内のファイルが削除された際にサーバーの対応するコンテンツを削除するかどうか。
     */
    @DatabaseField
    public boolean delete_server_content;

    /**
     * スケジュール対象かどうか。
     */
    @DatabaseField(canBeNull = false)
    public boolean scheduled;

    /**
     * 最終同期日時。
     */
    @DatabaseField
    public Date last_sync_dt;


    /**
     * 表示用の文字列表記。
     * @return 文字列表記
     */
    @Override
    public String toString() {
        // For example, local_path "C:/work" and content_path "/docs" give "C:/work => /docs"; a
        // null path prints as "null".
        return String.format("%s => %s", this.local_path, this.content_path);
    }

}
