package x.tools.net.bean

/**
 * The server's reply envelope: a code, a message and the payload.
 */
data class NetApiResponse<T>(
    val code: String? = null,
    val msg: String? = null,
    val data: T? = null,
) {
    /** The code as a number; -1 when it is missing or not a number. */
    val codeInt: Int get() = code?.toIntOrNull() ?: -1

    val isSuccess: Boolean get() = codeInt == SUCCESS_CODE

    companion object {
        const val SUCCESS_CODE = 200
    }
}
