/*
 * Calls the listener's start, then reports progress 0 for savePath, in that order.
 */
package x.tools.net.download

// 启动通知器
class StartNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
) {
    operator fun invoke() {
        listener?.start()
        listener?.progress(savePath, 0)
    }
}
