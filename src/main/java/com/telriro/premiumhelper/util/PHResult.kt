/*
 * PHResult is either Success with a value or Failure with an error. The getters return null for
 * the other case. onSuccess and onError run their action only on the matching case and return the
 * same result, so calls can be chained.
 */
package com.telriro.premiumhelper.util

internal fun <T> PHResult<T>.isSuccess() = this is PHResult.Success

internal fun <T> PHResult<T>.getSuccessValue(): T? = (this as? PHResult.Success<T>)?.value

internal fun <T> PHResult<T>.getError(): Exception? = (this as? PHResult.Failure)?.error

internal inline fun <T> PHResult<T>.onSuccess(action: (T) -> Unit): PHResult<T> {
    return when (this) {
        is PHResult.Success<T> -> {
            action(value)
            this
        }

        is PHResult.Failure -> this
    }
}

internal inline fun <T> PHResult<T>.onError(action: (PHResult.Failure) -> Unit): PHResult<T> {
    return when (this) {
        is PHResult.Success<T> -> this
        is PHResult.Failure -> {
            action(this)
            this
        }
    }
}
