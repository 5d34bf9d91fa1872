/*
 * Gson shape of the session login reply, with the tokens nested under body.
 */
package jp.veltaria.api.response;

import jp.veltaria.api.model.Tokens;

/**
 * POST /api/users/session の応答。
 */
public class UsersSessionResponse {

    public Body body;

    public static class Body {
        public Tokens tokens;
    }

}
