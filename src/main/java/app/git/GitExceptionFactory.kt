/*
 * Prints a Git failure and its cause's type and message to standard error, then returns, without
 * throwing, a GitException whose status defaults to 409.
 */
package app.git

object GitExceptionFactory {

    fun logAndCreate(
        operation: String,
        message: String,
        cause: Throwable,
        statusCode: Int = 409,
    ): GitException {
        System.err.println(
            "Git: $message (${cause::class.simpleName}: ${cause.message})",
        )
        return GitException(operation, message, statusCode)
    }
}
