package cn.ixviro.memos.data.model

/**
 * 天气数据：高低温与天气现象。
 */
data class WeatherData(
    val dateKey: String, // 日期键
    val high: Int,       // 最高温
    val low: Int,        // 最低温
    val condition: String // 天气状况
)
