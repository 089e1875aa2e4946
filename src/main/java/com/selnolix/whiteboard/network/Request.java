/*
 * A call run either queued with a callback or blocking.
 */
package com.selnolix.whiteboard.network;

import com.selnolix.whiteboard.network.response.ResponseData;

public interface Request {
    void request(RequestCallback callback);
    ResponseData syncRequest();
}
