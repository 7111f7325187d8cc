// Stand-in for the AdMob SDK (not the real SDK): an ad request carries nothing here, since no
// ad network exists; it only holds the error code every load ends with.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The code every load in this stand-in fails with: there is no network to reach. */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
