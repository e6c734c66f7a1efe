package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services client handle that BaseGameActivity hands to Games.
 */
public class GoogleApiClient {
}
