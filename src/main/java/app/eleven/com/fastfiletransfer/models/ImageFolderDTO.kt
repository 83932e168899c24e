package app.eleven.com.fastfiletransfer.models

/**
 * A folder of images, with the ids of its images.
 */
class ImageFolderDTO(var folderName: String? = null, var absoultePath: String? = null,
                     var imageIds: MutableList<String>? = null)
