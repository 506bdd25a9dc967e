/*
 * Reports a failed call for savePath to the listener; a throwable with no message is sent as an
 * empty string.
 */
package x.tools.net.download

// 请求错误通知器
class CallExceptionNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val throwable: Throwable,
) {
    operator fun invoke() {
        listener?.error(savePath, throwable.message ?: "")
    }
}
