/*
 * Turns a Unix timestamp in seconds into a Chinese relative-time label. Thresholds are checked in
 * order from under a minute up to a week, and anything older gets a full date. Wall-clock parts
 * always use the Asia/Shanghai zone, whatever the device zone is.
 */
package cn.ixviro.memos.ui.common

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TimeUtils {
    fun formatRelativeTime(timestampSeconds: Long): String {
        android.util.Log.d("TimeUtils", "formatRelativeTime called with ts=$timestampSeconds")
        val now = System.currentTimeMillis()
        android.util.Log.d("TimeUtils", "now=$now")
        // Seconds become milliseconds to match currentTimeMillis.
        val then = timestampSeconds * 1000
        android.util.Log.d("TimeUtils", "then=$then")
        val diff = now - then
        android.util.Log.d("TimeUtils", "diff=$diff")

        // Integer division truncates: a diff of 5,400,000 ms gives 90 minutes and 1 hour, so the
        // label is "1小时前".
        val minutes = diff / 60000
        val hours = diff / 3600000
        val days = diff / 86400000

        return when {
            // A future timestamp gives a diff at or below zero and also lands here.
            minutes < 1 -> "刚刚"
            hours < 1 -> "${minutes.toInt()}分钟前"
            days < 1 -> "${hours.toInt()}小时前"
            // The "yesterday" and "day before" labels come from 24–48 and 48–72 elapsed hours, not
            // from calendar days.
            days < 2 -> {
                val instant = Instant.ofEpochSecond(timestampSeconds)
                val zoned = instant.atZone(ZoneId.of("Asia/Shanghai"))
                val time = zoned.format(DateTimeFormatter.ofPattern("HH:mm"))
                "昨天 $time"
            }
            days < 3 -> {
                val instant = Instant.ofEpochSecond(timestampSeconds)
                val zoned = instant.atZone(ZoneId.of("Asia/Shanghai"))
                val time = zoned.format(DateTimeFormatter.ofPattern("HH:mm"))
                "前天 $time"
            }
            days < 7 -> "${days.toInt()}天前"
            else -> {
                val instant = Instant.ofEpochSecond(timestampSeconds)
                val zoned = instant.atZone(ZoneId.of("Asia/Shanghai"))
                zoned.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"))
            }
        }
    }
}
