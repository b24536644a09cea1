package com.mivorio.dev455392.app680765;

/** How the screens' player plays: streaming through AudioService. */
public enum PlayerType { STREAM }
