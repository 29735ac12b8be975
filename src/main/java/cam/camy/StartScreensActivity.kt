/*
 * Runs the native onboarding pages that Flutter opens. Each page fragment reports back through
 * next, which either ends the flow with a camera choice or swaps in the following page. The
 * plugin's shared instance holds the pending method result and the event sink that next answers. A
 * weak static reference lets the plugin close this activity from outside.
 */
package cam.camy

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import java.lang.ref.WeakReference

class StartScreensActivity() : AppCompatActivity() {
  private var currentPage = 0
  private val third by lazy { ThirdFragment() }
  private val landing by lazy { FifthFragment() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without registerWith the plugin's lateinit instance is unset, so the flow is skipped and
    // MainActivity opens instead.
    if (!StartScreensPlugin.isInitialized) {
      finish()
      startActivity(Intent(this, MainActivity::class.java))
    } else {
      setContentView(R.layout.start_screens_container)

      val auth = FirebaseAuth.getInstance()
      if (auth.currentUser == null) {
        auth.signInAnonymously()
      }

      // Held weakly so the companion does not keep a finished activity alive; close() goes through
      // it.
      instance = WeakReference(this)

      val fragment = FirstFragment()
      // Every page gets the same callback, so next alone decides what follows.
      fragment.callback = ::next
      supportFragmentManager.beginTransaction().apply {
        add(R.id.root, fragment, "0")
      }.commit()
    }
  }

  fun next(result: Any?) {
    // false closes the start screens and reports the camera choice
    if (result == false) {
      StartScreensPlugin.instance.startResult?.success(mapOf("isCamera" to true))
      StartScreensPlugin.instance.startResult = null
      finish()
      StartScreensPlugin.instance.eventSink?.success("done")
      return
    }
    // true answers Flutter with the other choice but keeps paging. The result is cleared because a
    // Flutter result may be answered only once.
    if (result == true) {
      StartScreensPlugin.instance.startResult?.success(mapOf("isCamera" to false))
      StartScreensPlugin.instance.startResult = null
    }

    // Pages run 1 to 4. For example, a further non-false call on page 4 makes 5 and returns
    // without changing the screen.
    currentPage++
    val fragment = when(currentPage) {
      1 -> SecondFragment()
      2 -> third
      3 -> FourthFragment()
      4 -> landing
      else -> return
    }
    fragment.callback = ::next
    supportFragmentManager.beginTransaction().apply {
      setCustomAnimations(R.anim.slide_in, R.anim.slide_out)
      replace(R.id.root, fragment, "0")
      if (fragment is ThirdFragment) {
        // Deferred until the replace commits, so the new fragment's view should exist; animate
        // returns early if it does not.
        runOnCommit {
          fragment.animate()
        }
      } else if (fragment is FifthFragment) {
        runOnCommit {
          fragment.init()
        }
      }
    }.commit()
  }

  companion object {
    private var instance: WeakReference<StartScreensActivity>? = null

    fun close() {
      instance?.get()?.finish()
    }
  }
}
