/*
 * Stand-in for Google's ad request (play-services-ads), which no registry here serves. It carries
 * nothing: the AdView stand-in loads no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
