package x.tools.net.stomp2

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Keeps STOMP heartbeats: sends the client's beats and watches for the server's, at the intervals
 * that CONNECT offered and CONNECTED accepted.
 */
class HeartBeatTask(
    private val sendCallback: SendCallback,
    private val failedListener: FailedListener,
) {
    interface SendCallback {
        fun sendClientHeartBeat(pingMessage: String)
    }

    interface FailedListener {
        fun onServerHeartBeatFailed()
    }

    /** Milliseconds between the client's beats that CONNECT offers; 0 offers none. */
    var clientHeartbeat = 0

    /** Milliseconds between the server's beats that CONNECT asks for; 0 asks for none. */
    var serverHeartbeat = DEFAULT_HEARTBEAT

    @Volatile
    private var lastServerActivity = 0L
    private var executor: ScheduledExecutorService? = null

    /**
     * Returns false for a heartbeat frame and true for any other; CONNECTED starts the beats.
     */
    fun consumeHeartBeat(message: StompMessage): Boolean {
        lastServerActivity = System.currentTimeMillis()
        when (message.stompCommand) {
            "" -> return false
            "CONNECTED" -> start(message.findHeader("heart-beat"))
        }
        return true
    }

    private fun start(heartBeatHeader: String?) {
        shutdown()
        val values = heartBeatHeader?.split(',')?.map { it.trim().toIntOrNull() ?: 0 }
        // The server's header is "<its beats>,<the beats it wants>"; either side's 0 turns a beat off.
        val serverSends = values?.getOrNull(0) ?: 0
        val serverWants = values?.getOrNull(1) ?: 0
        val executor = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
        this.executor = executor
        if (clientHeartbeat > 0 && serverWants > 0) {
            val interval = max(clientHeartbeat, serverWants).toLong()
            executor.scheduleAtFixedRate({ sendCallback.sendClientHeartBeat("\n") }, interval, interval, TimeUnit.MILLISECONDS)
        }
        if (serverHeartbeat > 0 && serverSends > 0) {
            val interval = max(serverHeartbeat, serverSends).toLong()
            executor.scheduleAtFixedRate({
                // Twice the interval leaves room for the network's delay.
                if (System.currentTimeMillis() - lastServerActivity > 2 * interval) {
                    lastServerActivity = System.currentTimeMillis()
                    failedListener.onServerHeartBeatFailed()
                }
            }, interval, interval, TimeUnit.MILLISECONDS)
        }
    }

    fun shutdown() {
        executor?.shutdownNow()
        executor = null
    }

    companion object {
        const val DEFAULT_HEARTBEAT = 1000
    }
}
