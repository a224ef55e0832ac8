/*
 * Wraps an Android Handler, on its own HandlerThread or on the main looper, to post, delay, cancel
 * and quit work; postRunnable, postAtFrontOfQueue, postRunnableDelayed and the remove methods
 * catch exceptions and log them. When the static monitor is enabled, each post wraps the runnable
 * in a RunnableProxy and records a Task in the shared taskList. The proxy drops its own entry
 * after running, and the cancel and quit paths drop entries too. A Timer started by startMonitor
 * or initialize scans taskList every MONITOR_PERIOD and logs, once per task, any task overdue by
 * more than that period, with the executing thread's stack. All monitor state is guarded by the
 * taskList lock.
 */
package com.zalmevik.hirtc.android.kit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HiCloudThreadHelper {
  /**
   * Queued in place of the caller's runnable while monitoring is on, so that finishing the work
   * also clears its Task entry; sameTask lets cancellation find the proxy from the original
   * runnable.
   */
  private static class RunnableProxy implements Runnable {
    final Runnable runnable;
    RunnableProxy(Runnable runnable) {
      this.runnable = runnable;
    }

    @Override
    public void run() {
      if (runnable != null) {
        runnable.run();
      }
      // Runs after the wrapped work, so the entry stays visible to the monitor while the work is
      // running; this is what lets a long-running task be reported with its stack.
      removeTask(this);
    }

    boolean sameTask(Runnable runnable) {
      // Synthetic classes (e.g. lambdas) with a non-synthetic run() are matched by class
      boolean sameType = false;
      Class<?> clazz = runnable.getClass();
      try {
        sameType = clazz.isSynthetic() && !clazz.getDeclaredMethod("run").isSynthetic();
      } catch (NoSuchMethodException ex) {

      }

      // Example: two lambdas created from the same expression share one class, so when that class
      // passes the check, asking to cancel one can match a proxy holding the other. Other classes
      // match only by identity.
      return this.runnable == runnable || (sameType && clazz.equals(this.runnable.getClass()));
    }
  }

  private static final String TAG = "HiCloudThreadHelper";

  /**
   * Set by dispose and cleared by initialize; while it is set, insertTask records nothing, but
   * posting still goes to the handler.
   */
  private static volatile boolean disposed = false;
  private final static boolean taskTrace = false;
  private final static List<Task> taskList = new LinkedList<>();
  private final static int MONITOR_PERIOD = 10*1000;
  /**
   * Read at each post to choose between the proxy and the raw runnable, so toggling it affects
   * only later posts; entries already recorded stay until they run or are removed.
   */
  private static boolean monitorEnable = false;
  private static Timer statsTimer = null;
  private static TimerTask statsTask = null;

  private static class Task {
    Thread fromThread;
    Thread executeThread;
    RunnableProxy task;
    long fromTime;
    long delay;
    int fromTid;
    int executeTid;
    boolean printed;

    boolean sameExecuteThread(Thread thread) {
      return executeThread == thread;
    }
  }

  public static void enableTaskMonitor(boolean enabled) {
    synchronized (taskList) {
      if (monitorEnable != enabled) {
        monitorEnable = enabled;
      }
    }
  }

  public static boolean isTaskMonitorEnable() {
    synchronized (taskList) {
      return monitorEnable;
    }
  }

  /**
   * Does nothing unless monitoring is enabled and no timer exists, so repeated calls never create
   * a second timer; the first scan runs immediately.
   */
  public static void startMonitor() {
    synchronized (taskList) {
      if (monitorEnable && statsTimer == null) {
        statsTimer = new Timer("TaskMonitorTimer");
        statsTask = new MonitorTask();
        statsTimer.schedule(statsTask, 0, MONITOR_PERIOD);
      }
    }
  }

  public static void initialize() {
    disposed = false;
    startMonitor();
  }

  public static void dispose() {
    disposed = true;
    stopMonitor();
  }

  /**
   * Cancels the timer but leaves taskList intact; the logged size shows how many entries remain.
   */
  public static void stopMonitor() {
    int listSize;
    synchronized (taskList) {
      if (statsTimer != null) {
        statsTimer.cancel();
        statsTimer = null;
      }
      if (statsTask != null) {
        statsTask.cancel();
        statsTask = null;
      }
      listSize = taskList.size();
    }

    HiCloudLog.d(TAG, "stopMonitor:"+listSize);
  }

  /**
   * Removes by identity the single entry of this proxy, and is called from the proxy's own run.
   * The loop breaks right after the removal, so the iterator is not advanced over the changed
   * list.
   */
  private static void removeTask(RunnableProxy runnableProxy) {
    synchronized (taskList) {
      for (Task t : taskList) {
        if (t.task == runnableProxy) {
          taskList.remove(t);
          break;
        }
      }
    }
  }

  /**
   * Removes only the first entry whose proxy matches per sameTask and returns that proxy. It
   * returns null when nothing tracked matches, for example when monitoring was off at post time.
   */
  private static RunnableProxy removeTask(Runnable runnable) {
    RunnableProxy proxy = null;
    synchronized (taskList) {
      for (Task t : taskList) {
        if (t.task.sameTask(runnable)) {
          taskList.remove(t);
          proxy = t.task;
          break;
        }
      }
    }

    return proxy;
  }

  /**
   * Drops every entry that runs on the given thread, including entries posted through other
   * helpers sharing that looper thread, such as several main-looper helpers.
   */
  private static void removeThreadTask(Thread thread) {
    synchronized (taskList) {
      Iterator<Task> iterator = taskList.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().sameExecuteThread(thread)) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * Records who posted, when (elapsedRealtime, in ms) and where the work will run. The delay is
   * stored so the monitor measures lateness from the due time rather than the post time. It is
   * called before the post, so a failed post must undo it through removeTask.
   */
  private void insertTask(RunnableProxy runnable, long delay) {
    if (disposed) {
      return;
    }

    Task task = new Task();
    try {
      task.fromTime = SystemClock.elapsedRealtime();
      task.fromThread = Thread.currentThread();
      task.executeThread = handler.getLooper().getThread();
      task.task = runnable;
      task.delay = delay;
      task.fromTid = Process.myTid();
      // threadTid is 0 for a main-looper helper, and stays 0 until onLooperPrepared has run on a
      // new HandlerThread.
      task.executeTid = threadTid;
      task.printed = false;
      synchronized (taskList) {
        taskList.add(task);
      }
    } catch (Exception e) {

    }
  }

  private static class MonitorTask extends TimerTask {
    public void run() {
      HiCloudLog.d(TAG, "start checking");
      List<String> tipStrings = new ArrayList<>();

      int listSize;
      synchronized (taskList) {
        listSize = taskList.size();
        for (Task t : taskList) {
          long curTime = SystemClock.elapsedRealtime();
          // Lateness past the due time: a task posted at 1000 ms with a delay of 2000 ms and
          // checked at 15000 ms gives 12000, which exceeds the 10000 ms period, so it is reported.
          long timeout = curTime - t.fromTime - t.delay;
          if (timeout > MONITOR_PERIOD && !t.printed) {
            // Marking the task printed limits it to one report, even if it stays stuck across many
            // scans.
            t.printed = true;
            StringBuilder logBuilder = new StringBuilder();
            String fromThread = "[" + t.fromThread.getName() + ":" + t.fromTid
                    + "]";
            String executeThread = "[" + t.executeThread.getName() + ":" + t.executeTid
                    + "]";

            logBuilder.append(t.task.runnable).append(" timeout:").append(timeout).append(" for ")
                    .append(fromThread).append(executeThread).append(" execute stack:")
                    .append(Arrays.toString(t.executeThread.getStackTrace()));
            tipStrings.add(logBuilder.toString());
          }
        }
      }

      // Warnings are written after the lock is released, so logging does not hold up threads that
      // are posting or finishing tasks.
      HiCloudLog.d(TAG, "end checking:"+listSize);

      if (tipStrings.size() > 0) {
        for (String tip : tipStrings) {
          HiCloudLog.w(TAG, tip);
        }
      }
    }
  }

  private int threadTid;
  private final Handler handler;
  private final String threadTag;

  public HiCloudThreadHelper(String threadTag) {
    this(threadTag, Process.THREAD_PRIORITY_DEFAULT);
  }

  public HiCloudThreadHelper(String threadTag, int priority) {
    this(threadTag, priority, true);
  }

  public HiCloudThreadHelper() {
    this("main", Process.THREAD_PRIORITY_DEFAULT, false);
  }

  /**
   * With isHandlerThread false, priority is unused and the work runs on the main looper; threadTag
   * then serves only as the log tag.
   */
  private HiCloudThreadHelper(String threadTag, int priority, boolean isHandlerThread) {
    this.threadTag = threadTag;

    if(isHandlerThread){
      HandlerThread handlerThread = new HandlerThread(threadTag, priority){
        protected void onLooperPrepared(){
          // Runs on the new thread itself, which is why Process.myTid() here yields that thread's
          // id.
          threadTid = Process.myTid();
        }
      };
      handlerThread.start();
      // HandlerThread.getLooper blocks until the thread has prepared its looper, so handler is
      // usable as soon as the constructor returns.
      handler = new Handler(handlerThread.getLooper());
    }else{
      handler = new Handler(Looper.getMainLooper());
    }
  }

  public Handler getHandler() {
    return handler;
  }

  public void postRunnable(Runnable runnable) {
    if (runnable == null) {
      HiCloudLog.w(threadTag, "postRunnable invalid runnable");
      return;
    }

    try {
      boolean posted;
      if (isTaskMonitorEnable()) {
        RunnableProxy runnableProxy = new RunnableProxy(runnable);
        insertTask(runnableProxy, 0);
        posted = handler.post(runnableProxy);
      } else {
        posted = handler.post(runnable);
      }
      // post returns false when the looper is quitting; the entry recorded by insertTask is then
      // removed by way of the original runnable.
      if (!posted) {
        HiCloudLog.w(threadTag, "post runnable failed:" + runnable);
        removeTask(runnable);
      }
    } catch (Exception e) {
      HiCloudLog.w(threadTag, "post runnable:" + runnable + " exception " + e);
    }
  }

  public void postAtFrontOfQueue(Runnable runnable){
    if (runnable == null) {
      HiCloudLog.w(threadTag, "postAtFrontOfQueue invalid runnable");
      return;
    }

    HiCloudLog.v(threadTag,"postAtFrontOfQueue:"+runnable);
    try {
      boolean posted;
      if (isTaskMonitorEnable()) {
        RunnableProxy runnableProxy = new RunnableProxy(runnable);
        insertTask(runnableProxy, 0);
        posted = handler.postAtFrontOfQueue(runnableProxy);
      } else {
        posted = handler.postAtFrontOfQueue(runnable);
      }
      if (!posted) {
        HiCloudLog.w(threadTag, "postAtFrontOfQueue failed:" + runnable);
        removeTask(runnable);
      }
    } catch (Exception e) {
      HiCloudLog.w(threadTag, "postAtFrontOfQueue:" + runnable + " exception " + e);
    }
  }

  public boolean isCurrent(){
    return Thread.currentThread() == handler.getLooper().getThread();
  }

  public void postRunnableIfNeeded(Runnable runnable) {
    if (runnable == null) {
      HiCloudLog.w(threadTag, "post null runnable");
      return;
    }
    // Runs inline when the caller is already on the handler's looper; this path is never tracked
    // by the monitor.
    if (Looper.myLooper() == handler.getLooper()) {
      HiCloudLog.v(threadTag, "already in destination thread");
      runnable.run();
    } else {
      postRunnable(runnable);
    }
  }

  public void postRunnableDelayed(Runnable runnable, int delayMs) {
    if (runnable == null) {
      HiCloudLog.w(threadTag, "postRunnableDelayed invalid runnable");
      return;
    }
    HiCloudLog.v(threadTag,"will post runnable:"+runnable);
    try {
      boolean posted;
      if (isTaskMonitorEnable()) {
        RunnableProxy runnableProxy = new RunnableProxy(runnable);
        // The delay is recorded so the monitor subtracts it before judging the task late.
        insertTask(runnableProxy, delayMs);
        posted = handler.postDelayed(runnableProxy, delayMs);
      } else {
        posted = handler.postDelayed(runnable, delayMs);
      }
      if (!posted) {
        HiCloudLog.w(threadTag, "postDelayed failed:" + runnable);
        removeTask(runnable);
      }
    } catch (Exception e) {
      HiCloudLog.w(threadTag, "postDelayed runnable:" + runnable + " exception " + e);
    }
  }

  public void removeCallback(Runnable runnable) {
    try {
      RunnableProxy runnableProxy = removeTask(runnable);
      // If the task was tracked, the proxies are what sit in the queue, so the proxy must be
      // removed, and so must every other tracked proxy of this very runnable.
      if (runnableProxy != null) {
        handler.removeCallbacks(runnableProxy);
        synchronized (taskList) {
          Iterator<Task> iterator = taskList.iterator();
          while (iterator.hasNext()) {
            Task t = iterator.next();
            if (t.task.runnable == runnable) {
              handler.removeCallbacks(t.task);
              iterator.remove();
            }
          }
        }
      } else {
        handler.removeCallbacks(runnable);
      }
    } catch (Exception e) {
      HiCloudLog.w(threadTag, "removeCallback runnable:" + runnable + " exception " + e);
    }
  }

  public void removeAllCallbacks() {
    HiCloudLog.d(threadTag, "removeAllCallbacks");
    try {
      // Entries are cleared along with the queue, so tracking does not outlive the discarded work.
      removeThreadTask(handler.getLooper().getThread());
      handler.removeCallbacksAndMessages(null);
    } catch (Exception e) {
      HiCloudLog.w(threadTag, "removeAllCallbacks exception " + e);
    }
  }

  public void quitRunnableThread() {
    HiCloudLog.d(threadTag, "quitRunnableThread");
    try {
      removeThreadTask(handler.getLooper().getThread());
      handler.removeCallbacksAndMessages(null);
      // The main looper is never quit; a HandlerThread's looper is quit only after its queue has
      // been emptied above.
      if(handler.getLooper() != Looper.getMainLooper()) {
        handler.getLooper().quitSafely();
      }
    } catch (Exception e) {
      HiCloudLog.w(threadTag, "quitRunnableThread exception " + e);
    }
  }
}
