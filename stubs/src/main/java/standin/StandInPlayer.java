// Stand-in (stubs/) for a Minecraft server behind the Bukkit/Paper API; not a real server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/** A player with its own permissions, and a record of the block changes sent to its client. */
public class StandInPlayer implements Player {

    private static final double EYE_HEIGHT = 1.62;

    private final String name;
    private final StandInWorld world;
    private final Set<String> permissions;
    private final Map<String, Material> sentBlocks = new ConcurrentHashMap<>();
    private volatile Location location;
    private volatile boolean online = true;

    StandInPlayer(String name, StandInWorld world, Location location, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
        this.world = world;
        this.location = location;
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    @Override public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }
    @Override public String getName() { return name; }
    @Override public StandInWorld getWorld() { return world; }
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
    @Override public boolean isOnline() { return online; }

    @Override
    public Location getEyeLocation() {
        Location at = location;
        return new Location(world, at.getX(), at.getY() + EYE_HEIGHT, at.getZ());
    }

    @Override
    public void sendBlockChange(Location loc, BlockData block) {
        sentBlocks.put(key(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), block.getMaterial());
    }

    @Override
    @Deprecated
    public void sendBlockChange(Location loc, Material material, byte data) {
        sendBlockChange(loc, material.createBlockData());
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message.replaceAll("§.", ""));
    }

    Location getLocation() { return location; }
    void setLocation(Location location) { this.location = location; }
    void setOnline(boolean online) { this.online = online; }

    /** What this player's client shows at a block: the last change sent to it there, else the real block. */
    public Material sees(int x, int y, int z) {
        return sentBlocks.getOrDefault(key(x, y, z), world.getBlockAt(x, y, z).getType());
    }
}
