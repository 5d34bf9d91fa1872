/*
 * Wraps one shared OkHttp client that sends the service's REST calls and turns each reply into a
 * typed Response. Public methods build a Request.Builder, mostly through request and auth, which
 * prefix the session's server URL and add the two token headers. They then hand the builder to
 * call, which wraps execute in a deferred Observable, so nothing is sent until subscription.
 * Shared state is the HTTP client, which proxy replaces, and the session set by session, which
 * most endpoint methods read, so it must be set before they are used.
 */
package jp.veltaria.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;

import javafx.application.Platform;

import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.def.URLType;
import jp.veltaria.api.http.Response;
import jp.veltaria.api.model.Session;
import jp.veltaria.api.response.FileRepositoryResponse;
import jp.veltaria.api.response.ServiceParametersResponse;
import jp.veltaria.api.response.SyncpointsContentsResponse;
import jp.veltaria.api.response.UsersSessionResponse;
import jp.veltaria.api.response.UsersSyncpointsResponse;
import jp.veltaria.api.util.FileNameUtils;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Veltaria API クライアント。
 * currentThread が true の呼び出しは呼び出したスレッドで実行して応答を返してから戻り、
 * それ以外は IO スレッドで実行して JavaFX スレッドで応答を返す。
 */
public class Veltaria {

    private static final Log sLog = LogFactory.getLog(Veltaria.class);

    /**
     * Single instance returned by client(); mSession and mHttpClient are instance state, so every
     * caller that shares it sees the same session and proxy settings.
     */
    private static final Veltaria sClient = new Veltaria();

    /**
     * Content type given to every uploaded file part, so the server receives raw bytes whatever
     * the file's real type.
     */
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    /**
     * Parses successful JSON bodies into the requested response class in execute.
     */
    private final Gson mGson = new Gson();

    /**
     * Not final because proxy swaps in a new client; execute reads this field when a call actually
     * runs, so a proxy change also affects Observables created earlier but subscribed later.
     */
    private OkHttpClient mHttpClient = new OkHttpClient();

    /**
     * Read by the endpoint methods that take no session argument; they dereference it, so it must
     * be non-null before any of them is called.
     */
    private Session mSession;

    public static Veltaria client() {
        return sClient;
    }

    /**
     * 以降の呼び出しで使うセッションを設定する。
     * @param session セッション (null で未ログイン)
     * @return クライアント
     */
    public Veltaria session(Session session) {
        // Returns this so a call can follow in the same expression, e.g.
        // client().session(s).get_users_syncpoints(true).
        mSession = session;
        return this;
    }

    /**
     * プロキシを設定する。
     * @param proxy プロキシ (null でシステムの設定)
     * @param user プロキシのユーザー
     * @param password プロキシのパスワード
     */
    public void proxy(Proxy proxy, String user, String password) {
        // Each call builds a new client from OkHttp defaults, so a previously set authenticator is
        // dropped when user is blank this time.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(proxy);
        if (StringUtils.isNotBlank(user)) {
            // On a 407 challenge this retries once with Basic credentials; if the rejected request
            // already carried Proxy-Authorization it returns null, which makes OkHttp stop instead
            // of retrying forever. A null password is sent as an empty string.
            builder.proxyAuthenticator((route, response) ->
                    response.request().header("Proxy-Authorization") != null ? null
                            : response.request().newBuilder()
                                    .header("Proxy-Authorization", Credentials.basic(user, StringUtils.defaultString(password)))
                                    .build());
        }
        mHttpClient = builder.build();
    }

    public Observable<Response<String>> top(String endpoint) {
        // Fetches the server root as text by appending a slash to the endpoint; no token headers
        // are sent.
        return get(endpoint + "/");
    }

    public Observable<Response<String>> get(String url) {
        // Plain GET without auth headers; the body comes back as raw text because execute casts it
        // when the type is String.
        return call(new Request.Builder().url(url), String.class, false);
    }

    public Observable<Response<UsersSessionResponse>> post_users_session(String url, String user_name, String password) {
        // The url is the server base; no session headers are added because this call is what
        // obtains the tokens.
        return call(userForm(url + "/api/users/session", user_name, password), UsersSessionResponse.class, false);
    }

    public Observable<Response<JsonObject>> post_users_login(String url, String user_name, String password) {
        // Same form as post_users_session against the login path, but the reply is kept as a
        // generic JsonObject.
        return call(userForm(url + "/api/users/login", user_name, password), JsonObject.class, false);
    }

