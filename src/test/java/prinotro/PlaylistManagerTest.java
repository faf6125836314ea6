/*
 * Checks the Playlist Manager's four tabs: videos, audios, folders and playlists. The test fills
 * the temp home folder that start sets up with four media files, each given a fixed modification
 * time, plus a Saved playlist. The helpers find controls by type and position inside a tab, open a
 * cell's right-click menu by calling its handler, and read the playlist files in Videos/playlist.
 * The tests compare a playlist file with each file's path followed by a newline.
 */
package prinotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prinotro.Harness.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlaylistManagerTest {

    static Path home, playlists;
    static File older, newer, album, song;

    @BeforeAll
    static void startProgramWithMediaAtHome() throws Exception {
        start();
        // Must be read after start, because start points user.home at a new temp folder.
        home = Path.of(System.getProperty("user.home"));
        // Modification times of 3,000,000 ms for newer, 2,000,000 ms for album and 1,000,000 ms
        // for older give the newest-first order that the tests expect.
        older = copy("short.mp4", "Videos/older.mp4", 1_000_000);
        newer = copy("short.mp4", "Downloads/newer.mp4", 3_000_000);
        album = copy("short.mp4", "Music/album/track.mp4", 2_000_000);
        song = copy("tone.mp3", "Music/song.mp3", 1_000_000);
        playlists = home.resolve("Videos/playlist");
        Files.writeString(playlists.resolve("Saved.json"), older + "\n");
    }

    private static File copy(String media, String to, long modified) throws Exception {
        Path file = home.resolve(to);
        Files.createDirectories(file.getParent());
        Files.copy(media(media).toPath(), file);
        // Set after the copy, because the copy gets the current time.
        file.toFile().setLastModified(modified);
        return file.toFile();
    }

    /** Opens the manager (or brings it up) on the given tab and returns that tab's content. */
    private static Pane tab(int index) throws Exception {
        menu("Playlist Manager");
        Stage manager = waitFor(() -> window("Playlist Manager"));
        return fx(() -> {
            TabPane tabs = (TabPane) manager.getScene().getRoot();
            tabs.getSelectionModel().select(index);
            // CSS and layout are applied so that the tab's content and cells exist before the test
            // looks them up.
            tabs.applyCss();
            tabs.layout();
            return (Pane) tabs.getTabs().get(index).getContent();
        });
    }

    private static <T> T child(Pane box, Class<T> type, int nth) {
        // nth is 0-based among the direct children of that type, and the call throws when there
        // are fewer.
        return box.getChildren().stream().filter(type::isInstance).map(type::cast).skip(nth).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static ListCell<File> cell(ListView<File> list, File file) throws Exception {
        return waitFor(() -> {
            // Cells appear only after layout, so each poll lays the list out again until a cell
            // shows the file.
            list.layout();
            return (ListCell<File>) list.lookupAll(".list-cell").stream()
                    .filter(c -> file.equals(((ListCell<?>) c).getItem())).findFirst().orElse(null);
        });
    }

    private static String cellText(ListView<File> list, File file) throws Exception {
        ListCell<File> cell = cell(list, file);
        // The graphic's labels are joined with single spaces, giving texts such as "song.mp3 0
        // views".
        return fx(() -> ((HBox) cell.getGraphic()).getChildren().stream()
                .map(n -> ((Label) n).getText()).reduce((a, b) -> a + " " + b).orElse(""));
    }

    /** Opens a file's right-click menu and returns its items, with the submenu's items after them. */
    private static List<MenuItem> contextMenu(ListView<File> list, File file) throws Exception {
        ListCell<File> cell = cell(list, file);
        // The screen point of 300,300 only places the menu, which is closed again as soon as its
        // items are read.
        fx(() -> cell.getOnContextMenuRequested().handle(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                0, 0, 300, 300, false, null)));
        return fx(() -> {
            ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                    .findFirst().orElseThrow();
            menu.hide();
            List<MenuItem> items = new java.util.ArrayList<>(menu.getItems());
            // The second item is taken as the submenu, whose items, such as a playlist name or
            // "New Playlist...", are added at the end.
            items.addAll(((Menu) items.get(1)).getItems());
            return items;
        });
    }

    private static MenuItem named(List<MenuItem> items, String text) {
        return items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    @Test
    void videosAndAudiosTabsListTheHomeMediaNewestFirstWithViewsAndFilterAndPlay() throws Exception {
        Pane videos = tab(0);
        ListView<File> list = child(videos, ListView.class, 0);
        assertEquals(List.of(newer, album, older), fx(() -> List.copyOf(list.getItems())));
        int views = views(older);
        ListCell<File> cell = cell(list, older);
        // A click count of 2 makes this a double click, which must play the file.
        fx(() -> cell.getOnMouseClicked().handle(mouse(MouseEvent.MOUSE_CLICKED, 0, 0, 2)));
        waitFor(() -> source().endsWith("older.mp4"));
        // The manager is hidden and opened again before the view count is read.
        fx(waitFor(() -> window("Playlist Manager"))::hide);
        videos = tab(0);
        ListView<File> again = child(videos, ListView.class, 0);
        assertEquals("older.mp4 " + (views + 1) + " views", cellText(again, older));

        TextField search = child(videos, TextField.class, 0);
        // "NEW" matching newer.mp4 alone shows that the filter ignores case.
        fx(() -> search.setText("NEW"));
        assertEquals(List.of(newer), fx(() -> List.copyOf(again.getItems())));
        fx(() -> child((Pane) search.getParent(), Button.class, 0).fire());
        waitFor(() -> source().endsWith("newer.mp4"));

        Pane audios = tab(1);
        ListView<File> songs = child(audios, ListView.class, 0);
        assertEquals(List.of(song), fx(() -> List.copyOf(songs.getItems())));
        assertEquals("song.mp3 0 views", cellText(songs, song));
    }

    @Test
    void foldersTabListsFoldersWithVideosAndPlaysTheChosenOne() throws Exception {
        Pane folders = tab(2);
        ListView<File> list = child((Pane) ((BorderPane) folders).getLeft(), ListView.class, 0);
        // Folders follow their newest file: Downloads, Music/album, Videos; Music, which holds
        // only song.mp3 and a subfolder, is not listed.
        assertEquals(List.of(newer.getParentFile(), album.getParentFile(), older.getParentFile()), fx(() -> List.copyOf(list.getItems())));
        fx(() -> list.getSelectionModel().select(album.getParentFile()));
        fx(() -> list.getOnMouseClicked().handle(null));
        ListView<File> contents = child((Pane) ((BorderPane) folders).getCenter(), ListView.class, 0);
        assertEquals(List.of(album), fx(() -> List.copyOf(contents.getItems())));
        fx(() -> child((Pane) ((BorderPane) folders).getLeft(), Button.class, 0).fire());
        waitFor(() -> source().endsWith("track.mp4"));
    }

    @Test
    void playlistsAreCreatedFilledRenamedDeletedAndKeptInTheirFolder() throws Exception {
        BorderPane pane = (BorderPane) tab(3);
        Pane left = (Pane) pane.getLeft();
        ListView<String> names = child(left, ListView.class, 0);
        assertEquals(List.of("Saved"), fx(() -> List.copyOf(names.getItems())));

        // Posted without waiting, since the button opens the name dialog that answer fills in.
        Platform.runLater(child(left, Button.class, 0)::fire);
        answer("Trip");
        waitFor(() -> names.getItems().contains("Trip"));
        // A new playlist starts as an empty file.
        assertEquals("", Files.readString(playlists.resolve("Trip.json")));

        ListView<File> videos = child(tab(0), ListView.class, 0);
        Platform.runLater(named(contextMenu(videos, newer), "Trip")::fire);
        waitFor(() -> Files.readString(playlists.resolve("Trip.json")).equals(newer + "\n"));
        Platform.runLater(named(contextMenu(videos, album), "New Playlist...")::fire);
        answer("Album");
        waitFor(() -> Files.exists(playlists.resolve("Album.json")));
        Platform.runLater(named(contextMenu(videos, newer), "Remove from Playlist")::fire);
        // Removing newer must leave Trip.json empty again.
        waitFor(() -> Files.readString(playlists.resolve("Trip.json")).isEmpty());
        Platform.runLater(named(contextMenu(videos, album), "Play")::fire);
        waitFor(() -> source().endsWith("track.mp4"));

        tab(3);
        fx(() -> names.getSelectionModel().select("Saved"));
        MenuItem rename = names.getContextMenu().getItems().get(0);
        // A blank name and the taken name "Saved" are tried first; only Road is expected to
        // rename, and no " .json" may appear.
        for (String name : new String[] { " ", "Saved" }) {
            Platform.runLater(rename::fire);
            answer(name);
        }
        Platform.runLater(rename::fire);
        answer("Road");
        waitFor(() -> Files.exists(playlists.resolve("Road.json")) && names.getItems().contains("Road"));
        assertFalse(Files.exists(playlists.resolve("Saved.json")));
        assertFalse(Files.exists(playlists.resolve(" .json")));

        // The second button plays the selected playlist, Road, whose only entry is older.mp4.
        Platform.runLater(child(left, Button.class, 1)::fire);
        waitFor(() -> source().endsWith("older.mp4"));

        fx(waitFor(() -> window("Playlist Manager"))::hide);
        ListView<String> reopened = child((Pane) ((BorderPane) tab(3)).getLeft(), ListView.class, 0);
        assertTrue(fx(() -> reopened.getItems().containsAll(List.of("Road", "Trip", "Album"))));
        fx(() -> reopened.getSelectionModel().select("Album"));
        Platform.runLater(reopened.getContextMenu().getItems().get(1)::fire);
        // answer(null) only presses OK, because it sets text only where the dialog has a field.
        answer(null);
        waitFor(() -> !Files.exists(playlists.resolve("Album.json")) && !reopened.getItems().contains("Album"));
        assertTrue(Files.exists(playlists.resolve("Road.json")));
    }
}
