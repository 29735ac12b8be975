// Stand-in for the Flutter embedding: an engine with no Dart VM; its messenger's Dart side is
// played by whoever calls DartExecutor's dart* methods (tests, the start command).
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins = new Plugins();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private Activity activity;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public Plugins getPlugins() { return plugins; }

    public Activity getActivity() { return activity; }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    /** Hands an activity result to each listener; true when one took it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean taken = false;
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(resultListeners)) {
            taken |= l.onActivityResult(requestCode, resultCode, data);
        }
        return taken;
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin p : plugins.list) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(plugins.activityBinding);
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin p : plugins.list) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        }
        activity = null;
    }

    public void destroy() {
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, dartExecutor);
        // Plugins still attached to an activity get no onDetachedFromActivity call here; Flutter's
        // destroy detaches them from the activity before it detaches them from the engine.
        for (FlutterPlugin p : plugins.list) p.onDetachedFromEngine(binding);
        plugins.list.clear();
    }

    public final class Plugins {
        private final List<FlutterPlugin> list = new ArrayList<>();
        private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
            @Override public Activity getActivity() { return activity; }

            @Override public void addActivityResultListener(PluginRegistry.ActivityResultListener l) {
                FlutterEngine.this.addActivityResultListener(l);
            }
        };

        /**
         * A plugin whose class is already registered is added and attached a second time in this
         * stub; Flutter's engine logs a warning and ignores the repeat.
         */
        public void add(FlutterPlugin plugin) {
            list.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dartExecutor));
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public boolean has(Class<? extends FlutterPlugin> type) {
            for (FlutterPlugin p : list) if (type.isInstance(p)) return true;
            return false;
        }
    }
}
