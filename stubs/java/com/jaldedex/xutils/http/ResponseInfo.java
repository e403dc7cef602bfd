// Stand-in for com.jaldedex.xutils.http.ResponseInfo of the login SDK's HTTP client (a stand-in).
package com.jaldedex.xutils.http;

public final class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
