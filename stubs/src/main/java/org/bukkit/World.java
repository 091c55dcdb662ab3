// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Environment getEnvironment();
    List<Player> getPlayers();
    int getMinHeight();
    int getMaxHeight();
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    Block getBlockAt(int x, int y, int z);

    /**
     * Bukkit's Environment also has CUSTOM, which this stub lacks.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
