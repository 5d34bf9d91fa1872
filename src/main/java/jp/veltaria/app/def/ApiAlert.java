/*
 * Maps HTTP error status codes to the message shown in an error dialog; of searches the constants
 * in order and falls back to SERVER_ERROR.
 */
package jp.veltaria.app.def;

/**
 * WebAPI のエラー応答に対するメッセージ。
 */
public enum ApiAlert {

    UNAUTHORIZED(401, "認証の有効期限が切れました。再度ログインしてください。"),
    NOT_FOUND(404, "対象のコンテンツが見つかりません。"),
    CONFLICT(409, "同じ名前のコンテンツが既に存在します。"),
    SERVER_ERROR(500, "SYNCNELサーバーでエラーが発生しました。");

    // HTTPステータスコード
    public final int code;

    // 表示するメッセージ
    public final String text;

    ApiAlert(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * ステータスコードに対応するメッセージを返す。
     * @param code HTTPステータスコード
     * @return メッセージ (該当が無い時は SERVER_ERROR)
     */
    public static ApiAlert of(int code) {
        // For example, of(409) returns CONFLICT, while of(503) matches nothing and returns
        // SERVER_ERROR.
        for (ApiAlert alert : values()) {
            if (alert.code == code) {
                return alert;
            }
        }
        return SERVER_ERROR;
    }

}
