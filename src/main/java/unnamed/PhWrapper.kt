/*
 * Connects Dart code in a Flutter app to an Android implementation of twenty operations, carried
 * over named message channels. The implementation supplies a PhWrapper, and setUp registers one
 * BasicMessageChannel per interface method on the given messenger, all sharing the single lazily
 * built codec. When a message arrives, its handler unpacks any positional arguments from the
 * incoming list and calls the matching method. It answers Dart only once that method invokes its
 * callback, wrapping the Result with wrapResult or wrapError. Passing a null wrapper to setUp
 * instead removes the handler from every one of those channels, so calls must wait until setUp has
 * run with a real instance.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface PhWrapper {
  /**
   * Every method reports back through its callback rather than a return value, so an
   * implementation may finish asynchronously; the Dart-side call stays pending until the callback
   * is invoked. A failed Result is turned into an error reply rather than thrown.
   */
  fun hasActivePurchase(callback: (Result<Boolean>) -> Unit)
  fun showInterstitialAd(callback: (Result<Unit>) -> Unit)
  /**
   * The placement string arrives as the only element of the incoming argument list and is passed
   * through unchanged.
   */
  fun showPremiumOffering(placement: String, callback: (Result<Unit>) -> Unit)
  /**
   * The timestamp is forwarded exactly as the Long taken from the message; this code applies no
   * unit or range check to it.
   */
  fun onHappyMoment(timestamp: Long, callback: (Result<Unit>) -> Unit)
  fun showTermsAndConditions(callback: (Result<Unit>) -> Unit)
  fun showPrivacyPolicy(callback: (Result<Unit>) -> Unit)
  fun sendEmail(callback: (Result<Unit>) -> Unit)
  fun shareMyApp(callback: (Result<Unit>) -> Unit)
  fun ignoreNextAppStart(callback: (Result<Unit>) -> Unit)
  fun skipNextActivityInterstitial(callback: (Result<Unit>) -> Unit)
  fun skipNextFragmentInterstitial(callback: (Result<Unit>) -> Unit)
  fun skipNextTransitionInterstitial(callback: (Result<Unit>) -> Unit)
  fun showConsentDialog(callback: (Result<Unit>) -> Unit)
  /**
   * Like hasActivePurchase and getRemoteConfigBoolean, this returns a value, so its handler sends
   * the Boolean back instead of null.
   */
  fun isConsentAvailable(callback: (Result<Boolean>) -> Unit)
  fun showRateDialog(callback: (Result<Unit>) -> Unit)
  fun sendEvent(eventName: String, callback: (Result<Unit>) -> Unit)
  fun goToSettings(callback: (Result<Unit>) -> Unit)
  fun showRewardedAd(callback: (Result<Unit>) -> Unit)
  /**
   * The mode is cast straight from the message to VisionMode, so it relies on the shared codec
   * having decoded that value into this type.
   */
  fun setVisionMode(mode: VisionMode, callback: (Result<Unit>) -> Unit)
  /**
   * Key and default are read from positions 0 and 1 of the message in that order and forwarded
   * untouched; how the default is applied is left to the implementation.
   */
  fun getRemoteConfigBoolean(key: String, defaultValue: Boolean, callback: (Result<Boolean>) -> Unit)

  /**
   * The codec is created on first access and then reused by every channel set up below, so both
   * ends must agree on this one encoding.
   */
  companion object {
    /** The codec used by PhWrapper. */
    val codec: MessageCodec<Any?> by lazy { PhFlutterApiPigeonCodec() }

    /** Sets up an instance of `PhWrapper` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, wrapper: PhWrapper?, messageChannelSuffix: String = ""
    ) {
      // An empty suffix leaves channel names bare, while a suffix such as "second" turns the
      // hasActivePurchase name into one ending in "hasActivePurchase.second", letting several
      // instances register side by side on one messenger.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each run block scopes its own channel value, so the twenty registrations repeat one
      // pattern without sharing names; they differ only in channel name, argument unpacking and
      // which method they call.
      run {
        // The channel name joins a fixed prefix, the method name and the optional suffix, and must
        // match the name the Dart side sends to, or the message finds no handler.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.hasActivePurchase$separatedMessageChannelSuffix", codec)
        // The same null check is repeated in every block, so one setUp call either attaches all
        // handlers or detaches all of them.
        if (wrapper != null) {
          // The incoming message is ignored here because this method takes no arguments; only the
          // reply handle is kept for the callback.
          channel.setMessageHandler { _, reply ->
                wrapper.hasActivePurchase{ result: Result<Boolean> ->
                    val wrapped = result.fold(
                        { data -> wrapResult(data) },
                        { exception -> wrapError(exception) }
                    )
                    // Replying inside the callback, not after the method returns, is what lets the
                    // implementation answer later; the reply carries either the Boolean via
                    // wrapResult or the error via wrapError.
                    reply.reply(wrapped)
                }
            }
        } else {
          // Clearing the handler stops this channel from dispatching to any earlier wrapper
          // registered under the same name, which is how a caller tears the bridge down.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.showInterstitialAd$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.showInterstitialAd{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    // For methods with a Unit result there is no value to send, so success is
                    // reported as wrapResult(null) and only the error path carries data.
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.showPremiumOffering$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          // Methods with parameters read the message as a List whose positions follow the Dart
          // call's argument order; a message that is not a list fails at this cast before the
          // wrapper is called.
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Index 0 holds the placement; the cast to String means a null or different type in
            // that slot throws before showPremiumOffering runs.
            val placementArg = args[0] as String
            // The trailing lambda is the callback parameter, so the reply is built whenever the
            // implementation completes, possibly after this handler has returned.
            wrapper.showPremiumOffering(placementArg) { result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.onHappyMoment$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The timestamp is expected at index 0 as a Long; any other boxed type there makes
            // this cast throw.
            val timestampArg = args[0] as Long
            // As with the other handlers, the success branch ignores the Unit value and replies
            // with wrapResult(null).
            wrapper.onHappyMoment(timestampArg) { result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.showTermsAndConditions$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.showTermsAndConditions{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.showPrivacyPolicy$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.showPrivacyPolicy{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.sendEmail$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.sendEmail{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.shareMyApp$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.shareMyApp{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.ignoreNextAppStart$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.ignoreNextAppStart{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.skipNextActivityInterstitial$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.skipNextActivityInterstitial{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.skipNextFragmentInterstitial$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.skipNextFragmentInterstitial{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.skipNextTransitionInterstitial$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.skipNextTransitionInterstitial{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.showConsentDialog$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.showConsentDialog{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // The reply for this channel folds the Boolean into wrapResult, so Dart receives true or
        // false rather than null on success.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.isConsentAvailable$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.isConsentAvailable{ result: Result<Boolean> ->
                    val wrapped = result.fold(
                        { data -> wrapResult(data) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.showRateDialog$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.showRateDialog{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.sendEvent$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          // Event name is the single positional argument; no other fields are read from the list,
          // so extra elements would be ignored.
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // A null or non-String value at index 0 throws at this cast, so no event reaches
            // sendEvent in that case.
            val eventNameArg = args[0] as String
            wrapper.sendEvent(eventNameArg) { result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.goToSettings$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.goToSettings{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.showRewardedAd$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { _, reply ->
                wrapper.showRewardedAd{ result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.setVisionMode$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The cast succeeds only if the codec already decoded index 0 into a VisionMode
            // instance.
            val modeArg = args[0] as VisionMode
            wrapper.setVisionMode(modeArg) { result: Result<Unit> ->
                    val wrapped = result.fold(
                        { wrapResult(null) },
                        { exception -> wrapError(exception) }
                    )
                    reply.reply(wrapped)
                }
            }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // This is the only channel whose message carries two arguments, so it is the one place
        // where argument order matters.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.baby_monitor.PhWrapper.getRemoteConfigBoolean$separatedMessageChannelSuffix", codec)
        if (wrapper != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val keyArg = args[0] as String
            // Index 1 holds the default; for example a Dart call with key "x" and default false
            // arrives as a list of "x" then false, and both are unpacked before the call.
            val defaultValueArg = args[1] as Boolean
            // Both values go to the implementation together, and its Boolean result, not the
            // default itself, is what gets sent back.
            wrapper.getRemoteConfigBoolean(keyArg, defaultValueArg) { result: Result<Boolean> ->
                    val wrapped = result.fold(
                        { data -> wrapResult(data) },
                        { exception -> wrapError(exception) }
                    )
                    // The reply holds either the Boolean the implementation returned via
                    // wrapResult or its error via wrapError, ending the Dart-side wait for this
                    // call.
                    reply.reply(wrapped)
                }
            }
        } else {
          // This last else branch completes the teardown path: with a null wrapper, all twenty
          // channels have had their handlers removed by the time setUp returns.
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
