// Stand-in for the purchase class of the Play billing helper (com.util); a billing stand-in.
package com.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase parsed from its original JSON. toJsonString keeps the three constructor arguments
 * under the keys mItemType, mOriginalJson and mSignature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String toJsonString() {
        try {
            return new JSONObject()
                    .put("mItemType", mItemType)
                    .put("mOriginalJson", mOriginalJson)
                    .put("mSignature", mSignature)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    static Purchase fromJsonString(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new Purchase(o.getString("mItemType"), o.getString("mOriginalJson"), o.getString("mSignature"));
    }
}
