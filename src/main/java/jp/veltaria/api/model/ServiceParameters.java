/*
 * Holds the two upload size limits from the service parameters reply, and toString prints both as
 * name=value pairs.
 */
package jp.veltaria.api.model;

import java.math.BigDecimal;

/**
 * サービスのパラメータ。
 */
public class ServiceParameters {

    /** 直接アップロードできるファイルサイズの上限 */
    public BigDecimal upload_filesize_limit;

    /** ファイルリポジトリ経由でアップロードできるファイルサイズの上限 */
    public BigDecimal file_repository_filesize_limit;

    @Override
    public String toString() {
        return String.format("upload_filesize_limit=%s, file_repository_filesize_limit=%s",
                upload_filesize_limit, file_repository_filesize_limit);
    }

}
