/*
 * A music file: its id, artist and duration, plus FileDTO's fields.
 */
package app.eleven.com.fastfiletransfer.models

class MusicDTO(var id: Int = 0, var artist: String? = null, var duration: Long = 0) : FileDTO()
