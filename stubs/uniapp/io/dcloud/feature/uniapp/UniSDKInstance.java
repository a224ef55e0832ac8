// Stand-in for the uni-app host runtime, which loads the plug-in: plain, only what the plug-in and the example host use.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.content.Intent;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page instance: its context, the modules created for it and its components by ref.
 */
public class UniSDKInstance {
    private final Context context;
    private final List<UniModule> modules = new ArrayList<>();
    private final Map<String, AbsVContainer<?>> components = new HashMap<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addModule(UniModule module) {
        module.mUniSDKInstance = this;
        modules.add(module);
    }

    public void addComponent(String ref, AbsVContainer<?> component) {
        components.put(ref, component);
    }

    public AbsVContainer<?> getComponent(String ref) {
        return components.get(ref);
    }

    /**
     * The host hands every activity result to every module of the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (UniModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }
}
