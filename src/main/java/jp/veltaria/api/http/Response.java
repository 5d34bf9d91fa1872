/*
 * Immutable pair of an HTTP status code and the parsed entity, readable both as public fields and
 * through accessors.
 */
package jp.veltaria.api.http;

/**
 * Veltaria API の応答。
 * HTTPステータスが成功でない時、entity は null。
 */
public class Response<T> {

    public final int code;

    public final T entity;

    public Response(int code, T entity) {
        this.code = code;
        this.entity = entity;
    }

    public int code() {
        return code;
    }

    public T entity() {
        return entity;
    }

    public boolean isSuccessful() {
        // Counts 200 through 299 as success, e.g. 204 passes and 304 does not.
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return String.format("Response(%d)", code);
    }

}
