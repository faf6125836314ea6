/*
 * Exercises the main window's controls on a program started once with long.mp4:
 * picture-in-picture, full screen by click count, the auto-hiding overlay controls, and play,
 * pause and reload by key. Mouse events built by mouse are fired straight at nodes or handlers on
 * the FX thread, so no real pointer is needed. pictureInPicture and backInTheMainWindow bracket
 * each trip of the video node into its own window and back. Each trip has to end in the main
 * window before the next one can start.
 */
package prinotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinotro.Harness.*;

import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowControlsTest {

    @BeforeAll
    static void startProgramWithAFile() throws Exception {
        start(media("long.mp4").getPath());
    }

    private static boolean controlsShown() {
        // The controls count as shown only when the play button, the progress bar and the menu bar
        // are all visible.
        return node("btnPlay").isVisible() && node("progress").isVisible() && node("menu").isVisible();
    }

    /** Starts picture-in-picture with the given action and returns its window once it sits in the corner. */
    private static Stage pictureInPicture(Runnable action) throws Exception {
        Node mv = node("mv");
        fx(action);
        // The video node's scene differs from the main scene only once the node has moved to its
        // own window, and waitFor hands back that window once the condition yields it.
        Stage pip = waitFor(() -> mv.getScene() != main.getScene() ? (Stage) mv.getScene().getWindow() : null);
        Rectangle2D screen = fx(() -> Screen.getPrimary().getVisualBounds());
        // The expected position puts a 320-wide window 20 pixels in from the right edge of the
        // screen's visual bounds and 200 pixels up from its bottom.
        waitFor(() -> pip.getX() == screen.getMaxX() - 340 && pip.getY() == screen.getMaxY() - 200 && pip.getWidth() == 320);
        return pip;
    }

    private static void backInTheMainWindow(Stage pip) throws Exception {
        // The video counts as back in the main window only when the corner window is closed and
        // the video node is again the first child of the container.
        waitFor(() -> !pip.isShowing() && ((Pane) node("videoContainer")).getChildren().get(0) == node("mv"));
    }

    @Test
    void pictureInPictureMovesTheVideoToADraggableCornerWindowAndBack() throws Exception {
        Button pipButton = node("btnOverlay");
        Stage pip = pictureInPicture(pipButton::fire);
        Parent root = pip.getScene().getRoot();
        fx(() -> {
            // The handlers are called directly. A press at (50, 10) followed by a drag to (600,
            // 400) moves the window by the press offset, to 600 - 50 = 550 and 400 - 10 = 390.
            root.getOnMousePressed().handle(mouse(MouseEvent.MOUSE_PRESSED, 50, 10, 1));
            root.getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, 600, 400, 1));
        });
        assertEquals(550.0, fx(pip::getX));
        assertEquals(390.0, fx(pip::getY));
        // M toggles the video back into the main window.
        key(KeyCode.M);
        backInTheMainWindow(pip);

        Stage byKey = pictureInPicture(() -> key(KeyCode.M));
        // The first .button in the corner window also returns the video.
        fx(() -> ((Button) byKey.getScene().getRoot().lookup(".button")).fire());
        backInTheMainWindow(byKey);

        Stage again = pictureInPicture(pipButton::fire);
        // A double click in the corner window is the third way back.
        fx(() -> again.getScene().getRoot().getOnMouseClicked().handle(mouse(MouseEvent.MOUSE_CLICKED, 5, 5, 2)));
        backInTheMainWindow(again);
        Throwable[] thrown = new Throwable[1];
        // Records any exception left uncaught on the FX thread while the button is fired twice in
        // a row, so the check below can see it.
        fx(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown[0] = e));
        Stage last = pictureInPicture(pipButton::fire);
        fx(() -> { pipButton.fire(); pipButton.fire(); });
        backInTheMainWindow(last);
        // The pause gives late work from the quick toggles time to fail before the check.
        Thread.sleep(500);
        assertNull(thrown[0]);
    }

    @Test
    void doubleClickEntersFullScreenAndTripleClickLeavesIt() throws Exception {
        // Two clicks on the scene enter full screen, and three leave it.
        fx(() -> Event.fireEvent(main.getScene(), mouse(MouseEvent.MOUSE_CLICKED, 300, 300, 2)));
        waitFor(main::isFullScreen);
        fx(() -> Event.fireEvent(main.getScene(), mouse(MouseEvent.MOUSE_CLICKED, 300, 300, 3)));
        waitFor(() -> !main.isFullScreen());
    }

    @Test
    void controlsHideAfterOpeningAndWhenThePointerLeavesAndComeBackWhenItMoves() throws Exception {
        Node container = node("videoContainer");
        fx(() -> Event.fireEvent(container, mouse(MouseEvent.MOUSE_MOVED, 300, 300, 0)));
        assertTrue(fx(WindowControlsTest::controlsShown));
        menu("Open Video");
        choose(media("long.mp4").getPath());
        // Right after a file opens, the play button hides while the menu bar stays shown.
        waitFor(() -> !node("btnPlay").isVisible() && node("menu").isVisible());
        fx(() -> Event.fireEvent(container, mouse(MouseEvent.MOUSE_MOVED, 300, 300, 0)));
        assertTrue(fx(WindowControlsTest::controlsShown));
        fx(() -> Event.fireEvent(container, mouse(MouseEvent.MOUSE_EXITED, 0, 0, 0)));
        assertTrue(fx(() -> !node("menu").isVisible() && !node("btnPlay").isVisible() && !node("progress").isVisible()));
        fx(() -> Event.fireEvent(container, mouse(MouseEvent.MOUSE_MOVED, 300, 300, 0)));
        Menu file = fx(() -> ((MenuBar) node("menu")).getMenus().get(0));
        fx(file::show);
        fx(() -> Event.fireEvent(container, mouse(MouseEvent.MOUSE_EXITED, 0, 0, 0)));
        // While the File menu is open, the pointer leaving does not hide the controls.
        assertTrue(fx(() -> file.isShowing() && controlsShown()));
        fx(file::hide);
        // A single click on the video hides the controls again.
        fx(() -> Event.fireEvent(node("mv"), mouse(MouseEvent.MOUSE_CLICKED, 300, 300, 1)));
        assertTrue(fx(() -> !node("menu").isVisible() && !node("btnPlay").isVisible()));
    }

    @Test
    void spaceAndEnterTogglePlayAndPauseAndRReloads() throws Exception {
        waitFor(() -> player().getStatus() == MediaPlayer.Status.PLAYING);
        key(KeyCode.SPACE);
        waitFor(() -> player().getStatus() == MediaPlayer.Status.PAUSED);
        key(KeyCode.ENTER);
        waitFor(() -> player().getStatus() == MediaPlayer.Status.PLAYING);
        key(KeyCode.ENTER);
        waitFor(() -> player().getStatus() == MediaPlayer.Status.PAUSED);
        // Seeking to 12 seconds while paused sets up the reload check: R must bring playback back
        // under 5 seconds and playing.
        fx(() -> player().seek(Duration.seconds(12)));
        key(KeyCode.R);
        waitFor(() -> player().getStatus() == MediaPlayer.Status.PLAYING && player().getCurrentTime().toSeconds() < 5);
    }
}
