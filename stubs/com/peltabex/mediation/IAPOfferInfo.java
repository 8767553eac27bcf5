// Stand-in of the mediation SDK's IAPOfferInfo (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation;

import org.json.JSONObject;

public class IAPOfferInfo {
    public String productId = "";
    public String itemName = "";
    public float productPrice;

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("itemName", itemName);
            json.put("productPrice", (double) productPrice);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
