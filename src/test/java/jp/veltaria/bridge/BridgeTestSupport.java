/*
 * Shared JUnit base for the UI tests. Once per JVM it launches the local server from
 * stubs/SyncnelServer.java and the JavaFX toolkit. Before each test it deletes the database and
 * starts a fresh MainApplication at the login scene. The test thread never touches nodes directly:
 * fx() runs a call on the JavaFX thread and waits for the result, later() posts without waiting,
 * and waitUntil() polls a condition every 100 ms. field() reads private controller fields by name
 * through reflection, so renaming those fields breaks the tests.
 */
package jp.veltaria.bridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import jp.veltaria.api.Veltaria;
import jp.veltaria.api.model.Content;
import jp.veltaria.app.def.BaseScene;
import jp.veltaria.bridge.controller.MappingListController;
import jp.veltaria.bridge.def.AppScene;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server of stubs/ once, and the program afresh (empty database) before each test,
 * the way MainApplication joins its scenes and controllers; then helpers to drive it from the test thread.
 */
public abstract class BridgeTestSupport {

    protected static final String SERVER_URL = "https://demo.syncnel.biz";
    protected static final String USER = "demo@example.jp";
    protected static final String PASSWORD = "demo1234";
    /** マイボックス of the demo account in stubs/syncnel.properties */
    protected static final String SYNCPOINT_ID = "1";
    protected static final String SYNCPOINT_ROOT_ID = "100";

    /**
     * Static and shared by every subclass, so the server and toolkit start once per JVM.
     */
    private static Process sServer;

    protected MainApplication app;

    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        if (sServer != null) {
            return;
        }
        // Runs the server source file through the current JDK's java launcher, logging to
        // target/stub-server.log.
        sServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/SyncnelServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
        // Polls for up to 90 s until something accepts connections on localhost port 443, taken as
        // the server being ready.
        waitUntil(() -> {
            try (Socket socket = new Socket("localhost", 443)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 90);
        // Platform.startup may be called only once per JVM, which the sServer guard ensures;
        // implicit exit is off so closing every window after a test does not shut the toolkit
        // down.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startApplication() throws Exception {
        // This is the program's database under the user's home; deleting it before the application
        // opens it gives each test an empty database.
        Files.deleteIfExists(Path.of(MainApplication.APPLICATION_HOME, "bridge.db"));
        // The API client outlives application instances, so any session left by the previous test
        // is cleared.
        Veltaria.client().session(null);
        restart();
        waitForScene(AppScene.LOGIN);
    }

    @AfterEach
    void stopApplication() throws Exception {
        fx(() -> {
            // The mapping list's timer is stopped before its window closes.
            if (app.getCurrentController() instanceof MappingListController) {
                ((MappingListController) app.getCurrentController()).stopTimer();
            }
            // Copied first because closing a window removes it from the live list being iterated.
            Window.getWindows().stream().collect(Collectors.toList()).forEach(w -> ((Stage) w).close());
            app.stop();
            return null;
        });
    }

    /** A new MainApplication on the same database, as when the user starts the program again. */
    protected void restart() throws Exception {
        // The old instance is stopped first so its connection is closed before a new one opens the
        // same file.
        if (app != null) {
            stopApplication();
        }
        // Built and started on the JavaFX thread, which a new Stage requires; the constructor also
        // makes it the getInstance() instance.
        app = fx(() -> {
            MainApplication application = new MainApplication();
            application.start(new Stage());
            return application;
        });
    }

    protected void waitForScene(BaseScene scene) {
        // Ready means the scene is current, its controller exists and no progress indicator shows.
        waitUntil(() -> app.getCurrentScene() == scene && app.getCurrentController() != null
                && !app.isProgressVisible(), 30);
    }

    /** Logs in through the login screen, as a user types and presses Enter. */
    protected void typeLogin(String user, String password, String serverURL) throws Exception {
        waitForScene(AppScene.LOGIN);
        Object controller = app.getCurrentController();
        fx(() -> {
            ((TextField) field(controller, "displayNameField")).setText("Demo");
            ((TextField) field(controller, "userNameField")).setText(user);
            PasswordField passwordField = field(controller, "passwordField");
            passwordField.setText(password);
            ((TextField) field(controller, "serverURLField")).setText(serverURL);
            // A synthetic Enter key press on the password field submits the form.
            passwordField.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
    }

    protected void login() throws Exception {
        typeLogin(USER, PASSWORD, SERVER_URL);
        waitForScene(AppScene.MAPPING_LIST);
        waitForList();
    }

    /** Waits until the mapping list has loaded the SYNCNEL folders: menu actions are ignored while it loads. */
    protected void waitForList() {
        // An empty private folder list means the folders are still loading.
        waitUntil(() -> fx(() -> !((List<?>) field(app.getCurrentController(), "mFolderContentList")).isEmpty())
                && !app.isProgressVisible(), 30);
    }

    /** Fires the item of the menu bar that has this text, as a click on it does. */
    protected void menu(String text) {
        // Posted with later because the item may open a modal dialog, which would keep fx from
        // returning; get() throws on the JavaFX thread if no item has this text.
        later(() -> ((MenuBar) app.getMainStage().getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().get().fire());
    }

    /** A new folder under マイボックス on the server, made through the program's API client. */
    protected Content newServerFolder(String name) {
        // Blocks until the client's response arrives and returns the first content in its body.
        return Veltaria.client().post_syncpoints_contents_body(SYNCPOINT_ID, SYNCPOINT_ROOT_ID, new File(name), true, true)
                .toBlocking().single().entity.body.contents.get(0);
    }

    /** The content with its children to every depth, as the server holds it now. */
    protected Content serverContent(Content content) {
        return Veltaria.client().get_syncpoints_contents(content.syncpoint_id, content.id, true, false, true)
                .toBlocking().single().entity.body.contents.get(0);
    }

    /** The dialog now showing whose texts hold the given text. */
    protected DialogPane waitForDialog(String text) {
        // A one-element array lets the lambda hand back the pane it found.
        DialogPane[] found = new DialogPane[1];
        waitUntil(() -> {
            // String.valueOf turns a null header, content text or title into "null" instead of
            // throwing.
            found[0] = fx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot())
                    .filter(p -> String.valueOf(p.getHeaderText()).contains(text)
                            || String.valueOf(p.getContentText()).contains(text)
                            || String.valueOf(((Stage) p.getScene().getWindow()).getTitle()).contains(text))
                    .findFirst().orElse(null));
            return found[0] != null;
        }, 30);
        return found[0];
    }

    protected void press(DialogPane pane, ButtonType buttonType) {
        fx(() -> {
            ((Button) pane.lookupButton(buttonType)).fire();
            return null;
        });
    }

    /** Runs on the JavaFX thread without waiting, for calls that open a modal dialog. */
    protected static void later(Runnable runnable) {
        Platform.runLater(runnable);
    }

    protected static <T> T fx(Callable<T> callable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            // Waits at most 60 s; a timeout, or any exception thrown by the callable, comes back
            // wrapped in IllegalStateException.
            return future.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void waitUntil(BooleanSupplier condition, int seconds) {
        // 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that is already true passes even
            // with 0 seconds.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

}
