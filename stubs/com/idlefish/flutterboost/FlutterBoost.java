// Stand-in for the FlutterBoost singleton (a host, not served by any registry). No engine or Dart
// runs. setup keeps the application and the app's delegate and starts a fresh engine stand-in;
// open hands a page to the delegate; the current activity is followed through the application's
// lifecycle callbacks. What Dart would receive is kept (getSentEvents, getMethodCallsToDart), and
// what Dart would send can be delivered to the app as Dart would (sendEventFromDart,
// invokeMethodFromDart, pushNativeRouteFromDart).
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

public class FlutterBoost {

    /** Told when the engine has started. */
    public interface Callback {
        void onStart(FlutterEngine engine);
    }

    private static final FlutterBoost INSTANCE = new FlutterBoost();

    private Application application;
    private FlutterBoostDelegate delegate;
    private FlutterEngine engine = new FlutterEngine();
    private Activity currentActivity;
    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    private final List<MethodCall> sentEvents = new ArrayList<>();

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    public void setup(Application application, FlutterBoostDelegate delegate, Callback callback) {
        this.application = application;
        this.delegate = delegate;
        engine = new FlutterEngine();
        currentActivity = null;
        listeners.clear();
        sentEvents.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
        callback.onStart(engine);
    }

    /** Opens a Flutter page through the delegate. */
    public void open(FlutterBoostRouteOptions options) {
        delegate.pushFlutterRoute(options);
    }

    /** An event for the Dart side: kept, as no Dart receives it. */
    public void sendEventToFlutter(String key, Map<String, Object> args) {
        sentEvents.add(new MethodCall(key, args));
    }

    public ListenerRemover addEventListener(String key, EventListener listener) {
        List<EventListener> forKey = listeners.get(key);
        if (forKey == null) {
            forKey = new ArrayList<>();
            listeners.put(key, forKey);
        }
        forKey.add(listener);
        final List<EventListener> list = forKey;
        return () -> list.remove(listener);
    }

    public Activity currentActivity() {
        return currentActivity;
    }

    /** The engine that containers configure. */
    public FlutterEngine getEngine() {
        return engine;
    }

    /** Events sent to the Dart side, in order: methodName is the key, arguments the map. */
    public List<MethodCall> getSentEvents() {
        return sentEvents;
    }

    /** Method-channel calls the app made to the Dart side, in order. */
    public List<MethodCall> getMethodCallsToDart() {
        return engine.getDartExecutor().getBinaryMessenger().getCallsToDart();
    }

    /** Delivers an event from the Dart side to the listeners registered for its key. */
    public void sendEventFromDart(String key, Map<String, Object> args) {
        List<EventListener> forKey = listeners.get(key);
        if (forKey != null) {
            for (EventListener listener : new ArrayList<>(forKey)) {
                listener.onEvent(key, args);
            }
        }
    }

    /**
     * Calls the handler of a method channel as the Dart side would; the list receives the
     * replies (see BinaryMessenger.callFromDart).
     */
    public List<Object> invokeMethodFromDart(String channel, String method, Object arguments) {
        return engine.getDartExecutor().getBinaryMessenger().callFromDart(channel, method, arguments);
    }

    /** The Dart side asks for a native page: the delegate opens it. */
    public void pushNativeRouteFromDart(FlutterBoostRouteOptions options) {
        delegate.pushNativeRoute(options);
    }
}
