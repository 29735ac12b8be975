/*
 * Bridges a Flutter method channel named "dimon_audio_manager_plugin" to Android audio and window
 * controls. Attaching to the engine stores the application context and registers this object as
 * the call handler. The activity callbacks track the current activity, which is used for keeping
 * the screen on. "start" and "stop" pick AppRTCAudioManager below Android S and AudioSwitchManager
 * from S onward. Each manager is created on first use and kept in a field, so a later "stop"
 * reaches the instance that was started.
 */
package ua.syvozo.dimon_audio_manager_plugin;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;

import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.AudioSwitchManager;

public class DimonAudioManagerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {


    /**
     * Used only below Android S and created on the first "start"; it stays null if "start" never
     * ran on such a device.
     */
    public AppRTCAudioManager audioManager;
    /**
     * The Android S and newer counterpart, with the same create-once-and-reuse rule.
     */
    public AudioSwitchManager audioManager12;
    public MethodChannel channel;
    public Context context;

    /**
     * Non-null only while attached to an activity; when null, "keepScreen" changes nothing but
     * still replies with success.
     */
    public Activity activity;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // Dispatches on the method name; names not listed here get notImplemented.
        switch (call.method) {
            case "boost":
                try {
                    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Raises the music stream to its maximum index; flags 0 shows no volume UI. A
                    // NullPointerException, such as from a null context, is swallowed and the call
                    // still reports success.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                } catch (NullPointerException e) {
                    // NOP
                }
                result.success(null);
                break;
            case "setNormalStream": {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Puts the audio mode back to MODE_NORMAL; unlike "boost", this case has no exception
            // handling.
            audioManager.setMode(AudioManager.MODE_NORMAL);}
            result.success(null);
            break;
            case "keepScreen":
                Object argsObj = call.arguments;
                // Only a Boolean argument is accepted; any other value, including null, gets an
                // error whose code is "Arguments must be boolean".
                if(argsObj instanceof Boolean) {
                    boolean keep = (boolean) argsObj;
                    if(activity != null) {
                        if(keep)
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    result.success(null);
                } else {
                    result.error("Arguments must be boolean", null, null);
                }
                break;
            case "isHeadset":
                // isHeadset checks BLE device types that only exist from Android S, so older
                // versions always answer false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    result.success(isHeadset());
                } else {
                    result.success(false);
                }
                break;
            case "start":
                // This version check must match the one in "stop" so both calls use the same
                // manager field.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Log.d("TestHeadset", "Start 1");
                    if (audioManager == null) {
                        audioManager = new AppRTCAudioManager(context);
                    }
                    audioManager.start(null);
                } else {
                    Log.d("TestHeadset", "Start 2");
                    if (audioManager12 == null) {
                        audioManager12 = new AudioSwitchManager(context);
                    }
                    audioManager12.start();
                }

                result.success(null);
                break;
            case "stop":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Log.d("TestHeadset", "Stop 1");
                    // A "stop" with no earlier "start" on this branch does nothing apart from the
                    // log line.
                    if (audioManager != null) {
                        audioManager.stop();
                    }
                } else {
                    Log.d("TestHeadset", "Stop 2");
                    if (audioManager12 != null) {
                        audioManager12.stop();
                    }
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // True if any Bluetooth output device (BLE or classic) is connected.
    public final boolean isHeadset() {
        Log.d("TestHeadset", "TestHeadset: true");
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // The types that count as Bluetooth: two BLE types plus classic A2DP and SCO. The loop
        // returns true at the first match, and an empty device array returns false.
        ArrayList<Integer> bluetoothTypes = new ArrayList<>(Arrays.asList(AudioDeviceInfo.TYPE_BLE_HEADSET , AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO));
        for (AudioDeviceInfo device : audioDevices) {
            if (bluetoothTypes.contains(device.getType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Uses the application context rather than an activity, so audio calls keep working while
        // the activity changes.
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "dimon_audio_manager_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        if (channel != null) {
            // Clearing the handler stops further calls from reaching this instance; the manager
            // fields are left untouched.
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The activity is cleared during a configuration change and set again on reattach, so a
        // "keepScreen" call in between is skipped.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }
}
