package app.eleven.com.fastfiletransfer.models

/**
 * The id under which a prepared zip download is fetched.
 */
class DownloadImageInfoDTO(var id: String? = null) : BaseDTO()
