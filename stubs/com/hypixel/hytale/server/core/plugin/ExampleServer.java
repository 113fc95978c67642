// Example that plays the game server's part so the plug-in can be started and seen working; not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.DefaultFluidTicker;
import com.hypixel.hytale.server.core.asset.type.fluid.DefaultFluidTicker.FluidCollisionConfig;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Usage: ExampleServer [dataDirectory=run] [readsPerCollision=1000] */
public final class ExampleServer {
    public static void main(String[] args) throws Exception {
        Path dataDirectory = Path.of(args.length > 0 ? args[0] : "run");
        int reads = args.length > 1 ? Integer.parseInt(args[1]) : 1000;

        // The stone results and every block name of the plug-in's default config.
        List<String> blocks = new ArrayList<>(List.of("Rock_Stone", "Rock_Stone_Cobble", "Rock_Magma_Cooled",
                "Ore_Copper_Stone", "Ore_Iron_Stone", "Ore_Silver_Stone", "Ore_Gold_Stone",
                "Ore_Cobalt_Slate", "Ore_Thorium_Sandstone", "Ore_Mithril_Stone", "Ore_Adamantite_Magma"));
        for (String colour : new String[]{"Blue", "Green", "Pink", "Purple", "Red", "White", "Yellow"}) {
            blocks.add("Rock_Crystal_" + colour + "_Block");
        }
        for (String name : blocks) BlockType.getAssetMap().put(name, new BlockType());

        // Water meeting lava places stone, lava meeting water places cobble.
        Int2ObjectOpenHashMap<FluidCollisionConfig> waterCollisions = new Int2ObjectOpenHashMap<>();
        Int2ObjectOpenHashMap<FluidCollisionConfig> lavaCollisions = new Int2ObjectOpenHashMap<>();
        int water = Fluid.getAssetMap().put("Water", new Fluid(new DefaultFluidTicker(waterCollisions)));
        int lava = Fluid.getAssetMap().put("Lava", new Fluid(new DefaultFluidTicker(lavaCollisions)));
        waterCollisions.put(lava, new FluidCollisionConfig(BlockType.getAssetMap().getIndex("Rock_Stone"), 0));
        lavaCollisions.put(water, new FluidCollisionConfig(BlockType.getAssetMap().getIndex("Rock_Stone_Cobble"), 0));

        JsonObject manifest;
        try (InputStreamReader in = new InputStreamReader(
                ExampleServer.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        JavaPlugin plugin = Class.forName(manifest.get("Main").getAsString()).asSubclass(JavaPlugin.class)
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        plugin.start();
        printCounts("while running", blocks, reads, waterCollisions, lavaCollisions);
        plugin.shutdown();
        printCounts("after shutdown", blocks, reads, waterCollisions, lavaCollisions);
    }

    /** Reads each collision's block as the server does at every collision, and counts the names. */
    @SafeVarargs
    private static void printCounts(String label, List<String> blocks, int reads,
                                    Int2ObjectOpenHashMap<FluidCollisionConfig>... maps) {
        int[] counts = new int[blocks.size()];
        for (Int2ObjectOpenHashMap<FluidCollisionConfig> map : maps) {
            for (FluidCollisionConfig collision : map.values()) {
                for (int i = 0; i < reads; i++) counts[collision.getBlockToPlaceIndex()]++;
            }
        }
        System.out.println("blocks placed " + label + ":");
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) System.out.println("  " + blocks.get(i) + ": " + counts[i]);
        }
    }
}
