/*
 * Access and secret token pair from the session login reply.
 */
package jp.veltaria.api.model;

/**
 * セッションのトークン。
 */
public class Tokens {

    public String access_token;

    public String secret_token;

}
