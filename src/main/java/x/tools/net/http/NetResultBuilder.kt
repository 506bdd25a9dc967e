package x.tools.net.http

import x.tools.net.bean.NetApiResponse

/**
 * The callbacks of one request; each does nothing until it is set.
 */
class NetResultBuilder<T> {
    var onStart: () -> Unit = {}
    var onSuccessData: (data: T?) -> Unit = {}
    var onFailed: (code: Int, msg: String?, data: T?) -> Unit = { _, _, _ -> }
    var onSuccess: (response: NetApiResponse<T>) -> Unit = {}
    var onThrowable: (throwable: Throwable) -> Unit = {}
    var onComplete: () -> Unit = {}
}
