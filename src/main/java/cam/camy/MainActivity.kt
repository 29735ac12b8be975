/*
 * Builds the Flutter engine's native side: plugins written for the engine API are added directly,
 * and older registrar-style plugins are registered through a ShimPluginRegistry over the same
 * engine. The PhWrapper host API is bound to the Dart executor with an implementation that holds
 * this activity. Picture-in-picture changes are forwarded to the current PipPlugin instance.
 */
package cam.camy

import android.content.res.Configuration
import cam.camy.huawei.HuaweiAppManagerLauncher
import cam.camy.motion.MotionDetectorPlugin
import cam.camy.noise.NoiseDetectorPlugin
import cam.camy.ph.PhWrapperImpl
import cam.camy.utils.DontKill
import com.os.operando.advertisingid.AdvertisingIdPlugin
import com.valsaza.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry
import ua.syvozo.dimon_audio_manager_plugin.DimonAudioManagerPlugin
import unnamed.PhWrapper

/**
 * The Flutter host: registers the app's plugins on the engine (v2 plugins directly, v1 plugins
 * through a registrar) and tells PipPlugin about picture-in-picture changes.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(NativeAPI())
        flutterEngine.plugins.add(PipPlugin(this))
        flutterEngine.plugins.add(DontKillPlugin())
        flutterEngine.plugins.add(NotificationClickPlugin())
        flutterEngine.plugins.add(FileManagerPlugin())
        // This plugin instance is also stored in PushProcessor.webrtc, so push handling uses the
        // same instance the engine has.
        flutterEngine.plugins.add(FlutterWebRTCPlugin().also { PushProcessor.webrtc = it })
        flutterEngine.plugins.add(SharePlugin())
        flutterEngine.plugins.add(DimonAudioManagerPlugin())
        flutterEngine.plugins.add(MotionDetectorPlugin(this))
        // The shim gives each older plugin a registrar under the given name, tied to this engine.
        val shim = ShimPluginRegistry(flutterEngine)
        HuaweiAppManagerLauncher.registerWith(shim.registrarFor("HuaweiAppManagerLauncher"))
        DontKill.registerWith(shim.registrarFor("DontKill"))
        AdvertisingIdPlugin.registerWith(shim.registrarFor("AdvertisingIdPlugin"))
        NoiseDetectorPlugin.registerWith(shim.registrarFor("NoiseDetectorPlugin"))
        StartScreensPlugin.registerWith(shim.registrarFor("StartScreensPlugin"))
        PhWrapper.setUp(flutterEngine.dartExecutor, PhWrapperImpl(this))
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Nothing happens when PipPlugin.instance is null.
        PipPlugin.instance?.onStateChanged(isInPictureInPictureMode)
    }
}
