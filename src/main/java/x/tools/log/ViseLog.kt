package x.tools.log

import android.util.Log

/**
 * Debug logging to Android's log under one tag.
 */
object ViseLog {
    private const val TAG = "ViseLog"

    fun d(msg: Any?) {
        Log.d(TAG, msg.toString())
    }
}
