package app.eleven.com.fastfiletransfer.models

/**
 * The web page's default tab, an index into the tabs array.
 */
class TabDTO(var tab: Int = 0) : BaseDTO()
