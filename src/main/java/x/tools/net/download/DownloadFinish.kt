/*
 * Holds the result path and calls the manager's downloadFinish with it when invoked.
 */
package x.tools.net.download

// 下载完成处理器
class DownloadFinish(
    private val manager: FileDownloadManager,
    private val resultFilePath: String,
) {
    operator fun invoke() {
        manager.downloadFinish(resultFilePath)
    }
}
