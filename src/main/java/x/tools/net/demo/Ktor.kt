/*
 * Shows several ways to post a login request, and one multipart upload, with a Ktor HttpClient on
 * the OkHttp engine. The client is built once with a base URL, retries, logging to ViseLog and
 * Gson body conversion. The init block then adds an HttpSend interceptor, so every request gets
 * the common headers and is redirected to NetHttp.gatewayUrl just before sending. The login
 * variants differ in how they address the endpoint and in how failures reach the caller.
 */
package x.tools.net.demo

import android.os.Build
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.resources.Resource
import io.ktor.serialization.gson.gson
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable
import okhttp3.OkHttpClient
import java.text.DateFormat
import x.tools.log.ViseLog
import x.tools.net.bean.NetApiResponse
import x.tools.net.demo.api.TestParam
import x.tools.net.demo.api.TestRes
import x.tools.net.interceptor.LoggingInterceptor
import x.tools.net.util.NetHttp

class Ktor {
    /**
     * Shared JSON request body for all three login variants.
     */
    val param = TestParam().apply {
        uniqueId = "10000000000"
        password = "<password>"
    }

    /**
     * Property initializers run before init, so the client already exists when the interceptor
     * below is attached.
     */
    val client: HttpClient = HttpClient(OkHttp) {
        engine {
            config {
                followRedirects(true)
            }
            // Sets a shared NetHttp value as a side effect of building this engine; it is not an
            // option of this OkHttp client.
            NetHttp.connectTimeout = 30000L
            addNetworkInterceptor(LoggingInterceptor())
            preconfigured = OkHttpClient()
        }
        defaultRequest {
            // Relative URLs such as Ulogin in login3 resolve against this base, whose host and
            // port the interceptor later replaces.
            url("http://192.168.131.35:9000/serv/")
        }
        install(HttpRequestRetry) {
            // A failing call is sent at most 3 times, with growing delays; modifyRequest leaves
            // retries unchanged.
            retryOnServerErrors(maxRetries = 2)
            exponentialDelay()
            modifyRequest { request -> }
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    ViseLog.d(message)
                }
            }
            level = LogLevel.ALL
        }
        install(ContentNegotiation) {
            gson {
                setDateFormat(DateFormat.LONG)
                setPrettyPrinting()
            }
        }
        // Required for posting a resource instance, as login does.
        install(Resources)
    }

    init {
        // Adds the common headers and moves every request onto the gateway of NetHttp.gatewayUrl, keeping its path.
        client.plugin(HttpSend).intercept { request ->
            request.headers {
                // append adds a value without removing one, so a header the request already set,
                // as login does with the client type, ends up with two values.
                append("XF-API-clienttype", "android")
                append("XF-API-osversion", Build.VERSION.RELEASE)
                append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            }
            request.url {
                // Parsed per request, so a changed NetHttp.gatewayUrl applies on the next call.
                val gateway = URLBuilder(NetHttp.gatewayUrl)
                port = gateway.port
                protocol = gateway.protocol
                host = gateway.host
                // Gateway path segments [a] plus request segments [serv, user, open, login] give
                // [a, serv, user, open, login].
                gateway.appendPathSegments(encodedPathSegments)
                encodedPathSegments = gateway.encodedPathSegments
            }
            execute(request)
        }
    }

    class UserService {
        /**
         * Resources builds the request path from this class; having no properties, it adds no path
         * or query parameters.
         */
        @Serializable
        @Resource("/user/open/login")
        class Login
    }

    suspend fun login() {
        // Errors from sending or parsing propagate to the caller.
        val response = client.post(UserService.Login()) {
            setBody(param)
            headers {
                append("XF-API-clienttype", "android")
                append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            }
        }
        val body = response.body<NetApiResponse<TestRes>>()
        ViseLog.d(body)
    }

    suspend fun login2() {
        // Failures are printed and swallowed, so login2 returns normally either way.
        runCatching {
            // This absolute URL skips the defaultRequest base, but the interceptor still replaces
            // its host, port and protocol.
            val response = client.request("http://192.168.131.35:9000/serv/user/open/login") {
                method = HttpMethod.Post
                setBody(param)
                headers {
                    contentType(ContentType.Application.Json)
                    append("XF-API-clienttype", "android")
                    append("XF-API-clientversion", "1.0.0")
                    append("XF-API-osversion", Build.VERSION.RELEASE)
                }
            }
            val body = response.body<NetApiResponse<TestRes>>()
            ViseLog.d(body)
        }.onFailure { it.printStackTrace() }
    }

    suspend fun login3() {
        return coroutineScope {
            // Awaited at once, so this runs sequentially.
            val def = async {
                runCatching {
                    val response = client.post("Ulogin") {
                        contentType(ContentType.Application.Json)
                        setBody(param)
                    }
                    response.body<NetApiResponse<TestRes>>()
                }.onFailure { it.printStackTrace() }
            }
            val result = def.await()
            // Null means the call failed, so a failure is logged as null.
            val body = result.getOrNull()
            ViseLog.d(body)
        }
    }


    suspend fun upImg() {
        val formData = formData {
            append("description", "Ktor logo")
            // !! throws if ktor_logo.png is not on the classpath.
            val image = Ktor::class.java.getResource("/ktor_logo.png")!!.readBytes()
            append(
                "image", image, Headers.build {
                    append(HttpHeaders.ContentType, "image/png")
                    append(HttpHeaders.ContentDisposition, "filename=\"ktor_logo.png\"")
                }
            )
        }
        // The interceptor redirects this request to the gateway as well; the response is not read.
        client.request {
            method = HttpMethod.Post
            setBody(MultiPartFormDataContent(formData))
            url("http://localhost:8080/upload")
        }
    }
}
