package com.jaldedex.jlsdk;

/** The account handed to the game after a login: its uid and how the player signed in. */
public class JLAccountInfo {
    private final String uid;
    private final String partnerId;

    public JLAccountInfo(String uid, String partnerId) {
        this.uid = uid;
        this.partnerId = partnerId;
    }

    public String getUid() {
        return uid;
    }

    /** How the player signed in, e.g. "Account". */
    public String getPartnerId() {
        return partnerId;
    }
}
