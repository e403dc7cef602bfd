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
        for (String line : Files.readAllLines(Paths.get(System.getProperty("lines", "example.lines")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                device.play(line);
            } catch (Exception e) {
                System.out.println("[device] the line failed: " + e);
            }
        }
    }
}
