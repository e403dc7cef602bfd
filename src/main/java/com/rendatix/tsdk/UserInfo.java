package com.rendatix.tsdk;

import java.util.HashMap;

/**
 * The platform's user after a session exchange.
 */
public class UserInfo {
    public int openId;
    public String session;
    public long timestamp;
    public String sign;
    /**
     * What the login component reported, e.g. "loginType".
     */
    public HashMap<String, String> thirdProfile = new HashMap<>();
}
