/*
 * Turns each SDK, game-data and debug callback into one line of JSON and passes it to the
 * IEventLogger given at construction, so a single object can serve five listener interfaces. Every
 * method builds the same shape: a top-level object keyed by the callback name, whose value holds
 * the arguments. Strings are escaped with JSONObject.quote, and SDK objects are embedded through
 * their own toJSONString output. Nothing is buffered here, so entries reach the logger in the
 * order the SDK invokes the methods.
 */
package com.peltabex.mediation.debug.fusesdk;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.GameDataListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.debug.IEventLogger;
import com.peltabex.mediation.player.Player;
import com.peltabex.mediation.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class DebugFuseListener implements FuseSDKListener, GameDataListener, AdAdapter.DebugListener, AdManager.DebugListener, VastCacheManager.DebugListener {

    /**
     * Receives every formatted entry; it is only assigned in the constructor, so all callbacks
     * from one instance go to the same logger.
     */
    private IEventLogger logger;

    public DebugFuseListener(IEventLogger eventLogger){
        this.logger = eventLogger;
    }

    //-------------------------------FuseSDKListener------------------------------

    @Override
    public void sessionStartReceived(){
        // Session start produces two entries: an empty event first, then a separately named debug
        // entry that carries the current time in epoch milliseconds.
        logger.logCallback(String.format("{ \"%s\" : {} }", "sessionStartReceived"));
        // Locale.US keeps %d in ASCII digits; under a default locale with other numerals the
        // number would no longer be valid JSON. Every format below that uses %d passes it for the
        // same reason.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%d} }", "debugSessionStartRecieved", "timestamp", new Date().getTime()));
    }

    @Override
    public void sessionLoginError(FuseError error){
        // The toJSONString output is inserted raw as the value, so it must already be valid JSON.
        // Because error is dereferenced, a null FuseError throws NullPointerException.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "sessionLoginError", "error", error.toJSONString()));
    }

    @Override
    public void gameConfigurationReceived(){
        logger.logCallback(String.format("{ \"%s\" : {} }", "gameConfigurationReceived"));
    }

    @Override
    public void accountLoginComplete(int type, String accountId){
        // Example: type 2 and accountId abc give { "accountLoginComplete" : {"type":2 ,
        // "accountId":"abc"} }. quote supplies the surrounding quotes and escapes embedded quote
        // characters.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%d , \"%s\":%s} }", "accountLoginComplete", "type", type, "accountId", JSONObject.quote(accountId)));
    }

    @Override
    public void accountLoginError(String accountId, FuseError error){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "accountLoginError", "accountId", JSONObject.quote(accountId), "error", error.toJSONString()));
    }

    @Override
    public void notificationAction(String action){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "notificationAction", "action", JSONObject.quote(action)));
    }

    @Override
    public void notificationWillClose(){
        logger.logCallback(String.format("{ \"%s\" : {} }", "notificationWillClose"));
    }

    @Override
    public void friendAdded(String fuseId, FuseError error){
        // The four friend callbacks and friendsMigrated share this layout. The error is serialized
        // on every call, so a non-null FuseError is required even when nothing failed.
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendAdded", "fuseId", JSONObject.quote(fuseId), "error", error.toJSONString()));
    }

    @Override
    public void friendRemoved(String fuseId, FuseError error){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendRemoved", "fuseId", JSONObject.quote(fuseId), "error", error.toJSONString()));
    }

    @Override
    public void friendAccepted(String fuseId, FuseError error){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendAccepted", "fuseId", JSONObject.quote(fuseId), "error", error.toJSONString()));
    }

    @Override
    public void friendRejected(String fuseId, FuseError error){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendRejected", "fuseId", JSONObject.quote(fuseId), "error", error.toJSONString()));
    }

    @Override
    public void friendsMigrated(String fuseId, FuseError migrateFriendsError){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s , \"%s\":%s} }", "friendsMigrated", "fuseId", JSONObject.quote(fuseId), "migrateFriendsError", migrateFriendsError.toJSONString()));
    }

    @Override
    public void friendsListUpdated(ArrayList<Player> friendList){
        // Each Player is serialized first, and the results are then joined into a JSON array
        // literal. With two players the value reads [ {...} , {...} ].
        String[] jsonFriends = new String[friendList.size()];
        for(int i = 0; i < jsonFriends.length; i++){
            jsonFriends[i] = friendList.get(i).toJSONString();
        }
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "friendsListUpdated", "friendList", "[ " + StringUtil.join(jsonFriends, " , ") + " ]"));
    }

    @Override
    public void friendsListError(FuseError error){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "friendsListError", "error", error.toJSONString()));
    }

    @Override
    public void purchaseVerification(int verified, String transaction_id, String originalTransactionID){
        // verified is logged as its raw int, not as a boolean; both transaction ids become quoted
        // strings.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%d , \"%s\":%s , \"%s\":%s} }", "purchaseVerification", "verified", verified, "transaction_id", JSONObject.quote(transaction_id), "originalTransactionID", JSONObject.quote(originalTransactionID)));
    }

    @Override
    public void adAvailabilityResponse(boolean available, String adZone, int error){
        // Only the availability flag and the integer error code are written, for example
        // {"available":true , "error":0}; adZone does not appear in the entry.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%b , \"%s\":%d} }", "adAvailabilityResponse", "available", available, "error", error));
    }

    @Override
    public void adWillClose(){
        logger.logCallback(String.format("{ \"%s\" : {} }", "adWillClose"));
    }

    @Override
    public void adFailedToDisplay(){
        logger.logCallback(String.format("{ \"%s\" : {} }", "adFailedToDisplay"));
    }

    @Override
    public void adDidShow(int networkID, int mediaType){
        // The network and media identifiers are logged as plain integers, with no lookup of names.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%d , \"%s\":%d} }", "adDidShow", "networkID", networkID, "mediaType", mediaType));
    }

    @Override
    public void adDeclined(){
        logger.logCallback(String.format("{ \"%s\" : {} }", "adDeclined"));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void rewardedAdCompleteWithObject(RewardedInfo rewardInfo){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "rewardedAdCompleteWithObject", "rewardInfo", rewardInfo.toJSONString()));
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offer){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "IAPOfferAcceptedWithObject", "offer", offer.toJSONString()));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "virtualGoodsOfferAcceptedWithObject", "offer", offer.toJSONString()));
    }

    @Override
    public void timeUpdated(Date time){
        // The time is recorded as epoch milliseconds from Date.getTime, not as formatted text, so
        // entries compare numerically.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%d} }", "timeUpdated", "time", time.getTime()));
    }

    @Override
    public void didReceiveGCMRegistrationToken(String newRegistrationID){
        logger.logCallback(String.format("{ \"%s\" : {\"%s\":%s} }", "didReceiveGCMRegistrationToken", "newRegistrationID", JSONObject.quote(newRegistrationID)));
    }

    @Override
    public void handleAdClickWithUrl(@NonNull String url){
    }


    //----------------------------------GameDataListener--------------------------
    
    @Override
    public void gameDataReceived(String fuseId, HashMap<String, String> gameData, int requestId){
        // new JSONObject(gameData) turns the map into a nested object whose values are JSON
        // strings: a map {k1=v1} becomes {"k1":"v1"}. The output key is gameKeyValuePairs, not the
        // parameter name.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%s , \"%s\":%d , \"%s\":%s} }", "gameDataReceived", "fuseId", JSONObject.quote(fuseId), "requestId", requestId, "gameKeyValuePairs", new JSONObject(gameData).toString()));
    }

    @Override
    public void gameDataError(FuseError error, int requestId){
        // requestId is logged before the error so the entry can be matched with the id returned
        // when the request was made.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%d , \"%s\":%s} }", "gameDataError", "requestId", requestId, "error", error.toJSONString()));
    }

    @Override
    public void gameDataSetAcknowledged(int requestId){
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%d} }", "gameDataSetAcknowledged", "requestId", requestId));
    }

    //-------------------------------Debug listeners------------------------------

    @Override
    public void onAdapterWillInitialize(@NonNull AdAdapter adapter){
        // The debug-listener entries stamp the time at which the callback runs, so adapter
        // initialization and provider loads can be ordered against each other.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%d, \"%s\":%d} }", "adapterWillInitialize", "adapterId", adapter.getID(), "timestamp", new Date().getTime()));
    }

    @Override
    public void onProviderDidLoad(@NonNull String zoneName, int adapterId){
        // zoneName is quoted, while both the adapter id and the timestamp are written as integers.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%s, \"%s\":%d, \"%s\":%d} }", "onProviderDidLoad", "zoneName", JSONObject.quote(zoneName), "adapterId", adapterId, "timestamp", new Date().getTime()));
    }

    @Override
    public void onVastStatusReported(@NonNull String status){
        // status is inserted without quoting, so this entry is valid JSON only when the reported
        // status is itself a JSON value. onVastCacheSweepFinished follows the same rule.
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%s} }", "onVastStatusReported", "status", status));
    }

    @Override
    public void onVastCacheSweepStarted(){
        logger.logCallback(String.format("{ \"%s\" : {} }", "onVastCacheSweepStarted"));
    }

    @Override
    public void onVastCacheSweepFinished(@NonNull String status){
        logger.logCallback(String.format(Locale.US, "{ \"%s\" : {\"%s\":%s} }", "onVastCacheSweepFinished", "status", status));
    }

}
