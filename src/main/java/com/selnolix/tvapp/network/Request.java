/*
 * Contract for a request that can run blocking, run with a callback, or be cancelled.
 */
package com.selnolix.tvapp.network;

import com.selnolix.tvapp.network.response.ResponseData;

public interface Request {
    // 同步请求
    ResponseData syncRequest();

    // 异步请求
    void request(RequestCallback requestCallback);

    // 取消请求
    void cancel();
}
