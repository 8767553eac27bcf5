/*
 * Runs debug-console commands whose names start with '?' against the SDK and a FuseDebug helper,
 * and records SDK callbacks so they can be read back as text. The instances map, keyed by simple
 * class name, supplies both the FuseDebug object used by most commands and the objects that the
 * '?' help command lists. After ?StealCallbacks, a DebugFuseListener wired back through
 * logCallback receives the SDK and debug callbacks. Its JSON lines collect in loggedCallbacks
 * until ?ClearCallbacks, and ?GetCallbacks returns them joined. ?GetLogs reads the separate
 * FuseLog buffer instead, as JSON or as HTML.
 */
package com.peltabex.mediation.debug.fusesdk;

import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.peltabex.mediation.FuseDebug;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.debug.CommandDispatcher;
import com.peltabex.mediation.debug.IEventLogger;
import com.peltabex.mediation.debug.INativeCommandDispatcher;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.player.Gender;
import com.peltabex.mediation.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FuseCommandDispatcher implements INativeCommandDispatcher, IEventLogger {

    /**
     * Help text that the '?' command appends after the reflected method list. It does not route
     * anything, since the switch in processInternalCommand dispatches, so a new command needs both
     * a case there and a line here.
     */
    private static final String internalCommands =
            "? //List all commands\n"
            + "?Debug:StartVastCacheSweep () -> void //Calls the FuseDebug.StartVastCacheSweep() function\n"
            + "?Debug:GetVastCacheStatus (int providerId) -> String status //Calls the FuseDebug.GetVastCacheStatus(String) function\n"
            + "?Ambiguous:RegisterCustomEventInt (int eventId, int value) -> boolean successful //Calls the registerCustomEvent(int, int) function\n"
            + "?Ambiguous:RegisterCustomEventString (int eventId, String value) -> boolean successful //Calls the registerCustomEvent(int, String) function\n"
            + "?Test:GetGameData (String keyPrefix) -> int requestId //Calls getGameData\n"
            + "?Test:SetGameData (String keyPrefix, String valuePrefix) -> int requestId //Calls setGameData\n"
            + "?Test:RegisterIAP (String purchaseState, String purchaseToken, String productId, String orderId, long purchaseTime, String developerPayload, float price, String currency) -> void //Calls registerInAppPurchase\n"
            + "?GetWaterfall (String zone) -> JSONObject waterfallInfo //Returns the state of the specified waterfall\n"
            + "?RunJsOnMraidView (String js) -> void //Executes base64 encoded javascript on latest displayed MRAIDView\n"
            + "?HasSessionStarted () -> boolean sessionStarted //Returns whether the session has started successfully\n"
            + "?StealCallbacks () -> void //Overwrites the callbacks with an internal class\n"
            + "?ClearCallbacks () -> void //Clear the callback buffer\n"
            + "?GetCallbacks ([String delimiter]) -> String callbacks //Return the callback log\n"
            + "?ClearLogs () -> void //Clear the log buffer\n"
            + "?GetLogs ([String delimiter]) -> String logs //Return the log buffer\n";
    @NonNull
    private final Map<String, Object> instances;
    @NonNull
    private final FuseDebug fuseDebugger;
    @NonNull
    private final List<String> loggedCallbacks = new LinkedList<>();
    private DebugFuseListener callbackListener;

    public FuseCommandDispatcher(@NonNull final Map<String, Object> instances){
        this.instances = instances;
        // Looked up under FuseDebug's simple name. If the map lacks that key, the field holds null
        // and the Debug, waterfall, MRAID, session and callback-stealing commands throw when used.
        this.fuseDebugger = (FuseDebug) instances.get(FuseDebug.class.getSimpleName());
    }

    @Override
    public char getInternalIdentifierChar(){
        // Every case label in processInternalCommand begins with this character.
        return '?';
    }

    @NonNull
    @Override
    public Map<String, Class<?>> getInternalClassMap(){
        // A new map is built on each call through an anonymous HashMap subclass, so callers can
        // change the result without affecting later calls.
        return new HashMap<String, Class<?>>(){
            {
                put(VerifiedPurchase.class.getSimpleName(), VerifiedPurchase.class);
                put(Gender.class.getSimpleName(), Gender.class);
                put("Gendar", Gender.class); //misspelled alias of Gender
                put(Action.ActionListener.class.getSimpleName(), Action.ActionListener.class);
            }
        };
    }

    @Override
    @NonNull
    public Object getClassInstance(String className){
        return instances.get(className);
    }

    @NonNull
    @Override
    @SuppressWarnings("SpellCheckingInspection")
    public CommandDispatcher.Result processInternalCommand(@NonNull final String command, final Object... param){
        // Commands that return nothing leave this default in place and still report status 200.
        String retVal = CommandDispatcher.NullJSON;
        switch(command){
            case "?Debug:StartVastCacheSweep":
                this.fuseDebugger.startVastCacheSweep();
                break;
            case "?Debug:GetVastCacheStatus":
                // Parameters arrive as Objects and are converted with toString. A command given
                // fewer parameters than it reads throws ArrayIndexOutOfBoundsException, and a
                // non-numeric value for an int or long throws NumberFormatException.
                retVal = CommandDispatcher.stringify(this.fuseDebugger.getVastCacheStatus(param[0].toString()));
                break;
            case "?Ambiguous:RegisterCustomEventInt":
                retVal = CommandDispatcher.stringify(FuseSDK.registerCustomEvent(Integer.parseInt(param[0].toString()), Integer.parseInt(param[1].toString())));
                break;
            case "?Ambiguous:RegisterCustomEventString":
                retVal = CommandDispatcher.stringify(FuseSDK.registerCustomEvent(Integer.parseInt(param[0].toString()), param[1].toString()));
                break;
            case "?Test:GetGameData":
                final String keyPrefix = param[0].toString();
                // Requests exactly three keys built from the prefix: prefix k asks for k1, k2 and
                // k3. The request id returned by the SDK is the command's result.
                retVal = CommandDispatcher.stringify(FuseSDK.getGameData(null, null, new ArrayList<String>(){
                    {
                        this.add(keyPrefix +"1");
                        this.add(keyPrefix +"2");
                        this.add(keyPrefix +"3");
                    }
                }));
                break;
            case "?Test:RegisterIAP":
                final String purchaseState = param[0].toString();
                final String purchaseToken = param[1].toString();
                final String productId = param[2].toString();
                final String orderId = param[3].toString();
                // The parameter order must match the help text. purchaseTime, price and currency
                // are parsed separately, and price and currency go to registerInAppPurchase, not
                // into the VerifiedPurchase.
                final long purchaseTime = Long.parseLong(param[4].toString());
                final String developerPayload = param[5].toString();
                final float price = Float.parseFloat(param[6].toString());
                final String currency = param[7].toString();
                final VerifiedPurchase purchase = new VerifiedPurchase(purchaseState, purchaseToken, productId, orderId, purchaseTime, developerPayload);
                FuseSDK.registerInAppPurchase(purchase, price, currency);
                break;
            case "?Test:SetGameData":
                final String keyPref = param[0].toString();
                final String valPrefix = param[1].toString();
                // Writes three pairs whose suffixes line up: prefixes k and v store k1=v1, k2=v2
                // and k3=v3.
                retVal = CommandDispatcher.stringify(FuseSDK.setGameData(null, null, new HashMap<String, String>(){
                    {
                        this.put(keyPref +"1", valPrefix +"1");
                        this.put(keyPref +"2", valPrefix +"2");
                        this.put(keyPref +"3", valPrefix +"3");
                    }
                }));
                break;
            case "?GetWaterfall":
                retVal = CommandDispatcher.stringify(this.fuseDebugger.getProvidersInWaterfall(param[0].toString()));
                break;
            case "?RunJsOnMraidView":
                // The argument is Base64 text, and the decoded bytes become a String using the
                // platform default charset before they reach the MRAID view.
                retVal = CommandDispatcher.stringify(this.fuseDebugger.runJsOnMRaidView(new String(Base64.decode(param[0].toString(), Base64.DEFAULT))));
                break;
            case "?HasSessionStarted":
                retVal = CommandDispatcher.stringify(this.fuseDebugger.hasSessionStarted());
                break;
            case "?StealCallbacks":
                // Replaces whatever listeners the app had installed; later callbacks land in
                // loggedCallbacks instead.
                overwriteCallbacks();
                break;
            case "?ClearCallbacks":
                this.loggedCallbacks.clear();
                break;
            case "?GetCallbacks":
                String delim = " , ";
                // A missing or empty first parameter keeps the default delimiter.
                if(param.length > 0 && !param[0].equals("")){
                    delim = param[0].toString();
                }
                retVal = StringUtil.join(this.loggedCallbacks, delim);
                // Only the default delimiter produces JSON. For example, with delimiter "\n" the
                // result is the raw entries one per line, with no wrapper object.
                if(delim.equals(" , ")) retVal = String.format("{ \"Callbacks\":[ %s ] }", retVal);
                break;
            case "?ClearLogs":
                FuseLog.clearBuffer();
                break;
            case "?GetLogs":
                StringBuilder sb = new StringBuilder();

                // Java gives the whole switch one scope, so delim declared in the ?GetCallbacks
                // case is visible here. It must be assigned again because that case's assignment
                // did not run; sb is reused the same way in the '?' case.
                delim = " , ";
                if(param.length > 0 && !param[0].equals("")){
                    delim = param[0].toString();
                }

                // Any non-default delimiter selects HTML output, and its actual value is not used
                // after that. The JSON form quotes each log line and puts " , " only between
                // lines, so there is no trailing separator.
                if(delim.equals(" , ")){
                    sb.append("{ \"Logs\":[ ");
                    String[] logs = FuseLog.getLogHistory();
                    for(int i = 0; i < logs.length; i++){
                        sb.append(JSONObject.quote(logs[i]));
                        if(i < logs.length-1){
                            sb.append(delim);
                        }
                    }
                    retVal = sb.append(" ] }").toString();
                }else{
                    retVal = htmlLogs(sb, FuseLog.getLogHistory());
                }
                break;
            case "?":
                sb = new StringBuilder();
                // Lists FuseSDK's declared methods, then each instance's methods prefixed with its
                // map key, then the fixed help text. getDeclaredMethods gives no defined order, so
                // the listing order can vary between runs.
                Method[] methods = FuseSDK.class.getDeclaredMethods();
                for(Method m : methods){
                    StringBuilder pStr = new StringBuilder();
                    for(Class<?> c : m.getParameterTypes()){
                        pStr.append(c.getName()).append(", ");
                    }
                    // Removes the trailing ", " left by the loop. For foo(int, String) this yields
                    // foo(int, java.lang.String) -> void, while a method with no parameters keeps
                    // an empty pair of parentheses.
                    if(pStr.length() > 2){
                        pStr.delete(pStr.length()-2, pStr.length());
                    }
                    sb.append(m.getName()).append("(").append(pStr).append(")").append(" -> ").append(m.getReturnType().getName()).append('\n');
                }
                for(String key : instances.keySet()){
                    methods = instances.get(key).getClass().getDeclaredMethods();
                    for(Method m : methods){
                        StringBuilder pStr = new StringBuilder();
                        for(Class<?> c : m.getParameterTypes()){
                            pStr.append(c.getName()).append(", ");
                        }
                        if(pStr.length() > 2){
                            pStr.delete(pStr.length()-2, pStr.length());
                        }
                        sb.append(key).append(".").append(m.getName()).append("(").append(pStr).append(")").
                                append(" -> ").append(m.getReturnType().getName()).append('\n');
                    }
                }
                sb.append(internalCommands);
                retVal = sb.toString();
                break;
            default:
                // Unknown commands return status 592 and skip the 200 result below.
                return new CommandDispatcher.Result(592, "Internal command not found");
        }
        return new CommandDispatcher.Result(200, retVal);
    }

    private void overwriteCallbacks(){
        // The listener is created once and reused, so repeated ?StealCallbacks calls register the
        // same object again instead of making new ones.
        if(callbackListener == null){
            callbackListener = new DebugFuseListener(this);
        }
        // The one listener is installed in all five roles, so SDK, game-data, adapter, ad-manager
        // and VAST-cache callbacks all end up in this dispatcher's buffer.
        FuseSDK.setListener(callbackListener);
        FuseSDK.setGameDataListener(callbackListener);
        fuseDebugger.setAdapterDebugListener(callbackListener);
        fuseDebugger.setAdManagerDebugListener(callbackListener);
        fuseDebugger.setVastCacheManagerDebugListener(callbackListener);
    }

    @Override
    public void logCallback(@NonNull String log){
        // Entries stay until ?ClearCallbacks, and nothing in this class limits how many
        // accumulate.
        this.loggedCallbacks.add(log);
    }

    @NonNull
    private String htmlLogs(@NonNull StringBuilder sb, @NonNull String[] logs){

        for(String log : logs){
            sb.append("<p ");

            // Each log line is read as level,tag,message. The limit of 3 keeps commas inside the
            // message, so "i,Tag,a,b" has message "a,b". A line with fewer than two commas, or an
            // empty level, makes the indexing below throw.
            String[] parts = log.split(",", 3);

            // The first letter of the level picks the style: e is red and bold, w is blue and
            // bold, i is bold, d and v are plain, and anything else is italic.
            switch(parts[0].charAt(0)){
                case 'd':
                case 'v':
                    sb.append(">");
                    break;
                case 'e':
                    sb.append("style=\"color:red\"><b>");
                    break;
                case 'w':
                    sb.append("style=\"color:blue\"><b>");
                    break;
                case 'i':
                    sb.append("><b>");
                    break;
                default:
                    sb.append("><i>");
                    break;
            }

            sb.append("<kbd>").append(parts[1]).append(": ").append("</kbd>");
            String decoded = "";
            for(int i = 0; i < 4 && !parts[2].equals(decoded); i++){
                decoded = Html.fromHtml(parts[2]).toString();
            }
            // The message is HTML-escaped, so markup in log text shows literally. For example,
            // "e,Net,timeout" renders as <p style="color:red"><b><kbd>Net: </kbd>timeout</b></p>.
            sb.append(TextUtils.htmlEncode(parts[2]));

            // close the tags opened for this log level
            switch(parts[0].charAt(0)){
                // These closing tags mirror the opening switch case by case; a change to one
                // switch must be made in the other, or the HTML tags will not match.
                case 'e':
                case 'w':
                case 'i':
                    sb.append("</b></p>");
                    break;
                case 'd':
                case 'v':
                    sb.append("</p>");
                    break;
                default:
                    sb.append("</i></p>");
                    break;
            }
        }

        // sb arrives empty from ?GetLogs, so the result holds exactly one paragraph for each log
        // line.
        return sb.toString();
    }
}
