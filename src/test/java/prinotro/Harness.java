package prinotro;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the program through PrinoTro.main, once per test JVM (surefire forks one per test class),
 * and drives it as a user does: menu items, buttons, keys, and the native file dialogs via xdotool.
 */
final class Harness {

    /**
     * The test clips. Only sound.mp4 and tone.mp3 carry sound: with the null sound device of a machine
     * without a sound card, media with sound plays many times faster than real time; silent video keeps time.
     */
    static final File MEDIA = new File("src/test/resources/media").getAbsoluteFile();
    static Stage main;

    static Stage start(String... args) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Thread app = new Thread(() -> PrinoTro.main(args));
        app.setDaemon(true);
        app.start();
        main = waitFor(() -> window("Chiff Media"));
        return main;
    }

    static File media(String name) {
        return new File(MEDIA, name);
    }

    /** A new folder holding copies of the given clip under the given names (.mp3 gets the tone). */
    static Path folder(String clip, String... names) throws Exception {
        Path folder = Files.createTempDirectory("media");
        for (String name : names) {
            Path file = folder.resolve(name);
            Files.createDirectories(file.getParent());
            Files.copy(media(name.endsWith(".mp3") ? "tone.mp3" : clip).toPath(), file);
        }
        return folder;
    }

    /** The play count that the program saved for a file. */
    static int views(File media) throws Exception {
        Properties counts = new Properties();
        File file = new File(System.getProperty("user.home"), "Videos/playlist/views.properties");
        if (file.exists()) counts.load(new FileReader(file));
        return Integer.parseInt(counts.getProperty(media.getAbsolutePath(), "0"));
    }

    /** Runs on the FX thread and returns its result; fails when the toolkit is not up yet. */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void fx(Runnable run) throws Exception {
        fx(() -> { run.run(); return null; });
    }

    /** Polls on the FX thread until the call gives something other than null or false. */
    static <T> T waitFor(Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                T value = fx(call);
                if (value != null && !Boolean.FALSE.equals(value)) return value;
            } catch (IllegalStateException notStarted) {
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(100);
        }
    }

    static Stage window(String title) {
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && w.isShowing())
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        return (T) main.getScene().lookup("#" + id);
    }

    /** Presses a button of the main window, found by its fx:id. */
    static void press(String id) throws Exception {
        fx(() -> ((Button) node(id)).fire());
    }

    /** A button of another window, found by its text. */
    static Button button(Stage window, String text) {
        return (Button) window.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    static MediaPlayer player() {
        return ((MediaView) node("mv")).getMediaPlayer();
    }

    static String source() {
        MediaPlayer mp = player();
        return mp == null ? "" : mp.getMedia().getSource();
    }

    /** Presses a key in the main window, without waiting for what it opens. */
    static void key(KeyCode code) {
        Platform.runLater(() -> Event.fireEvent(main.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false)));
    }

    /** A primary-button mouse event at the given screen point (scene point alike). */
    static MouseEvent mouse(EventType<MouseEvent> type, double x, double y, int clicks) {
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, clicks, false, false, false, false, true, false, false,
                true, false, false, null);
    }

    /** Fires a menu item of the main window's menu bar, found by its text, as a click does. */
    static void menu(String text) throws Exception {
        Platform.runLater(item(text)::fire);
    }

    static MenuItem item(String text) throws Exception {
        return fx(() -> find(((MenuBar) node("menu")).getMenus(), text));
    }

    private static MenuItem find(List<? extends MenuItem> items, String text) {
        for (MenuItem item : items) {
            if (text.equals(item.getText()) && !(item instanceof Menu)) return item;
            if (item instanceof Menu m) {
                MenuItem found = find(m.getItems(), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Answers the native file dialog that is opening: types the path into its location bar, or
     * cancels it when the path is null. A folder path ending in '/' opens that folder and then
     * selects all its files; without the '/' a folder dialog takes the folder itself.
     */
    static void choose(String path) throws Exception {
        String dialog = null;
        for (int i = 0; dialog == null && i < 100; i++) {
            Thread.sleep(200);
            for (String id : xdotool("search", "--onlyvisible", "--pid", "" + ProcessHandle.current().pid()).split("\\s+")) {
                if (id.isEmpty() || !xdotool("getwindowname", id).isBlank()) continue;
                String geometry = xdotool("getwindowgeometry", id);
                int width = Integer.parseInt(geometry.replaceAll("(?s).*Geometry: (\\d+)x.*", "$1"));
                if (width > 300) dialog = id;
            }
        }
        xdotool("windowfocus", "--sync", dialog);
        Thread.sleep(500);
        if (path == null) {
            xdotool("key", "Escape");
            return;
        }
        xdotool("key", "alt+Home");
        Thread.sleep(500);
        xdotool("key", "ctrl+l");
        xdotool("type", "--delay", "10", path);
        Thread.sleep(700);
        xdotool("key", "Delete", "Return");
        if (path.endsWith("/")) {
            Thread.sleep(800);
            xdotool("key", "ctrl+a", "Return");
        }
    }

    static String xdotool(String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.command().add(0, "xdotool");
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out.trim();
    }

    private static DialogPane shownDialog() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) return pane;
        }
        return null;
    }

    /** Waits for a dialog of the program, types the text into its field (if any) and presses OK. */
    static void answer(String text) throws Exception {
        DialogPane pane = waitFor(Harness::shownDialog);
        fx(() -> {
            if (pane.lookup(".text-field") instanceof TextField field) field.setText(text);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
        });
    }

    /** Waits for a dialog window of the program, closes it and returns its header and text. */
    static String alert() throws Exception {
        DialogPane pane = waitFor(Harness::shownDialog);
        fx(pane.getScene().getWindow()::hide);
        return pane.getHeaderText() + " " + pane.getContentText();
    }
}
