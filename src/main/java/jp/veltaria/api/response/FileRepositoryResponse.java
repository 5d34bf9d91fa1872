/*
 * Gson shape of the repository upload reply; body.file holds the key.
 */
package jp.veltaria.api.response;

/**
 * POST /api/file_repository の応答。
 */
public class FileRepositoryResponse {

    public Body body;

    public static class Body {
        /** ファイルキー */
        public String file;
    }

}
