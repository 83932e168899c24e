/*
 * A server answer with the list of image folders.
 */
package app.eleven.com.fastfiletransfer.models

class ImageFoldersDTO(var folders: List<ImageFolderDTO>? = null) : BaseDTO()
