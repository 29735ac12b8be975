/*
 * Process-wide log store capped near 5000 entries; Holder lazily creates the single instance, and
 * every deque access is done under the shared companion lock.
 */
package com.yandex.mobile.ads.impl

import kotlin.collections.ArrayDeque

internal class LogBuffer private constructor() {
  private val entries = ArrayDeque<LogEntry>()

  fun clear() = synchronized(lock) { entries.clear() }

  fun addLog(type: LogType, tag: String, text: String) {
    if (!LoggingSettings.isEnabled()) return
    val entry = LogEntry(System.currentTimeMillis(), type.name, tag, text)
    synchronized(lock) {
      // Drops the oldest entry once the buffer holds more than 5000 entries
      if (entries.size > 5 * 1000) {
        entries.removeFirst()
      }
      entries.add(entry)
    }
  }

  /**
   * Returns a copy taken under the lock, so callers can iterate it while addLog keeps running.
   */
  fun getEntries(): List<LogEntry> = synchronized(lock) { entries.toList() }

  internal companion object {
    private var instance: LogBuffer? = null
    private val lock = Any()
  }

  internal object Holder {
    val instance: LogBuffer
      get() = LogBuffer.instance
        ?: synchronized(LogBuffer.lock) {
          LogBuffer.instance ?: LogBuffer().also { LogBuffer.instance = it }
        }
  }
}
