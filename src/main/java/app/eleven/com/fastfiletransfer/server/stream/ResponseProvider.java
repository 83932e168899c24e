/*
 * Interface through which a registered route builds the NanoHTTPD response for each request
 * session it receives.
 */
package app.eleven.com.fastfiletransfer.server.stream;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * Answers the requests of a route registered on the FileServer.
 */
public interface ResponseProvider {
    Response createResponse(IHTTPSession session);
}
