/*
 * Runs EntConnect.main end to end with System.out captured, and waits for the Security thread to
 * report the planted x.mix. It then checks that AntiHack reported the failed md5sum comparison and
 * that the helper server accepts connections. Last it closes the window and waits until
 * connections are refused, then checks that the window was disposed.
 */
package net.branebex.entconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntConnectTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 30000)
    public void startOpensWindowServesHelperAndReportsScanUntilClosed() throws Exception {
        final File war3 = folder.getRoot();
        for (final String name : new String[] {"war3.exe", "lgver.mix", "x.mix"}) {
            new File(war3, name).createNewFile();
        }
        // The update server is unreachable, so the existing lgver.mix is kept and no dialog shows.
        Files.write(new File("entconnect.properties").toPath(),
                Arrays.asList("war3path=" + war3, "updateurl=http://localhost:" + AntiHackTest.freePort()));
        AntiHack.AH_PORT = AntiHackTest.freePort();

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // Autoflush, so each println reaches the buffer while the loop polls it. System.out is
        // restored in finally even if main throws.
        System.setOut(new PrintStream(output, true));
        try {
            EntConnect.main(new String[0]);
            // Polls until the scan line appears; only the test timeout ends a run where it never
            // does.
            while (!output.toString().contains("[Security] Found bad file: " + new File(war3, "x.mix"))) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(stdout);
        }
        assertTrue(output.toString(), output.toString().contains("[AntiHack] Failed to compare md5sum"));

        EntConnect main = null;
        for (final Frame frame : Frame.getFrames()) {
            if (frame instanceof EntConnect && frame.isShowing()) {
                main = (EntConnect) frame;
            }
        }
        assertTrue(main.getContentPane() instanceof ColorPanel);
        // A connection that succeeds shows the helper server is listening.
        new Socket("localhost", AntiHack.AH_PORT).close();

        // WINDOW_CLOSING leads to disposal and so to windowClosed, which stops the server. The
        // loop ends on the first refused connection.
        main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
        while (true) {
            try {
                new Socket("localhost", AntiHack.AH_PORT).close();
                Thread.sleep(100);
            } catch (ConnectException closed) {
                break;
            }
        }
        assertFalse(main.isDisplayable());
    }
}
