package x.tools.net.demo

import android.os.Build
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import x.tools.net.stub.GatewayStub
import x.tools.net.util.NetHttp

@RunWith(RobolectricTestRunner::class)
class KtorTest {
    private val server = GatewayStub(mapOf("10000000000" to "<password>"))

    @Before
    fun pointAtStub() {
        NetHttp.gatewayUrl = server.url
    }

    @After
    fun stop() = server.close()

    private fun logs() = ShadowLog.getLogsForTag("ViseLog").map { it.msg }

    /** Checks the one request the server got and the envelope the call logged. */
    private fun assertLogin(path: String) {
        val request = server.received.single()
        // Headers that both the call and the interceptor add come twice, folded into one value.
        fun header(name: String) = request.headers.getFirst(name).substringBefore(',')
        assertEquals(path, request.path)
        assertEquals("android", header("XF-API-clienttype"))
        assertEquals(Build.VERSION.RELEASE, header("XF-API-osversion"))
        assertEquals(
            mapOf("uniqueId" to "10000000000", "password" to "<password>"),
            Gson().fromJson(String(request.body), Map::class.java)
        )
        assertTrue(logs().last(), logs().last().startsWith("NetApiResponse(code=200, msg=ok, data=TestRes(uniqueId=10000000000, token="))
    }

    @Test
    fun loginReachesTheGatewayThroughTheInterceptors() = runBlocking {
        Ktor().login()
        assertLogin("/serv/user/open/login")
        assertTrue(logs().contains("--> POST ${server.url}serv/user/open/login"))
    }

    @Test
    fun login2SendsItsOwnHeaders() = runBlocking {
        Ktor().login2()
        assertLogin("/serv/user/open/login")
        assertEquals("1.0.0", server.received.single().headers.getFirst("XF-API-clientversion"))
    }

    @Test
    fun login3PostsToUlogin() = runBlocking {
        Ktor().login3()
        assertLogin("/serv/Ulogin")
    }

    @Test
    fun wrongPasswordGivesTheFailureEnvelope() = runBlocking {
        Ktor().apply { param.password = "wrong" }.login()
        assertEquals("NetApiResponse(code=401, msg=wrong uniqueId or password, data=null)", logs().last())
    }

    @Test
    fun upImgUploadsTheImage() = runBlocking {
        Ktor().upImg()
        assertEquals("/upload", server.received.single().path)
        assertArrayEquals(File("src/main/resources/ktor_logo.png").readBytes(), server.files["ktor_logo.png"])
    }

    @Test
    fun unreachableServerIsReportedNotThrown() = runBlocking {
        server.close()
        val ktor = Ktor()
        ktor.login2()
        ktor.login3()
        assertEquals("null", logs().last())
        assertTrue(logs().none { it.startsWith("NetApiResponse") })
    }
}
