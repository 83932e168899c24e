package app.eleven.com.fastfiletransfer.models

/**
 * The body of /deleteFile: a type ("files", "images" or "videos") with the paths or the image ids.
 */
class DeleteDTO(var type: String? = null, var paths: Array<String>? = null, var imageIds: Array<String>? = null)
