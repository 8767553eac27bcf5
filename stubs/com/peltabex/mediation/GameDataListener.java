// Stand-in of the mediation SDK's game-data listener (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation;

import java.util.HashMap;

public interface GameDataListener {
    void gameDataReceived(String fuseId, HashMap<String, String> gameData, int requestId);
    void gameDataError(FuseError error, int requestId);
    void gameDataSetAcknowledged(int requestId);
}
