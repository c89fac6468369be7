// Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt here): a request is built
// from the network extras that the app gives, and no ad network reads them.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
