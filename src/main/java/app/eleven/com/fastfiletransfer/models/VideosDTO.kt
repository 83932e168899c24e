/*
 * A server answer with a list of videos and a path.
 */
package app.eleven.com.fastfiletransfer.models

class VideosDTO(var videoList: MutableList<VideoDTO> = ArrayList(), var absoultePath: String? = null) : BaseDTO()
