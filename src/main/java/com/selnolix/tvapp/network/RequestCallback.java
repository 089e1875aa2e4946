/*
 * Receives the ResponseData produced when an asynchronous request finishes.
 */
package com.selnolix.tvapp.network;

import com.selnolix.tvapp.network.response.ResponseData;

public interface RequestCallback {
    void onResponse(ResponseData responseData);
}
