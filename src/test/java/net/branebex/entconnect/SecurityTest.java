/*
 * Runs Security.check on a folder of planted files while one process with a suspicious name is
 * running, and checks that each expected line appears exactly once. It also checks that the files
 * expected to pass are named nowhere in the report.
 */
package net.branebex.entconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checkNamesEachBadProcessAndFileOnce() throws Exception {
        final File war3 = folder.newFolder("war3");
        // The test expects remix.txt, lgver.mix and the Reverb3.flt under redist/miles to pass. It
        // expects Reverb3.flt at the top, sub/hack.flt and x.mix to be reported.
        for (final String name : new String[] {"remix.txt", "Reverb3.flt", "sub/hack.flt", "x.mix", "lgver.mix", "redist/miles/Reverb3.flt"}) {
            final File file = new File(war3, name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        final File settings = folder.newFile("entconnect.properties");
        Files.write(settings.toPath(), Collections.singletonList("war3path=" + war3));
        Config.load(settings);

        // A game listed with a Windows path, as under Wine, leaves the configured folder in use.
        final Process cheat = new ProcessBuilder("sh", "-c", "sleep 20", "fhack-cheat", "C:\\Games\\war3.exe").start();
        final String problems;
        try {
            problems = new Security(new EntConnect()).check();
        } finally {
            cheat.destroy();
        }
        for (final String line : new String[] {"Detected bad process: fhack-cheat", "Found bad file: " + new File(war3, "sub/hack.flt"),
                "Found bad file: " + new File(war3, "Reverb3.flt"), "Found bad file: " + new File(war3, "x.mix")}) {
            // A limit of -1 keeps trailing empty parts, so the part count minus one is the exact
            // number of times the line, newline included, occurs.
            assertEquals(problems, 1, problems.split(line + "\n", -1).length - 1);
        }
        assertFalse(problems, problems.contains("remix.txt"));
        assertFalse(problems, problems.contains("lgver.mix"));
        assertFalse(problems, problems.contains("miles"));
    }
}
