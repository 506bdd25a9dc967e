/*
 * Reports an error for savePath to the listener, using the OkHttp response's status message.
 */
package x.tools.net.download

import okhttp3.Response

// 请求错误通知器
class CallErrorNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val response: Response,
) {
    operator fun invoke() {
        listener?.error(savePath, response.message)
    }
}
