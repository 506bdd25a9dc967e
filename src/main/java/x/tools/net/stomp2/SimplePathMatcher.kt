package x.tools.net.stomp2

/**
 * A message matches when its destination is the path itself.
 */
class SimplePathMatcher : PathMatcher {
    override fun matches(path: String, msg: StompMessage): Boolean =
        msg.findHeader(StompMessage.DESTINATION) == path
}
