// Stand-in of the mediation SDK's debug interface (an ad service's SDK, not rebuilt here). The ad
// configuration that the mediation server would send comes through setAdConfiguration; when it
// arrives, each configured adapter is announced to the adapter debug listener. No MRAID view is
// ever displayed here and no VAST ad is cached (no network).
package com.peltabex.mediation;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.log.FuseLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FuseDebug {
    private static final String TAG = "FuseDebug";
    private static final FuseDebug instance = new FuseDebug();
    private final Map<Integer, String> providers = new TreeMap<>();
    private final Map<String, int[]> zones = new LinkedHashMap<>();
    private final Map<Integer, Long> lastSweep = new TreeMap<>();
    private AdAdapter.DebugListener adapterListener;
    private AdManager.DebugListener adManagerListener;
    private VastCacheManager.DebugListener vastListener;

    public static FuseDebug getInstance(String key) {
        return instance;
    }

    /** The ad configuration: {"providers":{"id":"name",...},"zones":{"zone":[provider ids],...}}. */
    public static void setAdConfiguration(String json) throws JSONException {
        JSONObject config = new JSONObject(json);
        JSONObject providers = config.getJSONObject("providers");
        JSONObject zones = config.getJSONObject("zones");
        instance.providers.clear();
        instance.zones.clear();
        for (Iterator<String> ids = providers.keys(); ids.hasNext(); ) {
            String id = ids.next();
            instance.providers.put(Integer.parseInt(id), providers.getString(id));
        }
        for (Iterator<String> names = zones.keys(); names.hasNext(); ) {
            String zone = names.next();
            JSONArray waterfall = zones.getJSONArray(zone);
            int[] ids = new int[waterfall.length()];
            for (int i = 0; i < ids.length; i++) ids[i] = waterfall.getInt(i);
            instance.zones.put(zone, ids);
        }
        FuseLog.v(TAG, "ad configuration: " + instance.providers.size() + " providers, " + instance.zones.size() + " zones");
        for (Map.Entry<Integer, String> provider : instance.providers.entrySet()) {
            if (instance.adapterListener != null) {
                instance.adapterListener.onAdapterWillInitialize(new AdAdapter() {
                    public int getID() { return provider.getKey(); }
                    public String getName() { return provider.getValue(); }
                });
            }
        }
    }

    public static <T extends AdAdapter.DebugListener & AdManager.DebugListener & VastCacheManager.DebugListener> void setDebugListener(T listener) {
        instance.setAdapterDebugListener(listener);
        instance.setAdManagerDebugListener(listener);
        instance.setVastCacheManagerDebugListener(listener);
    }

    public void setAdapterDebugListener(AdAdapter.DebugListener listener) {
        adapterListener = listener;
    }

    public void setAdManagerDebugListener(AdManager.DebugListener listener) {
        adManagerListener = listener;
    }

    public void setVastCacheManagerDebugListener(VastCacheManager.DebugListener listener) {
        vastListener = listener;
    }

    /** An adapter's loaded ad: the ad manager hears of it in each zone whose waterfall holds the adapter. */
    public void providerDidLoad(int adapterId) {
        for (Map.Entry<String, int[]> zone : zones.entrySet()) {
            for (int id : zone.getValue()) {
                if (id == adapterId && adManagerListener != null) adManagerListener.onProviderDidLoad(zone.getKey(), adapterId);
            }
        }
    }

    public Map<Integer, String> getProviders() {
        return new LinkedHashMap<>(providers);
    }

    public String[] getAdZones() {
        return zones.keySet().toArray(new String[0]);
    }

    /** The zone's provider ids in waterfall order; none for an unknown zone. */
    public int[] getWaterfall(String zone) {
        int[] ids = zones.get(zone);
        return ids == null ? new int[0] : ids.clone();
    }

    public JSONObject getProvidersInWaterfall(String zone) {
        try {
            JSONArray list = new JSONArray();
            for (int id : getWaterfall(zone)) list.put(new JSONObject().put("id", id).put("name", providers.get(id)));
            return new JSONObject().put("zone", zone).put("providers", list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** No MRAID view is displayed here, so no script can run. */
    public boolean runJsOnMRaidView(String js) {
        FuseLog.v(TAG, "runJsOnMRaidView: no MRAID view displayed");
        return false;
    }

    public boolean hasSessionStarted() {
        return false;
    }

    /** The provider's VAST cache: nothing is cached without a network. */
    public String getVastCacheStatus(String providerId) {
        try {
            int id = Integer.parseInt(providerId);
            return new JSONObject().put("providerId", id).put("name", providers.containsKey(id) ? providers.get(id) : JSONObject.NULL)
                    .put("cachedAds", 0).put("lastSweep", lastSweep.containsKey(id) ? lastSweep.get(id) : 0).toString();
        } catch (NumberFormatException | JSONException e) {
            return "";
        }
    }

    public void startVastCacheSweep() {
        if (vastListener != null) vastListener.onVastCacheSweepStarted();
        long now = System.currentTimeMillis();
        for (int id : providers.keySet()) {
            lastSweep.put(id, now);
            if (vastListener != null) vastListener.onVastStatusReported(getVastCacheStatus(String.valueOf(id)));
        }
        if (vastListener != null) vastListener.onVastCacheSweepFinished("{\"providers\":" + providers.size() + ",\"cachedAds\":0}");
    }

    public static String adAdapterToJson(AdAdapter adapter, String zone, JSONStringer json) {
        try {
            json.object().key("id").value(adapter.getID()).key("name").value(adapter.getName());
            if (zone != null) json.key("zone").value(zone);
            return json.endObject().toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
