package x.tools.net.stomp2

class LifecycleEvent(val type: Type, val exception: Exception? = null) {
    enum class Type { OPENED, CLOSED, ERROR, FAILED_SERVER_HEARTBEAT }
}
