/*
 * Declares a holder type with no fields or methods.
 */
package app.eleven.com.fastfiletransfer.holders;

public class EmptyHolder {
}
