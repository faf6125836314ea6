/*
 * Drives the video-to-audio converter window from start to finish. The program starts once, and
 * the converter is opened from the main menu. Each test puts a clip, or a file that is not a clip,
 * in a fresh temp folder, picks it through the native file dialog and presses Convert. convert
 * reads the status label and progress bar in the same FX-thread task that presses Convert. The
 * tests then wait for the final status, close the alert it brings, and examine the mp3 with JAVE.
 */
package prinotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinotro.Harness.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ws.schild.jave.MultimediaObject;
import ws.schild.jave.info.AudioInfo;

class ConverterTest {

    static Stage converter;

    @BeforeAll
    static void startProgramAndOpenTheConverter() throws Exception {
        start();
        menu("Open Converter");
        converter = waitFor(() -> window("Video to Audio Converter"));
    }

    /** Chooses the video and presses Convert; returns the status and bar as Convert leaves them. */
    private static String convert(Path video) throws Exception {
        Button choose = fx(() -> button(converter, "Choose Video"));
        // Posted without waiting, so that this thread is free to answer the native dialog through
        // choose.
        Platform.runLater(choose::fire);
        choose(video.toString());
        Button convert = fx(() -> (Button) converter.getScene().lookup("#btnConvert"));
        TextField audio = fx(() -> (TextField) converter.getScene().lookup("#audioUrl"));
        // Replaces only the final extension: "/tmp/a/CLIP.MP4" becomes "/tmp/a/CLIP.mp3".
        String mp3 = video.toString().replaceFirst("\\.\\w+$", ".mp3");
        // Pressing Convert before the program has filled in the audio path and enabled the button
        // would test nothing.
        waitFor(() -> !convert.isDisabled() && audio.getText().equals(mp3));
        // Firing and reading in one FX task means no later status update can come in between; -1.0
        // is ProgressBar's indeterminate value.
        return fx(() -> {
            convert.fire();
            return status() + " " + ((ProgressBar) converter.getScene().lookup("#progressBar")).getProgress();
        });
    }

    /**
     * Reads the label directly, so it is only called inside fx or waitFor callbacks, which run on
     * the FX thread.
     */
    private static String status() {
        return ((Label) converter.getScene().lookup("#status")).getText();
    }

    @Test
    void convertTurnsAnMp4IntoA128kStereoMp3OfTheSameLength() throws Exception {
        // Each test gets its own temp folder, so the mp3 written beside the clip never meets
        // another test's output.
        Path video = Files.copy(media("sound.mp4").toPath(), Files.createTempDirectory("convert").resolve("clip.mp4"));
        assertEquals("Converting... -1.0", convert(video));
        waitFor(() -> status().equals("COMPLETED"));
        assertTrue(alert().contains("Conversion completed successfully!"));
        File mp3 = new File(video.toString().replace(".mp4", ".mp3"));
        MultimediaObject audio = new MultimediaObject(mp3);
        AudioInfo info = audio.getInfo().getAudio();
        assertEquals("mp3", audio.getInfo().getFormat());
        assertEquals(128000, info.getBitRate());
        assertEquals(2, info.getChannels());
        assertEquals(44100, info.getSamplingRate());
        // Duration comes in milliseconds; dividing by 1000 gives seconds, which must be 2 within
        // 0.2.
        assertEquals(2.0, audio.getInfo().getDuration() / 1000.0, 0.2);
    }

    @Test
    void anUpperCaseExtensionGivesAnMp3BesideTheVideoAndLeavesTheVideoWhole() throws Exception {
        Path video = Files.copy(media("sound.mp4").toPath(), Files.createTempDirectory("convert").resolve("CLIP.MP4"));
        convert(video);
        waitFor(() -> status().equals("COMPLETED"));
        alert();
        assertTrue(new File(video.getParent().toFile(), "CLIP.mp3").isFile());
        // The same size as the source clip shows that the output did not overwrite the video.
        assertEquals(Files.size(media("sound.mp4").toPath()), Files.size(video));
    }

    @Test
    void aVideoThatCannotBeReadEndsInTheErrorStatusAndAlert() throws Exception {
        // Plain text behind a .mp4 name, so the program has to fail while reading it.
        Path video = Files.writeString(Files.createTempDirectory("convert").resolve("broken.mp4"), "not a video");
        convert(video);
        waitFor(() -> status().equals("Error in Conversion!... 0%"));
        assertTrue(alert().contains("Something went wrong"));
    }
}
