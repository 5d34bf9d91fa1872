/*
 * Lists the Web API operations recorded in history, each carrying a display label that the
 * constructor stores in text.
 */
package jp.veltaria.bridge.def;

/**
 * WebAPIの処理。
 */
public enum ApiOperation {

    // 処理名
    UPLOAD("アップロード"),
    DOWNLOAD("ダウンロード"),
    RENAME("名前変更"),
    DELETE("削除"),
    COPY("コピー"),
    MOVE("移動"),
    SORT("並び替え"),
    CREATE_FOLDER("フォルダ作成"),
    ADHOC_URL("公開URL発行");

    // 表示名
    public String text;

    // コンストラクタ
    ApiOperation(String text) {
        this.text = text;
    }

}
