package x.tools.net.download

import android.os.Looper
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import x.tools.net.stub.GatewayStub

@RunWith(RobolectricTestRunner::class)
class FileDownloadManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val server = GatewayStub(emptyMap())
    private val manager = FileDownloadManager()
    private val events = mutableListOf<String>()
    private val listener = object : FileDownloadManager.UpDownLoadListener {
        override fun start() { events += "start" }
        override fun progress(savePath: String, progress: Int) { events += "progress:$progress" }
        override fun finish(savePath: String) { events += "finish:$savePath" }
        override fun error(savePath: String, msg: String) { events += "error:$msg" }
    }

    @After
    fun stop() = server.close()

    /** Idles the main looper until the listener hears a finish or an error; returns what it heard. */
    private fun awaitEvents(): List<String> {
        val deadline = System.currentTimeMillis() + 10_000
        while (events.none { it.startsWith("finish") || it.startsWith("error") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return events.toList().also { events.clear() }
    }

    private fun download(url: String): String {
        manager.download(url, tmp.root.resolve("file").path, listener)
        return awaitEvents().last()
    }

    @Test
    fun downloadWritesTheBytesWithProgressInOrder() {
        val bytes = ByteArray(100_000) { it.toByte() }
        server.files["a.bin"] = bytes
        val path = tmp.root.resolve("a.bin").path
        manager.download(server.url + "files/a.bin", path, listener)
        val seen = awaitEvents()
        assertArrayEquals(bytes, File(path).readBytes())
        assertEquals(listOf("start", "progress:0"), seen.take(2))
        assertEquals(listOf("progress:100", "finish:$path"), seen.takeLast(2))
    }

    @Test
    fun downloadErrorsReachTheListener() {
        server.files["empty.bin"] = ByteArray(0)
        assertEquals("error:Not Found", download(server.url + "files/missing"))
        assertEquals("error:没有找到文件数据", download(server.url + "files/empty.bin"))
        server.close()
        assertTrue(download(server.url + "files/empty.bin").startsWith("error:"))
    }

    @Test
    fun uploadStoresTheFileOrReportsTheError() {
        val file = tmp.newFile("up.txt").apply { writeText("hello") }
        manager.upload(server.url + "upload", file.path, listener)
        assertEquals("finish:${file.path}", awaitEvents().last())
        assertEquals("hello", String(server.files.getValue("up.txt")))
        manager.upload(server.url + "nowhere", file.path, listener)
        assertEquals("error:Not Found", awaitEvents().last())
    }
}
