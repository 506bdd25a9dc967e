/*
 * Reports completion for savePath to the listener when invoked; nothing happens without a
 * listener.
 */
package x.tools.net.download

// 完成通知器
class FinishNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
) {
    operator fun invoke() {
        listener?.finish(savePath)
    }
}
