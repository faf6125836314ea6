/*
 * Checks the Help Center and YouTube windows that open from key presses in the main window. The
 * help test reads the whole text area and closes the window with its exit button. The YouTube test
 * expects no network. Each action that goes online first raises an alert and then shows an offline
 * page. Local temp HTML files, loaded straight into the web engine, give it a history so that
 * Back, Forward and Refresh can be checked offline.
 */
package prinotro;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinotro.Harness.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HelpAndYouTubeTest {

    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    @Test
    void helpKeyOpensTheHelpCenterWithItsWholeTextAndExitClosesIt() throws Exception {
        key(KeyCode.H);
        Stage help = waitFor(() -> window("Help Center and About Chiff Media.."));
        String text = fx(() -> ((TextArea) help.getScene().lookup("#area")).getText());
        assertTrue(text.startsWith("*********************      Welcome To Acme Media"));
        assertTrue(text.endsWith("\n Enjoy Using the Media Player\n"));
        fx(() -> ((Button) help.getScene().lookup("#btnExit")).fire());
        waitFor(() -> !help.isShowing());
    }

    /**
     * Returns "" while no document is loaded, so waitFor can poll before the first page arrives.
     */
    private static String page(WebEngine engine) {
        return engine.getDocument() == null ? "" : engine.getDocument().getDocumentElement().getTextContent();
    }

    /**
     * Posted without waiting, since a pressed button may open a program dialog that alert must
     * then close.
     */
    private static void press(Stage window, String text) {
        Platform.runLater(() -> button(window, text).fire());
    }

    /** Offline, the page's buttons that go online first warn, then show the offline page. */
    private static void warnedThenOffline(WebEngine engine) throws Exception {
        assertTrue(alert().contains("No Internet Connection..!!"));
        waitFor(() -> page(engine).contains("Internet Disconnected..!!"));
    }

    @Test
    void youTubeOfflineWarnsThenShowsTheOfflinePageAndItsButtonsMoveThroughTheHistory() throws Exception {
        key(KeyCode.Y);
        Stage youTube = waitFor(() -> window("YouTube Streaming"));
        // "WebView" is a type selector, matching the first WebView in the scene.
        WebEngine engine = fx(() -> ((WebView) youTube.getScene().lookup("WebView")).getEngine());
        warnedThenOffline(engine);

        Path first = Files.writeString(Files.createTempFile("first", ".html"), "<p>first</p>");
        Path second = Files.writeString(Files.createTempFile("second", ".html"), "<p>second</p>");
        fx(() -> engine.load(first.toUri().toString()));
        waitFor(() -> page(engine).contains("first"));
        fx(() -> engine.load(second.toUri().toString()));
        waitFor(() -> page(engine).contains("second"));
        press(youTube, "Back");
        waitFor(() -> page(engine).contains("first"));
        press(youTube, "Forward");
        waitFor(() -> page(engine).contains("second"));
        // The file changes after it is shown, so seeing "changed" proves that Refresh reloads it
        // from disk.
        Files.writeString(second, "<p>changed</p>");
        press(youTube, "Refresh");
        waitFor(() -> page(engine).contains("changed"));
        // Developer and Home go online, so each must warn again and fall back to the offline page.
        press(youTube, "Developer");
        warnedThenOffline(engine);
        fx(() -> engine.load(first.toUri().toString()));
        waitFor(() -> page(engine).contains("first"));
        press(youTube, "Home");
        warnedThenOffline(engine);
    }
}
