/*
 * Drives an embedded browser pane: once FXML has injected the WebView, initialize takes its engine
 * and schedules the first page load, and the toolbar handlers then navigate that same engine. Each
 * path that loads a remote page first runs a blocking HTTP probe. When the probe fails, the code
 * shows a warning dialog owned by the view's window and then puts a local HTML notice into the
 * view. Back and forward run the page's own history script on the FX application thread.
 */
package prinotro;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class OnlineController implements Initializable {

    @FXML
    private WebView webView;

    /**
     * Set once in initialize. Every handler uses it, so no handler may run before FXML injection
     * and initialize have completed.
     */
    private WebEngine engine;

    @FXML
    void back(ActionEvent event) {
        try {
            // The script runs later on the FX application thread, after this handler has returned.
            Platform.runLater(new Runnable() {
                public void run() {
                    engine.executeScript("history.back()");
                }
            });
        } catch (Exception e) {
        }
    }

    @FXML
    void skip(ActionEvent event) {
        // Works the same way as back, but steps one entry forward in the page's session history.
        try {
            Platform.runLater(new Runnable() {
                public void run() {
                    engine.executeScript("history.forward()");
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        engine = webView.getEngine();
        // Scripting is switched on because back and skip navigate through executeScript.
        engine.setJavaScriptEnabled(true);
        // Deferred until the WebView is in its window, which owns the no-connection warning.
        Platform.runLater(this::loadYouTube);
    }

    private void loadYouTube() {
        try {
            // The probe runs on the FX thread and can hold it for up to the 3 s connect timeout
            // before either branch runs.
            if (isInternetAvailable()) {
                engine.load("https://www.youtube.com");
            } else {
                Alert a = new Alert(Alert.AlertType.WARNING);
                a.initOwner(webView.getScene().getWindow());
                a.setHeaderText(null);
                a.setContentText("No Internet Connection..!!\nTry\n"
                        + "1.Please check the network cables, modem, and router\n"
                        + "2.Reconnecting to Wi-Fi.");
                // showAndWait blocks until the user dismisses the dialog, so the local notice
                // replaces the page only after that.
                a.showAndWait();
                engine.loadContent("<body bgcolor=\"pink\" text=\"red\">\n"
                        + "<h1> <strong><marquee> NO INTERNET CONNECTION...!!</marquee></strong></h1><br><br><br><br"
                        + "><br><center><h3 color=\"blue\">Internet Disconnected..!!</h3></center></"
                        + "body>");
            }
        } catch (Exception e) {
        }

    }

    @FXML
    void reload(ActionEvent event) {
        try {
            if (isInternetAvailable()) {
                engine.load("https://www.youtube.com");
            } else {
                Alert a = new Alert(Alert.AlertType.WARNING);
                a.initOwner(webView.getScene().getWindow());
                a.setHeaderText(null);
                a.setContentText("No Internet Connection..!!\nTry\n"
                        + "1.Please check the network cables, modem, and router\n"
                        + "2.Reconnecting to Wi-Fi.");
                a.showAndWait();
                engine.loadContent("<body bgcolor=\"pink\" text=\"red\">\n"
                        + "<h1> <strong><marquee> NO INTERNET CONNECTION...!!</marquee></strong></h1><br><br><br><br"
                        + "><br><center><h3 color =\"blue\">Internet Disconnected..!!</h3></center></"
                        + "body>");
            }
        } catch (Exception e) {
        }
    }

    @FXML
    void refresh(ActionEvent event) {
        try {
            // No connectivity probe is made here, so the engine simply reloads its current
            // location.
            engine.reload();
        } catch (Exception e) {
        }
    }

    @FXML
    void developer(ActionEvent event) {
        try {
            if (isInternetAvailable()) {
                engine.load("https://www.youtube.com/channel/UC0000000000000000000000");
            } else {
                Alert a = new Alert(Alert.AlertType.WARNING);
                a.initOwner(webView.getScene().getWindow());
                a.setHeaderText(null);
                a.setContentText("No Internet Connection..!!\nTry\n"
                        + "1.Please check the network cables, modem, and router\n"
                        + "2.Reconnecting to Wi-Fi.");
                a.showAndWait();
                engine.loadContent("<body bgcolor=\"pink\" text=\"red\">\n"
                        + "<h1> <strong><marquee> NO INTERNET CONNECTION...!!</marquee></strong></h1><br><br><br><br"
                        + "><br><center><h3 color =\"blue\">Internet Disconnected..!!</h3></center></"
                        + "body>");
            }
        } catch (Exception e) {
        }
    }

	private boolean netIsAvailable() {

		try {
			final URL url = new URL("www.google.com");
			final URLConnection conn = url.openConnection();
			conn.connect();
			conn.getInputStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
    
    /**
     * Issues a GET to a fixed host and counts opening the response stream as success. An
     * unresolved host and any other I/O failure both yield false, including an HTTP error status
     * that makes getInputStream throw. Only the connect phase is bounded, at 3000 ms.
     */
    private static boolean isInternetAvailable() {
        try {
            final URL url = new URL("http://www.google.com");
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.getInputStream().close();
            conn.disconnect();
            return true;
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

}
