package info.selvitia.android;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage. Directories ending with "/" are meant to be followed by
 * a file name directly; the others by "/" and a file name.
 */
public class AppPaths {
    public static String rootDir = Environment.getExternalStorageDirectory() + "/MeloDyTalk";
    public static String avatarDir = rootDir + "/avatars";
    public static String imageDir = rootDir + "/images/";
    public static String logsDir = rootDir + "/logs";
    public static String storageDir = rootDir + "/storage";
    public static String archiveDir = rootDir + "/archive/";

    static {
        // AvatarLoader creates avatarDir with mkdir, which needs rootDir to exist.
        new File(avatarDir).mkdirs();
    }
}
