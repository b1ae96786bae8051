/*
 * Resolves a free-text address to a longitude and latitude pair through an HTTP geocoding request,
 * and reports the outcome through three Compose states. The blocking network read runs on the
 * caller's dispatcher; only the state writes switch to the main thread. Success, an error status
 * and a thrown exception each clear isLoading.
 */
package cn.ixviro.memos.ui.detail

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 通过地理编码接口把地址解析为经纬度，结果在主线程写回状态
suspend fun loadStaticMapLocation(
    location: String,
    latLng: MutableState<Pair<Double, Double>?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        // Encoding keeps spaces, ampersands and non-ASCII text in the address from breaking the
        // query string.
        val encodedLocation = Uri.encode(location)
        val urlStr = "https://restapi.amap.com/v3/geocode/geo?address=$encodedLocation&key=YOUR_AMAP_KEY"
        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        val responseStr = StringBuilder()
        try {
            BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    responseStr.append(line)
                }
            }
        } finally {
            // Runs even when reading throws, e.g. on a read timeout.
            connection.disconnect()
        }

        val json = JSONObject(responseStr.toString())
        val status = json.getString("status")
        // Any status other than "1" skips to the error message below.
        if (status == "1") {
            val geocodes = json.optJSONArray("geocodes")
            if (geocodes != null && geocodes.length() > 0) {
                val firstResult = geocodes.getJSONObject(0)
                val locationStr = firstResult.getString("location")
                // The value is "lng,lat", e.g. "116.48,39.99" gives lng 116.48 and lat 39.99; any
                // other shape falls through to the error message.
                val parts = locationStr.split(",")
                if (parts.size == 2) {
                    val lng = parts[0].toDouble()
                    val lat = parts[1].toDouble()
                    withContext(Dispatchers.Main) {
                        latLng.value = lng to lat
                        isLoading.value = false
                        errorMessage.value = null
                    }
                    return
                }
            }
        }
        val errorInfo = json.optString("info", "无法获取位置坐标")
        withContext(Dispatchers.Main) {
            isLoading.value = false
            errorMessage.value = "错误: $errorInfo (status=${json.optString("status")})"
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            isLoading.value = false
            // An HTTP error status, a timeout, malformed JSON or a missing field all end here.
            errorMessage.value = e.message ?: "网络错误"
        }
    }
}
