/*
 * Stand-in for the libsuperuser root-shell library, which no package registry serves: only the
 * member that the plug-in calls. It really asks the system's su for a root shell.
 */
package eu.chainfire.libsuperuser;

import java.io.File;
import java.util.Scanner;

public class Shell {
    public static class SU {
        //True only when su runs a command as uid 0
        public static boolean available() {
            try {
                Process process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
                String answer = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
                return process.waitFor() == 0 && answer.contains("uid=0");
            } catch (Exception e) {
                return false;
            }
        }
    }
}
