/*
 * Makes fluid collisions that normally place stone sometimes place an ore or crystal block
 * instead. setup() reads config.json, fills in missing default weights and writes the merged
 * config back. start() then builds a cumulative weight table from the config, resolved against the
 * block asset map, and wraps every stone-producing entry in each default fluid ticker's collision
 * map with a config that rolls on each read. Each replaced entry is recorded so that shutdown()
 * can put the original back. setup() has to run before start(), because both the table and the
 * wrappers read the loaded config.
 */
package de.fenmenex.ores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.DefaultFluidTicker;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.fluid.FluidTicker;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public class FenmenexOres extends JavaPlugin {

    /**
     * Collision results that get wrapped; a name the block asset map can't resolve is simply left
     * out of the target list.
     */
    private static final String[] STONE_RESULTS = {"Rock_Stone", "Rock_Stone_Cobble", "Rock_Magma_Cooled"};
    /**
     * Used only by the tierCap filter in buildRollTable; an ore key missing from this map is never
     * removed by the cap.
     */
    private static final Map<String, Integer> ORE_TIER = new LinkedHashMap<>();
    static {
        ORE_TIER.put("Ore_Copper_Stone", 1);
        ORE_TIER.put("Ore_Iron_Stone", 1);
        ORE_TIER.put("Ore_Silver_Stone", 2);
        ORE_TIER.put("Ore_Gold_Stone", 2);
        ORE_TIER.put("Ore_Cobalt_Slate", 2);
        ORE_TIER.put("Ore_Thorium_Sandstone", 3);
        ORE_TIER.put("Ore_Mithril_Stone", 3);
        ORE_TIER.put("Ore_Adamantite_Magma", 4);
    }

    /** Config-backed tuning knobs. Block key -> weight for ores and crystals. */
    static class Config {
        /**
         * Probability per collision read that an ore is rolled; loadConfig clamps it to 0..1.
         */
        double oreChance = 0.15;
        // Defaults from the start, so a config file that can't be read still rolls them.
        Map<String, Integer> oreWeights = defaultOreWeights();
        Map<String, Integer> crystalWeights = defaultCrystalWeights();
        /** Highest ore tier eligible for rolls (1=copper/iron up to 4=adamantite). 0 = no cap. */
        int tierCap = 0;

    }

    /**
     * The defaults sum to 100, so each weight reads as a percentage of rolled ores, e.g. copper 28
     * of 100.
     */
    private static Map<String, Integer> defaultOreWeights() {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("Ore_Copper_Stone", 28);
        m.put("Ore_Iron_Stone", 28);
        m.put("Ore_Silver_Stone", 14);
        m.put("Ore_Gold_Stone", 11);
        m.put("Ore_Cobalt_Slate", 9);
        m.put("Ore_Thorium_Sandstone", 5);
        m.put("Ore_Mithril_Stone", 3);
        m.put("Ore_Adamantite_Magma", 2);
        return m;
    }
    private static final String[] CRYSTAL_COLOURS = {"Blue", "Green", "Pink", "Purple", "Red", "White", "Yellow"};
    private static Map<String, Integer> defaultCrystalWeights() {
        // Crystals are listed but disabled (weight 0) by default.
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String colour : CRYSTAL_COLOURS) m.put("Rock_Crystal_" + colour + "_Block", 0);
        return m;
    }

    /** Moves weights stored under a crystal key without the _Block suffix over
     *  to the suffixed block name, unless that name already has a weight. The
     *  unsuffixed key is removed either way. */
    private static void migrateCrystalKeys(Map<String, Integer> w) {
        for (String colour : CRYSTAL_COLOURS) {
            String legacy = "Rock_Crystal_" + colour;
            String block = legacy + "_Block";
            // The legacy key is removed before the check, so it never survives. {Rock_Crystal_Red:
            // 5} becomes {Rock_Crystal_Red_Block: 5}, but if both keys exist the suffixed value
            // stays and the 5 is dropped.
            Integer old = w.remove(legacy);
            if (old != null && !w.containsKey(block)) w.put(block, old);
        }
    }
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private Config config = new Config();

    // Precomputed cumulative roll table, built once the asset map is loaded.
    private volatile int[] rollIds = new int[0];
    /**
     * Parallel arrays: rollCumWeights[i] is the running sum of weights up to and including entry
     * i, and rollTotalWeight is the last sum. The empty starting table has total 0, which
     * rollOreId treats as no ore.
     */
    private volatile int[] rollCumWeights = new int[0];
    private volatile int rollTotalWeight = 0;

    // Everything we replaced, remembered so shutdown can restore it. One record
    // per original collision value.
    private static final class Patched {
        /**
         * The map that was patched, the key within it, and the value it held before wrapping,
         * which shutdown puts back.
         */
        final Int2ObjectMap<DefaultFluidTicker.FluidCollisionConfig> map;
        final int fluidId;
        final DefaultFluidTicker.FluidCollisionConfig original;

        Patched(Int2ObjectMap<DefaultFluidTicker.FluidCollisionConfig> map, int fluidId,
                DefaultFluidTicker.FluidCollisionConfig original) {
            this.map = map;
            this.fluidId = fluidId;
            this.original = original;
        }
    }
    private final List<Patched> patched = new ArrayList<>();

    public FenmenexOres(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        loadConfig();
    }

    @Override
    protected void start() {
        // The table is built before any wrapper is installed, so a collision read right after
        // patching already sees the configured weights.
        buildRollTable();
        patchCollisionConfigs();
    }

    @Override
    protected void shutdown() {
        // Put the original collision values back into the maps we patched.
        for (Patched p : patched) {
            try {
                // Restores the original under the same key. A failure is swallowed so that the
                // remaining records are still restored.
                p.map.put(p.fluidId, p.original);
            } catch (Exception ignored) {
            }
        }
        // Clearing the records makes a repeated shutdown do nothing.
        patched.clear();
    }

    private void loadConfig() {
        try {
            Path file = getDataDirectory().resolve("config.json");
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // Fields missing from the JSON keep their initializer values, but an explicit null
                // replaces them, hence the null checks below. fromJson on an empty file returns
                // null, which keeps the current config.
                Config loaded = gson.fromJson(json, Config.class);
                if (loaded != null) config = loaded;
            }
            if (config.oreWeights == null) config.oreWeights = new LinkedHashMap<>();
            if (config.crystalWeights == null) config.crystalWeights = new LinkedHashMap<>();
            // Migration runs before the defaults are merged, so a legacy weight is not shadowed by
            // the default 0 for its suffixed key.
            migrateCrystalKeys(config.crystalWeights);
            // Merge defaults for any key the user's file doesn't have yet -
            // never overwrite an existing value.
            for (Map.Entry<String, Integer> e : defaultOreWeights().entrySet()) {
                config.oreWeights.putIfAbsent(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, Integer> e : defaultCrystalWeights().entrySet()) {
                config.crystalWeights.putIfAbsent(e.getKey(), e.getValue());
            }
            // Out-of-range chances are clamped, e.g. 1.5 becomes 1.0, so every collision would
            // roll.
            if (config.oreChance < 0.0) config.oreChance = 0.0;
            if (config.oreChance > 1.0) config.oreChance = 1.0;

            Files.createDirectories(getDataDirectory());
            // The merged and clamped config is always written back, which creates the file on
            // first run and adds any new default keys to an existing one.
            Files.write(file, gson.toJson(config).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The file is left as it is for the user to fix; the config read so far stays in use.
            warn("config.json could not be read or written: " + e);
        }
    }

    /**
     * Keeps ores in map order, then crystals, and skips any entry with a null or non-positive
     * weight. With tierCap 2, thorium, mithril and adamantite are dropped, so the defaults total
     * 90 instead of 100.
     */
    private void buildRollTable() {
        List<int[]> entries = new ArrayList<>(); // {oreBlockIndex, weight}
        int unknown = 0;
        for (Map.Entry<String, Integer> e : config.oreWeights.entrySet()) {
            Integer w = e.getValue();
            if (w == null || w <= 0) continue;
            if (config.tierCap > 0) {
                Integer tier = ORE_TIER.get(e.getKey());
                if (tier != null && tier > config.tierCap) continue;
            }
            int idx = BlockType.getAssetMap().getIndex(e.getKey());
            // Names the asset map can't resolve come back as a negative index. They are counted
            // and reported in the summary line.
            if (idx < 0) { unknown++; warn("unknown ore block in config: " + e.getKey()); continue; }
            entries.add(new int[]{idx, w});
        }
        for (Map.Entry<String, Integer> e : config.crystalWeights.entrySet()) {
            Integer w = e.getValue();
            if (w == null || w <= 0) continue;
            int idx = BlockType.getAssetMap().getIndex(e.getKey());
            if (idx < 0) { unknown++; warn("unknown crystal block in config: " + e.getKey()); continue; }
            entries.add(new int[]{idx, w});
        }
        int[] ids = new int[entries.size()];
        int[] cum = new int[entries.size()];
        int acc = 0;
        for (int i = 0; i < entries.size(); i++) {
            ids[i] = entries.get(i)[0];
            // Example: weights 28, 28, 14 give cumulative values 28, 56, 70 and a total of 70.
            acc += entries.get(i)[1];
            cum[i] = acc;
        }
        rollIds = ids;
        rollCumWeights = cum;
        rollTotalWeight = acc;
        info("ore table: " + ids.length + " entries, total weight " + acc + ", chance "
                + Math.round(config.oreChance * 100.0) + "%"
                + (config.tierCap > 0 ? ", tier cap " + config.tierCap : "")
                + (unknown > 0 ? ", " + unknown + " unresolved names skipped" : ""));
    }

    private int rollOreId() {
        int total = rollTotalWeight;
        // The total is read first; zero means no entries qualified, and the caller then keeps the
        // native block.
        if (total <= 0) return -1;
        int[] ids = rollIds;
        int[] cum = rollCumWeights;
        // pick lies in [0, total), and the first cumulative value above it selects the entry. With
        // cum {28, 56, 70}, a pick of 30 returns the second id, so each id is chosen with
        // probability weight/total.
        int pick = ThreadLocalRandom.current().nextInt(total);
        for (int i = 0; i < cum.length; i++) {
            if (pick < cum[i]) return ids[i];
        }
        // Reached only if no cumulative value exceeds pick, which the caller treats as no ore.
        return -1;
    }

    private void patchCollisionConfigs() {
        // Block indices of the stone results a fluid collision can place.
        List<Integer> targets = new ArrayList<>();
        for (String name : STONE_RESULTS) {
            int idx = BlockType.getAssetMap().getIndex(name);
            if (idx >= 0) targets.add(idx);
        }

        @SuppressWarnings("unchecked")
        IndexedLookupTableAssetMap<String, Fluid> fluidMap = Fluid.getAssetMap();

        // Several fluids may share one collision map, so track them by identity.
        IdentityHashMap<Int2ObjectMap<?>, Boolean> seen = new IdentityHashMap<>();
        int wrapped = 0, tickers = 0;

        // Walks every index below getNextIndex; indices whose lookup throws or yields null are
        // skipped.
        for (int fluidId = 0; fluidId < fluidMap.getNextIndex(); fluidId++) {
            Fluid fluid;
            try {
                fluid = fluidMap.getAsset(fluidId);
            } catch (Exception e) {
                continue;
            }
            if (fluid == null) continue;
            FluidTicker ticker = fluid.getTicker();
            // Only DefaultFluidTicker exposes a collision map; fluids with other tickers are left
            // alone.
            if (!(ticker instanceof DefaultFluidTicker)) continue;
            Int2ObjectMap<DefaultFluidTicker.FluidCollisionConfig> defaults =
                    ((DefaultFluidTicker) ticker).getCollisionMap();
            if (defaults == null || defaults.isEmpty()) continue;
            // put returns the previous value, which is non-null only if this exact map object was
            // handled for an earlier fluid.
            if (seen.put(defaults, Boolean.TRUE) != null) continue; // shared map already handled

            boolean any = false;
            // Snapshot: every stone-producing collision entry becomes a roll.
            for (Int2ObjectMap.Entry<DefaultFluidTicker.FluidCollisionConfig> entry
                    : new ArrayList<>(defaults.int2ObjectEntrySet())) {
                DefaultFluidTicker.FluidCollisionConfig cfg = entry.getValue();
                // Already wrapped entries are skipped, so running the patch again never wraps a
                // wrapper.
                if (cfg == null || cfg instanceof RollingCollisionConfig) continue;
                if (targets.contains(cfg.getBlockToPlaceIndex())) {
                    // The value is replaced under the same key while the loop walks a copied entry
                    // list, so the live entry set is not iterated while it changes.
                    defaults.put(entry.getIntKey(), new RollingCollisionConfig(cfg));
                    patched.add(new Patched(defaults, entry.getIntKey(), cfg));
                    wrapped++;
                    any = true;
                }
            }
            if (any) tickers++;
        }
        info("wrapped " + wrapped + " fluid collision entries across " + tickers + " tickers");
        if (wrapped == 0) {
            // With nothing wrapped, the roll table is never consulted and collisions behave
            // natively.
            warn("no native stone-producing fluid collisions found - engine change? Plugin is inactive.");
        }
    }

    /**
     * Rolls the placed block on every read: with probability oreChance the
     * result is a rolled ore, otherwise the original block. The sound is
     * delegated unchanged. getBlockToPlaceIndex() never throws and falls back
     * to the original block on any error.
     */
    private final class RollingCollisionConfig extends DefaultFluidTicker.FluidCollisionConfig {
        private final DefaultFluidTicker.FluidCollisionConfig original;

        /**
         * placeFluid is copied onto the wrapper; the placed block and the sound come from the
         * overridden getters, which read the original.
         */
        RollingCollisionConfig(DefaultFluidTicker.FluidCollisionConfig original) {
            this.original = original;
            this.placeFluid = original.placeFluid;
        }

        @Override
        public int getBlockToPlaceIndex() {
            // The native result is read before the try, so every fallback path below can return
            // it.
            int nativeBlock = original.getBlockToPlaceIndex();
            try {
                double p = config.oreChance;
                if (p <= 0.0) return nativeBlock;
                // With oreChance 0.15, about 15 in 100 reads roll. With the default weights,
                // copper then comes out at 0.15 × 28/100, about 4.2% of collisions.
                if (ThreadLocalRandom.current().nextDouble() >= p) return nativeBlock;
                int ore = rollOreId();
                return ore >= 0 ? ore : nativeBlock;
            } catch (Throwable t) {
                return nativeBlock;
            }
        }

        @Override
        public int getSoundEventIndex() {
            return original.getSoundEventIndex();
        }
    }

    /**
     * Logging failures are swallowed, so a logger problem cannot abort config loading or patching.
     */
    private void info(String message) { try { getLogger().at(Level.INFO).log("[Ores] " + message); } catch (Exception ignored) {} }
    private void warn(String message) { try { getLogger().at(Level.WARNING).log("[Ores] " + message); } catch (Exception ignored) {} }
}
