/*
 * Exercises the main window through its menu items, buttons and sliders, checking the state of the
 * MediaPlayer behind them. One program runs for the whole class, and every test shares its player.
 * Most tests first open long.mp4 so that they start from a known clip that is playing. Only the
 * first test is ordered, because it must see the intro clip before any other test replaces it; the
 * unannotated tests run after it.
 */
package prinotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinotro.Harness.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    /**
     * The player in use before the open is recorded, so that reopening the same file is only
     * accepted once a new player is playing it.
     */
    private static void openVideo(String name) throws Exception {
        MediaPlayer before = fx(() -> player());
        menu("Open Video");
        choose(media(name).getPath());
        waitFor(() -> player() != before && source().endsWith(name) && player().getStatus() == MediaPlayer.Status.PLAYING);
    }

    @Test
    @Order(1)
    void startShowsTheMainWindowWithTheIntroClipLooping() throws Exception {
        assertTrue(main.isShowing());
        waitFor(() -> source().endsWith("SubscribeGif.mp4") && player().getStatus() == MediaPlayer.Status.PLAYING);
        assertEquals(MediaPlayer.INDEFINITE, (int) fx(() -> player().getCycleCount()));
        // The end-time label shows mm:ss, so the 2-second intro gives "00:02".
        waitFor(() -> "00:02".equals(((Label) node("endtime")).getText()));
    }

    @Test
    void openVideoPlaysTheFileShowsItsTimesSeeksAndCountsThePlay() throws Exception {
        int views = views(media("long.mp4"));
        openVideo("long.mp4");
        waitFor(() -> "00:15".equals(((Label) node("endtime")).getText()));
        waitFor(() -> !"00:00".equals(((Label) node("current")).getText()));
        Slider progress = node("progress");
        // A value above 0 shows the slider follows playback, and its maximum must equal the clip's
        // length in seconds.
        waitFor(() -> progress.getValue() > 0 && progress.getMax() == player().getMedia().getDuration().toSeconds());
        // Calls the pressed handler directly after moving the slider to 12, so the player is
        // expected to seek to about 12 s (checked with a 0.5 s margin).
        fx(() -> { progress.setValue(12); progress.getOnMousePressed().handle(null); });
        waitFor(() -> player().getCurrentTime().toSeconds() >= 11.5);

        // Exactly one more play is stored in views.properties for this single open.
        assertEquals(views + 1, views(media("long.mp4")));
    }

    @Test
    void openAudioPlaysTheMp3() throws Exception {
        menu("Open Audio");
        choose(media("tone.mp3").getPath());
        waitFor(() -> source().endsWith("tone.mp3") && player().getStatus() == MediaPlayer.Status.PLAYING);
        waitFor(() -> "00:03".equals(((Label) node("endtime")).getText()));
    }

    @Test
    void openFilesPlaysEachAndLeavesTheLastLoaded() throws Exception {
        Path folder = folder("short.mp4", "a.mp4", "b.mp4");
        menu("Open Files");
        choose(folder + "/");
        // A count of 1 for a.mp4 shows the first file was played too, while b.mp4 is the last one
        // loaded.
        waitFor(() -> source().endsWith("b.mp4") && views(folder.resolve("a.mp4").toFile()) == 1);
    }

    @Test
    void openAnyFileStopsThePreviousPlayer() throws Exception {
        openVideo("long.mp4");
        MediaPlayer previous = player();
        menu("Open Any File");
        choose(media("short.mp4").getPath());
        waitFor(() -> source().endsWith("short.mp4"));
        assertNotSame(previous, player());
        // The replaced player must be disposed, not just left stopped.
        assertEquals(MediaPlayer.Status.DISPOSED, previous.getStatus());
    }

    @Test
    void cancellingADialogChangesNothing() throws Exception {
        openVideo("long.mp4");
        MediaPlayer before = player();
        menu("Open Video");
        // Both dialogs are cancelled; the test expects a single "No file Selected" alert and the
        // earlier player still playing.
        choose(null);
        menu("Open Files");
        choose(null);
        assertTrue(alert().contains("No file Selected or invalid file"));
        assertTrue(fx(() -> player() == before && before.getStatus() == MediaPlayer.Status.PLAYING));
    }

    @Test
    void playPauseReloadBackSkipStartAndStopMoveThePlayer() throws Exception {
        openVideo("long.mp4");
        press("btnPause");
        waitFor(() -> player().getStatus() == MediaPlayer.Status.PAUSED);
        press("btnBack");
        // Two Back presses from a paused position must bring playback under 0.5 s.
        press("btnBack");
        waitFor(() -> player().getCurrentTime().toSeconds() < 0.5);
        press("btnSkip");
        // Skip from near the start must reach at least 9.5 s, and one Back from there must return
        // under 0.5 s.
        waitFor(() -> player().getCurrentTime().toSeconds() >= 9.5);
        press("btnBack");
        waitFor(() -> player().getCurrentTime().toSeconds() < 0.5);
        press("btnPlay");
        waitFor(() -> player().getStatus() == MediaPlayer.Status.PLAYING);
        press("btnPause");
        menu("Stop");
        // The menu item named Stop is expected to move playback past 14 s of the 15-second clip.
        waitFor(() -> player().getCurrentTime().toSeconds() > 14);
        press("btnReload");
        waitFor(() -> player().getCurrentTime().toSeconds() < 5 && player().getStatus() == MediaPlayer.Status.PLAYING);
        menu("Start");
        // Start is expected to leave the player stopped at the beginning.
        waitFor(() -> player().getStatus() == MediaPlayer.Status.STOPPED && player().getCurrentTime().toSeconds() < 0.5);
    }

    @Test
    void muteSpeedVolumeAndRateControlsSetThePlayer() throws Exception {
        openVideo("long.mp4");
        menu("Mute");
        waitFor(() -> player().isMute());
        menu("Unmute");
        waitFor(() -> !player().isMute());
        Slider rate = node("rateSlider");
        menu("Faster");
        // The exact values 1.3, 0.8 and 1.0 must show both on the player and on the rate slider.
        waitFor(() -> player().getRate() == 1.3 && rate.getValue() == 1.3);
        menu("Slower");
        waitFor(() -> player().getRate() == 0.8 && rate.getValue() == 0.8);
        menu("Normal");
        waitFor(() -> player().getRate() == 1.0 && rate.getValue() == 1.0);
        // Moving the slider must set the rate directly; the volume slider runs 0–100, so 40 gives
        // a volume of 0.4.
        fx(() -> rate.setValue(1.5));
        assertEquals(1.5, fx(() -> player().getRate()));
        fx(() -> ((Slider) node("volumeSlider")).setValue(40));
        assertEquals(0.4, fx(() -> player().getVolume()), 1e-9);
    }

    @Test
    void attentionLoopAndDetails() throws Exception {
        openVideo("long.mp4");
        Slider volume = node("volumeSlider");
        CheckMenuItem attention = (CheckMenuItem) item("Attention");
        CheckMenuItem loop = (CheckMenuItem) item("Loop");
        // MenuItem.fire only sends the action, so the check state that a click would toggle is set
        // by hand first.
        fx(() -> attention.setSelected(true));
        menu("Attention");
        // Selected Attention gives a volume of 15 (0.15); cleared, it gives 75 (0.75).
        waitFor(() -> volume.getValue() == 15 && player().getVolume() == 0.15);
        assertTrue(fx(() -> attention.isSelected()));
        fx(() -> attention.setSelected(false));
        menu("Attention");
        waitFor(() -> volume.getValue() == 75 && player().getVolume() == 0.75);

        // Fired while unchecked, Loop must give a cycle count of 1; once checked, it must give
        // INDEFINITE.
        menu("Loop");
        waitFor(() -> player().getCycleCount() == 1);
        fx(() -> loop.setSelected(true));
        menu("Loop");
        waitFor(() -> player().getCycleCount() == MediaPlayer.INDEFINITE);

        menu("Details");
        assertTrue(alert().contains("long.mp4"));
    }

    @Test
    void configureMovesStrayJarsIntoLibAndSaysSo() throws Exception {
        Path folder = Files.createTempDirectory("work");
        Files.createFile(folder.resolve("stray.jar"));
        Files.createFile(folder.resolve("PrinoTro.jar"));
        String userDir = System.getProperty("user.dir");
        // Configure works in user.dir, so that setting points it at the temp folder and is
        // restored in finally, so later tests don't see it.
        System.setProperty("user.dir", folder.toString());
        try {
            menu("Configure");
            assertTrue(alert().contains("Configured Successfully"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
        assertTrue(Files.exists(folder.resolve("lib/stray.jar")));
        assertFalse(Files.exists(folder.resolve("stray.jar")));
        // The stray jar must move to lib while PrinoTro.jar stays where it is.
        assertTrue(Files.exists(folder.resolve("PrinoTro.jar")));
    }

    @Test
    void donateShowsItsAlert() throws Exception {
        menu("Donate");
        assertTrue(alert().contains("M-PESA"));
    }
}
