/*
 * Gives each test a started device with the game activity in front and a local service host on
 * port 18089, launched as a separate Java process and reused while it lives. A reader thread
 * copies the host's output into serverLog; tests note the log's length before acting and then
 * search past that mark with serverSays, while waitFor polls any condition until a deadline.
 */
package com.tallaria.ageofkings;

import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import engine.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app on the host's device against the stand-in server, which it starts once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static Process server;
    /**
     * A StringBuffer, because the reader thread appends while the tests read.
     */
    static final StringBuffer serverLog = new StringBuffer();
    /**
     * Counter that keeps the names from login unique within one run.
     */
    private static int users;
    protected Device device;
    protected UnityAndroid game;

    @Before
    public void startApp() throws Exception {
        startServer();
        device = Device.start();
        game = (UnityAndroid) device.front();
    }

    protected static void startServer() throws Exception {
        if (server != null && server.isAlive()) return;
        // Only text printed after this point counts, so an earlier run's listening line cannot end
        // the wait.
        int seen = serverLog.length();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ServiceHost.java", "18089").redirectErrorStream(true).start();
        // A fixed copy for the lambdas, since a later start may replace the static field.
        final Process started = server;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) serverLog.append(line).append('\n');
            } catch (Exception e) {
                // the server has stopped
            }
        });
        // Daemon, so the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        waitFor(() -> serverLog.indexOf("listening", seen) >= 0, 60000);
    }

    protected static void stopServer() throws Exception {
        server.destroy();
        // Waiting for the exit makes the next startServer see the process as dead and start a new
        // one.
        server.waitFor();
    }

    protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that turns true in time passes;
        // otherwise it polls every 20 ms.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * Waits for the server to print text after the first `from` characters of its log.
     */
    protected static void serverSays(int from, String text) throws Exception {
        try {
            waitFor(() -> serverLog.indexOf(text, from) >= 0, 5000);
        } catch (AssertionError e) {
            throw new AssertionError("server did not say " + text + " in:\n" + serverLog.substring(from));
        }
    }

    protected void play(String... lines) throws Exception {
        for (String line : lines) device.play(line);
    }

    protected static boolean unityGot(String text) {
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) if (message.contains(text)) return true;
        }
        return false;
    }

    /**
     * InitSdk, a new account registered on the login screen, and its login.
     */
    protected String login() throws Exception {
        // E.g. a clock ending in 123456 and a counter of 0 give 79991234560.
        String user = "7999" + (System.currentTimeMillis() % 1000000) + (users++);
        play("InitSdk 1001 key false url", "click btn_login_register", "type ed_register_user " + user,
                "type ed_register_lock secret1", "type ed_register_code 1234", "click ed_register_ok", "type ed_login_user " + user,
                "type ed_login_pwd secret1", "click btn_login");
        assertTrue(unityGot("login_success"));
        return user;
    }
}
