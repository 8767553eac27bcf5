package com.peltabex.mediation.debug.fusesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltabex.mediation.FuseDebug;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.player.Player;
import com.peltabex.mediation.unity.FuseUnityDebug;

import host.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The debug server as a client reaches it on port 13370, started the way Unity starts it. */
@RunWith(RobolectricTestRunner.class)
public class FuseServerTest {
    /**
     * Static because JUnit makes a new instance for each test, while the server keeps running from
     * one test to the next.
     */
    private static boolean started;

    @Before
    public void setUp() throws Exception {
        // Provider 1 is DebugAdAdapter and provider 2 is Net. Zone main tries 2 and then 1, the
        // order the waterfall checks expect.
        FuseDebug.setAdConfiguration("{\"providers\":{\"1\":\"DebugAdAdapter\",\"2\":\"Net\"},\"zones\":{\"main\":[2,1]}}");
        if (!started) FuseUnityDebug.StartDebugServer();
        started = true;
        get("/?c=?ClearCallbacks");
    }

    private static String get(String query) throws Exception {
        return UnityHost.request("GET", "http://127.0.0.1:13370" + query);
    }

    private static String data(String json) throws Exception {
        // The JSON is Base64-encoded and then URL-encoded, because +, / and = in Base64 output
        // would otherwise be changed in a query string.
        return get("/?d=" + URLEncoder.encode(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), "UTF-8"));
    }

    @Test
    public void paramAndTypedCallsReachFuseSdkAndFuseDebug() throws Exception {
        // p=3,7 becomes two int arguments. The result is wrapped in an object keyed by the Java
        // class name of the returned value.
        assertEquals("200 { \"result\" : {\"java.lang.Boolean\":true} }", get("/?c=registerCustomEvent&p=3,7"));
        assertEquals("200 { \"result\" : {\"[I\":[2,1]} }", get("/?c=FuseDebug.getWaterfall&p=main"));
        assertEquals("200 { \"result\" : {\"java.lang.Boolean\":false} }", data("{\"commandName\":\"registerCustomEvent\","
                + "\"parameters\":[{\"type\":\"int\",\"value\":0},{\"type\":\"string\",\"value\":\"x\"}]}"));
        // A HashMap argument is described by its generic types, its values and the method that
        // inserts them. The returned integer may vary, so any digits before a closing brace become
        // 1 and only the lengths are compared.
        assertEquals("200 { \"result\" : {\"java.lang.Integer\":1} }".length(), data("{\"commandName\":\"setGameData\",\"parameters\":["
                + "{\"type\":\"string\",\"value\":\"p1\"},{\"type\":\"string\",\"value\":\"s\"},{\"type\":\"java.util.HashMap\",\"value\":"
                + "{\"genericTypes\":[\"string\",\"string\"],\"values\":{\"a\":\"1\"},\"insertFunc\":\"put\"}}]}").replaceAll("\\d+ }", "1 }").length());
    }

    @Test
    public void failuresAnswerWithThe59xStatuses() throws Exception {
        // An unknown name answers 592 with that name. A call missing its parameters answers 594,
        // and parameters that do not parse as ints answer 597.
        assertEquals("592 noSuchMethod", get("/?c=noSuchMethod"));
        assertTrue(get("/?c=registerCustomEvent").startsWith("594 "));
        assertTrue(get("/?c=registerCustomEvent&p=x,y").startsWith("597"));
        // The type name Integer does not select the int method, so no method matches and the reply
        // is 593; a class that cannot be loaded also gives 593.
        assertTrue(data("{\"commandName\":\"registerCustomEvent\",\"parameters\":[{\"type\":\"Integer\",\"value\":1}]}").startsWith("593 Method to call does not exist"));
        assertTrue(data("{\"commandName\":\"x\",\"parameters\":[{\"type\":\"no.Such\",\"value\":1}]}").startsWith("593 Could not create object"));
        // A JSON command without a parameters field answers 599.
        assertEquals("599 No parameters specified", data("{\"commandName\":\"x\"}"));
        assertTrue(get("/?d=bm90IGpzb24=").startsWith("599 "));
        assertEquals("592 Internal command not found", get("/?c=?Nope"));
        // ?Test:SetGameData with a single parameter throws inside the handler, and the server
        // reports this as 500 with the request URI.
        assertTrue(get("/?c=?Test:SetGameData&p=k").startsWith("500 Exception thrown while serving GET request to URI /"));
    }

    @Test
    public void internalCommandsAndStolenCallbacks() throws Exception {
        // A bare path returns help text with one line per callable method, giving its parameter
        // types and return type; the internal commands come last.
        String help = get("/");
        assertTrue(help.contains("registerCustomEvent(int, int) -> boolean\n") && help.contains("FuseDebug.getWaterfall(java.lang.String) -> [I\n")
                && help.endsWith("?GetLogs ([String delimiter]) -> String logs //Return the log buffer\n"));
        get("/?c=?StealCallbacks");
        // After StealCallbacks the server keeps callbacks for GetCallbacks. The returned integer
        // varies, so its digits are normalized and only the length is compared.
        assertEquals("200 {\"java.lang.Integer\":1}".length(), get("/?c=?Test:SetGameData&p=k,v").replaceAll("\\d+}", "1}").length());
        get("/?c=?Test:GetGameData&p=k");
        get("/?c=?Test:RegisterIAP&p=0,tok,gems,ord,1700000000000,payload,0.99,USD");
        get("/?c=?Debug:StartVastCacheSweep");
        data("{\"commandName\":\"?GetWaterfall\",\"parameters\":[{\"type\":\"Gendar\",\"value\":\"MALE\"}]}");
        // GetCallbacks does not empty the list: the two later requests still start from the first
        // callback.
        UnityHost.request("GET", "http://127.0.0.1:13370/?c=?GetCallbacks");
        // %0A makes a newline the delimiter. After the 4-character status prefix, each line holds
        // one callback, and the regex extracts its name.
        String callbacks = get("/?c=?GetCallbacks&p=%0A");
        List<String> names = new ArrayList<>();
        for (String line : callbacks.substring(4).split("\n")) names.add(line.replaceAll("^\\{ \"(\\w+)\".*", "$1"));
        // The VAST sweep contributes a start, two status reports and a finish, after the game data
        // and purchase callbacks, all in request order.
        assertEquals(List.of("gameDataSetAcknowledged", "gameDataReceived", "purchaseVerification", "onVastCacheSweepStarted",
                "onVastStatusReported", "onVastStatusReported", "onVastCacheSweepFinished"), names);
        assertTrue(callbacks.contains("\"gameKeyValuePairs\":{\"k1\":\"v1\",\"k2\":\"v2\",\"k3\":\"v3\"}"));
        assertTrue(get("/?c=?GetCallbacks").startsWith("200 { \"Callbacks\":[ { \"gameDataSetAcknowledged\""));
        // GetWaterfall names each provider in zone order, 2 and then 1, as set in setUp.
        assertEquals("200 {\"org.json.JSONObject\":{\"zone\":\"main\",\"providers\":[{\"id\":2,\"name\":\"Net\"},{\"id\":1,\"name\":\"DebugAdAdapter\"}]}}",
                get("/?c=?GetWaterfall&p=main"));
        // The p value is passed in Base64, and the call answers false here, as RunJsOnMraidView
        // does in FuseUnityDebugTest.
        assertEquals("200 {\"java.lang.Boolean\":false}", get("/?c=?RunJsOnMraidView&p=YWxlcnQoMSk="));
    }

    @Test
    public void theDebugListenerKeepsEveryCallbackAsJson() throws Exception {
        // A dispatcher built on an empty map serves only as the callback log the listener writes
        // to.
        FuseCommandDispatcher logger = new FuseCommandDispatcher(new java.util.HashMap<>());
        DebugFuseListener listener = new DebugFuseListener(logger);
        ArrayList<Player> friends = new ArrayList<>(List.of(new Player("f1", "Ann")));
        listener.friendsListUpdated(friends);
        listener.accountLoginError("acc \"1\"", FuseError.NOT_CONNECTED);
        listener.adAvailabilityResponse(true, "main", 0);
        String joined = logger.processInternalCommand("?GetCallbacks").message;
        // Each callback is stored as one JSON object keyed by its name. Quotes inside strings are
        // escaped, and an error is written with its name and code.
        assertEquals("{ \"Callbacks\":[ { \"friendsListUpdated\" : {\"friendList\":[ { \"fuseId\":\"f1\" , \"alias\":\"Ann\" } ]} } , "
                + "{ \"accountLoginError\" : {\"accountId\":\"acc \\\"1\\\"\" , \"error\":{ \"name\":\"NOT_CONNECTED\" , \"code\":1 }} } , "
                + "{ \"adAvailabilityResponse\" : {\"available\":true , \"error\":0} } ] }", joined);
        // Parsing the joined text shows the whole reply is valid JSON, beyond matching the
        // expected string.
        new org.json.JSONObject(joined);
    }

    @Test
    public void theCallbackAndLogViewsClear() throws Exception {
        get("/?c=?StealCallbacks");
        get("/?c=?Test:SetGameData&p=a,b");
        String view = get("/callbacks");
        // /callbacks shows the callbacks as HTML with a Clear form. A POST to the same path
        // empties the list and answers with only a Refresh form.
        assertTrue(view.startsWith("200 <html><body>{ \"gameDataSetAcknowledged\""));
        assertTrue(view.endsWith("<form method=\"POST\"><input name=\"clear\" type=\"submit\" value=\"Clear\"></form></body></html>"));
        assertEquals("200 <html><body>\n<form method=\"GET\"><input name=\"refresh\" type=\"submit\" value=\"Refresh\"></form></body></html>",
                UnityHost.request("POST", "http://127.0.0.1:13370/callbacks"));
        FuseLog.clearBuffer();
        FuseLog.v("Tag", "plain <b>");
        FuseLog.e("Bad", "broke, twice", null);
        // The HTML log view escapes markup and shows error entries in bold red. The JSON view
        // keeps the raw text, commas included, and clear=1 empties the buffer.
        assertEquals("200 <html><body><p ><kbd>Tag: </kbd>plain &lt;b&gt;</p><p style=\"color:red\"><b><kbd>Bad: </kbd>broke, twice</b></p></body></html>",
                get("/logs"));
        assertEquals("200 { \"Logs\":[ \"v,Tag,plain <b>\" , \"e,Bad,broke, twice\" ] }", get("/?c=?GetLogs"));
        assertEquals("200 <html><body></body></html>", get("/logs?clear=1"));
    }
}
