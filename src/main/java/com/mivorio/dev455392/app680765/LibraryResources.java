package com.mivorio.dev455392.app680765;

/** The app's styleables, under the names its views look them up by. */
public final class LibraryResources {

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
