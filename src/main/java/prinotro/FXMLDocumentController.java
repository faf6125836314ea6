/*
 * Drives a JavaFX media player window: it loads local or remote media into one MediaPlayer held in
 * mp, shows it in the MediaView, and wires the rate, volume and progress sliders and the time
 * labels to whichever player is current. Loading paths other than init stop or dispose the
 * previous player before making a new one, and slider and end-of-media handlers read the field mp
 * rather than a captured player. A shared playlist with currentIndex feeds folder, drop and
 * manager playback and advances on end of media, while per-file play counts and named playlists
 * are kept as files in a playlist folder under the user's Videos directory. A tabbed manager
 * window scans the user's Videos, Music and Downloads folders, and an ad overlay inside the video
 * pane appears after a random number of item starts. initialize must run before any playback,
 * since it builds the ad overlay and sets the counts file that every play writes to.
 */
package prinotro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FXMLDocumentController implements Initializable {

    @FXML
    private BorderPane borderPane;

    @FXML
    public StackPane videoContainer;  // matches the FXML fx:id

    @FXML
    public Slider volumeSlider;

    @FXML
    public Slider rateSlider;

    @FXML
    public MediaView mv;

    @FXML
    private MenuBar menu;

    /**
     * The single current player; loading methods replace it, so any lambda that reads mp acts on
     * whichever player is current when it runs, not the one that existed when it was made.
     */
    public MediaPlayer mp;
    /**
     * Media of the current player; ready handlers take the total duration from this field rather
     * than from the player, so it is assigned before each new player is built.
     */
    private Media media;

    @FXML
    private Label current;

    @FXML
    private Label endtime;

    @FXML
    private Slider progress;

    @FXML
    private Button btnPlay;

    @FXML
    private Button btnPause;

    @FXML
    private Button btnReload;

    @FXML
    private Button btnBack;

    @FXML
    private Button btnSkip;

    @FXML
    public Button btnOverlay, btnNextOverlay, btnPreviousOverlay;

    /**
     * Checked by attVolume to pick the quiet level; volumeListener unchecks it on any slider
     * change.
     */
    @FXML
    private CheckMenuItem attention;

    /**
     * Read at end of media by playFromPlaylist and playMedia to restart the item, and by checkLoop
     * to set the cycle count.
     */
    @FXML
    CheckMenuItem loop;

    /**
     * The file methods store a file: URI string here, while init stores a plain absolute path.
     */
    private String path;

    /**
     * Queue for sequential playback; selectFolder replaces the list object, while handleDrop,
     * playSequentially and playMedia clear and refill the same one.
     */
    private List<File> playlist = new ArrayList<>();
    /**
     * Position in playlist; playNext and playPrevious wrap it, while the end-of-media handler in
     * playFromPlaylist moves it past the end, where the range check stops playback.
     */
    private int currentIndex = 0;
    /**
     * Views per absolute path; the whole map is written to playCountsFile after each increment.
     */
    private Map<String, Integer> playCounts = new HashMap<>();
    /**
     * Both set by initializeFolders and null until it runs.
     */
    private File playlistsFolder;
    private File playCountsFile;
    /**
     * LinkedHashMap keeps insertion order, which is the order of names in the manager tab and in
     * the Add to Playlist submenu; each entry is mirrored by a name.json file holding one absolute
     * path per line.
     */
    private final Map<String, ObservableList<File>> playlists = new LinkedHashMap<>();
    /**
     * The manager window while it is open; showPlaylistPopup uses it to avoid building a second
     * one.
     */
    private Stage popup;

    @FXML
    private void close(ActionEvent event) {
        // Platform.exit ends the FX toolkit and System.exit(0) then ends the JVM, which also stops
        // any other threads still running.
        Platform.exit();
        System.exit(0);
    }

    /**
     * Runs once after injection. mv's parent must be a StackPane: the cast below throws otherwise,
     * and the ad scheduling and play count setup after it are skipped.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // guard to ensure controls exist
        if (videoContainer != null && mv != null) {
            // bind mediaview size to container so it scales when window/pane changes
            mv.fitWidthProperty().bind(videoContainer.widthProperty());
            mv.fitHeightProperty().bind(videoContainer.heightProperty());
            // With the ratio kept, only one of the two bound sizes is filled and the picture is
            // letterboxed inside the container.
            mv.setPreserveRatio(true);
        }
    
        // OverlayButton Actions
        btnNextOverlay.setOnAction(event -> playNext());
        // The overlay arrows step through the shared playlist; with an empty playlist both do
        // nothing.
        btnPreviousOverlay.setOnAction(event -> playPrevious());
    
        // Initialize advertisement WebView overlay
        adWebView = new WebView();
        // The ad view starts hidden and only showAd makes it visible; 0.95 opacity lets a trace of
        // the video show through.
        adWebView.setVisible(false);
        adWebView.setOpacity(0.95);
    
        // Add Skip button near bottom-right corner
        skipAdBtn = new Button("Skip Ad \u23e9");
        skipAdBtn.setVisible(false);
        skipAdBtn.setStyle(
            "-fx-background-color: rgba(0,0,0,0.7);" +
            "-fx-text-fill: white;" +
            "-fx-font-size: 14px;" +
            "-fx-padding: 6 12 6 12;" +
            "-fx-background-radius: 10;"
        );
    
        // Skipping hides both ad nodes and resumes the player that showAd paused; with no player
        // loaded it only hides them.
        skipAdBtn.setOnAction(event -> {
            adWebView.setVisible(false);
            skipAdBtn.setVisible(false);
            if (mp != null) mp.play();
        });
    
        // Added after the existing children, so the ad view is drawn over the MediaView and the
        // Skip button over the ad view.
        StackPane parent = (StackPane) mv.getParent();
        parent.getChildren().addAll(adWebView, skipAdBtn);
    
        // Align & pad skip button nicely
        StackPane.setAlignment(skipAdBtn, Pos.BOTTOM_RIGHT);
        // Insets run top, right, bottom, left, so the button sits 20 px from the right edge and 40
        // px above the bottom.
        StackPane.setMargin(skipAdBtn, new Insets(0, 20, 40, 0));  // space above bottom edge
    
        // Schedule next ad (every 4-7 videos randomly)
        scheduleNextAd();

        // Counts are kept and saved from the first play on, not only once the manager opened.
        initializeFolders();
        // initializeFolders must come first because it sets playCountsFile, which loadPlayCounts
        // reads and which every later play writes.
        loadPlayCounts();
    }   
    
    /**
     * Loads SubscribeGif.mp4 from the working directory and loops it with autoplay. Its fit
     * bindings to the scene size replace the container bindings from initialize, since a property
     * holds one binding at a time. Any failure, such as a missing file, is swallowed and leaves
     * the sliders and labels unwired.
     */
    public void init() {
        try {
            path = new File("SubscribeGif.mp4").getAbsolutePath();

            media = new Media(new File(path).toURI().toString());
            mp = new MediaPlayer(media);
            mv.setMediaPlayer(mp);
            mp.setCycleCount(MediaPlayer.INDEFINITE);
            mp.setAutoPlay(true);

            // bind to mediaView fit properties (keeps responsive)
            DoubleProperty width = mv.fitWidthProperty();
            DoubleProperty height = mv.fitHeightProperty();

            // selectDouble follows the scene property, so the fit width is 0 while mv has no scene
            // and then tracks the scene's width.
            width.bind(Bindings.selectDouble(mv.sceneProperty(), "width"));
            height.bind(Bindings.selectDouble(mv.sceneProperty(), "height"));

            rateVolume();

            // The slider holds the playback rate directly: slider 1.5 gives rate 1.5.
            rateSpeed();

            // These three attach to the present mp, so they must run after it is created and again
            // for every new player.
            currentTime();
            progressTime();
            endTime();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the current player and registers ScreenAwake.preventSleep as its playing handler,
     * which stays on that player for later resumes; with no player the NullPointerException is
     * swallowed.
     */
    @FXML
    public void playVideo() {
        try {
            mp.play();
             mp.setOnPlaying(() -> ScreenAwake.preventSleep());
        } catch (Exception e) {
        }
    }

    /**
     * Pauses and registers ScreenAwake.allowSleep as the paused handler; with no player nothing
     * happens.
     */
    @FXML
    public void pauseVideo() {
        try {
            mp.pause();
             mp.setOnPaused(() -> ScreenAwake.allowSleep());
        } catch (Exception e) {
        }
    }

    /**
     * Any status other than PLAYING, such as PAUSED, READY, STOPPED or STALLED, leads to play, so
     * a stopped item starts again from this button.
     */
    @FXML
    public void togglePlayPause() {
    try {
        if (mp.getStatus() == MediaPlayer.Status.PLAYING) {
            mp.pause();
            mp.setOnPaused(() -> ScreenAwake.allowSleep());
        } else {
            mp.play();
            mp.setOnPlaying(() -> ScreenAwake.preventSleep());
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}

    /**
     * Sets rate 1.3 and then rateSpeed copies it into the slider, so the slider shows 1.3;
     * progressTime adds one more time listener to the same player.
     */
    @FXML
    public void fastVideoPlay() {
        try {
            mp.setRate(1.3);
            rateSpeed();
            progressTime();
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as fastVideoPlay with rate 0.8.
     */
    @FXML
    public void slowVideoPlay() {
        try {
            mp.setRate(0.8);
            rateSpeed();
            progressTime();
        } catch (Exception e) {
        }
    }

    /**
     * Same steps with rate 1, the player's normal speed.
     */
    @FXML
    public void normalVideoPlay() {
        try {
            mp.setRate(1);
            rateSpeed();
            progressTime();
        } catch (Exception e) {
        }
    }

    /**
     * Seeks to the start time and plays, so a stopped, paused or finished item restarts from the
     * beginning.
     */
    @FXML
    public void reload() {
        try {
            mp.seek(mp.getStartTime());
            mp.play();
        } catch (Exception e) {
        }
    }

    /**
     * Stop also returns the position to the start time, leaving the player STOPPED at the
     * beginning until play is pressed.
     */
    @FXML
    public void start() {
        try {
            mp.seek(mp.getStartTime());
            mp.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Jumps to the end by seeking to the total duration the player reports.
     */
    @FXML
    public void last() {
        try {
            mp.seek(mp.getTotalDuration());
        } catch (Exception e) {
        }
    }

    @FXML
    public void mute() {
        try {
            mp.setMute(true);
        } catch (Exception e) {
        }
    }

    @FXML
    public void unmute() {
        try {
            mp.setMute(false);
        } catch (Exception e) {
        }
    }

    /**
     * Seeks to the position the player already reports, so playback carries on from the same
     * point.
     */
    public void showTime() {
        try {
            mp.seek(mp.getCurrentTime());
        } catch (Exception e) {
        }
    }

    /**
     * Moves 10 seconds back; the player clamps a target before the start time to the start, so
     * from 00:07 it lands on 00:00.
     */
    @FXML
    public void back() {
        try {
            mp.seek(mp.getCurrentTime().add(Duration.seconds(-10)));
        } catch (Exception e) {
        }
    }

    /**
     * Moves 10 seconds forward; a target past the stop time is clamped to it, so near the end it
     * jumps to the end.
     */
    @FXML
    public void skip() {
        try {
            mp.seek(mp.getCurrentTime().add(Duration.seconds(10)));
        } catch (Exception e) {
        }
    }

    public MediaView getMediaView() {
        return mv;
    }

    /**
     * Queued on the FX thread: asks for one .mp4 and replaces the current player with it. A
     * cancelled dialog returns before the player is touched. With no player yet, mp.stop throws,
     * the error is printed, and loading still goes on.
     */
    @FXML
    public void openVideoFile() throws InterruptedException {
        Platform.runLater(() -> {
            try {
                FileChooser fc = new FileChooser();
                Stage stage = (Stage) borderPane.getScene().getWindow();
                fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("MP4 Files", "*.mp4"));
    
                File selectedFile = fc.showOpenDialog(stage);
                if (selectedFile == null) return; // handle cancellation
    
                // toURI gives the file: URI string that Media needs; it is turned back into a File
                // below to key the play count.
                path = selectedFile.toURI().toString();
    
                if (path != null) {
                    media = new Media(path);
                    try {
                        mp.stop();
                        mv.setMediaPlayer(null);
                        mp.dispose();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
    
                    mp = new MediaPlayer(media);
                    mv.setMediaPlayer(mp);
    
                    // The view is counted as soon as the player exists, before any playback
                    // succeeds.
                    incrementPlayCount(new File(new URI(path)));
                    mp.play();
                    rateSpeed();
                    progressTime();
    
                    // Keep the screen awake while the video plays
                    mp.play();
                    mp.setOnPlaying(() -> ScreenAwake.preventSleep());

                    currentTime();
                    endTime();
                    // No end-of-media handler is set here, so this file does not advance the
                    // playlist; INDEFINITE repeats it until another is opened.
                    mp.setCycleCount(MediaPlayer.INDEFINITE);
                    // Schedules the buttons and sliders to hide one second from now.
                    clearView();
    
                    // bind properties
                    DoubleProperty width = mv.fitWidthProperty();
                    DoubleProperty height = mv.fitHeightProperty();
    
                    width.bind(Bindings.selectDouble(mv.sceneProperty(), "width"));
                    height.bind(Bindings.selectDouble(mv.sceneProperty(), "height"));
    
                    rateVolume();
                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.initOwner(borderPane.getScene().getWindow());
                    alert.setHeaderText(null);
                    alert.setContentText("Path Error..!!");
                    alert.show();
                }
    
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Same replacement sequence as openVideoFile for one .mp3, except that the controls are not
     * scheduled to hide.
     */
    @FXML
    public void openAudioFile() throws InterruptedException {
        Platform.runLater(() -> {
            try {
                FileChooser fc = new FileChooser();
                Stage stage = (Stage) borderPane.getScene().getWindow();
                fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("MP3 Files", "*.mp3"));
    
                File selectedFile = fc.showOpenDialog(stage);
                if (selectedFile == null) return; // user cancelled
    
                path = selectedFile.toURI().toString();

                if (path != null) {
                    media = new Media(path);

                    try {
                        mp.stop();
                        mv.setMediaPlayer(null);
                        mp.dispose();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
    
                    mp = new MediaPlayer(media);
                    mv.setMediaPlayer(mp);
    
                    incrementPlayCount(new File(new URI(path))); 
                    rateSpeed();
                    progressTime();

                    mp.play();
                    currentTime();
                    endTime();
    
                    mp.setCycleCount(MediaPlayer.INDEFINITE);
    
                    // bind properties
                    DoubleProperty width = mv.fitWidthProperty();
                    DoubleProperty height = mv.fitHeightProperty();
    
                    width.bind(Bindings.selectDouble(mv.sceneProperty(), "width"));
                    height.bind(Bindings.selectDouble(mv.sceneProperty(), "height"));
    
                    rateVolume(); // volume initialization
                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.initOwner(borderPane.getScene().getWindow());
                    alert.setHeaderText(null);
                    alert.setContentText("Path Error..!!");
                    alert.show();
                }
    
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        });
    } 

    /**
     * The slider listeners that rateSpeed and rateVolume register. They read the field mp, so they
     * drive whichever player is current.
     */
    private final InvalidationListener rateListener = observable -> mp.setRate(rateSlider.getValue());
    // Any slider change clears the attention check item; attVolume checks it again after its own
    // change.
    private final ChangeListener<Number> volumeListener = (observable, oldValue, newValue) -> {
        mp.setVolume(newValue.doubleValue() / 100);
        attention.setSelected(false);
    };

    /**
     * Each call removes the listener before adding it again, so the slider holds it once.
     */
    @FXML
    private void rateSpeed() {
        try {
            // Copying the player's rate into the slider first makes a new player start with the
            // slider showing its rate; if the listener is still attached, this also sets the same
            // rate back on the player.
            rateSlider.setValue(mp.getRate());
            rateSlider.valueProperty().removeListener(rateListener);
            rateSlider.valueProperty().addListener(rateListener);
        } catch (Exception e) {
        }
    }

    /**
     * Maps the slider to MediaPlayer volume by dividing by 100: slider 75 gives 0.75. Like
     * rateSpeed, it keeps one listener on the slider.
     */
    @FXML
    private void rateVolume() {
        try {
            double currentVolume = volumeSlider.getValue();
            // Applied now because the listener fires only on later changes, so a new player takes
            // the slider's level instead of its own default of 1.0.
            mp.setVolume(currentVolume / 100);
    
            volumeSlider.valueProperty().removeListener(volumeListener);
            volumeSlider.valueProperty().addListener(volumeListener);
        } catch (Exception e) {}
    }

    /**
     * Ties the progress slider to the current player; without a player or media it returns at
     * once.
     */
    private void progressTime() {
        if (mp == null || media == null) return;

        try {
            // Each call adds one more listener to this player. While the user drags the thumb,
            // isValueChanging is true and the slider is not moved under the pointer.
            mp.currentTimeProperty().addListener((observable, oldTime, newTime) -> {
                if (!progress.isValueChanging()) {
                    progress.setValue(newTime.toSeconds());
                }
            });

            // Press and drag seek to the slider value read as seconds: dragging to 90 seeks to
            // 01:30.
            progress.setOnMousePressed(event -> mp.seek(Duration.seconds(progress.getValue())));
            progress.setOnMouseDragged(event -> mp.seek(Duration.seconds(progress.getValue())));

            // A player holds one ready handler, so a later setOnReady, as in endTime, replaces
            // this one; endTime sets the same maximum.
            mp.setOnReady(() -> {
                Duration total = media.getDuration();
                progress.setMax(total.toSeconds());
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FXML mouse handler that hides every control, menu bar and time labels included.
     */
    @FXML
    private void clearView(MouseEvent event) {
        try {
            // An open menu takes the pointer into its popup; hiding the bar then would close it.
            if (menu.getMenus().stream().anyMatch(Menu::isShowing)) return;
            menu.setVisible(false);
            btnPlay.setVisible(false);
            btnPause.setVisible(false);
            btnReload.setVisible(false);
            btnBack.setVisible(false);
            btnSkip.setVisible(false);
            btnOverlay.setVisible(false);
            btnNextOverlay.setVisible(false);
            btnPreviousOverlay.setVisible(false);
            volumeSlider.setVisible(false);
            rateSlider.setVisible(false);
            progress.setVisible(false);
            current.setVisible(false);
            endtime.setVisible(false);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the same set of nodes that clearView(MouseEvent) hides.
     */
    @FXML
    private void showView(MouseEvent event) {
        try {
            menu.setVisible(true);
            btnPlay.setVisible(true);
            btnPause.setVisible(true);
            btnReload.setVisible(true);
            btnBack.setVisible(true);
            btnSkip.setVisible(true);
            btnOverlay.setVisible(true);
            btnNextOverlay.setVisible(true);
            btnPreviousOverlay.setVisible(true);
            volumeSlider.setVisible(true);
            rateSlider.setVisible(true);
            progress.setVisible(true);
            current.setVisible(true);
            endtime.setVisible(true);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the buttons and sliders after one second through a PauseTransition, so the FX thread
     * is not blocked; the menu bar and time labels stay visible.
     */
    private void clearView() {
        PauseTransition pause = new PauseTransition(Duration.seconds(1));
        pause.setOnFinished(event -> {
            btnPlay.setVisible(false);
            btnPause.setVisible(false);
            btnReload.setVisible(false);
            btnBack.setVisible(false);
            btnSkip.setVisible(false);
            btnOverlay.setVisible(false);
            btnNextOverlay.setVisible(false);
            btnPreviousOverlay.setVisible(false);
            volumeSlider.setVisible(false);
            rateSlider.setVisible(false);
            progress.setVisible(false);
        });

        pause.play();
    }

    /**
     * Builds the playlist from the .mp3 and .mp4 files directly inside a chosen folder; subfolders
     * are not scanned. Cancel changes nothing, and a folder with no matches shows a notice and
     * keeps the old playlist.
     */
    @FXML
    void selectFolder() {
        try {
            DirectoryChooser drChooser = new DirectoryChooser();
            Stage stage = (Stage) borderPane.getScene().getWindow();
            File selectedFolder = drChooser.showDialog(stage);
    
            if (selectedFolder == null) return; // user cancelled
    
            File[] listOfFiles = selectedFolder.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                // Lower-casing first makes the match ignore case, so Clip.MP4 is included.
                return lower.endsWith(".mp3") || lower.endsWith(".mp4");
            });
    
            if (listOfFiles == null || listOfFiles.length == 0) {
                showAlert("No media files found in the selected folder.");
                return;
            }
    
            // File.compareTo orders by the whole path, which is case-sensitive on Unix and not on
            // Windows.
            Arrays.sort(listOfFiles);
            playlist.clear();
            // Replaces the cleared list with a new list object holding the sorted files.
            playlist = new ArrayList<>(Arrays.asList(listOfFiles));
            currentIndex = 0;
            playFromPlaylist(currentIndex);
    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void playCurrent() {
        playFromPlaylist(currentIndex);
    }

    /**
     * Wraps past the last item: with 3 items at index 2 the index becomes 3 and resets to 0.
     */
    public void playNext() {
        if (playlist == null || playlist.isEmpty()) return;
        currentIndex++;
        if (currentIndex >= playlist.size()) currentIndex = 0;
        playCurrent();
    }
    
    /**
     * Wraps before the first item: from 0 the index becomes -1 and then size - 1, which is 2 for 3
     * items.
     */
    public void playPrevious() {
        if (playlist == null || playlist.isEmpty()) return;
        currentIndex--;
        if (currentIndex < 0) currentIndex = playlist.size() - 1;
        playCurrent();
    }
    
    /**
     * Non-blocking information dialog owned by the main window, with no header.
     */
    private void showAlert(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(borderPane.getScene().getWindow());
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.show();
    }
    
    /**
     * Checking the attention item sets the slider to 15 and unchecking sets 75, which
     * volumeListener turns into volume 0.15 or 0.75.
     */
    @FXML
    void attVolume(ActionEvent event) {
        try {
            if (attention.isSelected()) {
                volumeSlider.setValue(15);
                // Moving the slider fires volumeListener, which unchecks the item, so it is
                // checked again here to keep the menu in step.
                attention.setSelected(true);
            } else {
                volumeSlider.setValue(75);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens HelpCenter.fxml in a fixed-size window and blocks until it closes. If loading fails,
     * getRoot stays null, the Scene constructor throws and the outer catch drops it, so no window
     * appears.
     */
    @FXML
    void help() throws InterruptedException, IOException {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("HelpCenter.fxml"));
            try {
                loader.load();
            } catch (IOException ex) {
            }

            Parent p = loader.getRoot();
            Stage stage = new Stage();
            stage.setScene(new Scene(p));
            stage.getIcons().add(new Image(getClass().getResourceAsStream("app_icon.png")));
            stage.setTitle("Help Center and About Chiff Media..");
            stage.setResizable(false);
            stage.showAndWait();    
        } catch (Exception e) {
        }
    }

    /**
     * Opens Converter.fxml in a fixed-size window and blocks until it closes; only an IOException
     * from loading leads to the alert.
     */
    @FXML
    void converter(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Converter.fxml"));
            Parent root = loader.load();
    
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.getIcons().add(new Image(getClass().getResourceAsStream("app_icon.png")));
            stage.setTitle("Video to Audio Converter");
            stage.setResizable(false);
    
            // Use showAndWait() to block until the window is closed
            stage.showAndWait();
        } catch (IOException e) {
            showAlert("Unexpected Error", "Run the app as Administrator and Synchronize!!");
        }
    }
     
    /**
     * Puts the title in the header, removes the dialog icon and sets the preferred width to 280
     * px.
     */
    public void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(borderPane.getScene().getWindow());
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.getDialogPane().setGraphic(null);
        alert.getDialogPane().setPrefWidth(280); // Set width in pixels
        alert.show();
    }
    
    /**
     * Adds a listener that writes the position as mm:ss on each time change.
     */
    public void currentTime() {
        try {
            mp.currentTimeProperty().addListener(new ChangeListener<Duration>() {
                @Override
                public void changed(ObservableValue<? extends Duration> observable, Duration oldValue, Duration newValue) {
                    int minutes = (int) newValue.toMinutes();
                    // Seconds wrap at 60 while minutes are not capped: 125.7 s gives 2 and 125 %
                    // 60 = 5, so 02:05, and 3725 s shows 62:05.
                    int seconds = (int) newValue.toSeconds() % 60;
                    current.setText(String.format("%02d:%02d", minutes, seconds));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the player's ready handler with one that shows the total length as mm:ss and sets
     * the progress maximum to it in seconds.
     */
    public void endTime() {
        try {
            mp.setOnReady(new Runnable() {
                @Override
                public void run() {
                    Duration total = media.getDuration();
                    int minutes = (int) total.toMinutes();
                    int seconds = (int) total.toSeconds() % 60;
                    endtime.setText(String.format("%02d:%02d", minutes, seconds));
                    progress.setMax(total.toSeconds());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 

    /**
     * Opens any file type with no owner window and swaps in a new player. It calls none of the
     * wiring methods, so the time labels and progress slider are not attached to the new player.
     */
    public void chooseFile(ActionEvent event) {
        FileChooser fc = new FileChooser();
        File file = fc.showOpenDialog(null);
        if (file == null) return; // user cancelled

        path = file.toURI().toString();
        if (path != null) {

            try {
                media = new Media(path);
                if (mp != null) mp.dispose();
                mp = new MediaPlayer(media);
                mv.setMediaPlayer(mp);

                incrementPlayCount(new File(new URI(path))); 
                mp.play();
            } catch (URISyntaxException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Opens Online.fxml in a resizable window no smaller than 804 by 525 and blocks until it
     * closes; a failed load ends in the warning alert through the same null-root path as help.
     */
    @FXML
    public void loadYouTube() throws InterruptedException, IOException {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("Online.fxml"));
            try {
                loader.load();
            } catch (IOException ex) {
            }

            Parent p = loader.getRoot();
            Stage stage = new Stage();
            stage.setScene(new Scene(p));
            stage.getIcons().add(new Image(getClass().getResourceAsStream("app_icon.png")));
            stage.setTitle("YouTube Streaming");
            stage.setMinHeight(525);
            stage.setMinWidth(804);
            stage.setResizable(true);
            stage.showAndWait();
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(borderPane.getScene().getWindow());
            alert.setHeaderText(null);
            alert.setContentText("Error Occured");
            alert.show();
        }
    }
    
    /**
     * Each chosen .mp4 goes to playTune in turn; every playTune queues its work on the FX thread,
     * so the players are built in selection order and only the last one stays. A cancelled dialog
     * returns null and shows a notice.
     */
    public void showMultipleFiles() throws InterruptedException {
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Video Files", "*.mp4"));
    
        List<File> selectedFiles = fc.showOpenMultipleDialog(null);
    
        if (selectedFiles != null) {
            for (File file : selectedFiles) {
                // Convert the file path to a URI
                String filePath = file.toURI().toString();
                
                System.out.println("Path is "+filePath);
                playTune(filePath);
            }
        }else {
            showAlert(null, "No file Selected or invalid file");
        }
    }
    
    /**
     * Queues on the FX thread a full player swap for the given URI: pause, detach and dispose the
     * old player, then create, count and wire the new one. Errors while releasing the old player,
     * including there being none, are ignored.
     */
    public void playTune(String playPath) throws InterruptedException {
        // Ensure this runs on the JavaFX Application Thread
        Platform.runLater(() -> {
            try {
                media = new Media(playPath);
                try {
                    mp.pause();
                    mv.setMediaPlayer(null);
                    mp.dispose(); // Dispose the previous media player
                } catch (Exception ex) {
                }
                mp = new MediaPlayer(media);
                mv.setMediaPlayer(mp);
    
                // The file: URI is turned back into a File so the count is keyed by absolute path,
                // as in the other loading methods.
                incrementPlayCount(new File(new URI(playPath))); 
                mp.play();
                rateSpeed();
                progressTime();
    
                // Update time properties
                currentTime();
                endTime();
    
                // Hide the controls after a short delay
                clearView();
    
                // Media view sizing
                DoubleProperty width = mv.fitWidthProperty();
                DoubleProperty height = mv.fitHeightProperty();
                width.bind(Bindings.selectDouble(mv.sceneProperty(), "width"));
                height.bind(Bindings.selectDouble(mv.sceneProperty(), "height"));
                rateVolume();
    
            } catch (URISyntaxException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }    
    
    /**
     * A drop target must accept a transfer mode during drag-over or handleDrop is never called;
     * only drags that carry files are accepted.
     */
    @FXML
    void handleDrugOver(DragEvent event) {
        if (event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.ANY);
        }
    }

    /**
     * Builds a playlist from what is dropped: plain files must end in .mp3 or .mp4, and each
     * dropped folder adds its own matching files but not those in its subfolders.
     */
    @FXML
    void handleDrop(DragEvent event) {
        try {
            List<File> droppedFiles = event.getDragboard().getFiles();
            if (droppedFiles == null || droppedFiles.isEmpty()) {
                showAlert("No valid files dropped.");
                return;
            }
    
            List<File> mediaFiles = new ArrayList<>();
    
            for (File file : droppedFiles) {
                if (file.isDirectory()) {
                    // Scan folder immediately for mp3/mp4 files
                    File[] found = file.listFiles((dir, name) -> {
                        String lower = name.toLowerCase();
                        return lower.endsWith(".mp3") || lower.endsWith(".mp4");
                    });
                    if (found != null) {
                        mediaFiles.addAll(Arrays.asList(found));
                    }
                } else if (file.isFile()) {
                    String lower = file.getName().toLowerCase();
                    if (lower.endsWith(".mp3") || lower.endsWith(".mp4")) {
                        mediaFiles.add(file);
                    }
                }
            }
    
            if (mediaFiles.isEmpty()) {
                showAlert("No supported mp3/mp4 files found in what you dropped.");
                return;
            }
    
            // Sort alphabetically
            mediaFiles.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
    
            // Replace playlist and start playing
            playlist.clear();
            // Files enter the playlist sorted by name alone, ignoring case and folder: b.mp4,
            // A.mp3 and c.mp3 become A.mp3, b.mp4, c.mp3; unlike selectFolder, the same list
            // object is refilled.
            playlist.addAll(mediaFiles);
            currentIndex = 0;
            playFromPlaylist(currentIndex);
    
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("An error occurred while opening the files.");
        }
    }
    
    /**
     * Plays playlist[index]; an index out of range returns silently, which is how the end of a
     * playlist stops. The count is raised and the Media built on the calling thread, while the
     * player swap runs later on the FX thread.
     */
    private void playFromPlaylist(int index) {
        if (index < 0 || index >= playlist.size()) return;

        File file = playlist.get(index);
        incrementPlayCount(file);
        String fpath = file.toURI().toString();
        if (fpath == null) {
            showAlert("Invalid file path.");
            return;
        }

        // Assigned now, but read by the player built in the queued task below and by its ready
        // handler.
        media = new Media(fpath);

        Platform.runLater(() -> {
            try {
                if (mp != null) {
                    mp.stop();
                    mv.setMediaPlayer(null);
                    mp.dispose();
                }

                mp = new MediaPlayer(media);
                mv.setMediaPlayer(mp);

                // All wiring waits for READY so the duration is known: label and progress maximum
                // first, then listeners, sizing and volume, then play and the ad counter.
                mp.setOnReady(() -> {
                    Duration total = media.getDuration();
                    int minutes = (int) total.toMinutes();
                    int seconds = (int) total.toSeconds() % 60;
                    endtime.setText(String.format("%02d:%02d", minutes, seconds));
                    progress.setMax(total.toSeconds());

                    rateSpeed();
                    progressTime();
                    currentTime();

                    // bind media size
                    DoubleProperty width = mv.fitWidthProperty();
                    DoubleProperty height = mv.fitHeightProperty();
                    width.bind(Bindings.selectDouble(mv.sceneProperty(), "width"));
                    height.bind(Bindings.selectDouble(mv.sceneProperty(), "height"));

                    rateVolume();
                    // Counting the start here means an ad can pause the item right after it
                    // begins.
                    mp.play();
                    onMediaStarted();

                    // Keep the screen awake while the video plays
                    mp.setOnPlaying(() -> ScreenAwake.preventSleep());
                });

                // Handle end of media / loop logic
                mp.setOnEndOfMedia(() -> {
                    // With loop checked the same item restarts from zero; otherwise the index
                    // moves on without wrapping, so after the last of 3 items it becomes 3 and
                    // only allowSleep runs.
                    if (loop.isSelected()) {
                        mp.seek(Duration.ZERO);
                        mp.play();
                    } else {
                        currentIndex++;
                        if (currentIndex < playlist.size()) playFromPlaylist(currentIndex);
                        else ScreenAwake.allowSleep(); // allow sleep when playlist ends
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    

    /**
     * Shows the name of the file behind the current player's source URI; with nothing loaded it
     * says so instead.
     */
    @FXML
    private void details() {
        try {
            if (mp == null || mp.getMedia() == null) {
                showAlert("No media loaded.");
                return;
            }

            Media med = mp.getMedia();
            String source = med.getSource();
            File file = new File(new URI(source));
            String fileName = file.getName();

            // The name is shown from a task queued on the FX thread.
            Platform.runLater(() -> showAlert(fileName));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            showAlert("Error: " + e.getMessage());
        }
    }

    // Method to load video from File object
    public void loadVideoFromFile(File videoFile) {
        // The old player is released on the calling thread and the new one built in a task queued
        // to the FX thread; media is set before queueing because the task reads the field.
        try {
            String filePath = videoFile.toURI().toString();

            if (mp != null) {
                // Stop and dispose the current player before loading a new one
                try {
                    mp.stop();
                    mv.setMediaPlayer(null);
                    mp.dispose();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            media = new Media(filePath);

            Platform.runLater(() -> {
                try {
                    mp = new MediaPlayer(media);
                    mv.setMediaPlayer(mp);

                    incrementPlayCount(new File(new URI(filePath)));
                    rateSpeed();
                    progressTime();

                    mp.play();
                    currentTime();
                    endTime();
                    mp.setCycleCount(MediaPlayer.INDEFINITE);
                    clearView();

                    // Responsive video size
                    DoubleProperty width = mv.fitWidthProperty();
                    DoubleProperty height = mv.fitHeightProperty();
                    width.bind(Bindings.selectDouble(mv.sceneProperty(), "width"));
                    height.bind(Bindings.selectDouble(mv.sceneProperty(), "height"));

                    rateVolume();
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a remote MP4 URL in a loop, the system property prinotro.stream.url or else a fixed
     * sample. Playback starts only once the player reports READY.
     */
    public void stream() {
        try {
            String streamUrl = System.getProperty("prinotro.stream.url",
                    "https://www.learningcontainer.com/wp-content/uploads/2020/05/sample-mp4-file.mp4");
    
            // Dispose existing MediaPlayer
            if (mp != null) {
                // The old player is disposed before the new Media is made; the MediaView is handed
                // the new player just below.
                mp.dispose();
            }
    
            media = new Media(streamUrl); // Create new media from URL
            mp = new MediaPlayer(media);  // Pass media to MediaPlayer
            mv.setMediaPlayer(mp);        // Show it in the window's own MediaView
    
            // Keeps the stream's aspect ratio inside the scene-sized fit box.
            mv.setPreserveRatio(true);
    
            // Bind to keep responsive scaling
            DoubleProperty width = mv.fitWidthProperty();
            DoubleProperty height = mv.fitHeightProperty();
            width.bind(Bindings.selectDouble(mv.sceneProperty(), "width"));
            height.bind(Bindings.selectDouble(mv.sceneProperty(), "height"));
    
            rateSpeed();
            progressTime();
    
            // Start playback once the media is ready
            mp.setOnReady(() -> {
                // currentTime and endTime are wired only after READY. endTime sets another ready
                // handler, which is run here for this READY too, so the total time is shown.
                mp.play();
                currentTime();
                endTime();
                mp.getOnReady().run();
            });
    
            // The cycle count can be set before READY; INDEFINITE repeats the stream when it ends.
            mp.setCycleCount(MediaPlayer.INDEFINITE);
            rateVolume(); // Adjust volume
    
            // Add error handlers
            mp.setOnError(() -> System.out.println("Media error: " + mp.getError().getMessage()));
            // Errors are reported from both the player and the Media, printed to standard output.
            media.setOnError(() -> System.out.println("Media error: " + media.getError().getMessage()));
    
            clearView();
    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
     
    /**
     * Opens the manager window, or brings an open one to the front. Each opening reloads folders,
     * counts and playlists from disk and rescans the user folders, so the tabs show the state at
     * the moment of opening.
     */
    @FXML
    public void showPlaylistPopup() {
    // Stop if popup already open to prevent duplicates
    if (popup != null && popup.isShowing()) {
        popup.toFront();
        return;
    }

    initializeFolders();
    loadPlayCounts();
    // Files on disk replace in-memory playlists of the same name; playlists held only in memory
    // stay in the map.
    loadPlaylistsFromFolder();

    // Stored in the field so a second call finds it; a close request sets it back to null.
    popup = new Stage();
    popup.setTitle("Playlist Manager");
    popup.setResizable(false);
    popup.getIcons().add(new Image(getClass().getResourceAsStream("app_icon.png")));


    TabPane tabPane = new TabPane();
    tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

    // Tab order is Videos, Audios, Folders, Playlists.
    tabPane.getTabs().addAll(createVideosTab(), createAudiosTab(), createFoldersTab(), createPlaylistsTab());

    Scene popupScene = new Scene(tabPane, 700, 450);
    // Attach external CSS file
    popupScene.getStylesheets().add(getClass().getResource("style.css").toExternalForm());

    popup.setScene(popupScene);
    popup.show();

    // Reset popup reference when closed to allow reopening
    popup.setOnCloseRequest(event -> popup = null);
    }

    // ---------------- INITIALIZATION ----------------
    private void initializeFolders() {
        // Both the folder and the counts file live under user.home/Videos/playlist; the folder is
        // created if missing and marked hidden only when this call created it.
        File userHome = new File(System.getProperty("user.home"));
        File videoDir = new File(userHome, "Videos");
        playlistsFolder = new File(videoDir, "playlist");

        if (!playlistsFolder.exists() && playlistsFolder.mkdirs()) {
            try {
                Path p = playlistsFolder.toPath();
                // dos:hidden exists only on DOS-style file systems; elsewhere the call throws
                // UnsupportedOperationException, which is ignored and the folder stays visible.
                Files.setAttribute(p, "dos:hidden", true);
            } catch (IOException | UnsupportedOperationException ignored) { }
        }

        // Only the File object is made here; the file itself is first written by savePlayCounts.
        playCountsFile = new File(playlistsFolder, "views.properties");
    }

    // ---------------- TABS ----------------
    private Tab createVideosTab() {
    // Builds the videos tab: .mp4 files from the three user folders, a search field and a Play All
    // button.
    ObservableList<File> videoFiles = FXCollections.observableArrayList();
    // Scanning includes subfolders; the list is then sorted by descending lastModified, so a file
    // changed today comes before one from last week.
    scanFolderForSpecificExtensions(new File(System.getProperty("user.home"), "Videos"), videoFiles, Arrays.asList(".mp4"));
    scanFolderForSpecificExtensions(new File(System.getProperty("user.home"), "Music"), videoFiles, Arrays.asList(".mp4"));
    scanFolderForSpecificExtensions(new File(System.getProperty("user.home"), "Downloads"), videoFiles, Arrays.asList(".mp4"));

    // Sort by latest modified
    videoFiles.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

    // The predicate starts as show-all; the search field swaps in a new one on each edit.
    FilteredList<File> filteredVideos = new FilteredList<>(videoFiles, f -> true);

    ListView<File> videosList = new ListView<>(filteredVideos);
    videosList.setCellFactory(lv -> new FileListCell());

    TextField videoSearch = new TextField();
    videoSearch.setPromptText("Search videos...");
    // Case-insensitive substring match on the file name; empty or null text shows everything.
    videoSearch.textProperty().addListener((obs, oldVal, newVal) ->
            filteredVideos.setPredicate(file -> newVal == null || newVal.isEmpty() ||
                    file.getName().toLowerCase().contains(newVal.toLowerCase())));

    Button playAllVideosBtn = new Button("\u25b6 Play All Videos");
    playAllVideosBtn.setMaxWidth(Double.MAX_VALUE);
    // Copies only the items that pass the current search, in their shown order, into the playlist.
    playAllVideosBtn.setOnAction(e -> playSequentially(new ArrayList<>(filteredVideos)));

    VBox videoBox = new VBox(8, new Label("Videos"), videoSearch, videosList, playAllVideosBtn);
    videoBox.setPadding(new Insets(10));

    return new Tab("Videos", videoBox);
}

/**
 * Same layout as the videos tab for .mp3 and .wav files from Music, Videos and Downloads.
 */
private Tab createAudiosTab() {
    ObservableList<File> audioFiles = FXCollections.observableArrayList();
    scanFolderForSpecificExtensions(new File(System.getProperty("user.home"), "Music"), audioFiles, Arrays.asList(".mp3", ".wav"));
    scanFolderForSpecificExtensions(new File(System.getProperty("user.home"), "Videos"), audioFiles, Arrays.asList(".mp3", ".wav"));
    scanFolderForSpecificExtensions(new File(System.getProperty("user.home"), "Downloads"), audioFiles, Arrays.asList(".mp3", ".wav"));

    // Sort by latest modified
    audioFiles.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

    FilteredList<File> filteredAudios = new FilteredList<>(audioFiles, f -> true);

    ListView<File> audiosList = new ListView<>(filteredAudios);
    audiosList.setCellFactory(lv -> new FileListCell());

    TextField audioSearch = new TextField();
    audioSearch.setPromptText("Search audios...");
    audioSearch.textProperty().addListener((obs, oldVal, newVal) ->
            filteredAudios.setPredicate(file -> newVal == null || newVal.isEmpty() ||
                    file.getName().toLowerCase().contains(newVal.toLowerCase())));

    Button playAllAudiosBtn = new Button("\u25b6 Play All Audios");
    playAllAudiosBtn.setMaxWidth(Double.MAX_VALUE);
    playAllAudiosBtn.setOnAction(e -> playSequentially(new ArrayList<>(filteredAudios)));

    VBox audioBox = new VBox(8, new Label("Audios"), audioSearch, audiosList, playAllAudiosBtn);
    audioBox.setPadding(new Insets(10));

    return new Tab("Audios", audioBox);
}

/**
 * Lists folders under Downloads, Videos and Music that hold .mp4 files directly, with a contents
 * pane for the selected folder and a Play All button.
 */
private Tab createFoldersTab() {
    ObservableList<File> foldersWithVideos = FXCollections.observableArrayList();
    // After collection the folders are ordered newest first by latestMediaTime, which looks at
    // .mp3, .mp4 and .wav files in the folder and all its subfolders.
    collectFoldersContainingExtension(new File(System.getProperty("user.home"), "Downloads"), foldersWithVideos, Arrays.asList(".mp4"));
    collectFoldersContainingExtension(new File(System.getProperty("user.home"), "Videos"), foldersWithVideos, Arrays.asList(".mp4"));
    collectFoldersContainingExtension(new File(System.getProperty("user.home"), "Music"), foldersWithVideos, Arrays.asList(".mp4"));

    // Sort folders by most recent media file
    foldersWithVideos.sort((a, b) -> Long.compare(latestMediaTime(b), latestMediaTime(a)));

    ListView<File> foldersList = new ListView<>(foldersWithVideos);
    // Shows only the folder name with the full path as tooltip; empty cells clear both because
    // cells are reused.
    foldersList.setCellFactory(lv -> new ListCell<>() {
        @Override
        protected void updateItem(File item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setTooltip(null);
            } else {
                setText(item.getName());
                setTooltip(new Tooltip(item.getAbsolutePath()));
            }
        }
    });

    ObservableList<File> folderContentsList = FXCollections.observableArrayList();
    FilteredList<File> filteredFolderContents = new FilteredList<>(folderContentsList, f -> true);
    ListView<File> folderContents = new ListView<>(filteredFolderContents);
    // false hides the views column in these rows.
    folderContents.setCellFactory(lv -> new FileListCell(false));

    // Search bar
    TextField folderContentSearch = new TextField();
    folderContentSearch.setPromptText("Search folder contents...");

    folderContentSearch.textProperty().addListener((obs, oldVal, newVal) -> {
        // Null text counts as empty, so every item shows.
        String lowerNewVal = (newVal == null) ? "" : newVal.toLowerCase();
        filteredFolderContents.setPredicate(f -> {
            if (lowerNewVal.isEmpty()) return true;
            return f.getName().toLowerCase().contains(lowerNewVal);
        });
    });

    // When a folder is clicked, load its contents (sorted)
    foldersList.setOnMouseClicked(e -> {
        // Any click reloads the pane for the selected folder, .mp4 files in its subfolders
        // included, newest first; setAll on the source list keeps the current search applied.
        File selected = foldersList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            ObservableList<File> contents = FXCollections.observableArrayList();
            scanFolderForSpecificExtensions(selected, contents, Arrays.asList(".mp4"));

            // Sort by latest modified
            contents.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            folderContentsList.setAll(contents);
        }
    });

    // Play All button for selected folder
    Button playAllBtn = new Button("\u25b6 Play All");
    playAllBtn.setMaxWidth(Double.MAX_VALUE); // full width behavior
    // Rescans the folder instead of using the shown list, so the search text does not limit what
    // plays.
    playAllBtn.setOnAction(e -> {
        File folder = foldersList.getSelectionModel().getSelectedItem();
        if (folder != null) {
            ObservableList<File> contents = FXCollections.observableArrayList();
            scanFolderForSpecificExtensions(folder, contents, Arrays.asList(".mp4"));
            contents.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            if (!contents.isEmpty()) playSequentially(contents);
        }
    });

    VBox leftBox = new VBox(10, new Label("Folders"), foldersList, playAllBtn);
    leftBox.setPadding(new Insets(10));
    VBox centerBox = new VBox(8, new Label("Contents"), folderContentSearch, folderContents);
    centerBox.setPadding(new Insets(10));

    BorderPane folderPane = new BorderPane();
    folderPane.setLeft(leftBox);
    folderPane.setCenter(centerBox);

    return new Tab("Folders", folderPane);
}

    /**
     * Manager tab for named playlists: names on the left, the chosen playlist's files on the
     * right, with buttons to create and play and a context menu to rename and delete.
     */
    private Tab createPlaylistsTab() {
    BorderPane playlistPane = new BorderPane();
    ListView<String> playlistNames = new ListView<>();
    // A copy of the names at build time; the actions below refresh it after they change the map.
    playlistNames.setItems(FXCollections.observableArrayList(playlists.keySet()));

    ObservableList<File> playlistFiles = FXCollections.observableArrayList();
    FilteredList<File> filteredPlaylistFiles = new FilteredList<>(playlistFiles, f -> true);
    ListView<File> playlistContents = new ListView<>(filteredPlaylistFiles);
    playlistContents.setCellFactory(lv -> new FileListCell(false));

    TextField playlistSearch = new TextField();
    playlistSearch.setPromptText("Search playlist");
    playlistSearch.textProperty().addListener((obs, oldVal, newVal) ->
            filteredPlaylistFiles.setPredicate(f -> newVal == null || newVal.isEmpty() ||
                    f.getName().toLowerCase().contains(newVal.toLowerCase())));

    playlistNames.setOnMouseClicked(e -> {
        String selected = playlistNames.getSelectionModel().getSelectedItem();
        // setAll copies the playlist's files, so files added later show only after the name is
        // clicked again.
        if (selected != null) playlistFiles.setAll(playlists.get(selected));
    });

    Button newPlaylistBtn = new Button("\u2795 New Playlist");
    newPlaylistBtn.setMaxWidth(Double.MAX_VALUE);
    newPlaylistBtn.setOnAction(e -> {
        TextInputDialog dialog = new TextInputDialog("Playlist");
        dialog.setHeaderText("Enter Playlist Name:");
        dialog.initOwner(newPlaylistBtn.getScene().getWindow());
        dialog.getDialogPane().setGraphic(null);
        dialog.showAndWait().ifPresent(name -> {
            // A name already in use is ignored; a new one gets an empty list and an empty file on
            // disk at once.
            if (!playlists.containsKey(name)) {
                playlists.put(name, FXCollections.observableArrayList());
                playlistNames.getItems().setAll(playlists.keySet());
                savePlaylistToFolder(name, playlists.get(name));
            }
        });
    });

    Button playPlaylistBtn = new Button("\u25b6 Play Playlist");
    playPlaylistBtn.setMaxWidth(Double.MAX_VALUE);
    playPlaylistBtn.setOnAction(e -> {
        String selected = playlistNames.getSelectionModel().getSelectedItem();
        // With nothing selected, selected is null and get finds nothing, so nothing plays.
        List<File> files = playlists.get(selected);
        if (files != null && !files.isEmpty()) playSequentially(files);
    });

    VBox leftBox = new VBox(10, new Label("Playlists"), playlistNames, newPlaylistBtn, playPlaylistBtn);
    leftBox.setPadding(new Insets(10));
    VBox centerBox = new VBox(8, new Label("Contents"), playlistSearch, playlistContents);
    centerBox.setPadding(new Insets(10));

    ContextMenu playlistMenu = new ContextMenu();
    MenuItem renameItem = new MenuItem("Rename");
    renameItem.setOnAction(e -> {
        String selected = playlistNames.getSelectionModel().getSelectedItem();
        if (selected != null) {
            TextInputDialog dialog = new TextInputDialog(selected);
            dialog.setTitle("Edit Playlist Name");
            dialog.setHeaderText("Enter new name:");
            dialog.getDialogPane().setGraphic(null);
            dialog.initOwner(playlistPane.getScene().getWindow());
            dialog.getDialogPane().setMaxWidth(Double.NEGATIVE_INFINITY); // <-- remove fixed width
            dialog.showAndWait().ifPresent(newName -> {
                // Blank names, unchanged names and names of other playlists are ignored.
                if (!newName.trim().isEmpty() && !newName.equals(selected) && !playlists.containsKey(newName)) {
                    int index = playlistNames.getSelectionModel().getSelectedIndex();
                    playlistNames.getItems().set(index, newName);
    
                    if (playlists.containsKey(selected)) {
                        // put after remove appends the list at the end of the LinkedHashMap, so
                        // the name moves to the end of the map order used by the submenu and later
                        // refreshes, while this view keeps it in place.
                        playlists.put(newName, playlists.remove(selected));
                    }
    
                    // Rename playlist file on disk
                    File oldFile = new File(playlistsFolder, selected + ".json");
                    // The file on disk is renamed only when it exists; a failed rename leaves the
                    // old file while the map and view already use the new name.
                    File newFile = new File(playlistsFolder, newName + ".json");
                    if (oldFile.exists()) {
                        boolean success = oldFile.renameTo(newFile);
                        if (!success) {
                            Alert error = new Alert(Alert.AlertType.ERROR);
                            error.setHeaderText("Rename Failed");
                            error.setContentText("Could not rename the playlist file.");
                            error.showAndWait();
                        }
                    }
                }
            });
        }
    });    
    
    MenuItem deletePlaylist = new MenuItem("Delete");
    deletePlaylist.setOnAction(e -> {
        String selected = playlistNames.getSelectionModel().getSelectedItem();
        if (selected != null) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setHeaderText("Delete Playlist - "+selected+"..?");  
            confirm.getDialogPane().setGraphic(null);       
            confirm.initOwner(playlistPane.getScene().getWindow());
            confirm.getDialogPane().setPrefWidth(250); // Set width in pixels
            confirm.getDialogPane().setMaxWidth(Double.NEGATIVE_INFINITY);
        
            // Only OK deletes; Cancel or closing the dialog leaves the map, the file and the view
            // as they were.
            confirm.showAndWait().ifPresent(result -> {
                if (result == ButtonType.OK) {
                    playlists.remove(selected);
                    File file = new File(playlistsFolder, selected + ".json");
                    if (file.exists()) file.delete();
        
                    playlistNames.getItems().setAll(playlists.keySet());
                    playlistFiles.clear();
                }
            });
        }        
    });

    playlistPane.setLeft(leftBox);
    playlistPane.setCenter(centerBox);
    playlistMenu.getItems().addAll(renameItem, deletePlaylist);
    playlistNames.setContextMenu(playlistMenu);

    return new Tab("Playlists", playlistPane);
}

    // ---------------- PLAYBACK ----------------
    private void playSequentially(List<File> files) {
    // Refills the shared playlist with the given files and starts at index 0; a null or empty list
    // changes nothing.
    if (files == null || files.isEmpty()) return;

    playlist.clear();
    playlist.addAll(files);
    currentIndex = 0;

    // Start playback using the existing method
    playFromPlaylist(currentIndex);

    // Add a listener to auto-play next video when current ends
    if (mp != null) {
        mp.setOnEndOfMedia(() -> {
            currentIndex++;
            if (currentIndex < playlist.size()) {
                playFromPlaylist(currentIndex);
            }
        });
    }
}

    // ---------------- CONTEXT MENU ----------------
    private ContextMenu buildContextMenu(File file) {
        // A fresh menu is built for one file at each request, so the submenu lists the playlists
        // that exist at that moment.
        ContextMenu cmenu = new ContextMenu();

        MenuItem playNow = new MenuItem("Play");
        playNow.setOnAction(e -> playMedia(file));

        Menu addToPlaylist = new Menu("Add to Playlist");
        for (String playlistName : playlists.keySet()) {
            MenuItem plItem = new MenuItem(playlistName);
            plItem.setOnAction(e -> {
                // Appending does not check for duplicates, so adding a file twice lists it twice;
                // the whole playlist file is rewritten.
                playlists.get(playlistName).add(file);
                savePlaylistToFolder(playlistName, playlists.get(playlistName));
            });
            addToPlaylist.getItems().add(plItem);
        }
        
        MenuItem newPlaylistItem = new MenuItem("New Playlist...");
        newPlaylistItem.setOnAction(e -> {
        TextInputDialog dialog = new TextInputDialog("Playlist Name");
        dialog.setHeaderText("Enter Playlist Name");
        dialog.getDialogPane().setGraphic(null);
        // The dialog is owned by the manager window, so popup must be non-null when this runs, as
        // it is while the manager is open.
        dialog.initOwner(popup.getScene().getWindow());
        dialog.getDialogPane().setMaxWidth(Double.NEGATIVE_INFINITY);
        dialog.showAndWait().ifPresent(name -> {
            if (!playlists.containsKey(name)) {
                // The new playlist starts with this file as its only entry and is saved at once; a
                // name already in use is ignored.
                playlists.put(name, FXCollections.observableArrayList(file));
                savePlaylistToFolder(name, playlists.get(name));
            }
        });
        });

        addToPlaylist.getItems().add(new SeparatorMenuItem());
        addToPlaylist.getItems().add(newPlaylistItem);

        MenuItem removeFromPlaylist = new MenuItem("Remove from Playlist");
        // Removes the first occurrence from the first playlist in map order that holds the file,
        // saves that one and stops.
        removeFromPlaylist.setOnAction(e -> {
            for (Map.Entry<String, ObservableList<File>> entry : playlists.entrySet()) {
                if (entry.getValue().remove(file)) {
                    savePlaylistToFolder(entry.getKey(), entry.getValue());
                    break;
                }
            }
        });

        cmenu.getItems().addAll(playNow, addToPlaylist, removeFromPlaylist);
        return cmenu;
    }

    // ---------------- UTILITIES ----------------
    private void scanFolderForMedia(File directory, ObservableList<File> list) {
        scanFolderForSpecificExtensions(directory, list, Arrays.asList(".mp3", ".mp4", ".wav"));
    }
    /**
     * Depth-first walk adding each file whose lower-cased name ends with one of the extensions,
     * which must therefore be given in lower case; the break keeps a file from being added twice.
     * A missing or unlistable folder adds nothing.
     */
    private void scanFolderForSpecificExtensions(File directory, ObservableList<File> list, List<String> extensions) {
        if (directory == null || !directory.exists()) return;
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) scanFolderForSpecificExtensions(file, list, extensions);
            else {
                String lowerName = file.getName().toLowerCase();
                for (String ext : extensions) {
                    if (lowerName.endsWith(ext)) {
                        list.add(file);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A folder is added only when its own files match; subfolders are judged separately and each
     * is added before its parent, so Videos/a/b comes before Videos/a.
     */
    private void collectFoldersContainingExtension(File directory, ObservableList<File> list, List<String> extensions) {
    if (directory == null || !directory.exists()) return;

    File[] files = directory.listFiles();
    if (files == null) return;

    boolean hasExtension = false;
    for (File file : files) {
        if (file.isDirectory()) {
            collectFoldersContainingExtension(file, list, extensions);
        } else {
            String lowerName = file.getName().toLowerCase();
            for (String ext : extensions) {
                if (lowerName.endsWith(ext)) {
                    hasExtension = true;
                    break;
                }
            }
        }
    }

    if (hasExtension) {
        list.add(directory);
    }
}

    /**
     * Newest lastModified among .mp3, .mp4 and .wav files anywhere below folder; 0 when there are
     * none or the folder cannot be listed, which sorts it last.
     */
    private long latestMediaTime(File folder) {
        long latest = 0;
        File[] files = folder.listFiles();
        if (files == null) return latest;
        for (File f : files) {
            if (f.isDirectory()) latest = Math.max(latest, latestMediaTime(f));
            else if (isMediaFile(f)) latest = Math.max(latest, f.lastModified());
        }
        return latest;
    }

    private boolean isMediaFile(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".mp3") || name.endsWith(".mp4") || name.endsWith(".wav");
    }

    /**
     * A file played twice before goes from 2 to 3; the whole table is then written back, one file
     * write per play.
     */
    private void incrementPlayCount(File file) {
        String absolutePath = file.getAbsolutePath();
        int currentCount = playCounts.getOrDefault(absolutePath, 0);
        playCounts.put(absolutePath, currentCount + 1);
        savePlayCounts();
    }

    /**
     * Overwrites name.json with one absolute path per line in list order, plain text despite the
     * extension; an empty list gives an empty file. The folder is recreated if missing and errors
     * are printed.
     */
    private void savePlaylistToFolder(String name, ObservableList<File> files) {
        try {
            if (!playlistsFolder.exists()) playlistsFolder.mkdirs();
            File file = new File(playlistsFolder, name + ".json");
            try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                for (File f : files) writer.println(f.getAbsolutePath());
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void loadPlaylistsFromFolder() {
        if (!playlistsFolder.exists()) return;
        File[] files = playlistsFolder.listFiles((dir, fname) -> fname.endsWith(".json"));
        if (files == null) return;
        for (File file : files) {
            // Strips the five characters of .json to get the name: Road Trip.json becomes Road
            // Trip.
            String playlistName = file.getName().substring(0, file.getName().length() - 5);
            ObservableList<File> list = FXCollections.observableArrayList();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    File f = new File(line);
                    // Paths whose file no longer exists are dropped from memory; the file on disk
                    // keeps them until that playlist is saved again.
                    if (f.exists()) list.add(f);
                }
            } catch (Exception ignored) {}
            // A read error keeps the entries read so far; put replaces any in-memory list with the
            // same name.
            playlists.put(playlistName, list);
        }
    }

/**
 * Writes every count as path=number through Properties, which escapes characters such as : and \
 * in keys and adds the comment and a timestamp line at the top.
 */
private void savePlayCounts() {
    try (FileOutputStream fos = new FileOutputStream(playCountsFile)) {
        Properties props = new Properties();
        for (Map.Entry<String, Integer> entry : playCounts.entrySet()) {
            props.setProperty(entry.getKey(), entry.getValue().toString());
        }
        props.store(fos, "Media view counts");
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Merges stored counts into playCounts, replacing in-memory values for the same path. A missing
 * file loads nothing, and a value that is not an integer throws out of the loop, so the remaining
 * keys are skipped.
 */
private void loadPlayCounts() {
    if (!playCountsFile.exists()) return;
    try (FileInputStream fis = new FileInputStream(playCountsFile)) {
        Properties props = new Properties();
        props.load(fis);
        for (String key : props.stringPropertyNames()) {
            playCounts.put(key, Integer.parseInt(props.getProperty(key)));
        }
    } catch (Exception ignored) {}
}

    // ---------------- CLASSES ----------------
private class FileListCell extends ListCell<File> {
    /**
     * When true the row shows the count from playCounts beside the name; the no-argument
     * constructor picks true.
     */
    private final boolean showCount;

    public FileListCell() { this(true); }
    public FileListCell(boolean showCount) { this.showCount = showCount; }

    @Override
    protected void updateItem(File item, boolean empty) {
        // Cells are reused for different items, so an empty cell must drop its graphic and both
        // handlers, or a blank row would still act on its last file.
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
            setText(null);
            setOnMouseClicked(null);
            setOnContextMenuRequested(null);
        } else {
            // Read when the cell is updated, so a new count shows only once the list redraws this
            // cell.
            int views = playCounts.getOrDefault(item.getAbsolutePath(), 0);
            Label nameLabel = new Label(item.getName());
            Label viewsLabel = new Label(showCount ? views + " views" : "");
            HBox.setHgrow(nameLabel, Priority.ALWAYS);
            HBox box = new HBox(10, nameLabel, viewsLabel);
            box.setFillHeight(true);
            box.setSpacing(10);
            setGraphic(box);
            setText(null);

            setOnMouseClicked(e -> {
                // Only a double click plays; a single click just selects.
                if (e.getClickCount() == 2) {
                    playMedia(item);
                }
            });

            setOnContextMenuRequested(e -> {
                // No menu is shown for a file deleted since the scan.
                if (!item.exists()) return;
                ContextMenu menu = buildContextMenu(item);
                menu.show(this, e.getScreenX(), e.getScreenY());
            });
        }
    }
}

    /**
     * Plays one file as a one-item playlist, counting it and wiring everything once READY. At its
     * end, with loop unchecked, playNext moves 0 to 1 and wraps back to 0, so the same file plays
     * again.
     */
    private void playMedia(File file) {
        if (file == null || !file.exists()) {
            showAlert("Invalid media file.");
            return;
        }
    
        playlist.clear();
        playlist.add(file);
        currentIndex = 0;
    
        Platform.runLater(() -> {
            try {
                if (mp != null) {
                    mp.stop();
                    mp.setOnStopped(() -> ScreenAwake.allowSleep());
                    mv.setMediaPlayer(null);
                    mp.dispose();
                }
    
                media = new Media(file.toURI().toString());
                mp = new MediaPlayer(media);
                mv.setMediaPlayer(mp);
    
                incrementPlayCount(file);
    
                mp.setOnReady(() -> {
                    Duration total = media.getDuration();
                    int minutes = (int) total.toMinutes();
                    int seconds = (int) total.toSeconds() % 60;
                    endtime.setText(String.format("%02d:%02d", minutes, seconds));
                    progress.setMax(total.toSeconds());
    
                    rateSpeed();
                    progressTime();
                    currentTime();
    
                    // Bind mediaView size
                    DoubleProperty width = mv.fitWidthProperty();
                    DoubleProperty height = mv.fitHeightProperty();
                    width.bind(Bindings.selectDouble(mv.sceneProperty(), "width"));
                    height.bind(Bindings.selectDouble(mv.sceneProperty(), "height"));
    
                    rateVolume();
                    mp.play();
                    onMediaStarted();

                    // Keep the screen awake while the video plays
                    mp.setOnPlaying(() -> ScreenAwake.preventSleep());
                });
    
                // Handle end of media
                mp.setOnEndOfMedia(() -> {
                    if (loop.isSelected()) {
                        mp.seek(Duration.ZERO);
                        mp.play();
                    } else {
                        playNext();
                    }
                });
    
                mp.setOnError(() -> System.err.println("MediaPlayer error: " + mp.getError().getMessage()));
                media.setOnError(() -> System.err.println("Media error: " + media.getError().getMessage()));
    
            } catch (Exception e) {
                e.printStackTrace();
                showAlert("Playback Error", e.getMessage());
            }
        });
    }
    
    // Advertisement system using WebView (modal overlay inside main player)
    private WebView adWebView;
    private int mediaPlayCounter = 0;
    private int nextAdAt = 0;

    private void scheduleNextAd() {
        // nextInt(4) yields 0 to 3, so the next ad comes 4 to 7 starts later: at counter 3 it
        // lands on 7, 8, 9 or 10.
        nextAdAt = mediaPlayCounter + (4 + new Random().nextInt(4));
    }

    /**
     * Called once per item start from the ready handlers in playFromPlaylist and playMedia; the
     * other loading methods do not count toward ads.
     */
    private void onMediaStarted() {
        mediaPlayCounter++;
        if (mediaPlayCounter >= nextAdAt) {
            showAd();
            scheduleNextAd();
        }
    }

    Button skipAdBtn;
    private void showAd() {
        try {
            // Resolved against the working directory; the array has one entry, so nextInt(1)
            // returns 0 and picks it every time.
            String[] ads = { new File("stubs/ad.html").toURI().toString() };
            String randomAd = ads[new Random().nextInt(ads.length)];
    
            adWebView.getEngine().load(randomAd);
            adWebView.setVisible(true);
            if (mp != null) mp.pause();
    
            // Hide "Skip Ad" for 5s
            skipAdBtn.setVisible(false);
            // The Skip button is hidden first and appears 5 seconds after the ad is shown.
            PauseTransition showSkip = new PauseTransition(Duration.seconds(5));
            showSkip.setOnFinished(e -> skipAdBtn.setVisible(true));
            showSkip.play();
    
        } catch (Exception e) {
            // On failure the overlay is hidden and playback resumes, so a broken ad does not leave
            // the player paused.
            e.printStackTrace();
            adWebView.setVisible(false);
            if (mp != null) mp.play();
        }
    }
    
    // Method to handle the FileMover.handleJarsConfigurations method 
    @FXML
    private void handleJarsConfigurations() {
        FileMover.handleJarsConfigurations(menu);
    }
    
    @FXML
    private void restartApplication() {
        PrinoTro.restartApplication();
    }
    
    @FXML
    private void donate() {
        showAlert("Appreciate Our Work With a Donation", "M-PESA +000000000000 - JANE DOE");
    }

    /**
     * Applies the loop item to the current player: INDEFINITE repeats it and 1 plays it once.
     */
    @FXML 
    private void checkLoop() {
	    if(loop.isSelected()){
		    mp.setCycleCount(MediaPlayer.INDEFINITE);
	    } else {
		    mp.setCycleCount(1);
	    }
    }
    
}