    public Observable<Response<JsonObject>> get_users_session(Session session) {
        // Uses the given session instead of the stored one, so a session can be checked without
        // replacing mSession.
        return call(request(session, "/api/users/session"), JsonObject.class, false);
    }

    public Observable<Response<ServiceParametersResponse>> get_service_parameters(boolean currentThread) {
        // With currentThread true the returned Observable runs on whichever thread subscribes and
        // blocks it until the reply is parsed.
        return call(request(mSession, "/api/service/parameters"), ServiceParametersResponse.class, currentThread);
    }

    public Observable<Response<UsersSyncpointsResponse>> get_users_syncpoints(boolean currentThread) {
        return call(request(mSession, "/api/users/syncpoints"), UsersSyncpointsResponse.class, currentThread);
    }

    public Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents(
            String syncpoint_id, String content_id, boolean currentThread) {
        // Shorthand with recursive and folder_only both false.
        return get_syncpoints_contents(syncpoint_id, content_id, false, false, currentThread);
    }

    public Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents(
            String syncpoint_id, String content_id, boolean recursive, boolean folder_only, boolean currentThread) {
        // HttpUrl builds and encodes the query, e.g. recursive=true&folder_only=false; HttpUrl.get
        // throws IllegalArgumentException when server URL plus path is not a valid http or https
        // URL.
        HttpUrl url = HttpUrl.get(mSession.server_url + contentsPath(syncpoint_id, content_id)).newBuilder()
                .addQueryParameter("recursive", String.valueOf(recursive))
                .addQueryParameter("folder_only", String.valueOf(folder_only))
                .build();
        return call(auth(new Request.Builder().url(url), mSession), SyncpointsContentsResponse.class, currentThread);
    }

    public Observable<Response<SyncpointsContentsResponse>> get_syncpoints_contents_children(
            String syncpoint_id, String content_id, String since_id, long limit, boolean currentThread) {
        // Reads one page of children: since_id and limit become query parameters, e.g. limit 100
        // is sent as limit=100.
        HttpUrl url = HttpUrl.get(mSession.server_url + contentsPath(syncpoint_id, content_id) + "/children").newBuilder()
                .addQueryParameter("since_id", since_id)
                .addQueryParameter("limit", String.valueOf(limit))
                .build();
        return call(auth(new Request.Builder().url(url), mSession), SyncpointsContentsResponse.class, currentThread);
    }

    /**
     * フォルダ (file の名前) またはファイル (file の中身) を作成する。
     */
    public Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(
            String syncpoint_id, String parent_id, File file, boolean folder, boolean currentThread) {
        // A folder sends only content_type and title; the title is the NFC-normalized file name,
        // so a name stored in decomposed Unicode form is sent composed.
        MultipartBody.Builder body = contentBody(folder ? ContentType.FOLDER : ContentType.FILE, FileNameUtils.getNormalizedName(file));
        if (!folder) {
            // Files add their bytes as a part named file; OkHttp reads the file from disk when the
            // request is written, not when it is built.
            body.addFormDataPart("file", FileNameUtils.getNormalizedName(file), RequestBody.create(file, OCTET_STREAM));
        }
        return postContentBody(syncpoint_id, parent_id, body, currentThread);
    }

    /**
     * URLコンテンツを作成する。
     */
    public Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(
            String syncpoint_id, String parent_id, String title, String url, URLType type, boolean currentThread) {
        // URL content carries the link in resource and the enum name, e.g. LINK, in url_type.
        MultipartBody.Builder body = contentBody(ContentType.URL, title)
                .addFormDataPart("resource", url)
                .addFormDataPart("url_type", type.name());
        return postContentBody(syncpoint_id, parent_id, body, currentThread);
    }

    /**
     * ファイルリポジトリにあるファイルからコンテンツを作成する。
     */
    public Observable<Response<SyncpointsContentsResponse>> post_syncpoints_contents_body(
            String syncpoint_id, String parent_id, String file_key, String filename, boolean folder, boolean currentThread) {
        // Points the new content at bytes already uploaded by post_file_repository, whose reply
        // holds the key in body.file, so no file data is sent here.
        MultipartBody.Builder body = contentBody(folder ? ContentType.FOLDER : ContentType.FILE, filename)
                .addFormDataPart("file_key", file_key);
        return postContentBody(syncpoint_id, parent_id, body, currentThread);
    }

