/*
 * Maps each resolution label to a portrait size, with the short side as width. fromInt looks a
 * label up by that short side and returns null for any other value.
 */
package cam.camy

import android.util.Size

enum class Quality {
    FULL_HD {
        override val asSize: Size = Size(1080, 1920)
    },
    HD {
        override val asSize: Size = Size(720, 1280)
    },
    SD {
        // Heights follow 16:9 and round up when not exact: 480 gives 853.3, stored as 854, and 240
        // gives 426.7, stored as 427.
        override val asSize: Size = Size(480, 854)
    },
    _360P {
        override val asSize: Size = Size(360, 640)
    },
    _240P {
        override val asSize: Size = Size(240, 427)
    };

    abstract val asSize: Size

    val smallSide: Int
        get() = asSize.width

    val bigSide: Int
        get() = asSize.height

    companion object {
        fun fromInt(value: Int): Quality? {
            return when (value) {
                1080 -> FULL_HD
                720 -> HD
                480 -> SD
                360 -> _360P
                240 -> _240P
                else -> null
            }
        }
    }
}
