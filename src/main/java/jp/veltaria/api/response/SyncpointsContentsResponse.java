/*
 * Gson shape shared by the contents get, children, create and delete calls, with items listed in
 * body.contents.
 */
package jp.veltaria.api.response;

import java.util.List;

import jp.veltaria.api.model.Content;

/**
 * /api/syncpoints/{sid}/contents/... の応答。
 */
public class SyncpointsContentsResponse {

    public Body body;

    public static class Body {
        public List<Content> contents;
    }

}
