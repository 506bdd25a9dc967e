/*
 * Reports an error for savePath using the response's status message; does nothing when the
 * listener is null.
 */
package x.tools.net.download

import okhttp3.Response

// 响应错误通知器
class ResponseErrorNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val callResult: Response,
) {
    operator fun invoke() {
        listener?.error(savePath, callResult.message)
    }
}
