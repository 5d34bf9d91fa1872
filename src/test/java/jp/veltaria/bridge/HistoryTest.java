/*
 * Checks the operation log from stored rows to exported file. Two history rows with a fixed date
 * are stored, the log dialog is opened from the menu, and each table row is compared as its cells
 * joined by spaces. Then the export is started, its save window is driven through X with xdotool,
 * and the written file is compared line by line. The table is expected to list the later-saved row
 * first, while the CSV keeps the order of saving.
 */
package jp.veltaria.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import jp.veltaria.api.model.Content;
import jp.veltaria.bridge.db.OperationHistory;
import jp.veltaria.bridge.def.ApiOperation;

import org.junit.jupiter.api.Test;

/**
 * Job 11: the operation log shows the history and exports it as CSV in the charset of the settings.
 */
class HistoryTest extends BridgeTestSupport {

    @Test
    void operationLogShowsTheHistoryAndExportsItAsCsvInShiftJis() throws Exception {
        login();
        // A fixed date in the pattern the table and the CSV are expected to show, so the expected
        // strings can hold it literally.
        Date date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2026/01/02 03:04:05");
        Content content = new Content();
        content.id = "7";
        content.syncpoint_id = SYNCPOINT_ID;
        content.title = "①.txt";
        content.content_path = "/a/①.txt";
        app.saveOperationHistory(new OperationHistory(ApiOperation.UPLOAD, app.session.id, date, "0", 200,
                "/b/①.txt", false, content));
        // This row has a null file and status 404: the table shows it as the text null through
        // String.valueOf, and the CSV as an empty last field.
        app.saveOperationHistory(new OperationHistory(ApiOperation.DELETE, app.session.id, date, "1", 404,
                null, false, content));
        app.saveExportSettings("log", "Shift_JIS");

        menu("操作ログ");
        DialogPane log = waitForDialog("操作ログ");
        TableView<?> table = (TableView<?>) ((BorderPane) log.getContent()).getCenter();
        assertEquals(List.of("2026/01/02 03:04:05 削除 1 404 1 7 ①.txt /a/①.txt null",
                "2026/01/02 03:04:05 アップロード 0 200 1 7 ①.txt /a/①.txt /b/①.txt"),
                fx(() -> IntStream.range(0, table.getItems().size()).mapToObj(row -> table.getColumns().stream()
                        .map(c -> String.valueOf(c.getCellData(row))).collect(Collectors.joining(" ")))
                        .collect(Collectors.toList())));

        Path out = Files.createTempDirectory("export").resolve("out.csv");
        press(log, log.getButtonTypes().stream().filter(b -> b.getText().equals("エクスポート")).findFirst().get());
        // The save window is found by its title once it is visible; search prints one window id
        // per line, and the first is focused before typing.
        xdotool("windowfocus --sync " + xdotool("search --sync --onlyvisible --name 保存先を選択して下さい").split("\n")[0]);
        // Selects any name already in the field, so the typed path replaces it.
        xdotool("key ctrl+a");
        xdotool("type --delay 20 " + out);
        xdotool("key Return");
        // The file can exist before writing ends, so the wait also needs the progress indicator
        // gone.
        waitUntil(() -> Files.exists(out) && !app.isProgressVisible(), 30);

        // The file is decoded as Windows-31J, which maps ①, so each title must come back
        // unchanged.
        assertEquals(List.of("日時,操作,結果,結果コード,同期ポイントID,コンテンツID,コンテンツ名,コンテンツパス,ファイル",
                "2026/01/02 03:04:05,アップロード,0,200,1,7,①.txt,/a/①.txt,/b/①.txt",
                "2026/01/02 03:04:05,削除,1,404,1,7,①.txt,/a/①.txt,"),
                Files.readAllLines(out, Charset.forName("Windows-31J")));
    }

    /** Runs xdotool with the arguments (separated by spaces): what it printed. */
    private static String xdotool(String arguments) throws Exception {
        // Arguments are split on single spaces, so no argument, the typed path included, may hold
        // a space.
        Process process = new ProcessBuilder(("xdotool " + arguments).split(" ")).start();
        // A run longer than 30 s is killed, and the test fails naming the command.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroy();
            fail("xdotool " + arguments);
        }
        // Output is read after the process ends and trimmed, so a single window id comes back
        // without its newline.
        return new String(process.getInputStream().readAllBytes()).trim();
    }

}
