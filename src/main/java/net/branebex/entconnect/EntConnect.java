/*
 * Loads entconnect.properties from the working directory, then builds the window with a ColorPanel
 * and runs AntiHack.preload. It then starts the AntiHack helper server and a daemon Security
 * thread, and shows the window last. A listener that stops the server is added only when init
 * returns true.
 */
package net.branebex.entconnect;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;

/**
 * The main window. Starts the AntiHack helper server and the security scan; closing the window
 * stops the server, and the program ends.
 */
public class EntConnect extends JFrame {

    public EntConnect() {
        super("EntConnect");
        setSize(640, 480);
        // Closing disposes the window rather than exiting. Disposal fires windowClosed, which
        // stops the server, and the JVM then ends once no non-daemon thread is left.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void log(final String line) {
        System.out.println(line);
    }

    public static void report(final String problems) {
        // Each line of the report gets its own prefix. An empty string still prints one bare
        // "[Security] " line, since splitting it gives one empty part.
        for (final String line : problems.split("\n")) {
            System.out.println("[Security] " + line);
        }
    }

    public static void main(final String[] args) {
        Config.load(new File("entconnect.properties"));

        final EntConnect main = new EntConnect();
        main.setContentPane(new ColorPanel(main));
        main.pack();

        AntiHack.preload(main);

        final AntiHack antiHack = new AntiHack(main, new ECConnection());
        if (antiHack.init()) {
            main.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    antiHack.close();
                }
            });
        }

        // A daemon thread, so that the program ends once the window is closed.
        final Thread security = new Thread(new Security(main));
        security.setDaemon(true);
        security.start();

        main.setVisible(true);
    }
}
