/*
 * Tests the ore plug-in against water and lava collision tables held in the static block and fluid
 * asset maps. Block names are registered once per class, and fresh collision maps are built before
 * each test: water meeting lava places Rock_Stone, and lava meeting water places
 * Rock_Stone_Cobble. Each test writes config.json into a temporary data directory, then runs
 * setup, start and shutdown in that order. It checks either the rewritten config or the block
 * indices read back from the collision configs.
 */
package de.fenmenex.ores;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.DefaultFluidTicker;
import com.hypixel.hytale.server.core.asset.type.fluid.DefaultFluidTicker.FluidCollisionConfig;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class FenmenexOresTest {
    private static final String[] ORES = {"Ore_Copper_Stone", "Ore_Iron_Stone", "Ore_Silver_Stone", "Ore_Gold_Stone",
            "Ore_Cobalt_Slate", "Ore_Thorium_Sandstone", "Ore_Mithril_Stone", "Ore_Adamantite_Magma"};

    /**
     * A fresh directory for each test, used as the plug-in's data directory, so config.json never
     * carries over between tests.
     */
    @TempDir Path dir;
    /**
     * Indices returned by the fluid asset map. waterMap is keyed by lava's index to give what
     * water places when it meets lava.
     */
    private int water, lava;
    private Int2ObjectOpenHashMap<FluidCollisionConfig> waterMap, lavaMap;

    @BeforeAll
    static void registerBlocks() {
        // The block asset map is static, so these names stay registered for every test in the JVM.
        for (String name : ORES) BlockType.getAssetMap().put(name, new BlockType());
        for (String name : new String[]{"Rock_Stone", "Rock_Stone_Cobble", "Rock_Magma_Cooled",
                "Rock_Crystal_Red_Block", "Ore_Custom", "Rock_Ice"}) {
            BlockType.getAssetMap().put(name, new BlockType());
        }
    }

    @BeforeEach
    void registerFluids() {
        waterMap = new Int2ObjectOpenHashMap<>();
        lavaMap = new Int2ObjectOpenHashMap<>();
        // Putting under the same keys again replaces the previous test's fluids, so each test
        // starts from untouched maps.
        water = Fluid.getAssetMap().put("Water", new Fluid(new DefaultFluidTicker(waterMap)));
        lava = Fluid.getAssetMap().put("Lava", new Fluid(new DefaultFluidTicker(lavaMap)));
        waterMap.put(lava, new FluidCollisionConfig(block("Rock_Stone"), 1));
        lavaMap.put(water, new FluidCollisionConfig(block("Rock_Stone_Cobble"), 1));
    }

    private static int block(String name) {
        return BlockType.getAssetMap().getIndex(name);
    }

    /** Writes config.json unless json is null, then constructs and sets up the plug-in as the server does. */
    private FenmenexOres setUp(String json) throws Exception {
        if (json != null) Files.writeString(dir.resolve("config.json"), json);
        // A new instance on each call, so setup reads whatever config.json holds at that moment.
        FenmenexOres plugin = new FenmenexOres(new JavaPluginInit(dir));
        plugin.setup();
        return plugin;
    }

    private JsonObject written() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config.json"))).getAsJsonObject();
    }

    /** Blocks that water meeting lava places while the plug-in runs with these weights; default ores are 0. */
    private Set<Integer> rolled(double oreChance, int tierCap, Map<String, Integer> ores, Map<String, Integer> crystals)
            throws Exception {
        Map<String, Integer> weights = new HashMap<>();
        // Zeroes every default ore first, so only the ores passed in can be rolled.
        for (String ore : ORES) weights.put(ore, 0);
        weights.putAll(ores);
        FenmenexOres plugin = setUp(new Gson().toJson(Map.of("oreChance", oreChance, "tierCap", tierCap,
                "oreWeights", weights, "crystalWeights", crystals)));
        plugin.start();
        Set<Integer> placed = new HashSet<>();
        // Reads the block 200 times, as the server does at each collision. A weight left out of
        // the set would show up as a missing index.
        for (int i = 0; i < 200; i++) placed.add(waterMap.get(lava).getBlockToPlaceIndex());
        plugin.shutdown();
        return placed;
    }

    @Test
    void manifestMainIsConstructedAsAPlugin() throws Exception {
        JsonObject manifest;
        try (InputStreamReader in = new InputStreamReader(
                getClass().getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        // The manifest's Main class must have a constructor that takes JavaPluginInit, since it is
        // built by reflection as here.
        Object plugin = Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dir));
        assertInstanceOf(FenmenexOres.class, plugin);
    }

    @Test
    void setupWritesDefaultConfig() throws Exception {
        setUp(null);
        JsonObject config = written();
        assertEquals(0.15, config.get("oreChance").getAsDouble());
        assertEquals(0, config.get("tierCap").getAsInt());
        assertEquals(28, config.getAsJsonObject("oreWeights").get("Ore_Copper_Stone").getAsInt());
        assertEquals(0, config.getAsJsonObject("crystalWeights").get("Rock_Crystal_Blue_Block").getAsInt());
    }

    @Test
    void stoneCollisionRollsConfiguredOre() throws Exception {
        // At chance 1.0 with only gold weighted, every read gives gold. At 0.0 every read gives
        // the original Rock_Stone.
        assertEquals(Set.of(block("Ore_Gold_Stone")), rolled(1.0, 0, Map.of("Ore_Gold_Stone", 5), Map.of()));
        assertEquals(Set.of(block("Rock_Stone")), rolled(0.0, 0, Map.of("Ore_Gold_Stone", 5), Map.of()));
    }

    @Test
    void shutdownRestoresOriginals() throws Exception {
        FluidCollisionConfig original = waterMap.get(lava);
        FenmenexOres plugin = setUp(null);
        plugin.start();
        // start swaps in a different config object. shutdown must put back the very same instance,
        // not an equal copy.
        assertNotSame(original, waterMap.get(lava));
        plugin.shutdown();
        assertSame(original, waterMap.get(lava));
    }

    @Test
    void configKeepsValuesAddsMissingKeysMigratesAndClamps() throws Exception {
        // 4 is clamped to 1.0, gold's 7 is kept, and the missing copper key gets its default of
        // 28. Rock_Crystal_Red moves to Rock_Crystal_Red_Block with its 4. Rock_Crystal_Blue's 3
        // is dropped because Rock_Crystal_Blue_Block already holds 9.
        setUp("{\"oreChance\": 4, \"oreWeights\": {\"Ore_Gold_Stone\": 7}, \"crystalWeights\": "
                + "{\"Rock_Crystal_Red\": 4, \"Rock_Crystal_Blue\": 3, \"Rock_Crystal_Blue_Block\": 9}}");
        JsonObject config = written();
        assertEquals(1.0, config.get("oreChance").getAsDouble());
        assertEquals(7, config.getAsJsonObject("oreWeights").get("Ore_Gold_Stone").getAsInt());
        assertEquals(28, config.getAsJsonObject("oreWeights").get("Ore_Copper_Stone").getAsInt());
        JsonObject crystals = config.getAsJsonObject("crystalWeights");
        assertEquals(4, crystals.get("Rock_Crystal_Red_Block").getAsInt());
        assertEquals(9, crystals.get("Rock_Crystal_Blue_Block").getAsInt());
        assertFalse(crystals.has("Rock_Crystal_Red") || crystals.has("Rock_Crystal_Blue"));

        // Rewrites the file, so the clamp at the low end is checked on its own: -1 becomes 0.0.
        setUp("{\"oreChance\": -1}");
        assertEquals(0.0, written().get("oreChance").getAsDouble());
    }

    @Test
    void emptyOrBrokenConfigKeepsDefaultsAndBrokenOneIsLeftAlone() throws Exception {
        // An empty file is treated like a missing one and replaced by the defaults.
        setUp("");
        assertEquals(0.15, written().get("oreChance").getAsDouble());
        assertEquals(28, written().getAsJsonObject("oreWeights").get("Ore_Copper_Stone").getAsInt());

        FenmenexOres broken = setUp("{oops");
        // Unparseable text stays on disk byte for byte, yet start still rolls with the defaults.
        assertEquals("{oops", Files.readString(dir.resolve("config.json")));
        broken.start();
        // If each read rolls ore independently at the default 0.15, all 200 reads staying
        // Rock_Stone has odds of 0.85^200, about 8e-15.
        assertTrue(IntStream.range(0, 200).anyMatch(i -> waterMap.get(lava).getBlockToPlaceIndex() != block("Rock_Stone")));
    }

    @Test
    void tierCapDropsOnlyHigherOreTiers() throws Exception {
        // Cap 2 keeps gold and drops adamantite. Cap 1 still keeps a name outside the default ore
        // list and a crystal.
        assertEquals(Set.of(block("Ore_Gold_Stone")),
                rolled(1.0, 2, Map.of("Ore_Gold_Stone", 5, "Ore_Adamantite_Magma", 5), Map.of()));
        assertEquals(Set.of(block("Ore_Custom")),
                rolled(1.0, 1, Map.of("Ore_Custom", 5, "Ore_Adamantite_Magma", 5), Map.of()));
        assertEquals(Set.of(block("Rock_Crystal_Red_Block")),
                rolled(1.0, 1, Map.of("Ore_Adamantite_Magma", 5), Map.of("Rock_Crystal_Red_Block", 5)));
    }

    @Test
    void unknownNamesAreSkippedAndAnEmptyTableGivesTheNativeBlock() throws Exception {
        // Ore_Nowhere was never registered, so it is left out and only gold remains.
        assertEquals(Set.of(block("Ore_Gold_Stone")),
                rolled(1.0, 0, Map.of("Ore_Nowhere", 5, "Ore_Gold_Stone", 5), Map.of()));
        // With nothing weighted, even a chance of 1.0 falls back to the collision's own block.
        assertEquals(Set.of(block("Rock_Stone")), rolled(1.0, 0, Map.of(), Map.of()));
    }

    @Test
    void onlyStoneResultsAreWrappedOncePassingSoundAndPlaceFluid() throws Exception {
        // Water now shares lava's map, beside a non-stone result; a fluid with no ticker is passed over.
        Fluid.getAssetMap().put("Water", new Fluid(new DefaultFluidTicker(lavaMap)));
        // A fluid whose ticker is null must be skipped without failing.
        Fluid.getAssetMap().put("Air", new Fluid(null));
        // Ice is not a stone result, so it must stay unwrapped. Cooled magma is, so it gets
        // wrapped.
        FluidCollisionConfig ice = new FluidCollisionConfig(block("Rock_Ice"), 2);
        FluidCollisionConfig magma = new FluidCollisionConfig(block("Rock_Magma_Cooled"), 3);
        magma.placeFluid = true;
        lavaMap.put(7, ice);
        lavaMap.put(8, magma);
        // Snapshot taken before start, for the comparison after shutdown.
        Map<Integer, FluidCollisionConfig> originals = new HashMap<>(lavaMap);

        FenmenexOres plugin = setUp(null);
        plugin.start();
        // The second start and the two fluids sharing lavaMap must not wrap a config twice, or
        // shutdown could restore a wrapper.
        plugin.start();
        assertSame(ice, lavaMap.get(7));
        assertNotSame(magma, lavaMap.get(8));
        // The wrapper keeps the original's sound index and its placeFluid flag.
        assertEquals(3, lavaMap.get(8).getSoundEventIndex());
        assertTrue(lavaMap.get(8).placeFluid);
        plugin.shutdown();
        // FluidCollisionConfig does not override equals here, so this checks that the original
        // instances are back under every key.
        assertEquals(originals, lavaMap);
    }
}
