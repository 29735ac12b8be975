/*
 * Makes sure the facedetector feature module is installed and then builds a detector from it by
 * reflection. loadModule runs its function right away if the module is present. Otherwise it
 * requests the install, polls on a new thread until the detector class can be loaded, and then
 * runs the function through mainThread. createFaceDetector does its reflective lookup inside
 * loadModule, so the lookup only happens once the class is loadable.
 */
package cam.camy.fd

import android.content.Context
import android.util.Log

import cam.camy.App
import cam.camy.mainThread

import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest

import java.lang.reflect.Constructor

import kotlin.concurrent.thread

object DetectorLoader {

    fun loadModule(function: () -> Unit) {
        val manager: SplitInstallManager = SplitInstallManagerFactory.create(App.app)

        if (manager.installedModules.contains("facedetector")) {
            // On this path the function runs on the caller's thread.
            function()
            return
        }

        val request: SplitInstallRequest = SplitInstallRequest.newBuilder()
                .addModule("facedetector")
                .build()

        manager.startInstall(request)
            .addOnSuccessListener {
                // The wait happens off the listener's thread because polling sleeps 100 ms between
                // attempts.
                thread {
                    // Poll until the installed module's classes become loadable
                    while (true) {
                        try {
                            // Passing false checks that the class is loadable without initializing
                            // it.
                            Class.forName("com.github.cyledor.facedetector.FaceRecognizer", false, javaClass.classLoader)
                        } catch (e: ClassNotFoundException) {
                            Thread.sleep(100)
                            continue
                        }
                        break
                    }
                    mainThread {
                        function()
                    }
                }
            }
            .addOnFailureListener {
                // After a failed install the function is never called.
                Log.wtf("WTF", it)
            }
    }

    fun createFaceDetector(ofc: OnFaceCallback, callback: (IFaceDetector) -> Unit) {
        loadModule {
            val cls : Class<*> = Class.forName("com.github.cyledor.facedetector.FaceRecognizer", false, javaClass.classLoader)

            // The detector class must expose a public constructor taking (OnFaceCallback,
            // Context); otherwise getConstructor throws.
            val ctr : Constructor<*> = cls.getConstructor(OnFaceCallback::class.java, Context::class.java)

            val inst = ctr.newInstance(ofc, App.app)

            // The cast assumes the loaded class implements IFaceDetector.
            callback(inst as IFaceDetector)
        }
    }
}
