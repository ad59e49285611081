package com.rendania.taskersqliteplugin;

import java.io.File;

public class Utils {
    public static boolean FileExists(String path) {
        return new File(path).exists();
    }

    //A file that the app can't both read and write is reached through su
    public static boolean FileRequiresRoot(String path) {
        File file = new File(path);
        // A path that doesn't exist also counts, since canRead is then false.
        return !(file.canRead() && file.canWrite());
    }
}
