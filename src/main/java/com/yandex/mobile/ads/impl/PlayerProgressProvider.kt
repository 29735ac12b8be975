/*
 * Passes through the wrapped progress until the player is cleared, then keeps returning the last
 * progress read.
 */
package com.yandex.mobile.ads.impl

import androidx.media3.common.Player

internal class PlayerProgressProvider(
    private val progressProvider: ProgressProvider
) : ProgressProvider, PlayerConsumer {
    private var playerProvider: StaticProgressProvider? = null
    /**
     * Starts at the default, so a release before any read freezes the default progress.
     */
    private var lastProgress = VideoProgress.createDefault()

    override fun getProgress(): VideoProgress =
        (playerProvider ?: progressProvider).getProgress().also {
            lastProgress = it
        }

    override fun setPlayer(player: Player?) {
        // Player released, return last progress
        playerProvider = if (player == null) StaticProgressProvider(lastProgress) else null
    }
}
