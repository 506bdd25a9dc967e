/*
 * Runs a STOMP client over a ConnectionProvider, turning its lifecycle events and raw text frames
 * into STOMP frames, lifecycle events and per-destination message flows. connect collects both
 * provider streams until they end: an OPENED event makes it send the CONNECT frame, and each
 * parsed frame that is not a heart-beat is broadcast on messageStream, with CONNECTED setting the
 * replayed state that isConnected reads. topic subscribes once per destination, opening a
 * broadcast subscription before sending SUBSCRIBE and filtering it into a shared flow. disconnect
 * closes messageStream, which ends every topic collector so each sends its UNSUBSCRIBE, then
 * installs a fresh channel.
 */
package x.tools.net.stomp2

import android.os.Build
import androidx.annotation.RequiresApi
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

class StompClient(private val connectionProvider: ConnectionProvider) {

    /**
     * Maps a destination path to the subscription id sent in its SUBSCRIBE, so unsubscribePath can
     * send the matching UNSUBSCRIBE.
     */
    private val topics = ConcurrentHashMap<String, String>()
    private var legacyWhitespace: Boolean = false
    /**
     * A var because disconnect closes it and puts a new one in place; subscriptions opened on the
     * old channel end when it closes.
     */
    private var messageStream = BroadcastChannel<StompMessage>(Channel.BUFFERED)
    /**
     * replay = 1 keeps only the latest value; before anything is emitted the replay cache is
     * empty.
     */
    private val connectionStream: MutableSharedFlow<Boolean> = MutableSharedFlow(replay = 1)
    /**
     * Holds the flow handed out for each path, so repeated topic calls share one subscription.
     */
    private val streamMap = ConcurrentHashMap<String, MutableSharedFlow<StompMessage>>()

    private val pathMatcher: PathMatcher = SimplePathMatcher()

    /**
     * The 64-slot buffer lets emit and tryEmit go on without waiting for slow collectors; with no
     * collector, events are dropped.
     */
    private val lifecyclePublishSubject = MutableSharedFlow<LifecycleEvent>(extraBufferCapacity = 64)

    private val headers = mutableListOf<StompHeader>()

    /**
     * The heartbeat task
     */
    private val heartBeatTask = HeartBeatTask(
        sendCallback = object : HeartBeatTask.SendCallback {
            // The ping text is not used; an empty frame is sent instead, launched on GlobalScope
            // because this callback cannot suspend.
            override fun sendClientHeartBeat(pingMessage: String) {
                GlobalScope.launch {
                    sendHeartBeat()
                }
            }
        },
        failedListener = object : HeartBeatTask.FailedListener {
            // tryEmit never waits, so it can run from this non-suspending callback; the flow's
            // buffer keeps the event for its collectors.
            override fun onServerHeartBeatFailed() {
                lifecyclePublishSubject.tryEmit(
                    LifecycleEvent(
                        LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT
                    )
                )
            }
        }
    )

    init {
        // In STOMP a zero in the first heart-beat slot tells the server this client sends no
        // heart-beats, so the CONNECT header starts with 0.
        heartBeatTask.clientHeartbeat = 0
    }

