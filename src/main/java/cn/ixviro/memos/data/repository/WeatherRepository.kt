/*
 * Fetches a remote list of daily weather rows once, parses it into a map keyed by date string, and
 * answers lookups by Unix timestamp. loadWeather must finish before getWeatherForTimestamp can
 * return anything; until then, or after a failed load, lookups yield null. The map is the only
 * shared state and is assigned only after parsing completes.
 */
package cn.ixviro.memos.data.repository

import cn.ixviro.memos.data.model.WeatherData
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WeatherRepository {
    private var weatherMap: Map<String, WeatherData>? = null

    // Load weather JSON from URL - simple CSV format: date,tempHigh,tempLow,condition
    suspend fun loadWeather() {
        withContext(Dispatchers.IO) {
            // Skips the network call once a map is stored; a failed load leaves it null, so the
            // next call tries again.
            if (weatherMap != null) return@withContext
            try {
                val url = URL("https://cdn.memo-weather.example/weather.json")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                val json = connection.inputStream.bufferedReader().use { it.readText() }
                android.util.Log.d("WeatherRepo", "Loaded weather JSON: ${json.take(200)}")

                // Parse simple CSV format
                val map = mutableMapOf<String, WeatherData>()
                val cleanedJson = json.trim()
                // Only text shaped as an outer bracketed array of arrays is parsed; anything else
                // stores an empty map, which also stops later reloads.
                if (cleanedJson.startsWith("[[")) {
                    // Stripping the outer brackets and splitting on "],[" turns
                    // [["k",12,3,"c"],[...]] into row strings such as "k",12,3,"c".
                    val rows = cleanedJson
                        .removePrefix("[[")
                        .removeSuffix("]]")
                        .split("],[")
                        .map { it.trim() }

                    android.util.Log.d("WeatherRepo", "Parsed ${rows.size} rows")

                    for (row in rows) {
                        // Fields are trimmed and unquoted; any fields after the fourth are
                        // ignored.
                        val parts = row
                            .split(",")
                            .map { it.trim().removeSurrounding("\"") }

                        if (parts.size >= 4) {
                            val date = parts[0]
                            // Rows with non-integer temperatures are skipped, and a repeated date
                            // key keeps the last row.
                            val tempHigh = parts[1].toIntOrNull() ?: continue
                            val tempLow = parts[2].toIntOrNull() ?: continue
                            val condition = parts[3]
                            map[date] = WeatherData(date, tempHigh, tempLow, condition)
                        }
                    }
                }
                android.util.Log.d("WeatherRepo", "Weather map size: ${map.size}")
                weatherMap = map
            } catch (e: Exception) {
                android.util.Log.e("WeatherRepo", "Failed to load weather", e)
                e.printStackTrace()
            }
        }
    }

    // Get weather for a specific Unix timestamp (in seconds)
    fun getWeatherForTimestamp(timestampSeconds: Long): WeatherData? {
        val map = weatherMap ?: return null
        android.util.Log.d("WeatherRepo", "Looking up weather for ts=$timestampSeconds")

        val instant = java.time.Instant.ofEpochSecond(timestampSeconds)
        // Calendar days are taken in this fixed zone, whatever the device's zone.
        val zonedDateTime = instant.atZone(java.time.ZoneId.of("Asia/Shanghai"))

        // Format as YYYYMMDD
        val dateKey = String.format("%04d%02d%02d",
            zonedDateTime.year,
            zonedDateTime.monthValue,
            zonedDateTime.dayOfMonth
        )

        android.util.Log.d("WeatherRepo", "Date key: $dateKey, map has: ${map.containsKey(dateKey)}")
        return map[dateKey]
    }
}
