/*
 * Starts the program with a media path, then checks that a second start with another path hands
 * that path to the running window and exits with code 0. secondStart launches a separate JVM on
 * the same JavaFX jars and compiled classes, so the second instance is a real process beside the
 * in-test one.
 */
package prinotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static prinotro.Harness.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.beans.Observable;
import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Order 1 makes the startup check run before the unannotated test, which would otherwise replace
 * the playing file first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartWithFileTest {

    @BeforeAll
    static void startProgramWithAFile() throws Exception {
        start(media("long.mp4").getPath());
    }

    /** Starts the program a second time, in its own JVM, and returns its exit code. */
    private static int secondStart(String path) throws Exception {
        // The module path is built from the two jars that hold javafx.graphics and javafx.base,
        // each found through one of its classes.
        String modules = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + new File(Observable.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String classes = new File(PrinoTro.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--module-path", modules,
                "--add-modules", "javafx.graphics", "-cp", classes, "prinotro.PrinoTro", path).inheritIO().start();
        // exitValue throws IllegalThreadStateException if the process is still running after the
        // 30-second wait.
        second.waitFor(30, TimeUnit.SECONDS);
        return second.exitValue();
    }

    @Test
    @Order(1)
    void startWithAFilePathOpensThatFile() throws Exception {
        waitFor(() -> source().endsWith("long.mp4") && player().getStatus() == MediaPlayer.Status.PLAYING);
    }

    @Test
    void secondStartHandsItsFileToTheRunningWindowAndExits() throws Exception {
        assertEquals(0, secondStart(media("tone.mp3").getPath()));
        waitFor(() -> source().endsWith("tone.mp3") && player().getStatus() == MediaPlayer.Status.PLAYING);

        MediaPlayer before = fx(() -> player());
        // A missing file still makes the second start exit with 0, but the running window keeps
        // the same player.
        assertEquals(0, secondStart(media("missing.mp4").getPath()));
        Thread.sleep(1000);
        assertSame(before, fx(() -> player()));
    }
}
