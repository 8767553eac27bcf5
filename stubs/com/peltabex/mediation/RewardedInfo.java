// Stand-in of the mediation SDK's RewardedInfo (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation;

import org.json.JSONObject;

public class RewardedInfo {
    public String preRollMessage = "";
    public String rewardMessage = "";
    public String rewardItem = "";
    public float rewardAmount;

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("preRollMessage", preRollMessage);
            json.put("rewardMessage", rewardMessage);
            json.put("rewardItem", rewardItem);
            json.put("rewardAmount", (double) rewardAmount);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
