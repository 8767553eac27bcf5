// Stand-in of the mediation SDK's player (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation.player;

import org.json.JSONObject;

public class Player {
    private final String fuseId;
    private final String alias;

    public Player(String fuseId, String alias) {
        this.fuseId = fuseId;
        this.alias = alias;
    }

    public String toJSONString() {
        return String.format("{ \"fuseId\":%s , \"alias\":%s }", JSONObject.quote(fuseId), JSONObject.quote(alias));
    }
}
