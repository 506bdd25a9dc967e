package x.tools.net.stomp2

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StompClientTest {
    /** An in-memory connection: the test plays the server through its channels. */
    private class MemoryConnection : ConnectionProvider {
        val events = Channel<LifecycleEvent>(Channel.UNLIMITED)
        val incoming = Channel<String>(Channel.UNLIMITED)
        val sent = Channel<String>(Channel.UNLIMITED)

        override fun lifecycle() = events.receiveAsFlow()
        override fun messages() = incoming.receiveAsFlow()
        override suspend fun send(stompMessage: String) = sent.send(stompMessage)

        suspend fun nextFrame() = withTimeout(5000) { StompMessage.from(sent.receive()) }
    }

    private val connection = MemoryConnection()
    private val client = StompClient(connection)

    /** Opens the connection and answers CONNECT with CONNECTED; returns the CONNECT frame. */
    private suspend fun CoroutineScope.connect(serverHeartBeat: String = "0,0"): StompMessage {
        launch { client.connect(listOf(StompHeader("login", "guest"))) }
        connection.events.send(LifecycleEvent(LifecycleEvent.Type.OPENED))
        val connect = connection.nextFrame()
        connection.incoming.send("CONNECTED\nversion:1.2\nheart-beat:$serverHeartBeat\n\n\u0000")
        withTimeout(5000) { while (!client.isConnected()) delay(10) }
        return connect
    }

    private fun end() {
        connection.events.close()
        connection.incoming.close()
    }

    @Test
    fun connectSendAndDisconnect() = runBlocking {
        val connect = connect()
        assertEquals("CONNECT", connect.stompCommand)
        assertEquals(
            listOf(StompHeader("accept-version", "1.1,1.2"), StompHeader("heart-beat", "0,1000"), StompHeader("login", "guest")),
            connect.stompHeaders
        )
        client.send("/queue/a", "hi")
        assertEquals("SEND\ndestination:/queue/a\n\nhi\u0000", connection.sent.receive())
        client.setLegacyWhitespace(true)
        client.send("/queue/a", "hi")
        assertEquals("SEND\ndestination:/queue/a\n\nhi\u0000\n\n", connection.sent.receive())

        val closed = async(start = CoroutineStart.UNDISPATCHED) { client.lifecycle().first() }
        client.disconnect()
        assertEquals(LifecycleEvent.Type.CLOSED, closed.await().type)
        assertFalse(client.isConnected())
        // A disconnected client connects again; connect() waits until CONNECTED is seen.
        connect()
        end()
    }

    // The timeout turns a topic() that never returns into a failure.
    @Test(timeout = 20_000)
    fun topicSubscribesForwardsItsDestinationAndUnsubscribes() = runBlocking {
        connect()
        val flow = client.topic("/topic/a")
        val subscribe = connection.nextFrame()
        assertEquals("SUBSCRIBE", subscribe.stompCommand)
        assertEquals("/topic/a", subscribe.findHeader("destination"))
        val id = subscribe.findHeader("id")!!

        val received = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { flow.first() } }
        connection.incoming.send("MESSAGE\ndestination:/topic/b\nsubscription:x\n\nother\u0000")
        connection.incoming.send("MESSAGE\ndestination:/topic/a\nsubscription:$id\n\nmine\u0000")
        assertEquals("mine", received.await().payload)

        client.disconnect()
        val unsubscribe = connection.nextFrame()
        assertEquals("UNSUBSCRIBE", unsubscribe.stompCommand)
        assertEquals(id, unsubscribe.findHeader("id"))
        end()
    }

    @Test
    fun silentServerFailsTheHeartBeat() = runBlocking {
        val failed = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(8000) { client.lifecycle().first { it.type == LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT } }
        }
        connect(serverHeartBeat = "100,0")
        failed.await()
        client.disconnect()
        end()
    }

    @Test
    fun framesParseAndHeartBeatsAreNotForwarded() {
        val message = StompMessage.from("MESSAGE\r\ndestination:/a\r\nk:v:w\r\n\r\nbody\u0000\n")
        assertEquals("MESSAGE", message.stompCommand)
        assertEquals(listOf(StompHeader("destination", "/a"), StompHeader("k", "v:w")), message.stompHeaders)
        assertEquals("body", message.payload)
        val heartBeat = HeartBeatTask(
            object : HeartBeatTask.SendCallback { override fun sendClientHeartBeat(pingMessage: String) {} },
            object : HeartBeatTask.FailedListener { override fun onServerHeartBeatFailed() {} }
        )
        assertFalse(heartBeat.consumeHeartBeat(StompMessage.from("\n")))
        assertTrue(heartBeat.consumeHeartBeat(message))
    }
}
