/*
 * Runs suspend request blocks on Dispatchers.IO and delivers their results either to a
 * NetResultBuilder listener or back to the caller. The listener variants wrap the block in a
 * one-item flow and call the start, throwable, completion and success hooks around it. The direct
 * variants catch failures, print them and return null. Subclasses can override the protected open
 * hooks to change how each outcome reaches the listener.
 */
package x.tools.net.http.flow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import x.tools.net.bean.NetApiResponse
import x.tools.net.http.NetResultBuilder

open class NetOkHelper {

    companion object {
        /**
         * Synchronized lazy initialisation builds one shared instance on first access, even under
         * concurrent calls.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetOkHelper() }
    }

    suspend fun <T> getFlow(requestBlock: suspend () -> NetApiResponse<T>): Flow<NetApiResponse<T>> {
        // flowOn moves only the upstream block to IO, so hooks added later by callers run in the
        // collector's context.
        return flow { emit(requestBlock()) }.flowOn(Dispatchers.IO)
    }

    suspend fun <T> getFlowOther(requestBlock: suspend () -> T): Flow<T> {
        return flow { emit(requestBlock()) }.flowOn(Dispatchers.IO)
    }

    suspend fun <T> requestNet(
        requestBlock: suspend () -> NetApiResponse<T>,
        listenerBuilder: NetResultBuilder<T>.() -> Unit
    ) {
        val listener = NetResultBuilder<T>()
        listenerBuilder(listener)
        // catch sits upstream of collect, so an exception thrown inside the success callbacks
        // skips onThrowable and reaches the caller, though onCompletion still runs.
        getFlow(requestBlock)
            .onStart { doStart(listener) }
            .catch { doThrowable(it, listener) }
            .onCompletion { doCompletion(listener) }
            .collect {
                doSuccess(it, listener)
            }
    }

    suspend fun <T> requestNetOther(
        requestBlock: suspend () -> T,
        listenerBuilder: NetResultBuilder<T>.() -> Unit
    ) {
        val listener = NetResultBuilder<T>()
        listenerBuilder(listener)
        getFlowOther(requestBlock)
            .onStart { doStart(listener) }
            .catch { doThrowable(it, listener) }
            .onCompletion { doCompletion(listener) }
            .collect {
                doSuccess(it, listener)
            }
    }

    suspend fun <T> requestNet(requestBlock: suspend () -> NetApiResponse<T>): NetApiResponse<T>? {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                requestBlock()
            }.onFailure {
                it.printStackTrace()
            }
        }
        // Because the value is nullable, overload resolution picks the generic doSuccess, which
        // returns the response unchanged with no listener, or null after a failure.
        return doSuccess(result.getOrNull())
    }

    suspend fun <T> requestNetOther(requestBlock: suspend () -> T): T? {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                requestBlock()
            }.onFailure {
                it.printStackTrace()
            }
        }
        return result.getOrNull()
    }

    protected open fun <T> doStart(listener: NetResultBuilder<T>) {
        listener.onStart()
    }

    protected open fun <T> doCompletion(listener: NetResultBuilder<T>) {
        listener.onComplete()
    }


    protected open fun <T> doSuccess(
        response: NetApiResponse<T>,
        listener: NetResultBuilder<T>? = null
    ): T? {
        // With a listener the result is consumed and null returned; data is returned only when no
        // listener is given.
        if (listener != null) {
            if (response.isSuccess)
                listener.onSuccessData(response.data)
            else
                listener.onFailed(response.codeInt, response.msg, response.data)
            // onSuccess receives the whole response even after onFailed for an unsuccessful one.
            listener.onSuccess(response)
            return null
        }
        return response.data
    }

    protected open fun <T> doSuccess(
        response: T,
        listener: NetResultBuilder<T>? = null
    ): T? {
        if (listener != null) {
            // Plain results carry no success flag, so every value is passed on as data.
            listener.onSuccessData(response)
            return null
        }
        return response
    }

    protected open fun <T> doThrowable(throwable: Throwable, listener: NetResultBuilder<T>) {
        listener.onThrowable(throwable)
        throwable.printStackTrace()
    }
}
