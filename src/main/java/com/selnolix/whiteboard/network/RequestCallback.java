/*
 * Receives queued results as ResponseData, with errors and network failures delivered the same
 * way.
 */
package com.selnolix.whiteboard.network;

import com.selnolix.whiteboard.network.response.ResponseData;

public interface RequestCallback {
    void onResponse(ResponseData data);
}
