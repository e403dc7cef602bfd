// Stand-in for com.jaldedex.xutils.exception.HttpException of the login SDK's HTTP client (a stand-in).
package com.jaldedex.xutils.exception;

public class HttpException extends Exception {
    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.exceptionCode = 0;
    }
}
