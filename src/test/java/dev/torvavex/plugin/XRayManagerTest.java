package dev.torvavex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** What each player's client is sent, in fallback mode. */
class XRayManagerTest extends StandInHarness {

    /** A 3x3x3 block of stone around (x, y, z), with the ore at its centre. */
    private void buryOre(String world, int x, int y, int z, Material stone, Material ore) {
        // The stone goes in first, since filling after setType would overwrite the ore.
        fill(world, x - 1, y - 1, z - 1, x + 1, y + 1, z + 1, stone);
        server.getWorld(world).setType(x, y, z, ore);
    }

    @Test
    void hidesBuriedOresOnJoinAsTheirSurroundings() throws Exception {
        enable();
        buryOre("world", 0, 10, 0, Material.STONE, Material.DIAMOND_ORE);
        buryOre("world", 4, -10, 0, Material.DEEPSLATE, Material.DEEPSLATE_DIAMOND_ORE);
        buryOre("world_nether", 0, 40, 0, Material.NETHERRACK, Material.NETHER_GOLD_ORE);
        // 47 >> 4 = 2, but the neighbour at x = 48 is in chunk 3 (48 >> 4 = 3); the ore is still
        // expected hidden without chunk 3 being loaded.
        buryOre("world", 47, 10, 0, Material.STONE, Material.DIAMOND_ORE);  // beside chunk [3,0], not loaded
        // A stone slab from y 60 to 63 under alex's feet; the gold ore on its top layer is
        // expected to stay visible.
        fill("world", -3, 60, -3, 3, 63, 3, Material.STONE);
        server.getWorld("world").setType(2, 63, 2, Material.GOLD_ORE);

        StandInPlayer alex = join("alex", "world", 0.5, 64, 0.5);
        assertEquals(Material.STONE, alex.sees(0, 10, 0));
        assertEquals(Material.DEEPSLATE, alex.sees(4, -10, 0));
        assertEquals(Material.GOLD_ORE, alex.sees(2, 63, 2));
        assertEquals(Material.STONE, alex.sees(47, 10, 0));
        assertFalse(server.getWorld("world").isChunkLoaded(3, 0));
        assertEquals(Material.NETHERRACK, join("bea", "world_nether", 0.5, 50, 0.5).sees(0, 40, 0));

        // Granted before joining, so cato sees the real diamond from the start.
        server.grant("cato", "torvavex.bypass");
        assertEquals(Material.DIAMOND_ORE, join("cato", "world", 0.5, 64, 0.5).sees(0, 10, 0));
    }

    @Test
    void leavesDisabledWorldsAlone() throws Exception {
        enable("disabled-worlds: [world]");
        buryOre("world", 0, 10, 0, Material.STONE, Material.DIAMOND_ORE);
        assertEquals(Material.DIAMOND_ORE, join("alex", "world", 0.5, 64, 0.5).sees(0, 10, 0));
    }

    @Test
    void showsExposedOresOnlyWithinTheViewportAndHidesThoseInNewChunks() throws Exception {
        enable();
        // The ore is out in open air, away from the player's axes; it is expected to be shown
        // because it is exposed and near.
        server.getWorld("world").setType(10, 65, 10, Material.DIAMOND_ORE);  // open air, off every axis
        // A wall at x = -3, from z -3 to 3, stands between alex at x 0.5 and the ore at x = -6.
        fill("world", -3, 60, -3, -3, 70, 3, Material.STONE);
        server.getWorld("world").setType(-6, 65, 0, Material.DIAMOND_ORE);   // behind that wall
        // The ore is about 40 blocks away on joining, but only about 4 after the move to x = 36.5.
        server.getWorld("world").setType(40, 65, 0, Material.DIAMOND_ORE);   // beyond viewport-distance
        // 70 >> 4 = 4, a chunk the test expects to reach the client as stone after the move.
        server.getWorld("world").setType(70, 65, 0, Material.DIAMOND_ORE);   // in a chunk not yet loaded

        StandInPlayer alex = join("alex", "world", 0.5, 64, 0.5);
        assertEquals(Material.DIAMOND_ORE, alex.sees(10, 65, 10));
        assertEquals(Material.STONE, alex.sees(-6, 65, 0));
        assertEquals(Material.STONE, alex.sees(40, 65, 0));

        server.move(alex, 36.5, 64, 0.5);
        // Drains the tasks the move scheduled before the view is checked.
        idle();
        assertEquals(Material.DIAMOND_ORE, alex.sees(40, 65, 0));
        assertEquals(Material.STONE, alex.sees(70, 65, 0));
    }

    @Test
    void blockChangesShowAndHideTheOreBeside() throws Exception {
        enable();
        // The stone around the ore reaches y = 63, just under alex at y = 64.
        buryOre("world", 0, 62, 0, Material.STONE, Material.DIAMOND_ORE);
        StandInPlayer alex = join("alex", "world", 0.5, 64, 0.5);
        assertEquals(Material.STONE, alex.sees(0, 62, 0));

        // Breaking the block above exposes the ore, and the real ore is then expected on the
        // client.
        server.breakBlock(alex, 0, 63, 0);
        idle();
        assertEquals(Material.DIAMOND_ORE, alex.sees(0, 62, 0));

        // Stone placed back covers the ore, and it is expected to be hidden again.
        server.placeBlock(alex, 0, 63, 0, Material.STONE);
        idle();
        assertEquals(Material.STONE, alex.sees(0, 62, 0));
    }

    @Test
    void engineModeTwoShowsBuriedStoneAsFakeOres() throws Exception {
        enable("engine-mode: 2", "fake-rate-percent: 100");
        // Only the centre (0, 10, 0) is enclosed on all sides; the corner (1, 11, 1) is expected
        // to stay stone.
        fill("world", -1, 9, -1, 1, 11, 1, Material.STONE);

        StandInPlayer alex = join("alex", "world", 0.5, 64, 0.5);
        assertTrue(plugin.getXRayConfig().getFakeOresOverworld().contains(alex.sees(0, 10, 0)));
        assertEquals(Material.STONE, alex.sees(1, 11, 1));
    }
}
