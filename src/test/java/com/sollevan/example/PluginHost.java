package com.sollevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.zalmevik.stub.nativelib.ScreenProjection;

import com.sollevan.uniplugin.R;
import com.zalmevik.hirtc.android.kit.engine.HiCloudSurfaceView;
import com.zalmevik.stub.server.RoomServer;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import io.dcloud.uts.UTSObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.EglRenderer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The host's part, as the uni-app runtime does it, under Robolectric: it runs the plug-in's hook,
 * starts PandoraEntryActivity, reads the plug-in registration (assets/dcloud_uniplugins.json),
 * creates the modules and components under their registered names and calls their JS members as
 * the bridge does. JS callbacks and events are kept, and told to {@code out}. While it waits it
 * keeps the main looper turning in step with the wall clock, answers permission and screen
 * capture requests as the system would ({@link #grant}) and runs the services the plug-in starts.
 */
public class PluginHost {
    /** One value a JS callback received: who was called and what came back. */
    public static final class Call {
        public final String name;
        public final Object value;

        Call(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final PandoraEntryActivity activity;
    public final UniSDKInstance instance;
    /** Every event {type, data} in the order it arrived. */
    public final List<JSONObject> events = new ArrayList<>();
    /** Every value given to a JS callback other than the event channel. */
    public final List<Call> callbacks = new ArrayList<>();
    /** How the system answers permission and screen capture requests. */
    public boolean grant = true;

    private final Consumer<String> out;
    private final Map<String, JSONObject> registered = new HashMap<>();
    private final Map<String, Object> targets = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final FrameLayout page;
    private int eventCursor;
    private int startId;
    private int toasts;

    public PluginHost(Consumer<String> out) throws Exception {
        this.out = out;
        JSONObject registration;
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object entry : registration.getJSONArray("nativePlugins")) {
            JSONObject group = (JSONObject) entry;
            String hook = group.getString("hooksClass");
            if (hook != null && !hook.isEmpty()) {
                ((UniAppHookProxy) Class.forName(hook).getConstructor().newInstance()).onCreate(app);
            }
            for (Object plugin : group.getJSONArray("plugins")) {
                registered.put(((JSONObject) plugin).getString("name"), (JSONObject) plugin);
            }
        }
        activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        instance = activity.getUniSDKInstance();
        page = new FrameLayout(activity);
        activity.setContentView(page);
        for (JSONObject plugin : registered.values()) {
            String name = plugin.getString("name");
            if ("module".equals(plugin.getString("type"))) {
                UniModule module = (UniModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
                instance.addModule(module);
                targets.put(name, module);
            } else if ("uts".equals(plugin.getString("type"))) {
                targets.put(name, Class.forName(plugin.getString("class")));
            }
        }
    }

    /** room1 of app1, as the scripts and tests enter it, for that user (role 0). */
    public static JSONObject room(String userId) {
        return JSON.parseObject("{\"serviceId\":\"app1\",\"serviceKey\":\"key1\",\"roomId\":\"room1\",\"userId\":\""
                + userId + "\",\"role\":0,\"nickName\":\"" + userId + "\"}");
    }

    /** A page's first calls: the event channel, the engine and, with a server, the settings that point at it. */
    public void openEngine(RoomServer server) throws Exception {
        call("RTCModule", "setCallback");
        call("RTCModule", "createEngine", JSON.parseObject("{\"debug\":true}"));
        if (server != null) {
            call("RTCModule", "setParameter2", "n_rs", server.getAddress());
            call("RTCModule", "setParameter2", "n_sr", "false");
        }
    }

    /** Creates a component of a registered name on the page, under its ref. */
    public Object component(String name, String ref) throws Exception {
        Constructor<?> constructor = Class.forName(registered.get(name).getString("class"))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class);
        UniVContainer<?> component = (UniVContainer<?>) constructor.newInstance(instance,
                new AbsVContainer<View>(), new AbsComponentData<View>(ref));
        component.createView();
        page.addView(component.getHostView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        targets.put(ref, component);
        out.accept("# " + name + " created as " + ref);
        return component;
    }

    public Object target(String name) {
        return targets.get(name);
    }

    /** Sets a component attribute through its @UniComponentProp setter. */
    public void prop(String ref, String name, Object value) throws Exception {
        Object component = targets.get(ref);
        for (Method method : component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                out.accept("> " + ref + "." + name + " = " + JSON.toJSONString(value));
                method.invoke(component, convert(method.getParameterTypes()[0], value));
                return;
            }
        }
        throw new IllegalArgumentException("no prop " + name + " on " + ref);
    }

    /**
     * Calls a JS member of a module, component or UTS module. Callback parameters get the host's
     * callbacks; the others take the given arguments in order. destroy and onActivityDestroy are
     * the host's own lifecycle calls on a component.
     */
    public Object call(String target, String name, Object... args) throws Exception {
        Object receiver = targets.get(target);
        Class<?> type = receiver instanceof Class ? (Class<?>) receiver : receiver.getClass();
        for (Method method : type.getMethods()) {
            boolean lifecycle = receiver instanceof UniVContainer && method.getParameterCount() == 0
                    && (name.equals("destroy") || name.equals("onActivityDestroy"));
            boolean uts = receiver instanceof Class && Modifier.isStatic(method.getModifiers());
            if (!method.getName().equals(name) || !(lifecycle || uts || method.isAnnotationPresent(UniJSMethod.class))) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = jsCallback(target + "." + name);
                } else if (UTSObject.class.isAssignableFrom(types[i]) || UTSJSONObject.class.isAssignableFrom(types[i])) {
                    values[i] = utsCallback(types[i], target + "." + name);
                } else if (next < args.length) {
                    values[i] = convert(types[i], args[next++]);
                }
            }
            if (next != args.length) {
                continue;
            }
            out.accept("> " + target + "." + name + JSON.toJSONString(Arrays.asList(args)));
            try {
                return method.invoke(receiver instanceof Class ? null : receiver, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        throw new IllegalArgumentException("no JS method " + target + "." + name + " taking " + args.length + " arguments");
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == null || type.isInstance(value)) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == int[].class) {
            return ((JSONArray) value).stream().mapToInt(v -> ((Number) v).intValue()).toArray();
        } else if (type == String.class) {
            return value.toString();
        }
        return value;
    }

    private UniJSCallback jsCallback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                deliver(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                deliver(name, data);
            }
        };
    }

    /** The event channel (setCallback) carries {type, data}; other callbacks carry one reply. */
    private void deliver(String name, Object data) {
        synchronized (this) {
            if (name.endsWith(".setCallback")) {
                events.add((JSONObject) JSON.toJSON(data));
                out.accept("< event " + JSON.toJSONString(data));
            } else {
                callbacks.add(new Call(name, data));
                out.accept("< " + name + " callback " + JSON.toJSONString(data));
            }
        }
    }

    /**
     * A UTS callback object as the host builds it: the function fields of a UTSObject, or the
     * UTSCallback fields of a UTSJSONObject, each reporting under its own name.
     */
    private Object utsCallback(Class<?> type, String name) throws Exception {
        if (UTSJSONObject.class.isAssignableFrom(type)) {
            Object callback = type.getConstructor().newInstance();
            for (Method setter : type.getMethods()) {
                if (setter.getName().startsWith("set") && setter.getParameterTypes()[0] == UTSCallback.class) {
                    String field = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
                    setter.invoke(callback, new UTSCallback() {
                        @Override
                        public Object invoke(Object... args) {
                            deliver(name + "." + field, args.length > 0 ? args[0] : null);
                            return null;
                        }
                    });
                }
            }
            return callback;
        }
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] functions = new Object[constructor.getParameterCount()];
        java.lang.reflect.Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < functions.length; i++) {
            String field = name + "." + fields[i].getName();
            functions[i] = constructor.getParameterTypes()[i] == Function0.class
                    ? (Function0<Unit>) () -> {
                        deliver(field, null);
                        return Unit.INSTANCE;
                    }
                    : (Function1<Object, Unit>) value -> {
                        deliver(field, value);
                        return Unit.INSTANCE;
                    };
        }
        return constructor.newInstance(functions);
    }

    /** The next event of that type after the last one waited for, or null after the timeout. */
    public JSONObject waitEvent(String type, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (this) {
                for (int i = eventCursor; i < events.size(); i++) {
                    if (type.equals(events.get(i).getString("type"))) {
                        eventCursor = i + 1;
                        return events.get(i);
                    }
                }
            }
            step(20);
        } while (System.currentTimeMillis() < deadline);
        out.accept("# no " + type + " event within " + timeoutMs + " ms");
        return null;
    }

    /** The first value given to the named callback (target.method), or null after the timeout. */
    public Object waitCallback(String name, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (this) {
                for (Call call : callbacks) {
                    if (call.name.equals(name)) {
                        callbacks.remove(call);
                        return call.value;
                    }
                }
            }
            step(20);
        } while (System.currentTimeMillis() < deadline);
        out.accept("# no " + name + " callback within " + timeoutMs + " ms");
        return null;
    }

    /** Keeps the main looper turning for that long, in step with the wall clock. */
    public void step(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        do {
            answerSystem();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
    }

    /** The system's part: answers the activity's requests and runs the services it was asked to. */
    private void answerSystem() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            Intent intent = request.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    shadowOf(app).grantPermissions(names);
                }
                out.accept("# system " + (grant ? "grants " : "refuses ") + Arrays.toString(names));
                Intent answer = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadow.receiveResult(intent, Activity.RESULT_OK, answer);
            } else {
                out.accept("# user " + (grant ? "accepts " : "refuses ") + intent);
                // A consent hands back the system's projection, as the system does.
                shadow.receiveResult(intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant
                        ? new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ScreenProjection())
                        : null);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.accept("# toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            runService(started);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        out.accept("# system starts " + intent.getComponent().getShortClassName() + " " + intent.getAction());
        controller.withIntent(intent).startCommand(0, ++startId);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        if (notification != null && !shadowOf(controller.get()).isForegroundStopped()) {
            out.accept("# " + intent.getComponent().getShortClassName() + " in the foreground: "
                    + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(name);
            out.accept("# " + intent.getComponent().getShortClassName() + " stopped");
        }
    }

    /** Waits for the next event of that type whose "available" is the one given. */
    public boolean available(String type, boolean available) throws InterruptedException {
        for (JSONObject event; (event = waitEvent(type, 30000)) != null; ) {
            if (event.getJSONObject("data").getBooleanValue("available") == available) {
                return true;
            }
        }
        return false;
    }

    /** The video view of a view component on the page. */
    public HiCloudSurfaceView videoView(String ref) {
        return ((UniVContainer<?>) targets.get(ref)).getHostView().findViewById(R.id.video);
    }

    /** The frames a component's video view renders from now on (a view bound anew drops its listeners). */
    public AtomicInteger frames(String ref) {
        AtomicInteger frames = new AtomicInteger();
        videoView(ref).addFrameListener(frame -> frames.incrementAndGet(), 0.05f);
        return frames;
    }

    /** A setting (mirror, scalingType) of the renderer behind a component's video view. */
    public Object rendering(String ref, String setting) throws Exception {
        Field renderer = HiCloudSurfaceView.class.getDeclaredField("eglRenderer");
        renderer.setAccessible(true);
        Field field = EglRenderer.class.getDeclaredField(setting);
        field.setAccessible(true);
        return field.get(renderer.get(videoView(ref)));
    }

    /** The running service of that class, null when none runs. */
    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }
}
