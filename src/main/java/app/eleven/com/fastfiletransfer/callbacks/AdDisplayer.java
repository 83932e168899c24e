/*
 * Common interface for anything that displays an ad on request.
 */
package app.eleven.com.fastfiletransfer.callbacks;

public interface AdDisplayer {
    void show();
}
