/*
 * Holds a list of AppDTO entries as its children, typed as a BaseDTO subtype.
 */
package app.eleven.com.fastfiletransfer.models

data class AppListDTO(val children : List<AppDTO>) : BaseDTO()
