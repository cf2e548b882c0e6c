/*
 * Stand-in for AppLovin MAX's ad description (com.applovin.mediation.MaxAd): the members the
 * project reads from a loaded ad.
 */
package com.applovin.mediation;

public interface MaxAd {
    /** Revenue of this impression in USD. */
    double getRevenue();

    String getNetworkName();

    String getAdUnitId();
}
