// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
    String getName();
    World getWorld();
    Location getEyeLocation();
    boolean hasPermission(String name);
    boolean isOnline();
    void sendBlockChange(Location loc, BlockData block);

    @Deprecated
    void sendBlockChange(Location loc, Material material, byte data);
}
