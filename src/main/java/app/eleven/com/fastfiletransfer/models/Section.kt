/*
 * Pairs a numeric section value with a display name in an immutable data record.
 */
package app.eleven.com.fastfiletransfer.models

data class Section(val section: Long, val name: String)
