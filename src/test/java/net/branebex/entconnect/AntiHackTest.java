/*
 * Tests AntiHack against a local HttpServer that plays the update server and the portal. The
 * server serves lgver.mix, publishes an MD5 taken from the field published, and records every
 * query sent to update_war3path.php. Each test writes settings that point both URLs at it, then
 * drives preload with a User thread that answers Swing dialogs and returns their titles in order.
 * The last test plays the helper program over a socket on AH_PORT.
 */
package net.branebex.entconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AntiHackTest {
    /**
     * Dialog titles the tests expect, compared with the titles User records.
     */
    private static final String CHOOSER = "Select Warcraft III directory [AMH]";
    private static final String INSTALL = "Install AMH?";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Bytes served as lgver.mix; an install is checked against them byte for byte.
     */
    private final byte[] served = "lgver.mix as served".getBytes();
    /**
     * Read by the md5sum.php handler on every request, so a test can change it after startServer
     * to publish a sum that no longer matches served.
     */
    private String published;
    /**
     * Copy-on-write because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> portal = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private File war3;

    /**
     * Plays the user on a thread of its own: answers each dialog that shows with the next answer (a
     * folder to choose, or a JOptionPane value) and records its title; past the answers it cancels.
     */
    private static final class User extends Thread {
        final List<String> seen = new CopyOnWriteArrayList<String>();
        private final Object[] answers;

        User(final Object... answers) {
            this.answers = answers;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // Maps each dialog window to its answer, so a dialog that stays up gets the same
            // answer again and counts only once in seen.
            final Map<Window, Object> answered = new HashMap<Window, Object>();
            while (!isInterrupted()) {
                for (final Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        if (!answered.containsKey(window)) {
                            seen.add(((JDialog) window).getTitle());
                            // The nth new dialog takes the nth answer. With answers (empty,
                            // OK_OPTION, war3), the first chooser gets empty, the message gets OK
                            // and the second chooser gets war3. Any fourth dialog would get
                            // CANCEL_OPTION.
                            answered.put(window, seen.size() <= answers.length ? answers[seen.size() - 1] : JOptionPane.CANCEL_OPTION);
                        }
                        // Answered until it hides: a JOptionPane clears its value once it is shown.
                        final Component content = ((JDialog) window).getContentPane().getComponent(0);
                        final Object answer = answered.get(window);
                        // Sent through invokeLater because Swing components are to be touched on
                        // the event dispatch thread. The answer is sent again every 50 ms while
                        // the dialog is showing.
                        SwingUtilities.invokeLater(() -> answer(content, answer));
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }

        /**
         * A JOptionPane takes the answer as its value, which closes its dialog. A chooser approves
         * a File answer and is cancelled by anything else, CANCEL_OPTION included.
         */
        private static void answer(final Component content, final Object answer) {
            if (content instanceof JOptionPane) {
                ((JOptionPane) content).setValue(answer);
            } else if (answer instanceof File) {
                ((JFileChooser) content).setSelectedFile((File) answer);
                ((JFileChooser) content).approveSelection();
            } else {
                ((JFileChooser) content).cancelSelection();
            }
        }
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed again and only the number is
     * returned.
     */
    static int freePort() throws IOException {
        final ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static String md5(final byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads to 32 hex digits.
        // A digest whose first byte is 0x00 therefore still gives 32 digits beginning with 00.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * The exact body length is declared, then closing the exchange ends the response.
     */
    private static void send(final HttpExchange exchange, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void startServer() throws Exception {
        // Computed before any test changes published, so by default the served bytes match the
        // published sum.
        published = md5(served);
        // Port 0 picks a free port, which configure reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/lgver.mix", exchange -> send(exchange, served));
        server.createContext("/md5sum.php", exchange -> send(exchange, (published + "\n").getBytes()));
        server.createContext("/connect/update_war3path.php", exchange -> {
            portal.add(exchange.getRequestURI().getRawQuery());
            send(exchange, new byte[0]);
        });
        server.start();
        war3 = folder.newFolder("war3");
        // An empty war3.exe makes war3 a game folder. The tests that point war3path at
        // war3/missing, or choose the empty folder, expect the chooser to show instead.
        new File(war3, "war3.exe").createNewFile();
        configure(war3);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * newFile gives a fresh file on each call, so a test can configure again with another
     * war3path.
     */
    private void configure(final File war3path) throws IOException {
        final File settings = folder.newFile();
        final String url = "http://localhost:" + server.getAddress().getPort();
        Files.write(settings.toPath(), Arrays.asList("war3path=" + war3path, "sessionkey=key", "username=name",
                "updateurl=" + url, "portalurl=" + url));
        Config.load(settings);
    }

    /**
     * Runs preload on the test thread and interrupts the User whatever happens. It returns the
     * titles in List.toString form, so tests compare them with Arrays.asList(...).toString().
     */
    private static String preload(final User user) {
        final EntConnect main = new EntConnect();
        try {
            AntiHack.preload(main);
        } finally {
            user.interrupt();
        }
        return user.seen.toString();
    }

    @Test(timeout = 30000)
    public void chooserRepeatsUntilGameFolderAndSendsEachChoiceToPortal() throws Exception {
        configure(new File(war3, "missing"));
        final File lgver = new File(war3, "lgver.mix");
        Files.write(lgver.toPath(), served);
        final File empty = folder.newFolder("empty");

        // The installed lgver.mix matches the published sum: no install dialog follows the chooser.
        assertEquals(Arrays.asList(CHOOSER, "Message", CHOOSER).toString(),
                preload(new User(empty, JOptionPane.OK_OPTION, war3)));
        // Both choices reach the portal, the empty folder too, each path encoded as ISO-8859-1 and
        // followed by the key and name from configure.
        assertEquals(Arrays.asList(
                "war3path=" + URLEncoder.encode(empty.getAbsolutePath(), "ISO-8859-1") + "&sessionkey=key&username=name",
                "war3path=" + URLEncoder.encode(war3.getAbsolutePath(), "ISO-8859-1") + "&sessionkey=key&username=name"), portal);
    }

    @Test(timeout = 30000)
    public void cancelledChooserWarnsAndInstallsNothing() throws Exception {
        configure(new File(war3, "missing"));
        // With no answers every dialog gets CANCEL_OPTION: the chooser is cancelled, and the
        // warning titled Message is closed the same way.
        assertEquals(Arrays.asList(CHOOSER, "Message").toString(), preload(new User()));
        assertTrue(portal.isEmpty());
        assertFalse(new File(war3, "lgver.mix").exists());
    }

    @Test(timeout = 30000)
    public void missingLgverIsInstalledOnOk() throws Exception {
        // war3 holds war3.exe but no lgver.mix, so the install question is the only dialog, and OK
        // downloads the served bytes.
        assertEquals(Arrays.asList(INSTALL).toString(), preload(new User(JOptionPane.OK_OPTION)));
        assertArrayEquals(served, Files.readAllBytes(new File(war3, "lgver.mix").toPath()));
    }

    @Test(timeout = 30000)
    public void downloadNotMatchingPublishedSumIsNotInstalled() throws Exception {
        // The handler now publishes this sum while lgver.mix still serves the old bytes, so the
        // download fails the comparison.
        published = md5("another file".getBytes());
        assertEquals(Arrays.asList(INSTALL).toString(), preload(new User(JOptionPane.OK_OPTION)));
        assertFalse(new File(war3, "lgver.mix").exists());
    }

    @Test
    public void md5sumKeepsLeadingZeroDigits() throws Exception {
        // Counts up to the first decimal string whose MD5 starts with a zero byte. Its sum then
        // starts with 00, which a formatter that drops leading zeros would lose. On average this
        // takes about 256 tries.
        int i = 0;
        while (MessageDigest.getInstance("MD5").digest(String.valueOf(i).getBytes())[0] != 0) {
            i++;
        }
        final File file = folder.newFile();
        Files.write(file.toPath(), String.valueOf(i).getBytes());
        assertEquals(md5(String.valueOf(i).getBytes()), AntiHack.md5sum(new EntConnect(), file));
    }

    /**
     * Plays a helper: sends the version, reads length bytes of ping data, sends the answer and ends
     * its output, then waits for the server to close the connection.
     */
    private static byte[] helper(final int version, final int length, final byte[] answer) throws IOException {
        // Connects to AH_PORT, so init must already have bound it.
        final Socket helper = new Socket("localhost", AntiHack.AH_PORT);
        try {
            new DataOutputStream(helper.getOutputStream()).writeInt(version);
            final byte[] received = new byte[length];
            new DataInputStream(helper.getInputStream()).readFully(received);
            helper.getOutputStream().write(answer);
            helper.shutdownOutput();
            // Reading -1 shows the server closed its side after taking the answer.
            assertEquals(-1, helper.getInputStream().read());
            return received;
        } finally {
            helper.close();
        }
    }

    @Test(timeout = 20000)
    public void helperGetsPingAndOnlyAFullAnswerIsHandedOutOnce() throws Exception {
        // A fresh free port is set on the static field before init binds it.
        AntiHack.AH_PORT = freePort();
        final EntConnect main = new EntConnect();
        final AntiHack antiHack = new AntiHack(main, new ECConnection());
        assertTrue(antiHack.init());
        try {
            // A second AntiHack on the same port is expected to fail init while the first holds
            // it.
            assertFalse(new AntiHack(main, new ECConnection()).init());

            // With no ping pending the connection is just closed, and the server goes on serving.
            helper(1, 0, new byte[0]);

            final byte[] data = "challenge".getBytes();
            antiHack.ping(data);
            // A short answer is not handed out, and the ping stays pending.
            assertArrayEquals(data, helper(2, data.length, new byte[10]));
            assertNull(antiHack.pong());

            // Here a 32-byte answer counts as full, where 10 bytes did not.
            final byte[] answer = new byte[32];
            Arrays.fill(answer, (byte) 7);
            assertArrayEquals(data, helper(3, data.length, answer));
            assertArrayEquals(answer, antiHack.pong());
            // The answer is handed out once, then pong gives null again.
            assertNull(antiHack.pong());
            // Reports the version the last helper sent, 3 here.
            assertEquals(3, antiHack.version());
        } finally {
            antiHack.close();
        }
    }
}
