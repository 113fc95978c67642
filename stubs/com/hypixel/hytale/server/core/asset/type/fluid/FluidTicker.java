// Stand-in for the game server's API, written from what the plug-in calls; not the real server.
package com.hypixel.hytale.server.core.asset.type.fluid;

/** What ticks a fluid; only DefaultFluidTicker has collision results. */
public abstract class FluidTicker {
}
