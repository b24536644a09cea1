package com.mivorio.dev455392.app680765;

/** Stand-in for the ad service's configuration: where an ad would be placed. */
public final class AdConfig {
    public enum Placement { DEFAULT }

    private AdConfig() {
    }
}
