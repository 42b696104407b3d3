@file:JvmName("DriverAppStatusProviderKt")

package com.bravorix.driver

/**
 * The value is truncated to whole seconds, and hours appear only when nonzero. Examples: 3_725_000
 * gives "1:02:05", 65_000 gives "01:05".
 */
fun formatDurationMs(durationMs: Long): String {
    val totalSeconds = durationMs / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
