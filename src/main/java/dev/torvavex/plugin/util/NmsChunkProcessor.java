/*
 * Hides buried ores from players by watching outgoing chunk data packets and, after each packet
 * goes out, sending that player fake block changes over the ores. onPacketSending skips cancelled
 * packets, players with the bypass permission and disabled worlds, then handleChunkPacket reads
 * the chunk coordinates. The scan runs one tick later at the chunk's location, and its
 * replacements are sent one tick after that on the player's scheduler, so the packet itself is
 * left unchanged.
 */
package dev.torvavex.plugin.util;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import dev.torvavex.plugin.TorvaVexPlugin;
import dev.torvavex.plugin.config.XRayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * Intercepts chunk data packets via ProtocolLib and, for players without bypass,
 * scans the loaded chunk for hidden ores that are not visible and sends
 * fake block changes replacing them.
 */
public class NmsChunkProcessor extends PacketAdapter {

    private final TorvaVexPlugin plugin;
    private final XRayConfig config;
    private final OreObfuscator obfuscator;
    private final CompatScheduler scheduler;

    private static final BlockFace[] FACES = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
            BlockFace.WEST, BlockFace.UP, BlockFace.DOWN
    };

    public NmsChunkProcessor(TorvaVexPlugin plugin, OreObfuscator obfuscator,
                              CompatScheduler scheduler) {
        // Listens only to MAP_CHUNK packets at HIGH priority; the config is fetched once here and
        // reused for every packet.
        super(plugin, ListenerPriority.HIGH, PacketType.Play.Server.MAP_CHUNK);
        this.plugin = plugin;
        this.config = plugin.getXRayConfig();
        this.obfuscator = obfuscator;
        this.scheduler = scheduler;
    }

    // Registered from here so that TorvaVexPlugin loads without ProtocolLib's classes
    public void register()   { ProtocolLibrary.getProtocolManager().addPacketListener(this); }
    public void unregister() { ProtocolLibrary.getProtocolManager().removePacketListener(this); }

    @Override
    public void onPacketSending(PacketEvent event) {
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        if (player == null || player.hasPermission("torvavex.bypass")) return;

        World world = player.getWorld();
        if (!config.isWorldEnabled(world.getName())) return;

        // Failures are swallowed so the packet still goes out; they are logged only in debug mode.
        try {
            handleChunkPacket(event, player, world);
        } catch (Exception e) {
            if (config.isDebug()) {
                plugin.getLogger().log(Level.WARNING,
                        "[TorvaVex] Error processing chunk packet for " + player.getName(), e);
            }
        }
    }

    private void handleChunkPacket(PacketEvent event, Player player, World world) {
        PacketContainer packet = event.getPacket();

        int chunkX, chunkZ;
        // The first two integer fields are read as chunk X and Z; if the packet has no such fields
        // the chunk is left alone.
        try {
            chunkX = packet.getIntegers().read(0);
            chunkZ = packet.getIntegers().read(1);
        } catch (Exception e) {
            return;
        }

        if (!world.isChunkLoaded(chunkX, chunkZ)) return;

        Chunk chunk = world.getChunkAt(chunkX, chunkZ);

        scheduleObfuscation(player, chunk, world, chunkX, chunkZ);
    }

    private void scheduleObfuscation(final Player player, final Chunk chunk,
                                      final World world, final int chunkX, final int chunkZ) {
        // The eye position is captured now, so the later scan judges visibility from where the
        // player stood when the chunk was sent.
        final double eyeX = player.getEyeLocation().getX();
        final double eyeY = player.getEyeLocation().getY();
        final double eyeZ = player.getEyeLocation().getZ();

        // On the thread that owns the chunk: its blocks and its neighbours' are read
        scheduler.runAtLocation(new Location(world, chunkX << 4, 0, chunkZ << 4), new Runnable() {
            @Override
            public void run() {
                // The shift turns chunk X 3 into block X 48 and chunk Z -2 into block Z -32, the
                // chunk's corner, so the scan runs at that chunk's location.
                final List<BlockEntry> replacements = scanChunk(chunk, world, eyeX, eyeY, eyeZ);

                if (replacements.isEmpty()) return;

                // A further one-tick delay on the player's scheduler sends the changes after the
                // real chunk data; the online check drops players who left meanwhile.
                scheduler.runForPlayerLater(player, new Runnable() {
                    @Override
                    public void run() {
                        if (!player.isOnline()) return;
                        for (BlockEntry r : replacements) {
                            BlockDataCompat.sendBlockChange(player, r.location, r.replacement);
                        }
                        if (config.isDebug()) {
                            plugin.getLogger().info(String.format(
                                    "[Debug] Obfuscated %d ores in chunk [%d,%d] for %s",
                                    replacements.size(), chunkX, chunkZ, player.getName()));
                        }
                    }
                }, 1L);
            }
        }, 1L);
    }

    private List<BlockEntry> scanChunk(Chunk chunk, World world,
                                        double eyeX, double eyeY, double eyeZ) {
        List<BlockEntry> list = new ArrayList<BlockEntry>();
        Set<Material> hiddenOres = config.getHiddenOres();
        Set<Material> transparent = config.getTransparentBlocks();
        World.Environment env = world.getEnvironment();
        // Worlds without getMinHeight start at 0; a world spanning -64 to 320 makes the loop below
        // read 16 × 16 × 384 = 98,304 blocks per chunk.
        int minY = getMinHeight(world);
        int maxY = world.getMaxHeight();
        double viewportDist = config.getViewportDistance();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y < maxY; y++) {
                    Block block = chunk.getBlock(x, y, z);
                    Material mat = block.getType();
                    if (!hiddenOres.contains(mat)) continue;

                    // An ore is kept only when it touches a transparent or unloaded neighbour and
                    // ViewportCalculator also reports it visible; otherwise it is replaced.
                    boolean visible = isExposed(block, transparent)
                            && ViewportCalculator.isVisible(eyeX, eyeY, eyeZ, block, transparent, viewportDist);

                    if (!visible) {
                        // Nether and End use their configured block; the overworld uses the
                        // deepslate replacement below the configured deepslate Y and the stone one
                        // at or above it.
                        Material replacement = obfuscator.getReplacement(env, y);
                        list.add(new BlockEntry(block.getLocation(), replacement));
                    }
                }
            }
        }
        return list;
    }

    private boolean isExposed(Block block, Set<Material> transparent) {
        for (BlockFace face : FACES) {
            Block neighbor = block.getRelative(face);
            // A neighbour in an unloaded chunk counts as exposed; the shift floors, so block X -1
            // gives chunk -1 and block X 15 gives chunk 0.
            if (!block.getWorld().isChunkLoaded(neighbor.getX() >> 4, neighbor.getZ() >> 4)) return true;
            if (transparent.contains(neighbor.getType())) return true;
        }
        return false;
    }

    /**
     * APIs without getMinHeight throw NoSuchMethodError when it is called, so the floor falls back
     * to 0.
     */
    private static int getMinHeight(World world) {
        try { return world.getMinHeight(); }
        catch (NoSuchMethodError e) { return 0; }
    }

    /**
     * Pairs a block location with the material the player is shown there.
     */
    private static final class BlockEntry {
        final Location location;
        final Material replacement;
        BlockEntry(Location location, Material replacement) {
            this.location = location;
            this.replacement = replacement;
        }
    }
}
