package cn.ixviro.memos

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.net.URLStreamHandler

/**
 * Runs stubs/MemosStub.java on a free port with the sample users, weather and places, and the
 * given memos file. The app's fixed https:// addresses are sent to it from the JVM side.
 */
class StubServer(memos: File = File("stubs/memos.tsv")) : AutoCloseable {
    private val log = File.createTempFile("stub", ".log")
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/MemosStub.java", "0",
        "--users", "stubs/users.tsv", "--memos", memos.path,
        "--weather", "stubs/weather.tsv", "--places", "stubs/places.tsv"
    ).redirectErrorStream(true).redirectOutput(log).start()
    val port: Int
    val url: String

    init {
        val deadline = System.currentTimeMillis() + 60_000
        var line: String? = null
        while (line == null) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub did not start: " + log.readText() }
            line = log.readLines().firstOrNull { it.startsWith("listening on ") }
            if (line == null) Thread.sleep(50)
        }
        port = line.removePrefix("listening on ").trim().toInt()
        url = "http://127.0.0.1:$port"
        System.setProperty("memos.stub.port", "$port")
        // The factory can be set once per JVM, so it reads the current port at each connection.
        if (System.getProperty("memos.stub.redirect") == null) {
            System.setProperty("memos.stub.redirect", "on")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol == "https") object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http", "127.0.0.1", System.getProperty("memos.stub.port").toInt(), u.file).openConnection()
                } else null
            }
        }
    }

    override fun close() {
        process.destroy()
        log.delete()
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The single account kept in memos_prefs by older versions; AccountManager.init moves it. */
fun seedLegacyAccount(host: String, username: String = "admin", token: String = "token-admin") {
    appContext.getSharedPreferences("memos_prefs", Context.MODE_PRIVATE).edit()
        .putString("host", host).putString("access_token", token).putString("username", username).commit()
}

fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
    try { waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
    catch (e: Throwable) { onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println("TREE:" + onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE)) }; throw e }
