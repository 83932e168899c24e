package app.eleven.com.fastfiletransfer.models

/**
 * A video, or a folder of videos with its children.
 */
class VideoDTO(var id: Int = 0, var name: String? = null, var path: String? = null, var absoultePath: String? = null,
               var rootPath: String? = null, var duration: Long = 0, var folder: Boolean = false,
               var children: MutableList<VideoDTO> = ArrayList()) : BaseDTO()
