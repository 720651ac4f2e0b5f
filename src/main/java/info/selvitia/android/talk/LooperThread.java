/*
 * Runs an Android Looper on its own named thread, which the constructor starts. post and
 * postDelayed block the caller on a latch until run has created the Handler, then queue the
 * Runnable on this thread.
 */
package info.selvitia.android.talk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread {
    private volatile Handler handler = null;
    private CountDownLatch readyLatch = new CountDownLatch(1);

    public LooperThread(String name) {
        super();
        setName(name);
        start();
    }

    public void onMessage(Message msg) {
    }

    public void post(Runnable r) {
        postDelayed(r, 0);
    }

    public void postDelayed(Runnable r, long delay) {
        try {
            readyLatch.await();
            if (delay <= 0) {
                handler.post(r);
            } else {
                handler.postDelayed(r, delay);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {
        // Looper.prepare must come before the Handler, because the Handler's no-argument
        // constructor binds to the current thread's Looper.
        Looper.prepare();
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        };
        readyLatch.countDown();
        Looper.loop();
    }
}