    /**
     * Suspends for the life of the connection and returns only when both provider streams have
     * completed.
     */
    suspend fun connect(headerList: List<StompHeader>? = null) {
        headers.clear()
        headers.addAll(headerList ?: emptyList())

        if (isConnected()) {
            // Already connected, do nothing
            return
        }

        // onEach is lazy: nothing here runs until the merge below is collected.
        val lifecycleEvents = connectionProvider.lifecycle().onEach { lifecycleEvent ->
            when (lifecycleEvent.type) {
                LifecycleEvent.Type.OPENED -> {
                    val connectHeaders = mutableListOf<StompHeader>()
                    connectHeaders.add(StompHeader("accept-version", SUPPORTED_VERSIONS))
                    connectHeaders.add(
                        StompHeader(
                            "heart-beat",
                            "${heartBeatTask.clientHeartbeat},${heartBeatTask.serverHeartbeat}"
                        )
                    )
                    // Caller headers follow the defaults, so they are appended after
                    // accept-version and heart-beat.
                    connectHeaders.addAll(headerList ?: emptyList())
                    try {
                        connectionProvider.send(
                            StompMessage(
                                stompCommand = "CONNECT",
                                stompHeaders = connectHeaders,
                                payload = null
                            ).compile(legacyWhitespace)
                        )
                        // OPENED is passed on only after CONNECT has gone out; if sending fails,
                        // an ERROR event carrying the exception is emitted instead.
                        lifecyclePublishSubject.emit(lifecycleEvent)
                    } catch (e: Exception) {
                        println("Error sending CONNECT frame: ${e.message}")
                        lifecyclePublishSubject.emit(LifecycleEvent(LifecycleEvent.Type.ERROR, e))
                    }
                }
                LifecycleEvent.Type.ERROR -> {
                    lifecyclePublishSubject.emit(lifecycleEvent)
                }
                LifecycleEvent.Type.CLOSED -> {
                    // disconnect emits its own CLOSED event, so subscribers get CLOSED from there,
                    // not this provider event.
                    disconnect()
                }
                LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT -> {
                    // Ignored here
                }
            }
        }

        val frames = connectionProvider.messages().onEach { message ->
            val stompMessage = StompMessage.from(message)
            val receiveHeartBeat = heartBeatTask.consumeHeartBeat(stompMessage)
            // A false result from consumeHeartBeat is treated as a heart-beat frame, which is
            // logged and not forwarded.
            if (!receiveHeartBeat) {
                println("Heartbeat message received.")
                return@onEach
            }
            // Goes to every topic subscription open at this moment; topics opened later do not see
            // it.
            messageStream.send(stompMessage)
            if (stompMessage.stompCommand != "CONNECTED") {
                return@onEach
            }
            // Only a CONNECTED frame sets the state to true; other frames leave it as it is.
            connectionStream.emit(true)
        }

        // Both are collected together; this returns when both have ended.
        merge(lifecycleEvents, frames).collect()
    }

    private suspend fun sendHeartBeat() {
        try {
            // An empty string is the heart-beat frame; failures are only logged, so the heartbeat
            // callback never sees an exception.
            connectionProvider.send("")
        } catch (e: Throwable) {
            println("Error sending heartbeat: ${e.message}")
        }
    }

    /**
     * Disconnects the WebSocket connection: stops the heartbeat, emits a CLOSED lifecycle event,
     * marks the client as disconnected, closes the message stream for a fresh one and clears the
     * topic streams.
     */
    suspend fun disconnect() {

        heartBeatTask.shutdown()
        lifecyclePublishSubject.emit(LifecycleEvent(LifecycleEvent.Type.CLOSED))

        connectionStream.emit(false)

        // Closing ends the for loop in each topic collector, which then sends UNSUBSCRIBE for its
        // path; the new channel serves the next connection.
        messageStream.close()
        messageStream = BroadcastChannel(Channel.BUFFERED)
        // After this, a topic call for a path already seen builds a new flow and sends a new
        // SUBSCRIBE.
        streamMap.clear()
    }

    fun isConnected(): Boolean {
        // Traced: before any emission the cache is empty, so firstOrNull gives null and this is
        // false; after CONNECTED it is true; after disconnect, false.
        return connectionStream.replayCache.firstOrNull() == true
    }

    fun lifecycle(): SharedFlow<LifecycleEvent> = lifecyclePublishSubject

    /**
     * Send Stomp Message
     *
     * @param destination destination path
     * @param data message payload
     */
    suspend fun send(destination: String, data: String? = null) {
        // Failures are logged and rethrown.
        try {
            // The frame carries only a destination header; a null data gives a frame with no
            // payload.
            connectionProvider.send(
                StompMessage(
                    stompCommand = "SEND",
                    stompHeaders = listOf(
                        StompHeader(
                            "destination",
                            destination
                        )
                    ),
                    payload = data
                ).compile(legacyWhitespace)
            )
        } catch (e: Throwable) {
            println("Error sending SEND frame: ${e.message}")
            throw e
        }
    }

