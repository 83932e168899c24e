/*
 * A server answer with a list of image ids.
 */
package app.eleven.com.fastfiletransfer.models

class ImagesDTO(var imageIds: List<String>? = null) : BaseDTO()
