package info.selvitia.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends every uncaught exception to AppPaths.logsDir/crash.txt, then hands it to the handler
 * that was there before, so the process still ends as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // each screen installs one: keep the original handler, not a chain of these
        previous = handler instanceof CrashHandler ? ((CrashHandler) handler).previous : handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        new File(AppPaths.logsDir).mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(AppPaths.logsDir + "/crash.txt", true))) {
            out.println(new Date() + " " + thread.getName());
            error.printStackTrace(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (previous != null)
            previous.uncaughtException(thread, error);
    }
}
