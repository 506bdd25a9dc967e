package x.tools.net.util

/**
 * Network settings shared by the clients.
 */
object NetHttp {
    /** Connect timeout in milliseconds. */
    var connectTimeout: Long = 10000L

    /** The gateway that the demo's client sends every request to, keeping the request's path. */
    var gatewayUrl: String = "http://192.168.0.1/"
}
