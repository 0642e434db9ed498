/*
 * Stand-in for the AdRequest of Google's ads SDK, which is not served here: it only carries the
 * location that the app sets on its Builder.
 */
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    final Location location;

    private AdRequest(Location location) {
        this.location = location;
    }

    public static class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
