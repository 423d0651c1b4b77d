/*
 * Runs a background loop that, every two minutes, looks for the game install folder, the running
 * process list and certain files, and passes any findings to EntConnect.report. check first
 * guesses the install folder from fixed paths, then the configured "war3path", then a Wine path
 * when not on Windows. A war3.exe path seen in the process list can replace that guess if its
 * parent folder exists. Findings build up as newline-terminated lines, and an empty string means
 * nothing was found.
 */
package net.branebex.entconnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Security implements Runnable {
    
    /**
     * Lower-case fragments matched with contains, so "cheat" also matches a token such as
     * "mycheat.exe"; each token is lower-cased before the test.
     */
    private static String[] badProcesses = new String[] {
        "manabars",
        "garenauniversal",
        "gumh",
        "wumh",
        "dpnet",
        "whack",
        "xenon",
        "dream",
        "phack",
        "guai",
        "funs",
        "cheat",
        "fhack",
        "yhack",
    };
    
    EntConnect main;
    
    public Security(EntConnect main) {
        this.main = main;
    }
   
    /**
     * Meant to run on its own thread; it reports only when check returns non-empty text.
     */
    public void run() {
        while (true) {
            String problems = check();
            if (!problems.isEmpty()) {
                EntConnect.report(problems);
            }
            try {
                // Two minutes between scans. An interrupt is swallowed, so this loop never exits.
                Thread.sleep(2 * 60 * 1000);
            } catch (InterruptedException ex) {}
        }
    }
    
    /**
     * Failures to start or read the process list become lines in the returned text instead of
     * exceptions, so the file scan still runs afterwards.
     */
    public String check() {
        String problems = "";
        
        File file = new File("C:\\Program Files\\Warcraft III\\");
        if (!file.exists()) {
            file = new File("C:\\Program Files (x86)\\Warcraft III\\");
        }
        if (!file.exists()) {
            file = new File(Config.getString("war3path", "C:\\Program Files\\Warcraft III"));
        }
        // The Wine path is tried only after both fixed paths and the configured path are missing.
        if (!file.exists() && !isWindows()) {
            file = new File(new File(System.getProperty("user.home")), ".wine/drive_c/Program Files/Warcraft III/");
        }
        
        // process stays null if exec throws, which skips the listing step below.
        Process process = null;
        if (isWindows()) {
            try {
                process = Runtime.getRuntime().exec(new String[] {
                    "wmic",
                    "process",
                    "get",
                    "description,executablepath"
                });
            } catch (IOException ioe) {
                problems += "Failed to execute wmic: " + ioe.getLocalizedMessage() + "\n";
            }
        } else {
            try {
                process = Runtime.getRuntime().exec(new String[] {
                    "ps",
                    "aux"
                });
            } catch (IOException ioe) {
                problems += "Failed to execute ps -aux: " + ioe.getLocalizedMessage() + "\n";
            }
        }
        if (process != null) {
            // Only process info if we opened it.
            try {
                // wmic ends its listing only once its standard input is closed.
                process.getOutputStream().close();
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                // Character offset of the path column, taken from the header line
                // ("executablepath" for wmic, "command" for ps). For example, the header
                // "Description  ExecutablePath" gives 13. After that, a war3.exe token takes the
                // rest of its line from that offset, so a path with spaces stays whole.
                int commandIndex = -1;
                while ((line = in.readLine()) != null) {
                    String[] parts = line.split("\\s+");
                    for (int i = 0; i < parts.length; i++) {
                        if (commandIndex == -1 &&
                            (parts[i].equalsIgnoreCase("command") || 
                             parts[i].equalsIgnoreCase("executablepath"))) {
                            commandIndex = line.indexOf(parts[i]);
                        } else if (parts[i].contains("war3.exe") && 
                                   ((parts[i].contains("/") || parts[i].contains("\\")))) {
                            String fileString = parts[i];
                            if (commandIndex != -1) {
                                fileString = line.substring(commandIndex);
                            }
                            File testFile = new File(fileString).getParentFile();
                            // A Windows path listed under Wine has no parent on other systems.
                            if (testFile != null && testFile.exists()) {
                                file = testFile;
                            }
                        } else {
                            String lower = parts[i].toLowerCase();
                            for (int j = 0; j < badProcesses.length; j++) {
                                // A token that matches several names is reported once.
                                if (lower.contains(badProcesses[j])) {
                                    problems += "Detected bad process: " + lower + "\n";
                                    break;
                                }
                            }
                        }
                    }
                }
                in.close();
            } catch (IOException ioe) {
                problems += "Failed to read input from process list: " + ioe.getLocalizedMessage() + "\n";
            } finally {
                // Ends the process if it still runs.
                process.destroy();
            }
        }
        
        // The file scan runs only if the final guess of the install folder exists.
        if (file.exists()) {
            ArrayList<File> badFiles = new ArrayList<File>();
            // One full walk of the tree per extension, so all .flt hits are listed before the .mix
            // hits.
            scanRecursive(file, "flt", badFiles);
            scanRecursive(file, "mix", badFiles);
            for (File badFile : badFiles) {
                problems += "Found bad file: " + badFile.getAbsolutePath() + "\n";
            }
        }
        
        return problems;
    }
    
    /**
     * Depth-first walk that adds matching files to the caller's list. listFiles returns null for
     * an unreadable folder, which is then skipped.
     */
    private static void scanRecursive(File dir, String extension, ArrayList<File> files) {
        File[] subFiles = dir.listFiles();
        if (subFiles == null) return;
        for (File file : subFiles) {
            if (file.isFile()) {
                // Reverb3.flt is accepted only under redist/miles. Anywhere else it is added by
                // the "flt" call.
                if (file.getName().equalsIgnoreCase("Reverb3.flt")) {
                    if (file.getParentFile() != null &&  file.getParentFile().getName().equalsIgnoreCase("miles")) {
                        File parent = file.getParentFile();
                        if (parent.getParentFile() != null && parent.getParentFile().getName().equalsIgnoreCase("redist")) {
                            continue;
                        }
                    }
                    // The "mix" pass never adds Reverb3.flt, so a stray copy is reported only
                    // once.
                    if (extension.equals("flt")) {
                        files.add(file);
                    }
                } else {
                    // lgver.mix is skipped only on an exact, case-sensitive name match. Other
                    // names are checked by extension in lower case, so "Map.MIX" counts as "mix".
                    if (file.getName().equals("lgver.mix")) continue;
                    if (file.getName().toLowerCase().endsWith("." + extension)) {
                        files.add(file);
                    }
                }
            } else if (file.isDirectory()) {
                scanRecursive(file, extension, files);
            }
        }
    }
    
    /**
     * Any os.name that contains "win" once lower-cased, such as "Windows 10", counts as Windows.
     */
    public static boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("win") >= 0)
            return true;
        return false;
    }
}
