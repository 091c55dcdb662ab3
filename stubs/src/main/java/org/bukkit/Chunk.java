// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    World getWorld();
    int getX();
    int getZ();
    /** x and z within the chunk (0-15), y in the world. */
    Block getBlock(int x, int y, int z);
    boolean isLoaded();
}
