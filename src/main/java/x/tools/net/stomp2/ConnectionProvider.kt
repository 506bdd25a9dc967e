package x.tools.net.stomp2

import kotlinx.coroutines.flow.Flow

/**
 * The transport under StompClient, which its caller implements: the connection's lifecycle, its
 * incoming frames one an item, and a way to send a frame's text.
 */
interface ConnectionProvider {
    fun lifecycle(): Flow<LifecycleEvent>

    fun messages(): Flow<String>

    suspend fun send(stompMessage: String)
}
