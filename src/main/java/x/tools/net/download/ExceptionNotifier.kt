/*
 * Passes a throwable's message as an error for savePath; a null message becomes an empty string.
 */
package x.tools.net.download

// 异常通知
class ExceptionNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val throwable: Throwable,
) {
    operator fun invoke() {
        listener?.error(savePath, throwable.message ?: "")
    }
}
