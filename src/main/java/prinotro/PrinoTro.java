/*
 * Starts a single-instance video player window and hands later file opens to it. main first tries
 * to connect to a fixed local port. If something answers, it sends the file argument as one line
 * and exits; otherwise it launches the UI. start builds the main window from FXML, borrows the
 * controller's player, media view and overlay button, opens any file named at launch, and starts a
 * loopback listener thread that loads each path it receives. The picture-in-picture toggle moves
 * the shared media view into a small always-on-top window and back, animating the window between
 * the two places.
 */
package prinotro;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class PrinoTro extends Application {

    /**
     * Shared by the client side in main and the listener. Whichever process holds this port acts
     * as the running instance.
     */
    private static final int PORT = 56789;
    private static ServerSocket serverSocket;
    /**
     * Set by main before launch and read once in start.
     */
    private static String initialFileToOpen = null;

    /**
     * Static so the listener thread's queued tasks and restartApplication's class can reach the
     * same controller.
     */
    private static FXMLDocumentController controller;
    private static Stage mainStage;

    /**
     * Copied from the controller in start. mv is the node that moves between the main window and
     * the PiP window.
     */
    private MediaPlayer mp;
    private MediaView mv;
    private Stage pipStage;
    public Button btnOverlay;

    /**
     * Scene coordinates of the press inside the PiP window, so a drag keeps the grabbed point
     * under the cursor.
     */
    private double dragOffsetX, dragOffsetY;
    /**
     * Restarted on every mouse move inside the PiP window; when it runs out after 3 s, the close
     * button fades away.
     */
    private PauseTransition autoHideTimer;
    /**
     * Kept so the next PiP window can detach the previous clip's listener from the reused media
     * view; otherwise every old clip would keep being resized.
     */
    private ChangeListener<Bounds> clipSizer;

    @Override
    public void start(Stage stage) throws Exception {
        mainStage = stage;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
        Parent root = loader.load();
        controller = loader.getController();
        // The player, view and button references below are read only after init() has run.
        controller.init();
        
        // Reference controller views
        mp = controller.mp;
        mv = controller.mv;
        btnOverlay = controller.btnOverlay;

        // Load video if a file was passed via command line
        if (initialFileToOpen != null) {
            File videoFile = new File(initialFileToOpen);
            // A path that does not exist is skipped, and the window still opens empty.
            if (videoFile.exists()) {
                controller.loadVideoFromFile(videoFile);
            }
        }

        // Start listening for subsequent file opens
        startSocketListener();

        Scene scene = new Scene(root);

        mainStage.getIcons().add(new Image(getClass().getResourceAsStream("app_icon.png")));

        // Wired here rather than in the controller because the PiP logic and its state live in
        // this class.
        btnOverlay.setOnAction(e -> togglePiP(mainStage));

        scene.setOnMouseClicked(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent click) {
				// JavaFX reports the second click of a triple click with count 2 first, so a
				// triple click enters full screen and then leaves it.
				if (click.getClickCount() == 2)
					mainStage.setFullScreen(true);
				else if(click.getClickCount() == 3)
					mainStage.setFullScreen(false);
			}
		});

        // Keys without a case fall through the switch and are ignored.
        scene.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case SPACE: controller.togglePlayPause(); break;
                case ENTER: controller.togglePlayPause(); break;
                case R:     controller.reload(); break;
                case RIGHT: controller.playNext();  break;
                case LEFT:  controller.playPrevious(); break;
                case M:     togglePiP(mainStage); break;
            }
        });

        mainStage.setScene(scene);
        mainStage.setMinHeight(525);
        mainStage.setMinWidth(804);
        mainStage.setTitle("Chiff Media");
        mainStage.show();
    }

    private void startSocketListener() {
        Thread t = new Thread(() -> {
            try {
                // Only local instances may hand over files
                serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
                while (true) {
                    try (Socket clientSocket = serverSocket.accept();
                         BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()))) {
                        // readLine gives null when the client closes without writing, which is
                        // what main does when a second instance starts with no file argument.
                        String filePath = in.readLine();
                        if (filePath != null && !filePath.isEmpty()) {
                            // Loading touches the scene graph, so it is queued onto the FX thread,
                            // where the file's existence is also checked.
                            Platform.runLater(() -> {
                            	File file =new File(filePath);
                            	if(file.exists()) { 
                                controller.loadVideoFromFile(file);
                            	}
                            });
                        }
                    } catch (IOException ignored) {}
                }
            } catch (IOException e) {
                // Reached if binding or accepting fails; the thread ends, but the application
                // keeps running without file handoff.
                System.err.println("Socket listener died.");
            }
        });
        // A daemon thread, so the blocked accept() does not keep the JVM alive after the UI exits.
        t.setDaemon(true);
        t.start();
    }

    public void togglePiP(Stage owner) {
        // A null pipStage means no PiP window is open; otherwise the toggle restores.
        if (pipStage == null) {
            // Transparent style with a transparent scene fill lets the rounded corners show
            // through.
            pipStage = new Stage(StageStyle.TRANSPARENT);
            pipStage.setAlwaysOnTop(true);
            pipStage.initOwner(owner);

            // In PiP Mode
            Button btnClose = new Button("✕");
            btnClose.setStyle("-fx-background-color:transparent;-fx-text-fill:red;-fx-font-size:18;-fx-padding:2 5 0 0;");
            btnClose.setOnAction(e -> restoreToOriginal(owner));

            HBox overlay = new HBox(btnClose);
            overlay.setAlignment(Pos.TOP_RIGHT);
            overlay.setPadding(new Insets(3));
            // Hidden until the mouse moves over the PiP window.
            overlay.setOpacity(0);

            double cornerRadius = 6;

            // A JavaFX node has only one parent, so putting mv here removes it from the main
            // window's container; restore puts it back.
            StackPane pipRoot = new StackPane(mv, overlay);
            pipRoot.setStyle(
                "-fx-background-color: #222;" +
                "-fx-background-radius: " + cornerRadius + ";" +
                "-fx-border-radius: " + cornerRadius + ";" +
                "-fx-border-color: black;" +
                "-fx-border-width: 1;"
            );

            Rectangle clip = new Rectangle();
            // The arc values are diameters, so a 6 px radius gives 12 px arcs that match the CSS
            // corners.
            clip.setArcWidth(cornerRadius * 2);
            clip.setArcHeight(cornerRadius * 2);
            mv.setClip(clip);
            // Keeps the rounded clip the same size as the video while the animation resizes the
            // window. The listener for an earlier PiP's clip is removed first.
            if (clipSizer != null) mv.layoutBoundsProperty().removeListener(clipSizer);
            clipSizer = (obs, oldVal, newVal) -> {
                clip.setWidth(newVal.getWidth());
                clip.setHeight(newVal.getHeight());
            };
            mv.layoutBoundsProperty().addListener(clipSizer);

            // The 800 by 600 size is replaced by the width and height set from the main window
            // below.
            Scene pipScene = new Scene(pipRoot, 800, 600);
            pipScene.setFill(Color.TRANSPARENT);
            pipStage.setScene(pipScene);

            // The window starts exactly over the main window's content in screen coordinates, so
            // the animation appears to shrink the video out of it.
            Bounds rootBounds = owner.getScene().getRoot().localToScreen(owner.getScene().getRoot().getBoundsInLocal());
            pipStage.setX(rootBounds.getMinX());
            pipStage.setY(rootBounds.getMinY());
            pipStage.setWidth(rootBounds.getWidth());
            pipStage.setHeight(rootBounds.getHeight());
            pipStage.show();

            // Visual bounds exclude areas such as the taskbar.
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();

            double targetWidth = 320;
            double targetHeight = 180;
            // With visual bounds ending at 1920 by 1040, the target is 1920 − 320 − 20 = 1580 and
            // 1040 − 180 − 20 = 840, which leaves a 20 px margin at the bottom-right corner.
            double targetX = screen.getMaxX() - targetWidth - 20;
            double targetY = screen.getMaxY() - targetHeight - 20;

            animateStage(pipStage,
                    pipStage.getX(), pipStage.getY(), pipStage.getWidth(), pipStage.getHeight(),
                    targetX, targetY, targetWidth, targetHeight);

            FadeTransition fadeIn = new FadeTransition(Duration.millis(200), overlay);
            fadeIn.setToValue(1.0);
            FadeTransition fadeOut = new FadeTransition(Duration.millis(400), overlay);
            fadeOut.setToValue(0.0);

            autoHideTimer = new PauseTransition(Duration.seconds(3));
            autoHideTimer.setOnFinished(e -> fadeOut.play());

            // Each move shows the button and restarts the 3 s countdown.
            pipRoot.setOnMouseMoved(e -> { fadeIn.playFromStart(); autoHideTimer.playFromStart(); });
            pipRoot.setOnMouseExited(e -> fadeOut.play());
            pipRoot.setOnMousePressed(this::handleMousePressed);
            pipRoot.setOnMouseDragged(this::handleMouseDragged);
            pipRoot.setOnMouseClicked(e -> { if (e.getClickCount() == 2) restoreToOriginal(owner); });
            // The window-manager close is consumed so that the window shrinks back through restore
            // instead of closing with mv still inside it.
            pipStage.setOnCloseRequest(e -> { e.consume(); restoreToOriginal(owner); });
        } else {
            restoreToOriginal(owner);
        }
    }

    /**
     * pipStage stays non-null during the 0.6 s animation, so a toggle in that time starts another
     * restore rather than opening a new window; only the first restore to finish puts mv back.
     */
    private void restoreToOriginal(Stage owner) {
        if (pipStage != null) {
            // Captured so that the finish handler can tell whether this restore is still the
            // current one.
            Stage restoring = pipStage;
            // The main window's current position is the target, so restore follows the main window
            // if it has moved.
            Bounds boundsInScreen = owner.getScene().getRoot().localToScreen(owner.getScene().getRoot().getBoundsInLocal());

            Timeline tl = animateStage(pipStage,
                    pipStage.getX(), pipStage.getY(), pipStage.getWidth(), pipStage.getHeight(),
                    boundsInScreen.getMinX(), boundsInScreen.getMinY(), boundsInScreen.getWidth(), boundsInScreen.getHeight());

            tl.setOnFinished(e -> {
                if (pipStage != restoring) return;
                pipStage.close();
                pipStage = null;
                // Inserted as the first child, which is drawn beneath its later siblings, such as
                // controls laid over the video.
                controller.videoContainer.getChildren().add(0, mv);
            });

            // Brings the main window above the shrinking always-on-top PiP window while it
            // animates back.
            owner.toFront();
        }
    }

    private Timeline animateStage(Stage stage, double fromX, double fromY, double fromW, double fromH,
                                  double toX, double toY, double toW, double toH) {
        // A Stage's x, y, width and height are read-only properties, so the timeline animates
        // these proxies and their listeners push each value onto the stage.
        DoubleProperty x = new SimpleDoubleProperty(fromX);
        x.addListener((obs, oldVal, newVal) -> stage.setX(newVal.doubleValue()));

        DoubleProperty y = new SimpleDoubleProperty(fromY);
        y.addListener((obs, oldVal, newVal) -> stage.setY(newVal.doubleValue()));

        DoubleProperty w = new SimpleDoubleProperty(fromW);
        w.addListener((obs, oldVal, newVal) -> stage.setWidth(newVal.doubleValue()));

        DoubleProperty h = new SimpleDoubleProperty(fromH);
        h.addListener((obs, oldVal, newVal) -> stage.setHeight(newVal.doubleValue()));

        // KeyValues interpolate linearly by default, so all four values move evenly over 0.6 s.
        Timeline tl = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(x, fromX), new KeyValue(y, fromY),
                        new KeyValue(w, fromW), new KeyValue(h, fromH)),
                new KeyFrame(Duration.seconds(0.6),
                        new KeyValue(x, toX), new KeyValue(y, toY),
                        new KeyValue(w, toW), new KeyValue(h, toH))
        );
        tl.play();
        // Returned so the caller can attach an onFinished handler. The timeline finishes later on
        // the FX thread, so attaching it after play() still works.
        return tl;
    }

    private void handleMousePressed(MouseEvent e) {
        dragOffsetX = e.getSceneX();
        dragOffsetY = e.getSceneY();
    }

    private void handleMouseDragged(MouseEvent e) {
        // A press at scene point (50, 30) followed by a drag to screen point (900, 600) puts the
        // window at (850, 570).
        pipStage.setX(e.getScreenX() - dragOffsetX);
        pipStage.setY(e.getScreenY() - dragOffsetY);
    }

    public static void restartApplication() {
        try {
            // Uses the same Java runtime that is running now.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The code-source location is the jar when the application runs as a jar, and
            // something else otherwise, which picks the branch below.
            File currentJar = new File(PrinoTro.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (currentJar.getName().endsWith(".jar")) {
                System.out.println("Restarting...");
                /* Build command: java -jar <current jar> */
                final ArrayList<String> command = new ArrayList<>();
                command.add(java);
                command.add("-jar");
                command.add(currentJar.getAbsolutePath());
                final ProcessBuilder builder = new ProcessBuilder(command);
                // The child process is started without waiting for it, and this process then
                // exits.
                builder.start();
            } else {
            	// Falls back to a fixed install path; if that file is absent, nothing is started,
            	// but the application still exits.
            	String exePath="C:\\Program Files\\Chiff Media\\Chiff Media.exe";
            	File exeFile = new File(exePath);
            	if(exeFile.exists()) {
            	    ProcessBuilder builder = new ProcessBuilder(exePath);
            	    builder.directory(new File(exeFile.getParent()));
            	    builder.start();
            	}
            }
        } catch (IOException | URISyntaxException e) {
            FileMover.logError(e);
            e.printStackTrace();
        }
        // Both exits run even when relaunching failed.
        Platform.exit();
        System.exit(0);
    }

    /**
     * @param args the command line arguments (file path to open)
     */
    public static void main(String[] args) {
        boolean alreadyRunning = false;
        try {
            // A successful connection means another instance is already listening on the port.
            Socket socket = new Socket("localhost", PORT);
            alreadyRunning = true;
            // Forward the file path to the already running instance
            if (args.length > 0) {
                OutputStream out = socket.getOutputStream();
                // The path is made absolute because the running instance may have a different
                // working directory, and the newline ends the line that readLine expects.
                out.write((new File(args[0]).getAbsolutePath() + "\n").getBytes());
                out.flush();
                socket.close();
            }
            // Exits whether or not a path was sent.
            System.exit(0);
        } catch (IOException ex) {
            // A refused connection means this is the first instance, so the path is kept for start
            // to open.
            if (args.length > 0) {
                initialFileToOpen = args[0];
            }
            launch(args);
        }
    }
}
