package com.evtatec.iink.ext

import com.evtatec.util.IAutoCloseable

/**
 * Standard implementation of the inline use function for any IAutoCloseable type
 */
inline fun <T : IAutoCloseable?, R> T.use(block: (T) -> R): R {
    var closed = false
    try {
        return block(this)
    } catch (e: Throwable) {
        // Prevents finally from closing again, and a close failure never masks the original
        // exception.
        closed = true
        try {
            this?.close()
        } catch (closeException: Throwable) {
            // eat the ancillary exception due to close and re-raise the original
        }
        throw e
    } finally {
        if (!closed) {
            this?.close()
        }
    }
}
