package x.tools.net.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import x.tools.log.ViseLog

/**
 * Logs each request and the status of its response through ViseLog.
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        ViseLog.d("--> ${request.method} ${request.url}")
        val response = chain.proceed(request)
        ViseLog.d("<-- ${response.code} ${response.message} ${request.url}")
        return response
    }
}
