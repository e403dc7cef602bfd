package engine;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the game engine's start: runs the app under Robolectric and plays the lines of the
 * file named by -Dlines (default example.lines), one game script call or touch per line.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineHost {
    @Test
    public void play() throws Exception {
        Device device = Device.start();
        // Tells of a line that ends the app's process (Quit's System.exit); gone when the file ends. The
        // pause lets the test runner's output thread, which flushes every 100 ms, pass the line on.
        Thread ended = new Thread(() -> {
            System.out.println("[device] the app ended its process");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // the process ends anyway
            }
        });
        Runtime.getRuntime().addShutdownHook(ended);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("lines", "example.lines")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                device.play(line);
            } catch (Exception e) {
                System.out.println("[device] the line failed: " + e);
            }
        }
        Runtime.getRuntime().removeShutdownHook(ended);
    }
}