    /**
     * Send Stomp Message
     *
     * @param stompMessage STOMP message
     */
    suspend fun send(stompMessage: StompMessage) {
        try {
            // Compiled with the legacyWhitespace value in force at the time of the call.
            connectionProvider.send(stompMessage.compile(legacyWhitespace))
        } catch (e: Throwable) {
            println("Error sending STOMP message: ${e.message}")
            throw e
        }
    }

    /**
     * Generate subscription to topic path
     *
     * @param destinationPath destination path
     * @return Flow of topic messages
     */
    @RequiresApi(Build.VERSION_CODES.N)
    suspend fun topic(destinationPath: String, headerList: List<StompHeader>? = null): Flow<StompMessage> {
        // A second call for the same path returns the cached flow, sends no SUBSCRIBE and ignores
        // its headerList; computeIfAbsent needs API 24, hence the annotation.
        return streamMap.computeIfAbsent(destinationPath) { path ->
            val subscribeHeaders = mutableListOf<StompHeader>()
            subscribeHeaders.add(StompHeader("destination", destinationPath))
            subscribeHeaders.add(StompHeader("ack", DEFAULT_ACK))
            subscribeHeaders.addAll(headerList ?: emptyList())

            // With no replay or buffer, emit waits until every current collector takes the
            // message, and messages arriving with no collector are dropped.
            val sharedFlow = MutableSharedFlow<StompMessage>()
            // Sent as SUBSCRIBE's id and stored for UNSUBSCRIBE.
            val uuid = UUID.randomUUID().toString()
            // Stored before SUBSCRIBE is sent so the failure path below can find the id.
            topics[destinationPath] = uuid
            subscribeHeaders.add(StompHeader("id", uuid))
            // Opened before SUBSCRIBE goes out, so no message for it is missed.
            val channel = messageStream.openSubscription()

            try {
                // send rethrows, so a failed SUBSCRIBE lands in the catch below.
                runBlocking {
                    send(
                        StompMessage(
                            stompCommand = "SUBSCRIBE",
                            stompHeaders = subscribeHeaders,
                            payload = null
                        )
                    )
                }

                GlobalScope.launch {
                    // Runs until messageStream is closed by disconnect or this subscription is
                    // cancelled.
                    for (msg in channel) {
                        if (pathMatcher.matches(destinationPath, msg)) {
                            sharedFlow.emit(msg)
                        }
                    }
                    unsubscribePath(destinationPath) // Cleanup
                }
            } catch (e: Throwable) {
                // Releases the broadcast subscription; the flow is still returned and cached in
                // streamMap, so later calls for this path get it without a new SUBSCRIBE.
                channel.cancel()
                runBlocking {
                    unsubscribePath(destinationPath)
                }
                println("Error subscribing to $destinationPath: ${e.message}")
            }

            sharedFlow
        }
    }

    fun setLegacyWhitespace(legacyWhitespace: Boolean) {
        // Passed to compile for every frame built after this call.
        this.legacyWhitespace = legacyWhitespace
    }

    // For internals
    private suspend fun unsubscribePath(destinationPath: String) {
        // Removing before sending makes repeated calls no-ops, so the collector's cleanup and the
        // error path send at most one UNSUBSCRIBE per id.
        val subscriptionId = topics.remove(destinationPath) ?: return // Already unsubscribed, just return

        try {
            send(
                StompMessage(
                    stompCommand = "UNSUBSCRIBE",
                    stompHeaders = listOf(StompHeader("id", subscriptionId)),
                    payload = null
                )
            )
        } catch (e: Throwable) {
            // Errors are swallowed here so cleanup never throws into the topic collector or the
            // subscribe error path.
            println("Error unsubscribing from $destinationPath: ${e.message}")
        }
    }

    /**
     * SUPPORTED_VERSIONS fills accept-version in CONNECT, and DEFAULT_ACK is the ack header of
     * every SUBSCRIBE.
     */
    companion object {
        // accept all versions we support
        const val SUPPORTED_VERSIONS = "1.1,1.2"
        // default ack mode
        const val DEFAULT_ACK = "auto"
    }
}
