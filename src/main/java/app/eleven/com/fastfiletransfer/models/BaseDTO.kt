package app.eleven.com.fastfiletransfer.models

/**
 * What every answer of the server carries: code 0 for success, and a message.
 */
open class BaseDTO(var code: Int = 0, var message: String? = null)
