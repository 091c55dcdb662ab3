package dev.torvavex.plugin.util;

import dev.torvavex.plugin.config.XRayConfig;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Core anti-Xray obfuscation engine.
 * <p>
 * Provides two methods:
 * {@link #obfuscateChunk(Material[][], int, World.Environment)} — for whole chunks,
 * and {@link #obfuscateSection(Material[], World.Environment, int)} — for a single
 * section. The input arrays are never mutated.
 */
public class OreObfuscator {

    // ---- 6-direction neighbour offsets (shared across all instances) ----
    private static final int[] DX = {+1, -1, 0, 0, 0, 0};
    /**
     * Entry f of DX, DY and DZ together gives one face, in the order +X, -X, +Y, -Y, +Z, -Z.
     */
    private static final int[] DY = {0, 0, +1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 0, 0, +1, -1};

    // ---- Pre-computed material lookup boolean arrays (ordinal-indexed, bitmap-style) ----
    private static final int MAT_COUNT = Material.values().length;

    // Looked up by name: servers before 1.17 have neither constant
    private static final Material DEEPSLATE = Material.matchMaterial("DEEPSLATE");
    /**
     * These are null on servers without the materials; comparing a real block against null simply
     * never matches.
     */
    private static final Material TUFF = Material.matchMaterial("TUFF");

    private final XRayConfig config;

    // O(1) material lookup — replaces HashSet.contains() in hot loops
    private final boolean[] hiddenLookup;       // material ordinal -> is hidden ore?
    /**
     * Indexed by Material.ordinal() and sized to the material count taken at class load.
     */
    private final boolean[] transparentLookup;  // material ordinal -> is transparent?

    // Cached fake ore pools per dimension (avoid Set.toArray per-block)
    private final Material[] fakeOresOverworld;
    private final Material[] fakeOresNether;
    private final Material[] fakeOresEnd;

    // Injection rate cache
    private final int fakeRatePercent;

    public OreObfuscator(XRayConfig config) {
        // Lookups, fake pools and rate are fixed here, so later config changes need a new
        // instance; only the engine mode is read on every call.
        this.config = config;

        // Build fast lookup arrays
        this.hiddenLookup = buildLookup(config.getHiddenOres());
        this.transparentLookup = buildLookup(config.getTransparentBlocks());

        // Cache fake ore pools
        this.fakeOresOverworld = config.getFakeOresOverworld().toArray(new Material[0]);
        this.fakeOresNether = config.getFakeOresNether().toArray(new Material[0]);
        this.fakeOresEnd = config.getFakeOresEnd().toArray(new Material[0]);

        // Cache fake rate
        this.fakeRatePercent = config.getFakeRatePercent();
    }

    // ================================================================
    //  Section-level obfuscation
    // ================================================================

    /**
     * Obfuscate a single 16x16x16 chunk section.
     * Returns a new array with replacements applied, or the original array
     * unchanged if no replacement was needed.
     *
     * @param blocks   4096-element array (Y*256 + Z*16 + X)
     * @param env      world environment
     * @param sectionY the section Y index (worldY = sectionY * 16 + localY)
     * @return new array with replaced blocks, or the original if unchanged
     */
    public Material[] obfuscateSection(Material[] blocks, World.Environment env, int sectionY) {
        if (blocks == null || blocks.length != 4096) {
            return blocks; // bad input — return as-is
        }

        // Engine mode 2 also injects fake ores into buried stone.
        final boolean mode2 = config.getEngineMode() == 2;
        final boolean[] hidden = hiddenLookup;
        final boolean[] transp = transparentLookup;
        final int worldYBase = sectionY * 16;

        // First pass: check if any replacement is needed
        boolean hasWork = false;
        // This cheap scan stops at the first candidate, so sections with nothing to do are
        // returned without a copy.
        for (int i = 0; i < 4096; i++) {
            Material m = blocks[i];
            if (m == null) continue;
            int ord = m.ordinal();
            if (ord < MAT_COUNT && hidden[ord]) { hasWork = true; break; }
            if (mode2 && isInjectableStone(m, env)) { hasWork = true; break; }
        }
        if (!hasWork) return blocks;

        // Second pass: build result array
        final Material[] result = blocks.clone();
        final ThreadLocalRandom rng = ThreadLocalRandom.current();
        final Material[] fakePool = getFakePool(env);

        for (int i = 0; i < 4096; i++) {
            Material mat = blocks[i];
            if (mat == null) continue;
            int ord = mat.ordinal();

            // Neighbours are read from blocks, never result, so replacements made earlier in this
            // loop do not change later exposure decisions.
            if (ord < MAT_COUNT && hidden[ord]) {
                // Decode local X, Y, Z
                int lx = i & 0xF;
                // The index is Y*256 + Z*16 + X; for example, 419 gives y=1, z=10, x=3.
                int ly = (i >> 8) & 0xF;
                int lz = (i >> 4) & 0xF;
                // Blocks on the section's outer faces always count as exposed here, so they are
                // never replaced.
                if (!isExposedInSection(blocks, transp, lx, ly, lz)) {
                    result[i] = getReplacement(env, worldYBase + ly);
                }
            } else if (mode2) {
                // Fake ore injection
                if (fakePool.length > 0 && isInjectableStone(mat, env)) {
                    // The rate is a chance per candidate: 5 means about 5 in 100 buried stone
                    // blocks, 0 or less disables injection, and 100 or more converts them all.
                    if (rng.nextInt(100) < fakeRatePercent) {
                        int lx = i & 0xF;
                        int ly = (i >> 8) & 0xF;
                        int lz = (i >> 4) & 0xF;
                        if (!isExposedInSection(blocks, transp, lx, ly, lz)) {
                            result[i] = fakePool[rng.nextInt(fakePool.length)];
                        }
                    }
                }
            }
        }
        return result;
    }

    // ================================================================
    //  Chunk-level obfuscation
    // ================================================================

    /**
     * Obfuscate an entire chunk (all sections). Returns a new array.
     *
     * @param sections   the section blocks arrays, bottom to top (null entries allowed)
     * @param minSection the min section Y index
     * @param env        world environment
     * @return new 2D array with replacements
     */
    public Material[][] obfuscateChunk(Material[][] sections, int minSection,
                                       World.Environment env) {
        // A null chunk passes through as null, and null sections stay null in the result.
        if (sections == null) return null;

        final boolean mode2 = config.getEngineMode() == 2;
        final boolean[] hidden = hiddenLookup;
        final boolean[] transp = transparentLookup;
        final int numSections = sections.length;

        // Pre-fetch fake pool for this environment
        final Material[] fakePool = getFakePool(env);

        // Copy every non-null section so the input stays untouched
        final Material[][] result = new Material[numSections][];
        for (int s = 0; s < numSections; s++) {
            result[s] = sections[s] != null ? sections[s].clone() : null;
        }

        ThreadLocalRandom rng = ThreadLocalRandom.current();

        for (int s = 0; s < numSections; s++) {
            Material[] sec = sections[s];
            if (sec == null) continue;
            // Sections start at minSection; for example, minSection -4 gives base Y -64 for index
            // 0.
            int worldYBase = (minSection + s) * 16;

            for (int i = 0; i < 4096; i++) {
                Material mat = sec[i];
                if (mat == null) continue;
                int ord = mat.ordinal();

                if (ord < MAT_COUNT && hidden[ord]) {
                    int lx = i & 0xF;
                    int ly = (i >> 8) & 0xF;
                    int lz = (i >> 4) & 0xF;
                    // Exposure reads the original sections, so earlier replacements cannot hide or
                    // reveal later candidates.
                    if (!isExposedCrossSection(sections, transp, s, lx, ly, lz, numSections)) {
                        result[s][i] = getReplacement(env, worldYBase + ly);
                    }
                } else if (mode2) {
                    if (fakePool.length > 0 && isInjectableStone(mat, env)) {
                        if (rng.nextInt(100) < fakeRatePercent) {
                            int lx = i & 0xF;
                            int ly = (i >> 8) & 0xF;
                            int lz = (i >> 4) & 0xF;
                            if (!isExposedCrossSection(sections, transp, s, lx, ly, lz, numSections)) {
                                result[s][i] = fakePool[rng.nextInt(fakePool.length)];
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The overworld uses the deepslate replacement strictly below getDeepslateY: with a value of
     * 0, Y -1 gets it and Y 0 gets the stone replacement.
     */
    public Material getReplacement(World.Environment env, int worldY) {
        if (env == World.Environment.NETHER) {
            return config.getNetherReplacement();
        }
        if (env == World.Environment.THE_END) {
            return config.getEndReplacement();
        }
        // NORMAL and anything else
        return worldY < config.getDeepslateY()
                ? config.getDeepslateReplacement()
                : config.getStoneReplacement();
    }

    // ================================================================
    //  Exposure checks (hot-loop optimised)
    // ================================================================

    /**
     * Check if position (lx,ly,lz) is exposed within its own section.
     * All 6 neighbours are looked up via flattened index arithmetic —
     * zero allocations, no Block/Chunk objects.
     */
    private boolean isExposedInSection(Material[] blocks, boolean[] transp,
                                       int lx, int ly, int lz) {
        for (int f = 0; f < 6; f++) {
            int nx = lx + DX[f];
            int ny = ly + DY[f];
            int nz = lz + DZ[f];

            // Boundary: outside section on any axis → treat as exposed
            if (nx < 0 || nx > 15 || ny < 0 || ny > 15 || nz < 0 || nz > 15) {
                return true;
            }
            // This uses the same flattened Y*256 + Z*16 + X layout as the section array.
            Material n = blocks[(ny << 8) | (nz << 4) | nx];
            // A null entry counts as exposed, like a transparent block.
            if (n == null) return true;
            int ord = n.ordinal();
            if (ord >= MAT_COUNT || transp[ord]) return true;
        }
        return false;
    }

    /**
     * Check exposure across section boundaries (Y-axis only).
     */
    private boolean isExposedCrossSection(Material[][] sections, boolean[] transp,
                                          int sIdx, int lx, int ly, int lz, int num) {
        // Only Y crosses into neighbouring sections; X and Z edges still count as exposed because
        // adjacent chunks are not in the array.
        for (int f = 0; f < 6; f++) {
            int nx = lx + DX[f];
            int ny = ly + DY[f];
            int nz = lz + DZ[f];
            int ns = sIdx;

            // Y-axis cross-section
            if (ny < 0) { ns = sIdx - 1; ny = 15; }
            else if (ny > 15) { ns = sIdx + 1; ny = 0; }

            // X/Z boundary or Y out of range → treat as exposed
            if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ns < 0 || ns >= num) {
                return true;
            }

            Material[] sec = sections[ns];
            // A missing section counts as exposed, as do positions below the first section or
            // above the last.
            if (sec == null) return true;
            Material n = sec[(ny << 8) | (nz << 4) | nx];
            if (n == null) return true;
            int ord = n.ordinal();
            if (ord >= MAT_COUNT || transp[ord]) return true;
        }
        return false;
    }

    // ================================================================
    //  Helpers
    // ================================================================

    private boolean isInjectableStone(Material mat, World.Environment env) {
        // Only the dimension's base stones are injection targets; all other blocks are left as
        // they are.
        switch (env) {
            case NETHER:  return mat == Material.NETHERRACK;
            case THE_END: return mat == Material.END_STONE;
            default:      return mat == Material.STONE
                    || mat == DEEPSLATE
                    || mat == TUFF
                    || mat == Material.GRANITE
                    || mat == Material.DIORITE
                    || mat == Material.ANDESITE;
        }
    }

    private Material[] getFakePool(World.Environment env) {
        if (env == World.Environment.NETHER) {
            return fakeOresNether;
        }
        if (env == World.Environment.THE_END) {
            return fakeOresEnd;
        }
        // Any environment other than NETHER and THE_END uses the overworld pool; an empty pool
        // disables injection for that dimension.
        return fakeOresOverworld;
    }

    /** Build a boolean[] indexed by Material.ordinal() from a set. */
    private static boolean[] buildLookup(Set<Material> set) {
        boolean[] t = new boolean[MAT_COUNT];
        for (Material m : set) {
            if (m.ordinal() < MAT_COUNT) {
                t[m.ordinal()] = true;
            }
        }
        return t;
    }
}
