package prinotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinotro.Harness.xdotool;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs the packaged PrinoTro.jar as the README starts it and uses its File menu with the mouse and keys. */
class RestartAndCloseIT {

    /** Waits for the main window of a process other than the given one and returns its window id. */
    private static String mainWindowNotOf(long pid) throws Exception {
        for (int i = 0; i < 150; i++) {
            for (String id : xdotool("search", "--onlyvisible", "--name", "^Chiff Media$").split("\\s+")) {
                if (!id.isEmpty() && Long.parseLong(xdotool("getwindowpid", id)) != pid) return id;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no main window");
    }

    /** Opens the File menu with a click and picks an item counted from its end with the Up key. */
    private static void fileMenuFromEnd(String window, int upPresses) throws Exception {
        xdotool("windowfocus", "--sync", window);
        xdotool("mousemove", "--window", window, "29", "14", "click", "1");
        Thread.sleep(500);
        for (int i = 0; i < upPresses; i++) xdotool("key", "Up");
        xdotool("key", "Return");
    }

    @Test
    void restartBringsTheProgramBackAndCloseEndsIt() throws Exception {
        ProcessBuilder start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "PrinoTro.jar");
        start.environment().put("JDK_JAVA_OPTIONS", "--module-path lib --add-modules javafx.controls,javafx.fxml,javafx.media,javafx.web"
                + " -Djna.library.path=lib -Duser.home=" + Files.createTempDirectory("home"));
        Process first = start.inheritIO().start();

        fileMenuFromEnd(mainWindowNotOf(-1), 2);
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());

        String window = mainWindowNotOf(first.pid());
        long restarted = Long.parseLong(xdotool("getwindowpid", window));
        fileMenuFromEnd(window, 1);
        for (int i = 0; i < 150 && ProcessHandle.of(restarted).isPresent(); i++) Thread.sleep(200);
        assertTrue(ProcessHandle.of(restarted).isEmpty());
    }
}
