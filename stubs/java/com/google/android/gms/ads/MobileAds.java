// Stand-in for play-services-ads, which the registry does not serve: the ad service is not
// rebuilt, so initializing it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
