// Stand-in for play-services-ads, which the registry does not serve: the type only.
package com.google.android.gms.ads;

public class InterstitialAd {
}
