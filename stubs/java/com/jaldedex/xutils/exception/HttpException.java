// Stand-in for com.jaldedex.xutils.exception.HttpException of the login SDK's HTTP client (a stand-in).
package com.jaldedex.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
