// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Thread helpers. */
public class ThreadUtils {
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /** Joins the thread, ignoring interrupts until it has ended; the interrupt flag is kept. */
    public static void joinUninterruptibly(Thread thread) {
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runnable) {
        invokeAtFrontUninterruptibly(handler, runnable, 0);
    }

    /**
     * Runs the runnable at the front of the handler's queue and waits for it, at most timeoutMs when that is
     * positive. A RuntimeException it throws is thrown here.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runnable, long timeoutMs) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        RuntimeException[] error = new RuntimeException[1];
        if (!handler.postAtFrontOfQueue(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                error[0] = e;
            } finally {
                done.countDown();
            }
        })) {
            return;
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        boolean interrupted = false;
        while (true) {
            try {
                if (timeoutMs <= 0) {
                    done.await();
                } else if (!done.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) {
                    Logging.log(Logging.Severity.LS_WARNING, "ThreadUtils", "timed out after " + timeoutMs + " ms");
                }
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
    }
}
