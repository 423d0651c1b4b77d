/*
 * Keeps the settings in one static Properties table that every class reads through getString.
 * Before load has run, every lookup returns its caller's default.
 */
package net.branebex.entconnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings, read from a Java properties file. A missing key or file gives the default.
 */
public class Config {
    private static final Properties properties = new Properties();

    public static void load(final File file) {
        // The table is cleared first, so a second load, as each test does, drops every key of the
        // earlier file instead of mixing the two.
        properties.clear();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException ioe) {
            System.out.println("[Config] Could not read settings, using defaults: " + ioe.getLocalizedMessage());
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    }

    public static String getString(final String key, final String def) {
        return properties.getProperty(key, def);
    }
}
