package cam.camy.utils

import java.util.Calendar

/** A time of day in minutes' precision; `start..stop` is a daily window from start until stop (its end), across midnight too. */
data class TimeOfDay(val hour: Int, val minute: Int) : Comparable<TimeOfDay> {
    private val minutes get() = hour * 60 + minute

    override fun compareTo(other: TimeOfDay) = minutes.compareTo(other.minutes)

    operator fun rangeTo(stop: TimeOfDay): ClosedRange<TimeOfDay> = object : ClosedRange<TimeOfDay> {
        override val start = this@TimeOfDay
        override val endInclusive = stop
        override fun isEmpty() = false
        override fun contains(value: TimeOfDay) =
            if (start <= stop) value >= start && value < stop else value >= start || value < stop
    }
}

fun toTimeOfDay(calendar: Calendar) = TimeOfDay(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
