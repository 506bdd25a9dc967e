/*
 * Reports a fixed "no file data found" error for savePath to the listener, if any.
 */
package x.tools.net.download

// 无数据通知器
class NoDataErrorNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
) {
    operator fun invoke() {
        listener?.error(savePath, "没有找到文件数据")
    }
}
