package app.eleven.com.fastfiletransfer.models

/**
 * A file or folder; a listed folder holds its children.
 */
open class FileDTO(var name: String? = null, var path: String? = null, var absoultePath: String? = null,
                   var folder: Boolean = false, var rootPath: String? = null,
                   var children: MutableList<FileDTO> = ArrayList()) : BaseDTO()
