/*
 * Moves stray JAR files from the working directory into a lib subfolder on a background thread,
 * then reports the outcome on the JavaFX thread. The background task does all the file work, and
 * hands the result to showAlert through Platform.runLater, so every dialog is built on the UI
 * thread. Each move that throws is appended to a log file in the user's Documents folder by
 * logError. The MenuBar is used only to find the window that owns the alert, so it must already be
 * in a scene.
 */
package prinotro;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuBar;

public class FileMover {
    
    /**
     * Moves every .jar in the working directory, except PrinoTro.jar, into its lib
     * subfolder, then reports the outcome in an alert owned by the bar's window.
     */
    public static void handleJarsConfigurations(MenuBar bar) {
        // Create the background task
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                File parentFolder = new File(System.getProperty("user.dir"));
                if (!parentFolder.isDirectory()) {
                    // An invalid working directory ends the task with only a console line and no
                    // alert.
                    Platform.runLater(() -> System.out.println("Not a valid directory"));
                    return null;
                }
                File libFolder = new File(parentFolder, "lib");
                // A failed mkdirs is not checked here; the moves that follow would then throw and
                // turn the result into a failure.
                if (!libFolder.exists()) {
                    libFolder.mkdirs();
                }
                File[] files = parentFolder.listFiles();
                // listFiles gives null on an I/O error, and the task then ends with no alert at
                // all.
                if (files == null) {
                    return null;
                }
                // A single failed move makes the whole run report failure, while the remaining
                // files are still tried.
                boolean success = true;
                for (File file : files) {
                    // The suffix test is case-sensitive, so a file ending in ".JAR" stays where it
                    // is.
                    if (file.isFile() && file.getName().endsWith(".jar") && !file.getName().equals("PrinoTro.jar")) {
                        try {
                            Path target = new File(libFolder, file.getName()).toPath();
                            // REPLACE_EXISTING overwrites a same-named JAR already in lib instead
                            // of failing.
                            Files.move(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            success = false;
                            logError(e);
                            e.printStackTrace();
                        }
                    }
                }
                // Show result on JavaFX thread
                boolean result = success;
                // The lambda reads the effectively final copy of success, because success itself
                // is reassigned inside the loop.
                Platform.runLater(() -> {
                    if (result) {
                        showAlert(bar, "Configurations", " Configured Successfully");
                    } else {
                        showAlert(bar, "Configurations", "Run the App as Administrator to Synchronize Successfully!!");
                    }
                });
                
                return null;
            }
        };
        // Run in background thread (not UI thread)
        Thread thread = new Thread(task);
        // As a daemon, this thread does not keep the JVM alive, so closing the app can cut off a
        // move that is still running.
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Must run on the JavaFX thread. The title becomes the header, the icon is removed, and the
     * alert is non-blocking because it uses show.
     */
    public static void showAlert(MenuBar bar, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(bar.getScene().getWindow());
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.getDialogPane().setGraphic(null);
        alert.getDialogPane().setPrefWidth(250);
        alert.show();
    }
    
    public static void logError(Exception e) {
        try {
            // The log path is user.home plus "Documents", for example /home/u/Documents/log.txt,
            // and the folder is created if it is missing.
            String userDocuments = System.getProperty("user.home") + File.separator + "Documents";
            File logFile = new File(userDocuments, "log.txt");
            File documentsDir = new File(userDocuments);
            if (!documentsDir.exists()) {
                documentsDir.mkdirs();
            }
            // The true flag appends, so each error adds a timestamped block after earlier ones
            // rather than overwriting the file.
            try (PrintWriter pw = new PrintWriter(new FileWriter(logFile, true))) {
                pw.println("=== ERROR at " + LocalDateTime.now() + " ===");
                e.printStackTrace(pw);
                pw.println();
            }
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
    }
    
}
