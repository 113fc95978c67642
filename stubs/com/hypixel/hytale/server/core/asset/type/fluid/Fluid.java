// Stand-in for the game server's API, written from what the plug-in calls; not the real server.
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

/** A fluid and the ticker that decides what its collisions place. */
public class Fluid {
    private static final IndexedLookupTableAssetMap<String, Fluid> ASSET_MAP = new IndexedLookupTableAssetMap<>();
    private final FluidTicker ticker;

    public Fluid(FluidTicker ticker) {
        this.ticker = ticker;
    }

    public static IndexedLookupTableAssetMap<String, Fluid> getAssetMap() {
        return ASSET_MAP;
    }

    public FluidTicker getTicker() {
        return ticker;
    }
}
