/*
 * Fans every HiCloudVideoView call out to a list of registered views, holding the instance lock so
 * the list never changes mid-iteration. init stores the rendering context and creates a Handler on
 * the calling thread. From then on, add, remove and clear run on that thread: they are posted
 * there when called from elsewhere, and run inline if posting fails. Views are initialized when
 * init runs, or when they are added after it. release releases them but keeps them in the list, so
 * a later init starts them again. The pause flag remembers whether pauseVideo or
 * disableFpsReduction came last, and each newly initialized view copies it.
 */
package com.zalmevik.hirtc.android.kit.engine;

import android.os.Handler;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiVideoViewProxy implements HiCloudVideoView {
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Order is registration order; add skips a view that equals one already present.
     */
    private final List<HiCloudVideoView> multiViews = new ArrayList<>();
    private IHiCloudVideoViewContext viewContext = null;
    /**
     * Null before init and after release; while null, add, remove and clear run on the caller's
     * thread.
     */
    private Handler handler = null;
    /**
     * True after pauseVideo, false after disableFpsReduction or clear.
     */
    private boolean pause = false;


    public void addTextureView(HiCloudTextureView view) {
        addVideoView(view);
    }

    public void addSurfaceView(HiCloudSurfaceView view) {
        addVideoView(view);
    }

    public void removeTextureView(HiCloudTextureView view) {
        HiCloudLog.d(TAG, "removeTextureView:" + StringUtil.simplify(view));
        removeVideoView(view);
    }

    public void removeSurfaceView(HiCloudSurfaceView view) {
        HiCloudLog.d(TAG, "removeSurfaceView:" + StringUtil.simplify(view));
        removeVideoView(view);
    }

    public void clearVideoView() {
        synchronized (this) {
            if (handler != null) {
                // Already on the handler's thread, so run now; posting would only delay the clear.
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    clear();
                } else {
                    // post returns false when the looper is exiting; the clear then runs here so
                    // views are still released.
                    if (!handler.post(this::clear)) {
                        HiCloudLog.w(TAG, "clearVideoView post failed");
                        clear();
                    }
                }
            } else {
                clear();
            }
        }
    }

    /**
     * Views are released only while a context exists, because release needs it; the list empties
     * and pause resets either way.
     */
    private void clear() {
        synchronized (this) {
            HiCloudLog.d(TAG, "clear:" + multiViews.size());
            if (viewContext != null) {
                for (HiCloudVideoView v : multiViews) {
                    v.release(viewContext);
                }
            }
            multiViews.clear();
            pause = false;
        }
    }

    @Override
    public void init(IHiCloudVideoViewContext context) {
        HiCloudLog.d(TAG, "init:" + StringUtil.simplify(context));
        synchronized (this) {
            viewContext = context;
            // Handler() binds to the current thread's Looper, so init must run on a thread that
            // has one; that thread then receives the posted add, remove and clear calls.
            handler = new Handler();
            // Views added before init were only stored, so they are initialized here.
            for (HiCloudVideoView v : multiViews) {
                initVideoView(v);
            }
        }
    }

    @Override
    public void onFrame(IHiCloudVideoViewContext context) {
        synchronized (this) {
            for (HiCloudVideoView v : multiViews) {
                // Each view is handed back to the context, which renders the frame into it.
                context.onVideoFrame(v);
            }
        }
    }

    @Override
    public void release(IHiCloudVideoViewContext context) {
        synchronized (this) {
            HiCloudLog.d(TAG, "release, view size:" + multiViews.size() + ",this:" + StringUtil.simplify(this));
            for (HiCloudVideoView v : multiViews) {
                v.release(context);
            }
            // Views stay in the list, so a following init re-initializes them with the new
            // context.
            handler = null;
            viewContext = null;
        }
    }

    @Override
    public void setScalingMode(HiCloudRTCBase.VideoFillMode mode) {
        synchronized (this) {
            HiCloudLog.d(TAG, "setScalingMode:" + mode + ",view size:" + multiViews.size() + ",this:" + StringUtil.simplify(this));
            for (HiCloudVideoView v : multiViews) {
                v.setScalingMode(mode);
            }
        }
    }

    @Override
    public void setFpsReduction(float fps) {
        synchronized (this) {
            for (HiCloudVideoView v : multiViews) {
                v.setFpsReduction(fps);
            }
        }
    }

    @Override
    public void disableFpsReduction() {
        synchronized (this) {
            pause = false;
            for (HiCloudVideoView v : multiViews) {
                v.disableFpsReduction();
            }
        }
    }

    @Override
    public void pauseVideo() {
        synchronized (this) {
            pause = true;
            for (HiCloudVideoView v : multiViews) {
                v.pauseVideo();
            }
        }
    }

    @Override
    public void setMirror(boolean mirror) {
        synchronized (this) {
            for (HiCloudVideoView v : multiViews) {
                v.setMirror(mirror);
            }
        }
    }

    @Override
    public void clearImage() {
        synchronized (this) {
            for (HiCloudVideoView v : multiViews) {
                v.clearImage();
            }
        }
    }

    @Override
    public void clearImage(float red, float green, float blue, float alpha) {
        synchronized (this) {
            for (HiCloudVideoView v : multiViews) {
                v.clearImage(red, green, blue, alpha);
            }
        }
    }


    /*************
     *  private  *
     *************/
    private void initVideoView(HiCloudVideoView view) {
        // Does nothing without a context; init initializes such views later.
        if (viewContext != null) {
            viewContext.onInit(view);
            // A new view takes the current state: paused, or else running with no fps reduction.
            if (pause) {
                view.pauseVideo();
            } else {
                view.disableFpsReduction();
            }
        }
    }

    private void addVideoView(HiCloudVideoView view) {
        synchronized (this) {
            if (handler != null) {
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    add(view);
                } else {
                    // The lambda captures view, and add takes the lock again when the handler runs
                    // it.
                    if (!handler.post(() -> add(view))) {
                        HiCloudLog.w(TAG, "addVideoView post failed");
                        add(view);
                    }
                }
            } else {
                add(view);
            }
        }
    }

    private void add(HiCloudVideoView view) {
        synchronized (this) {
            HiCloudLog.d(TAG, "add:" + StringUtil.simplify(view) + ",contains:"
                    + multiViews.contains(view) + ",list size:" + multiViews.size() + ",this:" + StringUtil.simplify(this));
            // contains uses equals, so adding the same view twice neither duplicates it nor
            // initializes it again.
            if (!multiViews.contains(view)) {
                multiViews.add(view);
                initVideoView(view);
            }
        }
    }

    private void removeVideoView(HiCloudVideoView view) {
        synchronized (this) {
            if (handler != null) {
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    remove(view);
                } else {
                    if (!handler.post(() -> remove(view))) {
                        HiCloudLog.w(TAG, "removeVideoView post failed");
                        remove(view);
                    }
                }
            } else {
                remove(view);
            }
        }
    }

    private void remove(HiCloudVideoView view) {
        synchronized (this) {
            // Removing a view that is not registered, or removing it twice, has no effect and
            // releases nothing.
            if (multiViews.contains(view)) {
                boolean res = multiViews.remove(view);
                HiCloudLog.d(TAG, "removeVideoView:" + StringUtil.simplify(view) + ",removed:" + res);
                if (viewContext != null) {
                    view.release(viewContext);
                }
            }
        }
    }

}
