package x.tools.net.example

import android.os.Looper
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.vertx.core.Vertx
import io.vertx.core.http.HttpServerOptions
import io.vertx.ext.stomp.StompServer
import io.vertx.ext.stomp.StompServerHandler
import io.vertx.ext.stomp.StompServerOptions
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import x.tools.net.bean.NetApiResponse
import x.tools.net.demo.Ktor
import x.tools.net.demo.api.TestRes
import x.tools.net.download.FileDownloadManager
import x.tools.net.http.flow.NetOkHelper
import x.tools.net.stomp2.ConnectionProvider
import x.tools.net.stomp2.LifecycleEvent
import x.tools.net.stomp2.StompClient
import x.tools.net.stub.GatewayStub
import x.tools.net.util.NetHttp

/** A ConnectionProvider over OkHttp's WebSocket, as a caller writes one. */
class WebSocketConnection(url: String) : ConnectionProvider {
    private val events = Channel<LifecycleEvent>(Channel.UNLIMITED)
    private val frames = Channel<String>(Channel.UNLIMITED)
    private val socket = OkHttpClient().newWebSocket(
        Request.Builder().url(url).header("Sec-WebSocket-Protocol", "v12.stomp").build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                events.trySend(LifecycleEvent(LifecycleEvent.Type.OPENED))
            }
            override fun onMessage(webSocket: WebSocket, text: String) { frames.trySend(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.trySend(bytes.utf8()) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end(null)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end(Exception(t))
        })

    private fun end(error: Exception?) {
        events.trySend(LifecycleEvent(if (error == null) LifecycleEvent.Type.CLOSED else LifecycleEvent.Type.ERROR, error))
        events.close()
        frames.close()
    }

    override fun lifecycle() = events.receiveAsFlow()
    override fun messages() = frames.receiveAsFlow()
    override suspend fun send(stompMessage: String) {
        socket.send(stompMessage)
    }

    fun close() = socket.close(1000, null)
}

/** Runs each part of the library once against local servers and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun lastLog() = ShadowLog.getLogsForTag("ViseLog").last().msg

    /** Runs the main looper, where FileDownloadManager reports, until a finish or an error. */
    private fun transfer(name: String, start: (FileDownloadManager.UpDownLoadListener) -> Unit) {
        var done = false
        start(object : FileDownloadManager.UpDownLoadListener {
            override fun start() = println("$name: start")
            override fun progress(savePath: String, progress: Int) = println("$name: progress $progress")
            override fun finish(savePath: String) { println("$name: finish $savePath"); done = true }
            override fun error(savePath: String, msg: String) { println("$name: error $msg"); done = true }
        })
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run(): Unit = runBlocking {
        GatewayStub(mapOf("10000000000" to "<password>")).use { server ->
            NetHttp.gatewayUrl = server.url
            val ktor = Ktor()
            ktor.login()
            println("login: ${lastLog()}")
            ktor.login2()
            println("login2: ${lastLog()}")
            ktor.login3()
            println("login3: ${lastLog()}")
            ktor.upImg()
            println("upImg: the server stored ktor_logo.png, ${server.files["ktor_logo.png"]?.size} bytes")

            NetOkHelper.instance.requestNet({
                ktor.client.post(Ktor.UserService.Login()) {
                    contentType(ContentType.Application.Json)
                    setBody(ktor.param)
                }.body<NetApiResponse<TestRes>>()
            }) {
                onStart = { println("requestNet: onStart") }
                onSuccessData = { println("requestNet: onSuccessData $it") }
                onFailed = { code, msg, _ -> println("requestNet: onFailed $code $msg") }
                onSuccess = { println("requestNet: onSuccess code ${it.code}") }
                onThrowable = { println("requestNet: onThrowable $it") }
                onComplete = { println("requestNet: onComplete") }
            }

            val manager = FileDownloadManager()
            val saved = File.createTempFile("ktor_logo", ".png").apply { deleteOnExit() }
            transfer("download") { manager.download(server.url + "files/ktor_logo.png", saved.path, it) }
            println("download: same bytes as ktor_logo.png: ${saved.readBytes().contentEquals(File("src/main/resources/ktor_logo.png").readBytes())}")
            val note = File.createTempFile("note", ".txt").apply { deleteOnExit(); writeText("hello from FileDownloadManager") }
            transfer("upload") { manager.upload(server.url + "upload", note.path, it) }
            println("upload: the server stored ${note.name}: ${server.files[note.name]?.let { String(it) }}")
        }

        val vertx = Vertx.vertx()
        val stomp = StompServer.create(vertx, StompServerOptions().setPort(-1).setWebsocketBridge(true))
            .handler(StompServerHandler.create(vertx))
        val broker = vertx.createHttpServer(HttpServerOptions().addWebSocketSubProtocol("v12.stomp"))
            .webSocketHandler(stomp.webSocketHandler())
            .listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get()
        val connection = WebSocketConnection("ws://127.0.0.1:${broker.actualPort()}/stomp")
        val client = StompClient(connection)
        val connecting = launch(Dispatchers.IO) { client.connect() }
        withTimeout(10_000) { while (!client.isConnected()) delay(20) }
        println("stomp: connected ${client.isConnected()}")
        val topic = client.topic("/queue/demo")
        val received = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { topic.first() } }
        client.send("/queue/demo", "hello over STOMP")
        println("stomp: received \"${received.await().payload}\" from ${received.await().findHeader("destination")}")
        client.disconnect()
        connection.close()
        connecting.join()
        println("stomp: connected ${client.isConnected()}")
        vertx.close().toCompletionStage().toCompletableFuture().get()
    }
}
