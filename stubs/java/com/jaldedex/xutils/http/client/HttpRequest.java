// Stand-in for com.jaldedex.xutils.http.client.HttpRequest of the login SDK's HTTP client (a stand-in).
package com.jaldedex.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }
}
