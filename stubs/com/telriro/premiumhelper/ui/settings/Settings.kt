// Stand-in for the premium-helper ads/billing SDK (a paid service that can't be had here): settings-screen options.
package com.telriro.premiumhelper.ui.settings

object Settings {
    class Config private constructor() {
        class Builder {
            fun build() = Config()
        }
    }
}
