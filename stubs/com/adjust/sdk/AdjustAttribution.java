// Stand-in for the attribution service's attribution (ad tracking, not rebuilt here): the fields
// stay unset until the service's server would have answered.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
}
