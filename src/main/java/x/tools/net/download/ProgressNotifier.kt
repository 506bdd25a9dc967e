/*
 * Hands a captured progress value for savePath to the listener, unchanged, when invoked.
 */
package x.tools.net.download

// 进度通知器
class ProgressNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val progress: Int,
) {
    operator fun invoke() {
        listener?.progress(savePath, progress)
    }
}
