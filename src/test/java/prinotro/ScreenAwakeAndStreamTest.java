/*
 * Checks two behaviours through the shared harness: the Windows thread execution state that the
 * program requests while media plays, and playback of a stream address taken from the
 * prinotro.stream.url system property. The execution state is read back through ScreenAwake's own
 * Kernel32 binding. The stream test serves a local file over a throwaway HTTP server that exists
 * only for that test.
 */
package prinotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static prinotro.Harness.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.control.Label;
import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScreenAwakeAndStreamTest {

    /**
     * AWAKE is ASLEEP_ALLOWED with its two lowest bits added. The program is expected to request
     * AWAKE while playing and to fall back to ASLEEP_ALLOWED otherwise.
     */
    static final int AWAKE = 0x80000003, ASLEEP_ALLOWED = 0x80000000;

    @BeforeAll
    static void startProgram() throws Exception {
        start();
    }

    /** The execution state last handed to kernel32, read on the FX thread by setting it and putting it back. */
    private static int state() {
        // SetThreadExecutionState returns the previous state, so passing 0 reads it, and the
        // second call restores it so the read leaves the program's request unchanged.
        int state = ScreenAwake.Kernel32.INSTANCE.SetThreadExecutionState(0);
        ScreenAwake.Kernel32.INSTANCE.SetThreadExecutionState(state);
        return state;
    }

    @Test
    void screenStaysAwakeWhilePlayingAndMaySleepAfterPauseOrAtTheEndOfAFolder() throws Exception {
        Path folder = folder("long.mp4", "a.mp4", "b.mp4");
        menu("Open Folder");
        choose(folder.toString());
        waitFor(() -> source().endsWith("a.mp4") && player().getStatus() == MediaPlayer.Status.PLAYING);
        waitFor(() -> state() == AWAKE);
        press("btnPause");
        waitFor(() -> state() == ASLEEP_ALLOWED);
        press("btnPlay");
        waitFor(() -> state() == AWAKE);
        // Stop on a.mp4 moves on to b.mp4, which must play and keep the screen awake. Stop on the
        // last item leaves nothing playing.
        menu("Stop");
        waitFor(() -> source().endsWith("b.mp4") && player().getStatus() == MediaPlayer.Status.PLAYING && state() == AWAKE);
        menu("Stop");
        waitFor(() -> state() == ASLEEP_ALLOWED);
    }

    @Test
    void streamPlaysTheConfiguredAddressInTheMainWindowLooping() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] video = Files.readAllBytes(media("long.mp4").toPath());
        server.createContext("/clip.mp4", exchange -> {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            // A HEAD reply carries the length in a header and has no body, which
            // sendResponseHeaders signals with -1.
            if (head) exchange.getResponseHeaders().add("Content-Length", "" + video.length);
            exchange.sendResponseHeaders(200, head ? -1 : video.length);
            if (!head) exchange.getResponseBody().write(video);
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
        // The property is set before Stream is chosen so that the program finds this address.
        System.setProperty("prinotro.stream.url", address);
        try {
            menu("Stream");
            waitFor(() -> address.equals(source()) && player().getStatus() == MediaPlayer.Status.PLAYING);
            // The end-time label must read 00:15 and the current-time label must have moved off
            // 00:00.
            waitFor(() -> "00:15".equals(((Label) node("endtime")).getText()) && !"00:00".equals(((Label) node("current")).getText()));
            // An INDEFINITE cycle count is what makes the stream loop.
            assertEquals(MediaPlayer.INDEFINITE, (int) fx(() -> player().getCycleCount()));
        } finally {
            // stop(0) closes the server without waiting for open exchanges, and it runs even when
            // a wait above fails.
            server.stop(0);
        }
    }
}
