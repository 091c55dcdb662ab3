package dev.torvavex.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import dev.torvavex.plugin.util.OreObfuscator;

import org.bukkit.Material;
import org.bukkit.World.Environment;
import org.junit.jupiter.api.Test;

class OreObfuscatorTest extends StandInHarness {

    /**
     * Lays out a 16x16x16 section with x changing fastest, then z, then y. For example, (8, 8, 8)
     * gives 8*256 + 8*16 + 8 = 2184, and (15, 15, 15) gives 4095, the last slot.
     */
    private static int index(int x, int y, int z) {
        return y * 256 + z * 16 + x;
    }

    private static Material[] section(Material fill) {
        Material[] blocks = new Material[4096];
        Arrays.fill(blocks, fill);
        return blocks;
    }

    @Test
    void obfuscateSectionHidesBuriedOresOnly() throws Exception {
        enable();
        OreObfuscator obfuscator = plugin.getObfuscator();
        Material[] blocks = section(Material.STONE);
        blocks[index(8, 8, 8)] = Material.DIAMOND_ORE;    // buried
        blocks[index(4, 4, 4)] = Material.IRON_ORE;       // beside air
        blocks[index(4, 5, 4)] = Material.AIR;
        // At x = 0 the west neighbour lies outside this array, and the ore there is expected to be
        // left as is.
        blocks[index(0, 8, 8)] = Material.GOLD_ORE;       // on the section's edge
        Material[] input = blocks.clone();

        Material[] out = obfuscator.obfuscateSection(blocks, Environment.NORMAL, 2);
        assertEquals(Material.STONE, out[index(8, 8, 8)]);
        assertEquals(Material.IRON_ORE, out[index(4, 4, 4)]);
        assertEquals(Material.GOLD_ORE, out[index(0, 8, 8)]);
        assertArrayEquals(input, blocks);

        // The same array with -2 instead of 2 expects DEEPSLATE, and NETHER expects NETHERRACK, so
        // the replacement depends on both the environment and that argument.
        assertEquals(Material.DEEPSLATE, obfuscator.obfuscateSection(blocks, Environment.NORMAL, -2)[index(8, 8, 8)]);
        assertEquals(Material.NETHERRACK, obfuscator.obfuscateSection(blocks, Environment.NETHER, 2)[index(8, 8, 8)]);
    }

    @Test
    void obfuscateChunkSeesExposureAcrossSections() throws Exception {
        enable();
        Material[] lower = section(Material.STONE);
        Material[] upper = section(Material.STONE);
        // y = 15 is the top layer of the lower section, so the block above it is y = 0 of upper:
        // stone for this ore, air for the next.
        lower[index(5, 15, 5)] = Material.DIAMOND_ORE;    // under stone in the section above
        lower[index(9, 15, 9)] = Material.DIAMOND_ORE;    // under air in the section above
        upper[index(9, 0, 9)] = Material.AIR;
        Material[][] sections = {lower, upper};
        Material[][] input = {lower.clone(), upper.clone()};

        // Sections go bottom first; keeping the ore under air is only possible if the upper array
        // is consulted.
        Material[][] out = plugin.getObfuscator().obfuscateChunk(sections, 0, Environment.NORMAL);
        assertEquals(Material.STONE, out[0][index(5, 15, 5)]);
        assertEquals(Material.DIAMOND_ORE, out[0][index(9, 15, 9)]);
        assertArrayEquals(input[0], lower);
        assertArrayEquals(input[1], upper);
    }

    @Test
    void engineModeTwoInjectsFakeOresIntoBuriedStoneOnly() throws Exception {
        // With a 100 percent rate, the test can expect a fake ore at one chosen buried spot.
        enable("engine-mode: 2", "fake-rate-percent: 100");
        Material[] blocks = section(Material.STONE);
        blocks[index(8, 9, 8)] = Material.AIR;
        Material[][] sections = {blocks};

        // The same checks run on both entry points, with the single section given the same 4.
        for (Material[] out : new Material[][] {
                plugin.getObfuscator().obfuscateSection(blocks, Environment.NORMAL, 4),
                plugin.getObfuscator().obfuscateChunk(sections, 4, Environment.NORMAL)[0]}) {
            assertTrue(plugin.getXRayConfig().getFakeOresOverworld().contains(out[index(3, 3, 3)]));
            // (8, 8, 8) sits just below the air at (8, 9, 8), so it counts as exposed and stays
            // stone.
            assertEquals(Material.STONE, out[index(8, 8, 8)]);
            assertEquals(Material.STONE, out[index(0, 3, 3)]);
        }
    }
}
