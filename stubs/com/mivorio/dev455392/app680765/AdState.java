package com.mivorio.dev455392.app680765;

/** Stand-in for the ad service's interstitial states: when a pending action runs around an ad. */
public final class AdState {
    public static final int RUN_ON_PAUSE = 0;
    public static final int RUN_ON_PAUSE_OR_STOP = 1;
    public static final int RUN_BEFORE_SHOW = 2;
    public static final int RUN_AFTER_SHOW = 3;

    private AdState() {
    }
}
