/*
 * A server answer listing music files in children.
 */
package app.eleven.com.fastfiletransfer.models

class MusicsDTO(var children: List<MusicDTO>? = null) : BaseDTO()
