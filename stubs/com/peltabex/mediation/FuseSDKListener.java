// Stand-in of the mediation SDK's listener (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation;

import com.peltabex.mediation.player.Player;

import java.util.ArrayList;
import java.util.Date;

public interface FuseSDKListener {
    void sessionStartReceived();
    void sessionLoginError(FuseError error);
    void gameConfigurationReceived();
    void accountLoginComplete(int type, String accountId);
    void accountLoginError(String accountId, FuseError error);
    void notificationAction(String action);
    void notificationWillClose();
    void friendAdded(String fuseId, FuseError error);
    void friendRemoved(String fuseId, FuseError error);
    void friendAccepted(String fuseId, FuseError error);
    void friendRejected(String fuseId, FuseError error);
    void friendsMigrated(String fuseId, FuseError migrateFriendsError);
    void friendsListUpdated(ArrayList<Player> friendList);
    void friendsListError(FuseError error);
    void purchaseVerification(int verified, String transactionId, String originalTransactionId);
    void adAvailabilityResponse(boolean available, String adZone, int error);
    void adWillClose();
    void adFailedToDisplay();
    void adDidShow(int networkId, int mediaType);
    void adDeclined();
    void rewardedAdCompleteWithObject(RewardedInfo rewardInfo);
    void IAPOfferAcceptedWithObject(IAPOfferInfo offer);
    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer);
    void timeUpdated(Date time);
    void didReceiveGCMRegistrationToken(String newRegistrationId);
    void handleAdClickWithUrl(String url);
}
