package x.tools.net.stomp2

data class StompHeader(val key: String, val value: String)
