/*
 * Carries a failed Git operation's name, message and status code, defaulting to 400.
 */
package app.git

class GitException(val operation: String, override val message: String, val statusCode: Int = 400) :
    RuntimeException(message)
