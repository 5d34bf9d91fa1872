/*
 * A row of the sessions table holding the server base URL, user names and the two tokens that
 * Veltaria.auth turns into request headers; ORMLite generates the UUID id, and toString shows id,
 * user and server.
 */
package jp.veltaria.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * ログインセッション。
 */
@DatabaseTable(tableName = "sessions")
public class Session {

    @DatabaseField(generatedId = true)
    public UUID id;

    @DatabaseField
    public String server_url;

    @DatabaseField
    public String user_name;

    @DatabaseField
    public String display_name;

    @DatabaseField
    public String access_token;

    @DatabaseField
    public String secret_token;

    @Override
    public String toString() {
        return String.format("%s (%s @ %s)", id, user_name, server_url);
    }

}
