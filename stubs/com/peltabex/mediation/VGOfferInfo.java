// Stand-in of the mediation SDK's VGOfferInfo (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation;

import org.json.JSONObject;

public class VGOfferInfo {
    public String purchaseCurrency = "";
    public String itemName = "";
    public float purchasePrice;

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("purchaseCurrency", purchaseCurrency);
            json.put("itemName", itemName);
            json.put("purchasePrice", (double) purchasePrice);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
