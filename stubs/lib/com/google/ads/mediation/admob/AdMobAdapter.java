// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads). Only its class is
// used, as the key of the extras bundle in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