    public Observable<Response<FileRepositoryResponse>> post_file_repository(File file, boolean currentThread) {
        // Uploads the bytes alone, with the normalized file name, to the repository under the
        // current session.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", FileNameUtils.getNormalizedName(file), RequestBody.create(file, OCTET_STREAM))
                .build();
        return call(request(mSession, "/api/file_repository").post(body), FileRepositoryResponse.class, currentThread);
    }

    public Observable<Response<SyncpointsContentsResponse>> delete_syncpoints_contents(
            String syncpoint_id, String content_id, boolean currentThread) {
        // DELETE on the content's path; the reply is parsed as SyncpointsContentsResponse.
        return call(request(mSession, contentsPath(syncpoint_id, content_id)).delete(),
                SyncpointsContentsResponse.class, currentThread);
    }

    private Observable<Response<SyncpointsContentsResponse>> postContentBody(
            String syncpoint_id, String parent_id, MultipartBody.Builder body, boolean currentThread) {
        // All three creation variants end here and post to the parent's contents path plus /body,
        // so parent_id is the folder that receives the new content.
        return call(request(mSession, contentsPath(syncpoint_id, parent_id) + "/body").post(body.build()),
                SyncpointsContentsResponse.class, currentThread);
    }

    private MultipartBody.Builder contentBody(ContentType type, String title) {
        // Every creation form starts with content_type as the enum name, e.g. FOLDER, followed by
        // the title.
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content_type", type.name())
                .addFormDataPart("title", title);
    }

    private String contentsPath(String syncpoint_id, String content_id) {
        // Ids are concatenated without encoding, e.g. syncpoint s1 and content c9 give
        // /api/syncpoints/s1/contents/c9.
        return "/api/syncpoints/" + syncpoint_id + "/contents/" + content_id;
    }

    private Request.Builder userForm(String url, String user_name, String password) {
        // FormBody sends the two fields URL-encoded as application/x-www-form-urlencoded.
        return new Request.Builder().url(url).post(new FormBody.Builder()
                .add("user_name", user_name)
                .add("password", password)
                .build());
    }

    private Request.Builder request(Session session, String path) {
        // Every path here begins with a slash, so server_url is expected to hold the base without
        // a trailing one.
        return auth(new Request.Builder().url(session.server_url + path), session);
    }

    private Request.Builder auth(Request.Builder builder, Session session) {
        // Headers are added only when both tokens are present; if either is null the request goes
        // out without token headers.
        if (session.access_token != null && session.secret_token != null) {
            builder.header("X-Access-Token", session.access_token)
                    .header("X-Secret-Token", session.secret_token);
        }
        return builder;
    }

    private <T> Observable<Response<T>> call(Request.Builder builder, Class<T> type, boolean currentThread) {
        // The request is fixed here, before any thread switch; nothing is sent until the
        // Observable is subscribed.
        Request request = builder.build();
        // fromCallable runs execute on subscription and delivers an IOException from it as onError
        // instead of throwing.
        Observable<Response<T>> observable = Observable.fromCallable(() -> execute(request, type));
        if (currentThread) {
            return observable;
        }
        // subscribeOn moves the blocking HTTP call to an RxJava IO worker; observeOn posts each
        // emission through Platform.runLater, so subscribers run on the JavaFX thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.from(Platform::runLater));
    }

    private <T> Response<T> execute(Request request, Class<T> type) throws IOException {
        // Logs the method and full URL, query string included, at debug level.
        sLog.debug(request.method() + " " + request.url());
        // try-with-resources closes the response and releases its connection even when parsing
        // throws.
        try (okhttp3.Response response = mHttpClient.newCall(request).execute()) {
            // The body is read in full for every status, failures included.
            String body = response.body().string();
            T entity = null;
            // Only 2xx codes are parsed; other codes produce a Response with a null entity, so
            // callers check isSuccessful before using entity.
            if (response.isSuccessful()) {
                // String requests get the raw text; other types go through Gson, which throws its
                // unchecked JsonSyntaxException, not IOException, on malformed JSON.
                entity = type == String.class ? type.cast(body) : mGson.fromJson(body, type);
            }
            return new Response<>(response.code(), entity);
        }
    }

}
