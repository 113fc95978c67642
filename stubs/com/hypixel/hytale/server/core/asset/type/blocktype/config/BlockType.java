// Stand-in for the game server's API, written from what the plug-in calls; not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;

/** A block type, registered by block name. */
public class BlockType {
    private static final IndexedLookupTableAssetMap<String, BlockType> ASSET_MAP = new IndexedLookupTableAssetMap<>();

    public static IndexedLookupTableAssetMap<String, BlockType> getAssetMap() {
        return ASSET_MAP;
    }
}
