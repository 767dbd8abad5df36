/*
 * Holds a status code and message, read through status() and message(), that ErrorUtils.parseError
 * fills from an error body.
 */
package uk.org.tellalia.walkreg.engine.comms

class APIError {

    private var statusCode = 0

    private var message: String? = null

    fun status(): Int {
        return statusCode
    }

    fun message(): String? {
        return message
    }

}
