/*
 * Tells the listener, if one is set, that work for savePath has finished.
 */
package x.tools.net.download

// 调用结束通知器
class CallFinishNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
) {
    operator fun invoke() {
        listener?.finish(savePath)
    }
}
