// Stand-in (stubs/) for a Minecraft server behind the Bukkit/Paper API; not a real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;

/** A world of blocks, air where nothing was set, kept in 16x16 columns of chunks. */
public class StandInWorld implements World {

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final int minHeight, maxHeight;
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    final List<Player> players = new CopyOnWriteArrayList<>();

    StandInWorld(StandInServer server, String name, Environment environment, int minHeight, int maxHeight) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public List<Player> getPlayers() { return new ArrayList<>(players); }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return getChunkAt(x, z).isLoaded();
    }

    @Override
    public StandInChunk getChunkAt(int x, int z) {
        // Unlike Bukkit, where World.getChunkAt loads the chunk, this only creates or returns the
        // stored chunk, which stays unloaded and fires no ChunkLoadEvent until loadChunk is
        // called.
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> new StandInChunk(x, z));
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(x, y, z);
    }

    /** Sets a block as world generation does: no event, nobody told. */
    public void setType(int x, int y, int z, Material type) {
        if (y >= minHeight && y < maxHeight) getChunkAt(x >> 4, z >> 4).set(x & 15, y, z & 15, type);
    }

    /** Sets every block of the box between the two corners, as {@link #setType} does. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    setType(x, y, z, type);
    }

    /** Loads the chunk, firing ChunkLoadEvent, unless it is loaded; returns it. */
    public StandInChunk loadChunk(int x, int z) {
        StandInChunk chunk = getChunkAt(x, z);
        if (chunk.loaded) return chunk;
        chunk.loaded = true;
        server.callEvent(new ChunkLoadEvent(chunk));
        return chunk;
    }

    final class StandInChunk implements Chunk {

        private final int x, z;
        private volatile boolean loaded;
        private volatile Material[] blocks;

        StandInChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        private int index(int lx, int y, int lz) {
            return ((y - minHeight) << 8) | (lz << 4) | lx;
        }

        synchronized void set(int lx, int y, int lz, Material type) {
            if (blocks == null) blocks = new Material[(maxHeight - minHeight) << 8];
            blocks[index(lx, y, lz)] = type;
        }

        Material get(int lx, int y, int lz) {
            Material[] b = blocks;
            Material type = b == null || y < minHeight || y >= maxHeight ? null : b[index(lx, y, lz)];
            // Any unset block, and any height outside the world, reads as AIR in this stub,
            // whereas a Bukkit server reports VOID_AIR outside the build height.
            return type != null ? type : Material.AIR;
        }

        @Override public World getWorld() { return StandInWorld.this; }
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public boolean isLoaded() { return loaded; }

        @Override
        public Block getBlock(int lx, int y, int lz) {
            return new StandInBlock((x << 4) + lx, y, (z << 4) + lz);
        }
    }

    final class StandInBlock implements Block {

        private final int x, y, z;

        StandInBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override public Material getType() { return getChunk().get(x & 15, y, z & 15); }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandInWorld.this; }
        /** Loads the chunk first, as a server does. */
        @Override public StandInChunk getChunk() { return loadChunk(x >> 4, z >> 4); }
        @Override public Location getLocation() { return new Location(StandInWorld.this, x, y, z); }

        @Override
        public Block getRelative(BlockFace face) {
            return new StandInBlock(x + face.getModX(), y + face.getModY(), z + face.getModZ());
        }
    }
}
