// Stand-in for the game server's API, written from what the plug-in calls; not the real server.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Assets by dense index, looked up by key. */
public class IndexedLookupTableAssetMap<K, T> {
    private final Map<K, Integer> indices = new HashMap<>();
    private final List<T> assets = new ArrayList<>();

    /** Negative for a key that was never added. */
    public int getIndex(K key) {
        return indices.getOrDefault(key, -1);
    }

    public T getAsset(int index) {
        return assets.get(index);
    }

    public int getNextIndex() {
        return assets.size();
    }

    /** The host's way in: adds the asset, or replaces the one under the same key, and returns its index. */
    public int put(K key, T asset) {
        Integer index = indices.get(key);
        if (index != null) {
            assets.set(index, asset);
            return index;
        }
        assets.add(asset);
        indices.put(key, assets.size() - 1);
        return assets.size() - 1;
    }
}
