// Stand-in for the Flutter embedding: v1 Registrars on top of a v2 engine.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        return new PluginRegistry.Registrar() {
            @Override public Activity activity() { return engine.getActivity(); }

            // Throws NullPointerException when no activity is attached; Flutter's registrar gives
            // the application context from its plugin binding.
            @Override public Context context() { return engine.getActivity().getApplicationContext(); }

            @Override public BinaryMessenger messenger() { return engine.getDartExecutor(); }

            @Override public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener l) {
                engine.addActivityResultListener(l);
                return this;
            }
        };
    }
}
