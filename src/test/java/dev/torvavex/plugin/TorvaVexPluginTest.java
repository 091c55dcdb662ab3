/*
 * Checks the plug-in's life as seen from outside. With ProtocolLib absent, it covers copying the
 * default config and the startup messages. It also covers the /torvavex replies, debug logging of
 * the next chunk sent, reload taking an edited config, and the tracked-player count from join to
 * quit.
 */
package dev.torvavex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class TorvaVexPluginTest extends StandInHarness {

    @Test
    void enablesInFallbackModeWithTheDefaultConfig() throws Exception {
        enable();
        File config = new File(pluginsFolder, "TorvaVex/config.yml");
        // The copy in the data folder must match the bundled config.yml exactly.
        assertEquals(Files.readString(new File("target/classes/config.yml").toPath()),
                Files.readString(config.toPath()));
        assertFalse(plugin.isProtocolLibActive());
        assertTrue(printed().contains("ProtocolLib not found. Running in sendBlockChange fallback mode"));
        assertTrue(printed().contains("TorvaVex enabled! Engine mode 1 | Protecting 19 ore types."));
    }

    @Test
    void answersVersionUsageAndStatus() throws Exception {
        enable();
        // A leading slash is accepted, and the bare command answers with its version and usage.
        assertEquals(List.of("§6TorvaVex §7v1.0.0 §8| §7/torvavex <reload|status|debug>"), command("/torvavex"));
        // An unknown subcommand gets the usage line.
        assertEquals(List.of("§cUsage: /torvavex <reload|status|debug>"), command("torvavex nonsense"));

        // The replies are joined so one contains can match any line; status is passed as the
        // message so a failure shows the whole reply.
        String status = String.join("\n", command("torvavex status"));
        assertTrue(status.contains("Engine mode:      §f1"), status);
        assertTrue(status.contains("ProtocolLib mode: §ffallback"), status);
        assertTrue(status.contains("Tracked players:  §f0"), status);
        assertTrue(status.contains("Protected ores:   §f19"), status);
        assertTrue(status.contains("Transparent blocks:§f6"), status);
    }

    @Test
    void debugTogglesAndLogsTheNextChunk() throws Exception {
        enable();
        server.getWorld("world").setType(0, 10, 0, Material.DIAMOND_ORE);
        // Debug is switched on before the join, so the block changes sent for chunk [0,0] on
        // joining are logged.
        assertEquals(List.of("§6[TorvaVex] §7Debug mode: §fON"), command("torvavex debug"));
        join("alex", "world", 0.5, 64, 0.5);
        assertTrue(printed().contains("[Debug] Sent 1 block changes in chunk [0,0] for alex"), printed());
        assertEquals(List.of("§6[TorvaVex] §7Debug mode: §fOFF"), command("torvavex debug"));
    }

    @Test
    void reloadTakesTheEditedConfig() throws Exception {
        enable();
        fill("world", -1, 9, -1, 1, 11, 1, Material.STONE);
        server.getWorld("world").setType(0, 10, 0, Material.DIAMOND_ORE);
        // Writes a config with only this list, one entry being no material. The expected result is
        // a warning and one protected ore, with diamond no longer among them.
        writeConfig("hidden-ores: [minecraft:iron_ore, not_a_block]");

        assertEquals(List.of("§6[TorvaVex] §aConfiguration reloaded!"), command("torvavex reload"));
        assertTrue(printed().contains("Unknown material in config: not_a_block"));
        assertTrue(String.join("\n", command("torvavex status")).contains("Protected ores:   §f1"));
        // The diamond is buried in stone but no longer protected, so alex sees the real block.
        assertEquals(Material.DIAMOND_ORE, join("alex", "world", 0.5, 64, 0.5).sees(0, 10, 0));
    }

    @Test
    void tracksPlayersFromJoinToQuit() throws Exception {
        enable();
        StandInPlayer alex = join("alex", "world", 0.5, 64, 0.5);
        join("bea", "world", 8.5, 64, 8.5);
        assertEquals(2, plugin.getXRayManager().getTotalTrackedPlayers());

        server.quit(alex);
        // Drains the tasks the quit scheduled before the count is read.
        idle();
        assertEquals(1, plugin.getXRayManager().getTotalTrackedPlayers());
    }
}
