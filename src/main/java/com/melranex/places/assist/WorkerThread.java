package com.melranex.places.assist;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs posted tasks one at a time on a single background thread. The thread starts on demand and
 * shuts down after 6 seconds without a new post.
 */
public class WorkerThread {
    private static final String TAG = "SingleThread";
    private static WorkerThread instance;

    public static WorkerThread getInstance() {
        if (instance == null) {
            instance = new WorkerThread();
        }
        return instance;
    }

    private Handler bgHandler;
    private HandlerThread bgThread;


    private WorkerThread() {

    }


    public synchronized void post(Runnable runnable) {
        if (isActive()) {
            // Every post reschedules the shutdown, so the idle timeout counts from the latest
            // post.
            bgHandler.removeCallbacks(killer);
        } else {
            ensureStarted();
        }
        bgHandler.post(runnable);
        bgHandler.postDelayed(killer, 6000L);
    }

    private void ensureStarted() {
        if (!isActive()) {
            bgThread = new HandlerThread("placebookslave");
            bgThread.start();
            bgHandler = new Handler(bgThread.getLooper());
        }
    }

    // Shuts the background thread down once it has been idle for a while
    private final Runnable killer = new Runnable() {
        @Override
        public void run() {
            synchronized (WorkerThread.this) {
                // A post that came in after this run was taken off the queue left its task and a
                // new killer there (posted runnables have what 0), so the thread stays for them.
                if (isActive() && !bgHandler.hasMessages(0)) {
                    // On API 18 and above, quitSafely still lets already-due messages finish before
                    // the looper stops.
                    bgHandler.removeCallbacksAndMessages(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        bgThread.quitSafely();
                    } else {
                        bgThread.quit();
                    }
                    // Clearing both fields makes the next post start a fresh thread.
                    bgThread = null;
                    bgHandler = null;
                }
            }
        }
    };

    private boolean isActive() {
        return bgThread != null && !bgThread.isInterrupted() && bgThread.isAlive();
    }
}
