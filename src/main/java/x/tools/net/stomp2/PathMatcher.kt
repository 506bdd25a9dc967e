package x.tools.net.stomp2

interface PathMatcher {
    fun matches(path: String, msg: StompMessage): Boolean
}
