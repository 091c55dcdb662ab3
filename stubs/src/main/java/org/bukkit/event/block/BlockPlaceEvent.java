// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * Unlike Bukkit's, this event holds no player and is not cancellable.
 */
public class BlockPlaceEvent extends BlockEvent {

    public BlockPlaceEvent(Block theBlock) {
        super(theBlock);
    }
}
