package x.tools.net.stomp2

/**
 * One STOMP frame: a command, its headers and an optional body. A heartbeat, a bare line end,
 * parses to a frame with an empty command.
 */
class StompMessage(
    val stompCommand: String,
    val stompHeaders: List<StompHeader>,
    val payload: String?,
) {
    /** The first header of that name, as STOMP reads repeated headers. */
    fun findHeader(key: String): String? = stompHeaders.firstOrNull { it.key == key }?.value

    /**
     * The frame's text; legacy whitespace adds the line ends that old servers want after the NUL.
     */
    fun compile(legacyWhitespace: Boolean = false): String = buildString {
        append(stompCommand).append('\n')
        stompHeaders.forEach { append(it.key).append(':').append(it.value).append('\n') }
        append('\n')
        payload?.let { append(it) }
        append(TERMINATE_MESSAGE_SYMBOL)
        if (legacyWhitespace) append("\n\n")
    }

    companion object {
        const val TERMINATE_MESSAGE_SYMBOL = "\u0000"
        const val DESTINATION = "destination"

        private val BLANK_LINE = Regex("\r?\n\r?\n")
        private val LINE_END = Regex("\r?\n")

        fun from(data: String): StompMessage {
            val frame = data.trimStart('\r', '\n').substringBefore(TERMINATE_MESSAGE_SYMBOL)
            val blank = BLANK_LINE.find(frame)
            val head = if (blank == null) frame else frame.substring(0, blank.range.first)
            val body = if (blank == null) "" else frame.substring(blank.range.last + 1)
            val lines = head.split(LINE_END)
            val headers = lines.drop(1).filter { ':' in it }
                .map { StompHeader(it.substringBefore(':'), it.substringAfter(':')) }
            return StompMessage(lines.first(), headers, body.ifEmpty { null })
        }
    }
}
