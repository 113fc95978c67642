// Stand-in for the game server's API, written from what the plug-in calls; not the real server.
package com.hypixel.hytale.server.core.asset.type.fluid;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

/** A ticker whose collisions are looked up by the id of the fluid met. */
public class DefaultFluidTicker extends FluidTicker {
    private final Int2ObjectMap<FluidCollisionConfig> collisionMap;

    /** The map is taken as it is, so several tickers may share one. */
    public DefaultFluidTicker(Int2ObjectMap<FluidCollisionConfig> collisionMap) {
        this.collisionMap = collisionMap;
    }

    public Int2ObjectMap<FluidCollisionConfig> getCollisionMap() {
        return collisionMap;
    }

    /** What a collision places; the server reads the block each time it places one. */
    public static class FluidCollisionConfig {
        public boolean placeFluid;
        private int blockToPlaceIndex;
        private int soundEventIndex;

        public FluidCollisionConfig() {
        }

        public FluidCollisionConfig(int blockToPlaceIndex, int soundEventIndex) {
            this.blockToPlaceIndex = blockToPlaceIndex;
            this.soundEventIndex = soundEventIndex;
        }

        public int getBlockToPlaceIndex() {
            return blockToPlaceIndex;
        }

        public int getSoundEventIndex() {
            return soundEventIndex;
        }
    }
}
