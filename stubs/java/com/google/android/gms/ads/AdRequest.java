// Stand-in for play-services-ads, which the registry does not serve: a request that asks for
// nothing, as no ad network is rebuilt.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
