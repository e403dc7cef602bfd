/*
 * Builds signed request URLs for the login SDK and hex-encodes MD5 digests. createSign reads
 * Constant.server and the app key in SDKManager's JLAppInfo, so Constant.getinit and
 * SDKManager.Init must both run first.
 */
package com.jaldedex.jlsdk.utils;

import com.jaldedex.jlsdk.Constant;
import com.jaldedex.jlsdk.SDKManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MD5 {

    /**
     * The request URL: the server URL, the URL-encoded params and sign = md5 of the params sorted
     * by key as raw k=v joined with '&', followed by the app key.
     */
    public static String createSign(HashMap<String, String> params) {
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder();
        try {
            // TreeMap sorts by key, so the sign does not depend on HashMap order. For example,
            // {username=a, cmd=x} is signed as cmd=x&username=a followed by the key.
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                // A null value counts as empty in both the signed text and the query.
                String value = e.getValue() == null ? "" : e.getValue();
                if (plain.length() > 0) {
                    plain.append('&');
                    query.append('&');
                }
                plain.append(e.getKey()).append('=').append(value);
                query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // The key is appended with no separator: plain text a=1&b=2 with key K is signed as md5 of
        // "a=1&b=2K".
        plain.append(SDKManager.getInstance().getAppInfo().getAppKey());
        return Constant.server + "?" + query + "&sign=" + md5(plain.toString());
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0–255, and %02x pads it to two lowercase hex
                // digits, so the 16-byte digest always gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
