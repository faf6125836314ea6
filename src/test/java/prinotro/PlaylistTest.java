/*
 * Drives the running player through its playlist features: opening a folder, next and previous by
 * button and arrow key, Loop, dropping files onto the window, and the ad that some playlist starts
 * bring up. The program is started once for the whole class, so each test inherits state from the
 * tests before it, and tests that depend on Loop set it first. The helpers do their JavaFX work
 * through fx. playing is the shared wait, and it accepts a visible ad in place of PLAYING because
 * an ad pauses the player.
 */
package prinotro;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinotro.Harness.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlaylistTest {

    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    /** Waits until the file plays; an ad that a playlist start brings up may have paused it. */
    private static void playing(String name) throws Exception {
        // The leading slash keeps a name such as a.mp4 from matching a file that only ends in it,
        // such as ba.mp4.
        waitFor(() -> source().endsWith("/" + name) && (player().getStatus() == MediaPlayer.Status.PLAYING || ad().isVisible()));
    }

    private static void loop(boolean on) throws Exception {
        CheckMenuItem loop = (CheckMenuItem) item("Loop");
        // The selection is changed on the FX thread, where JavaFX requires scene changes to
        // happen.
        fx(() -> loop.setSelected(on));
    }

    private static WebView ad() {
        // lookup takes a CSS selector, and "WebView" matches by type, so this returns the first
        // WebView inside the video container, or null if there is none.
        return (WebView) node("videoContainer").lookup("WebView");
    }

    private static void drop(File... files) throws Exception {
        fx(() -> {
            // Dragboard has no public constructor, so one is built from a local clipboard through
            // the JavaFX internal helpers.
            Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent content = new ClipboardContent();
            content.putFiles(List.of(files));
            board.setContent(content);
            // The drop is fired at the scene root in COPY mode with no gesture source or target,
            // and no drag-over step comes before it.
            Event.fireEvent(main.getScene().getRoot(),
                    new DragEvent(DragEvent.DRAG_DROPPED, board, 5, 5, 5, 5, TransferMode.COPY, null, null, null));
        });
    }

    @Test
    void openFolderPlaysItsTopLevelMediaInOrderAndMovesOnAtTheEnd() throws Exception {
        Path folder = folder("short.mp4", "b.mp4", "a.mp3", "sub/c.mp4");
        // The text file and the nested sub/c.mp4 check that non-media files and files below the
        // top level are skipped.
        Files.createFile(folder.resolve("notes.txt"));
        loop(false);
        menu("Open Folder");
        choose(folder.toString());
        // a.mp3 sorts before b.mp4, so it must have played exactly once before b.mp4 starts.
        waitFor(() -> views(folder.resolve("a.mp3").toFile()) == 1);
        playing("b.mp4");
        waitFor(() -> player().getCurrentTime().toSeconds() > 1.5);
        // With Loop off and b.mp4 the last top-level item, the source must still be b.mp4 after it
        // has had time to end, instead of wrapping to a.mp3 or moving on to sub/c.mp4.
        Thread.sleep(1500);
        assertTrue(source().endsWith("/b.mp4"));
    }

    @Test
    void openFolderWithoutMediaShowsItsAlert() throws Exception {
        Path folder = Files.createTempDirectory("empty");
        Files.createFile(folder.resolve("notes.txt"));
        menu("Open Folder");
        choose(folder.toString());
        assertTrue(alert().contains("No media files found in the selected folder."));
    }

    @Test
    void nextPreviousButtonsAndArrowKeysWrapAroundAndLoopReplays() throws Exception {
        loop(true);
        Path folder = folder("short.mp4", "a.mp4", "b.mp4", "c.mp4");
        menu("Open Folder");
        choose(folder.toString());
        playing("a.mp4");
        press("btnNextOverlay");
        playing("b.mp4");
        key(KeyCode.RIGHT);
        playing("c.mp4");
        // From the last item, Right wraps to the first, and Left from the first wraps back to the
        // last.
        key(KeyCode.RIGHT);
        playing("a.mp4");
        key(KeyCode.LEFT);
        playing("c.mp4");
        press("btnPreviousOverlay");
        playing("b.mp4");
        // With Loop on, b.mp4 is expected to replay rather than advance once it has had time to
        // end.
        Thread.sleep(3000);
        playing("b.mp4");
    }

    @Test
    void dropReplacesThePlaylistWithTheDroppedMediaByNameAndKeepsItForNothingPlayable() throws Exception {
        Path folder = folder("short.mp4", "Z.mp4", "x.mp3", "notes.txt");
        Path other = folder("short.mp4", "m.mp4", "n.txt");
        loop(true);
        // The dropped folder and files form one list sorted by name regardless of case (m.mp4,
        // x.mp3, Z.mp4), so m.mp4 plays first even though Z sorts before m by character code.
        drop(folder.toFile(), other.resolve("m.mp4").toFile(), other.resolve("n.txt").toFile());
        playing("m.mp4");
        drop(other.resolve("n.txt").toFile());
        assertTrue(alert().contains("No supported mp3/mp4 files found in what you dropped."));
        // The list from the first drop survives the failed drop, so Right moves from m.mp4 to
        // x.mp3.
        key(KeyCode.RIGHT);
        waitFor(() -> views(folder.resolve("x.mp3").toFile()) == 1);
    }

    @Test
    void adShowsEveryFewPlaylistStartsAndSkipHidesItAndResumes() throws Exception {
        Path folder = folder("short.mp4", "a.mp4", "b.mp4");
        loop(true);
        drop(folder.toFile());
        playing("a.mp4");
        WebView ad = fx(() -> ad());
        // The skip button is the child of the video container whose text starts with "Skip Ad",
        // and orElseThrow fails the test if there is none.
        Button skip = fx(() -> (Button) ((StackPane) node("videoContainer")).getChildren().stream()
                .filter(n -> n instanceof Button b && b.getText().startsWith("Skip Ad")).findFirst().orElseThrow());
        // Firing skip first clears any ad that the drop's playlist start brought up.
        fx(skip::fire);
        // Each Right starts a new item and so counts as a playlist start, and the test fails if no
        // ad has shown within eight starts.
        for (int starts = 1; !fx(ad::isVisible); starts++) {
            assertTrue(starts <= 8);
            MediaPlayer before = fx(() -> player());
            key(KeyCode.RIGHT);
            // Comparing against the previous MediaPlayer object waits for a new player, because in
            // a two-item list the file name alone repeats.
            waitFor(() -> player() != before && (player().getStatus() == MediaPlayer.Status.PLAYING || ad.isVisible()));
        }
        waitFor(() -> player().getStatus() == MediaPlayer.Status.PAUSED);
        // The ad pauses the player and loads stubs/ad.html, with the skip button hidden at first.
        assertTrue(fx(() -> ad.getEngine().getLocation().endsWith("stubs/ad.html") && !skip.isVisible()));
        // After 5.5 seconds the skip button must have appeared.
        Thread.sleep(5500);
        assertTrue(fx(skip::isVisible));
        fx(skip::fire);
        waitFor(() -> !ad.isVisible() && !skip.isVisible() && player().getStatus() == MediaPlayer.Status.PLAYING);
    }
}
