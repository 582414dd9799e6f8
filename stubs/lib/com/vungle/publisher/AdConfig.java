// Stand-in for the Vungle publisher SDK's ad config (what VunglePub.getGlobalAdConfig() returns): the
// settings every ad is played with.
package com.vungle.publisher;

public class AdConfig {

    private Orientation orientation;

    AdConfig() {
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
