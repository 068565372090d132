package tw.dorranor.parkinfo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/server) for a test class unless one already answers, and
 * waits for the app's replies on the main looper.
 */
public final class StandInServer {
    public static final URI BASE = URI.create(System.getenv().getOrDefault("PARKINFO_SERVER", "http://127.0.0.1:18080"));

    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        if (answers()) {
            return;
        }
        Process process = new ProcessBuilder("python3", "stubs/server/server.py").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket(BASE.getHost(), BASE.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
