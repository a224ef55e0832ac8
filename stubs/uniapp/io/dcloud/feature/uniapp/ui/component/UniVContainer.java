// Stand-in for the uni-app host runtime, which loads the plug-in: plain, only what the plug-in and the example host use.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * A native container component. The host creates it, then its view (createView), sets its
 * props, calls its methods and finally destroys it.
 */
public abstract class UniVContainer<T extends ViewGroup> extends AbsVContainer<T> {
    private final UniSDKInstance instance;
    private T hostView;

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
        instance.addComponent(componentData.getRef(), this);
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        hostView = initComponentHostView(getContext());
    }

    public T getHostView() {
        return hostView;
    }

    public Context getContext() {
        return instance.getContext();
    }

    /**
     * The view that receives child components.
     */
    public ViewGroup getRealView() {
        return hostView;
    }

    protected AbsVContainer<?> findComponent(String ref) {
        return instance.getComponent(ref);
    }

    public void destroy() {
    }

    public void onActivityDestroy() {
    }
}
