/*
 * Installs a Warcraft III helper file and relays byte exchanges between this client and a local
 * helper process over TCP. The static preload finds the game folder (the config value, two default
 * paths, then a folder chooser) and reports a chosen folder to the portal. It then compares the
 * installed lgver.mix MD5 with the published one and, on a mismatch, downloads, checks and copies
 * the new file. An instance works once init binds AH_PORT and starts run on a new thread: ping
 * stores a challenge, run sends it to the next local connection and keeps the 32-byte reply, and
 * pong hands that reply out once.
 */
package net.branebex.entconnect;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class AntiHack implements Runnable {
    /**
     * Port the local helper connects to; ServerSocket(port) binds every interface, which is why
     * run checks the peer address.
     */
    public static int AH_PORT = 9412;

    EntConnect main;
    ECConnection connection;
    ServerSocket server;
    /**
     * Set from the first int sent by each accepted connection, even one that gets no challenge.
     */
    int    version;
    /**
     * Challenge stored by ping and cleared by run once a reply for it has arrived.
     */
    byte[] lastData;
    /**
     * Reply waiting for pong; null when nothing is waiting.
     */
    byte[] lastResponse;

    public AntiHack(final EntConnect main, final ECConnection connection) {
        this.main       = main;
        this.connection = connection;
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex digits, or null when MD5 is unavailable or the
     * file can't be read; errors are only logged.
     */
    public static String md5sum(final EntConnect main, final File file) {
        final MessageDigest digest;
        String output = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            main.log("[AntiHack] md5sum failure: " + nsae.getLocalizedMessage());
            return null;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read = 0;
            while( (read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            // Signum 1 makes the digest unsigned, but toString drops leading zero digits, e.g. a
            // digest whose first byte is 0x0A yields only 31 digits, so the loop pads it back to
            // 32.
            output = new BigInteger(1, digest.digest()).toString(16);
            while (output.length() < 32) {
                output = "0" + output;
            }
        } catch (IOException e) {
            main.log("[AntiHack] md5sum failure: " + e.getLocalizedMessage());
            // ignored if failure
        }
        finally {
            if( is != null ) {
                try {
                    is.close();
                } catch (IOException e) {
                    // suppress exceptions
                }
            }
        }
        return output;
    }

    /**
     * FileOutputStream truncates an existing destination before the channel copy; failures
     * propagate as IOException so preload can try the elevated copy instead.
     */
    public static void copyFile(final File sourceFile, final File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    /**
     * With a file, the body is streamed into it and an empty string is returned; with null, the
     * body is returned as a String decoded chunk by chunk with the platform charset.
     */
    public static String wget(final File file, final URL url) throws IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        String str = "";
        try {
            in = new BufferedInputStream(url.openStream());
            if (file != null) {
                fout = new FileOutputStream(file);
            }
            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                if( fout != null ) {
                    fout.write(data, 0, count);
                } else {
                    str += new String(data, 0, count);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
        return str;
    }

    /**
     * Blocks on Swing dialogs; it returns early without changing lgver.mix when the temp file
     * can't be created or the download fails its checksum.
     */
    public static void preload(final EntConnect main) {
        File wc3 = new File(Config.getString("war3path", "C:\\Program Files\\Warcraft III"));
        if (!wc3.exists() || !new File(wc3, "war3.exe").exists()) {
            // Try default path...
            wc3 = new File("C:\\Program Files\\Warcraft III");
            if (!wc3.exists() || !new File(wc3, "war3.exe").exists()) {
                // Try default path... (x86)
                wc3 = new File("C:\\Program Files (x86)\\Warcraft III");
                boolean first = true;
                // Loops until the chosen folder holds war3.exe; cancelling the chooser breaks out
                // and leads to the warning at the end, and each retry first shows an error and
                // opens on the last selection.
                while (!wc3.exists() || !new File(wc3, "war3.exe").exists()) {

                    JFileChooser chooser = null;

                    if( first ) {
                        chooser = new JFileChooser();
                        first = false;
                    } else {
                        JOptionPane.showMessageDialog(null, "Error: the selected folder either doesn't exist or is not the Warcraft III directory.");
                        chooser = new JFileChooser(wc3);
                    }

                    chooser.setDialogTitle("Select Warcraft III directory [AMH]");
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setAcceptAllFileFilterUsed(false);
                    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                        break;
                    }
                    wc3 = chooser.getSelectedFile();

                    // Reports the chosen folder to the portal with the session key and user name,
                    // URL-encoded; the reply is discarded and a failure is only logged.
                    try {
                        final URL url = new URL(Config.getString("portalurl", "https://portal.example") + "/connect/update_war3path.php?war3path=" +
                                       URLEncoder.encode(wc3.getAbsolutePath(), "ISO-8859-1") +
                                       "&sessionkey=" + URLEncoder.encode(Config.getString("sessionkey", ""), "ISO-8859-1") +
                                       "&username=" + URLEncoder.encode(Config.getString("username", ""), "ISO-8859-1"));
                        wget(null, url);
                    } catch (Exception e) {
                        main.log("[AntiHack] Error while updating Warcraft III remote settings: " + e.getLocalizedMessage());
                    }
                }
            }
        }

        if (wc3.exists() && new File(wc3, "war3.exe").exists()) {

            File lgver = new File(wc3, "lgver.mix");

            // A missing lgver.mix always leads to the install prompt.
            boolean update = true;
            if (lgver.exists()) {
                // the file is not absent.
                // Does it need updating?

                String md5sum = md5sum(main, lgver);
                main.log("[AntiHack] Computed md5sum(" + lgver.getAbsolutePath() + "): " + md5sum);

                try {
                    final URL urllgver = new URL(Config.getString("updateurl", "https://updates.example") + "/md5sum.php");
                    // A null local sum or any mismatch with the published checksum leaves update
                    // true.
                    if( md5sum != null && md5sum.equals(wget(null, urllgver).trim()) ) {
                        update = false;
                    }
                } catch (Exception urle) {
                    main.log("[AntiHack] Failed to compare md5sum: " + urle.getLocalizedMessage());
                    // If the published checksum can't be fetched, the installed file is kept and
                    // no prompt appears.
                    update = false; // fallback.
                }
            }

            if (update) {
                int result = JOptionPane.showConfirmDialog(null, "You either do not have AMH installed or have an old version.\n" +
                        "Press OK to install the new version.\n" +
                        "This will download the lgver.mix file to your Warcraft III installation.", "Install AMH?", JOptionPane.OK_CANCEL_OPTION);
                if (result == JOptionPane.OK_OPTION) {
                    // Write temporarily
                    File target = null;
                    try {
                        // The download goes to a temp file first, so the game folder is touched
                        // only after the checksum matches.
                        target = File.createTempFile("lgver.mix", null);
                    } catch (IOException ioe) {
                        main.log("[AntiHack] Could not create temporary file: " + ioe.getLocalizedMessage());
                        return;
                    }

                    String expectedMd5sum = null;
                    try {
                        final URL url = new URL(Config.getString("updateurl", "https://updates.example") + "/lgver.mix");
                        wget(target, url);
                        expectedMd5sum = wget(null, new URL(Config.getString("updateurl", "https://updates.example") + "/md5sum.php")).trim();
                    } catch (Exception e) {
                        main.log("[AntiHack] Error during wget lgver.mix: " + e.getLocalizedMessage());
                    }

                    // Only install a download that matches the published md5sum
                    final String downloadedMd5sum = md5sum(main, target);
                    // equalsIgnoreCase returns false for a null expected sum, so a failed checksum
                    // fetch also aborts and deletes the temp file.
                    if (downloadedMd5sum == null || !downloadedMd5sum.equalsIgnoreCase(expectedMd5sum)) {
                        main.log("[AntiHack] Downloaded lgver.mix does not match the published md5sum; not installing.");
                        target.delete();
                        return;
                    }

                    // Try to copy normal
                    boolean normalCopySuccess = false;
                    try {
                        copyFile(target, lgver);
                        normalCopySuccess = true;
                    } catch (IOException ioe) {
                        main.log("[AntiHack] Warning: failed to copy normal: " + ioe.getLocalizedMessage());
                    }
                    // Run admin command to copy file
                    if ( !normalCopySuccess ) {
                        try {
                            // Falls back to runas as Administrator running a cmd copy with both
                            // paths quoted; exec does not wait, so the copy's outcome is not
                            // observed here.
                            Runtime.getRuntime().exec(new String[] {"runas", "/profile", "/user:Administrator", "cmd.exe /c copy \""
                                    + target.getAbsolutePath() + "\" \"" + lgver.getAbsolutePath() + "\""});
                        } catch (IOException ioe) {
                            main.log("[AntiHack] Error while copying file via cmd: " + ioe.getLocalizedMessage());
                            return;
                        }
                    }
                }
            }
        } else {
            JOptionPane.showMessageDialog(null, "Warning: failed to initialize AMH since Warcraft III directory does not exist!");
        }

    }

    /**
     * Returns false when the port can't be bound, e.g. when another process already holds 9412;
     * otherwise the accept loop runs on its own thread until close.
     */
    public boolean init() {
        try {
            server = new ServerSocket(AH_PORT);
        } catch(IOException ioe) {
            main.log("[AntiHack] Error while establishing server socket: " + ioe.getLocalizedMessage());
            return false;
        }

        new Thread(this).start();
        return true;
    }

    public void close() {
        try {
            // Closing the socket makes the blocked accept throw, and run's loop then sees isClosed
            // and ends.
            server.close();
        } catch( IOException ioe ) {
            // ignore
        }
    }

    public void ping(final byte[] data) {
        synchronized( this ) {
            // Replaces any unanswered challenge, so only the newest one is sent.
            this.lastData = data;
        }
    }

    public int version() {
        return this.version;
    }

    /**
     * Each reply is returned once; later calls return null until run stores another.
     */
    public byte[] pong() {
        if( lastResponse == null ) {
            return null;
        }

        final byte[] ret;
        synchronized( this ) {
            ret = lastResponse;
            lastResponse = null;
        }
        return ret;
    }

    @Override
    public void run() {
        while( server.isClosed() == false ) {
            Socket socket = null;
            try {
                socket = server.accept();

                // Only accept connections from the local machine; a link-local address may be
                // another host on the same link.
                if( !socket.getInetAddress().isAnyLocalAddress() && !socket.getInetAddress().isLoopbackAddress() ) {
                    continue;
                }

                final DataInputStream in = new DataInputStream(socket.getInputStream());
                final DataOutputStream out = new DataOutputStream(socket.getOutputStream());

                // Version
                this.version = in.readInt();

                // Writing; with no ping pending there is nothing to exchange.
                final byte[] data = lastData;
                // A helper that connects while no ping is pending has its version recorded and its
                // socket closed with nothing exchanged.
                if( data == null ) {
                    continue;
                }
                // The challenge goes out raw, with no length prefix.
                out.write(data);

                // Reading, outside the lock so that a stalled helper blocks no ping() or pong().
                // Blocks until all 32 bytes arrive; a shorter stream throws EOFException and
                // nothing is handed out.
                final byte[] response = new byte[32];
                in.readFully(response);
                synchronized( this ) {
                    lastResponse = response;

                    // Clears the ping so each one is sent to only one connection; a later ping
                    // that came in meanwhile stays pending.
                    if( lastData == data ) {
                        lastData = null;
                    }
                }

            } catch( IOException ioe ) {
                // A failed accept, read or write is logged and the loop moves on to the next
                // connection; after close this path logs the final accept failure.
                main.log("[AntiHack] Error while accepting connection: " + ioe.getLocalizedMessage());
            } finally {
                if( socket != null ) {
                    try {
                        socket.close();
                    } catch( IOException ioe ) {
                        // ignore
                    }
                }
            }
        }
    }
}
