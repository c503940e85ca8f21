/*
 * Tests the BIN-to-HEX converter window through its real start method and its native file dialog.
 * The choose helper drives that dialog with xdotool and then waits for the file list to change, so
 * every test that needs input calls it before clicking Convert. The conversion tests then poll the
 * status text and progress bar until the background pass reports its output files, and compare the
 * written .hex files with the expected text.
 */
package BinToHex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Runs the program's own start in a real window; the native GTK file dialog is driven with xdotool.
 */
@ExtendWith(ApplicationExtension.class)
public class BinToHexTest {

    /**
     * Sixteen bytes, which is one output line; the 0x80 entry checks that a byte above 0x7f is
     * written as two hex digits.
     */
    private static final byte[] CHUNK = {0x13, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x0a, 0x0b, (byte) 0x80};
    /**
     * CHUNK with its bytes in reverse order, so the last input byte 0x80 comes first and the first
     * byte 0x13 comes last.
     */
    private static final String CHUNK_HEX = "800b0a09080706050403020100000013";

    private Stage stage;

    @Start
    public void start(Stage stage) throws Exception {
        this.stage = stage;
        // The shared stage goes to the program's own start, so the title, icon and node ids are
        // checked exactly as the program sets them up.
        new BinToHex_2().start(stage);
    }

    // ---- Start ----
    @Test
    public void startShowsTitleIconAndDisabledConvert(FxRobot robot) {
        assertEquals("RISCV BIN to HEX", stage.getTitle());
        // An icon image that could not be loaded reports isError, so this fails when the icon
        // resource is missing.
        assertFalse(stage.getIcons().get(0).isError());
        assertTrue(robot.lookup("#convertBtn").queryAs(Button.class).isDisabled());
    }

    // ---- Choose Files ----
    @Test
    public void chooseFilesListsCountsAndEnablesConvert(FxRobot robot, @TempDir Path dir) throws Exception {
        Files.write(dir.resolve("a.bin"), CHUNK);
        Files.write(dir.resolve("b.bin"), CHUNK);
        choose(robot, dir);
        assertChosen(robot);

        // A cancelled dialog keeps the earlier list, count and button state.
        robot.clickOn("Choose Files");
        // Waits for the dialog window to appear and take focus, so that Escape reaches the dialog
        // and not the main window.
        xdotool("search", "--sync", "--onlyvisible", "--name", "Open File", "windowfocus", "--sync");
        xdotool("key", "Escape");
        WaitForAsyncUtils.waitForFxEvents();
        assertChosen(robot);
    }

