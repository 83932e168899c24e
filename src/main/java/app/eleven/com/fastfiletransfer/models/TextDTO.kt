package app.eleven.com.fastfiletransfer.models

/**
 * A text sent over the WebSocket, and who sent it ("phone" or "browser").
 */
class TextDTO(var text: String? = null, var from: String? = null)
