/*
 * Keeps a purchase's JSON exactly as received, together with its signature, and reads the purchase
 * token out of it once, in the constructor.
 */
package com.valsalix.gcldth.util.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON and the signature over that JSON.
 */
public class Purchase {

    /**
     * Kept unparsed because the signature covers these exact characters, and re-serialized JSON
     * would not verify.
     */
    private String mOriginalJson;

    private String mSignature;

    private String mToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        // Throws JSONException when the text is not a JSON object or has no purchaseToken key, so
        // no Purchase exists without a token.
        mToken = new JSONObject(originalJson).getString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getToken() {
        return mToken;
    }
}
