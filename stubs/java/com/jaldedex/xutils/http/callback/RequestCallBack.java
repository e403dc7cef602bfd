// Stand-in for com.jaldedex.xutils.http.callback.RequestCallBack of the login SDK's HTTP client
// (a stand-in). Both methods are called on the main thread.
package com.jaldedex.xutils.http.callback;

import com.jaldedex.xutils.exception.HttpException;
import com.jaldedex.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {
    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
