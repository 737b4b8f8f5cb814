// A stand-in for Google's ads SDK, which no package registry serves: it loads no ad.
package com.google.android.gms.ads;

import android.os.Bundle;

/** An ad request; what it is built with is not kept, since no ad is loaded. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
