package info.selvitia.android.Chats;

import info.selvitia.android.AppPaths;

/**
 * Folders that received media files are downloaded into.
 */
public class MediaFiles {
    public static class DownloadPaths {
        /** ends with "/": a file name follows directly */
        public static String audioDir = AppPaths.rootDir + "/audio/";
    }
}
