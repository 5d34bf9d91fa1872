/*
 * Gson shape of the user syncpoints reply, with each syncpoint listed in body.syncpoints.
 */
package jp.veltaria.api.response;

import java.util.List;

import jp.veltaria.api.model.Syncpoint;

/**
 * GET /api/users/syncpoints の応答。
 */
public class UsersSyncpointsResponse {

    public Body body;

    public static class Body {
        public List<Syncpoint> syncpoints;
    }

}