    // ---- Convert ----
    @Test
    public void convertWritesHexBesideEachInput(FxRobot robot, @TempDir Path dir) throws Exception {
        // Builds 32 bytes: CHUNK followed by the values 16 to 31, which gives two full lines.
        byte[] whole = Arrays.copyOf(CHUNK, 32);
        for (int i = 16; i < 32; i++) {
            whole[i] = (byte) i;
        }
        Files.write(dir.resolve("a.bin"), whole);
        // Twenty bytes leave a last line of four bytes (0x10 to 0x13); the expected output pads it
        // with twelve zero bytes before reversing, giving 00…0013121110.
        Files.write(dir.resolve("short.bin"), Arrays.copyOf(whole, 20));
        Files.write(dir.resolve("empty.bin"), new byte[0]);
        choose(robot, dir);
        robot.clickOn("Convert");

        final TextArea status = robot.lookup("#processStatus").queryAs(TextArea.class);
        final ProgressBar bar = robot.lookup("#progressBar").queryAs(ProgressBar.class);
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With a limit of -1, split keeps empty trailing parts, so a length of 4 means
                // three "Output File : " markers, one for each input file.
                return status.getText().split("Output File : ", -1).length == 4 && bar.getProgress() == 1.0;
            }
        });
        WaitForAsyncUtils.waitForFxEvents();

        assertEquals(CHUNK_HEX + "\r\n1f1e1d1c1b1a19181716151413121110\r\n", hex(dir, "a.bin"));
        assertEquals(CHUNK_HEX + "\r\n00000000000000000000000013121110\r\n", hex(dir, "short.bin"));
        // An empty input still produces a .hex file, but that file holds this message instead of
        // hex lines.
        assertEquals("No valid input file (soc.bin) found !", hex(dir, "empty.bin"));
        for (String name : new String[] {"a.bin", "short.bin", "empty.bin"}) {
            assertTrue(status.getText().contains("File: " + name + "\nCompleted.\nOutput File : "
                    + dir.resolve(name + ".hex") + "\n\n"), status.getText());
        }
        assertTrue(robot.lookup("#convertBtn").queryAs(Button.class).isDisabled());
    }

    @Test
    public void convertDuringAPassKeepsItsFilesAndStartsNoSecond(FxRobot robot, @TempDir Path dir) throws Exception {
        // The first pass waits on a named pipe while new files are chosen and Convert is clicked.
        Path first = Files.createDirectory(dir.resolve("first"));
        Path second = Files.createDirectory(dir.resolve("second"));
        // A named pipe blocks any read until something writes to it, which keeps the first pass
        // running while the second folder is chosen.
        assertEquals(0, new ProcessBuilder("mkfifo", first.resolve("pipe.bin").toString()).start().waitFor());
        Files.write(first.resolve("z.bin"), CHUNK);
        Files.write(second.resolve("c.bin"), CHUNK);
        Files.write(second.resolve("d.bin"), CHUNK);
        choose(robot, first);
        robot.clickOn("Convert");
        choose(robot, second);
        robot.clickOn("Convert");
        // Gives the second Convert click time to be handled while the pipe still blocks the first
        // pass.
        Thread.sleep(700);
        Files.write(first.resolve("pipe.bin"), CHUNK);

        final TextArea status = robot.lookup("#processStatus").queryAs(TextArea.class);
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().contains("Output File : " + first.resolve("z.bin.hex"));
            }
        });
        // Neither file from the second selection may be converted, because that Convert click came
        // during the running pass.
        assertFalse(Files.exists(second.resolve("c.bin.hex")));
        assertFalse(robot.lookup("#convertBtn").queryAs(Button.class).isDisabled());
    }

    // ---- Helpers ----
    private void assertChosen(FxRobot robot) {
        String list = robot.lookup("#fileList").queryAs(TextArea.class).getText();
        // The dialog can return the two files in either order, so both orders are accepted.
        assertTrue(list.equals("a.bin\nb.bin\n") || list.equals("b.bin\na.bin\n"), list);
        assertEquals("Total files: 2", robot.lookup("#totalFiles").queryAs(Label.class).getText());
        assertFalse(robot.lookup("#convertBtn").queryAs(Button.class).isDisabled());
    }

    /** Opens the folder in the dialog, selects every file in it and accepts. */
    private void choose(FxRobot robot, Path dir) throws Exception {
        final TextArea list = robot.lookup("#fileList").queryAs(TextArea.class);
        final String before = list.getText();
        robot.clickOn("Choose Files");
        xdotool("search", "--sync", "--onlyvisible", "--name", "Open File", "windowfocus", "--sync");
        // ctrl+l opens the location field and the typed path ends in a slash; the first Return
        // opens the folder, ctrl+a selects every file in it, and the second Return accepts.
        for (String[] step : new String[][] {{"key", "ctrl+l"}, {"type", dir + "/"}, {"key", "Return"}, {"key", "ctrl+a"}, {"key", "Return"}}) {
            xdotool(step);
        }
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returns true once the list text differs from what it was before the dialog
                // opened, which shows that the selection has reached the window.
                return !list.getText().equals(before);
            }
        });
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static String hex(Path dir, String name) throws Exception {
        // The program writes hex digits and CRLF line endings, so reading the file as ASCII allows
        // an exact string comparison.
        return new String(Files.readAllBytes(dir.resolve(name + ".hex")), StandardCharsets.US_ASCII);
    }

    /** Runs xdotool after a pause, so that the dialog has settled from the last step. */
    private static void xdotool(String... args) throws Exception {
        Thread.sleep(700);
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        command.add(0, "xdotool");
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A timeout here fails the test and names the command, so a stalled xdotool call does not
        // hang the test run.
        assertTrue(process.waitFor(20, TimeUnit.SECONDS), "xdotool " + command);
        assertEquals(0, process.exitValue());
    }
}
