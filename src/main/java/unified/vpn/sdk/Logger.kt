package unified.vpn.sdk

import android.util.Log

/**
 * Writes the library's messages to Android's log under one tag.
 */
class Logger private constructor(private val tag: String) {

    /**
     * Logs at error level, passing the throwable so its stack trace is written with the message.
     */
    fun error(throwable: Throwable, message: String) {
        Log.e(tag, message, throwable)
    }

    companion object {

        fun create(tag: String): Logger {
            return Logger(tag)
        }
    }
}
