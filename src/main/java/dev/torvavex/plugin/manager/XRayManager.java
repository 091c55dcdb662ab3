/*
 * Tracks, for each player, which blocks were sent to that client as a different material and the
 * real material behind each one. onChunkSent scans a sent chunk on the thread that owns it. It
 * hides hidden-ore blocks that are not both exposed and in view, reveals ones it faked earlier
 * that now are, and in engine mode 2 turns a random share of buried stone into fake ores. The
 * collected changes are then sent one tick later through the player's scheduler. onBlockChange
 * keeps this state in line with world edits: ores next to the changed block that became exposed
 * are revealed to every player in the world without bypass, and if the new block occludes,
 * enclosed neighbours are hidden again. A player's map exists only between onPlayerJoin and
 * onPlayerQuit, and the methods that use it skip players who have none.
 */
package dev.torvavex.plugin.manager;

import dev.torvavex.plugin.TorvaVexPlugin;
import dev.torvavex.plugin.config.XRayConfig;
import dev.torvavex.plugin.util.BlockDataCompat;
import dev.torvavex.plugin.util.CompatScheduler;
import dev.torvavex.plugin.util.OreObfuscator;
import dev.torvavex.plugin.util.ViewportCalculator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class XRayManager {

    /**
     * The six axis-aligned neighbours, used both for exposure checks and for visiting the blocks
     * around a change.
     */
    private static final BlockFace[] FACES = {
        BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
        BlockFace.WEST, BlockFace.UP, BlockFace.DOWN
    };

    // Looked up by name: servers before 1.17 have neither constant
    private static final Material DEEPSLATE = Material.matchMaterial("DEEPSLATE");
    /**
     * Null on servers that lack the material; the comparisons in isInjectableStone then never
     * match it.
     */
    private static final Material TUFF = Material.matchMaterial("TUFF");

    private final TorvaVexPlugin plugin;
    private final XRayConfig config;
    private OreObfuscator obfuscator;
    private final CompatScheduler scheduler;

    // Per player: block key -> real material of each block shown to that player as something else
    private final Map<UUID, Map<String, Material>> fakedBlocks = new ConcurrentHashMap<>();

    public XRayManager(TorvaVexPlugin plugin, OreObfuscator obfuscator, CompatScheduler scheduler) {
        this.plugin = plugin;
        this.config = plugin.getXRayConfig();
        this.obfuscator = obfuscator;
        this.scheduler = scheduler;
    }

    public void onPlayerJoin(Player player) {
        // Replaces any existing map, which discards every fake recorded earlier for that UUID.
        fakedBlocks.put(player.getUniqueId(), new ConcurrentHashMap<>());
    }

    public void onPlayerQuit(Player player) {
        fakedBlocks.remove(player.getUniqueId());
    }

    public void onBlockChange(Block changedBlock) {
        Set<Material> hidden = config.getHiddenOres();
        Set<Material> transparent = config.getTransparentBlocks();

        for (BlockFace face : FACES) {
            Block neighbor = changedBlock.getRelative(face);
            // A hidden ore next to the change is revealed once any of its faces touches a
            // transparent block or an unloaded chunk.
            if (hidden.contains(neighbor.getType()) && isExposed(neighbor, transparent)) {
                for (Player p : changedBlock.getWorld().getPlayers()) {
                    if (!p.hasPermission("torvavex.bypass"))
                        revealIfFaked(p, neighbor);
                }
            }
        }

        // Re-hiding is considered only when the new block occludes, because only then can a
        // neighbouring ore have become fully enclosed.
        if (changedBlock.getType().isOccluding()) {
            for (BlockFace face : FACES) {
                Block neighbor = changedBlock.getRelative(face);
                // Here the ore must now be enclosed; hideIfNotFaked leaves it alone if it is
                // already faked for that player.
                if (hidden.contains(neighbor.getType()) && !isExposed(neighbor, transparent)) {
                    for (Player p : changedBlock.getWorld().getPlayers()) {
                        if (!p.hasPermission("torvavex.bypass"))
                            hideIfNotFaked(p, neighbor);
                    }
                }
            }
        }
    }

    public void recordFake(Player player, Block block, Material realMaterial) {
        Map<String, Material> map = fakedBlocks.get(player.getUniqueId());
        // Players without a map, because they have not joined or have already quit, are silently
        // ignored.
        if (map != null) map.put(blockKey(block), realMaterial);
    }

    public void revealIfFaked(Player player, Block block) {
        Map<String, Material> map = fakedBlocks.get(player.getUniqueId());
        if (map == null) return;
        // The key is removed whether or not it was present. If it was never faked, the block's
        // current type is sent anyway, which resends what the client should already show.
        Material real = map.remove(blockKey(block));
        BlockDataCompat.sendBlockChange(player, block.getLocation(),
                real != null ? real : block.getType());
    }

    public void hideIfNotFaked(Player player, Block block) {
        Map<String, Material> map = fakedBlocks.get(player.getUniqueId());
        if (map == null) return;
        String key = blockKey(block);
        if (!map.containsKey(key)) {
            Material replacement = obfuscator.getReplacement(
                    block.getWorld().getEnvironment(), block.getY());
            // The real type is recorded before the replacement is sent, so a later reveal can
            // restore exactly that material.
            map.put(key, block.getType());
            BlockDataCompat.sendBlockChange(player, block.getLocation(), replacement);
        }
    }

    public void onChunkSent(Player player, Chunk chunk) {
        if (player.hasPermission("torvavex.bypass")) return;
        if (!config.isWorldEnabled(player.getWorld().getName())) return;

        final World world = chunk.getWorld();
        final World.Environment env = world.getEnvironment();
        final Set<Material> hidden = config.getHiddenOres();
        final Set<Material> transp = config.getTransparentBlocks();
        final boolean mode2 = config.getEngineMode() == 2;
        final int fakeRate = config.getFakeRatePercent();
        // All settings and the eye position are read now, on the calling thread. Visibility is
        // judged from where the player stood when the chunk was sent, not where they stand when
        // the task runs.
        final int minY = getMinHeight(world);
        final int maxY = world.getMaxHeight();
        final Map<String, Material> map = fakedBlocks.get(player.getUniqueId());
        if (map == null) return;
        final double eyeX = player.getEyeLocation().getX();
        final double eyeY = player.getEyeLocation().getY();
        final double eyeZ = player.getEyeLocation().getZ();
        final double viewportDist = config.getViewportDistance();

        // On the thread that owns the chunk: its blocks and its neighbours' are read
        scheduler.runAtLocation(new Location(world, chunk.getX() << 4, 0, chunk.getZ() << 4), () -> {
            List<BlockChange> toSend = new ArrayList<>(64);
            ThreadLocalRandom rng = ThreadLocalRandom.current();

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Scans from the minimum height up to, but not including, the maximum. For
                    // example, -64..320 gives 384 layers, which is 16 × 16 × 384 = 98,304 blocks
                    // per chunk.
                    for (int y = minY; y < maxY; y++) {
                        Block block = chunk.getBlock(x, y, z);
                        Material mat = block.getType();
                        String key = blockKey(block);

                        if (hidden.contains(mat)) {
                            // An ore counts as visible only if it is exposed and also passes the
                            // viewport check against the captured eye position and viewport
                            // distance.
                            boolean visible = isExposed(block, transp)
                                    && ViewportCalculator.isVisible(eyeX, eyeY, eyeZ,
                                            block, transp, viewportDist);
                            if (visible) {
                                // A visible ore is sent only if it was faked before; an ore the
                                // client already sees as real produces no packet.
                                if (map.remove(key) != null)
                                    toSend.add(new BlockChange(block.getLocation(), mat));
                            } else if (!map.containsKey(key)) {
                                Material replacement = obfuscator.getReplacement(env, y);
                                map.put(key, mat);
                                toSend.add(new BlockChange(block.getLocation(), replacement));
                            }

                        } else if (mode2 && !map.containsKey(key)
                                && isInjectableStone(mat, env)
                                && rng.nextInt(100) < fakeRate
                                && !isExposed(block, transp)) {
                            // Engine mode 2: show some buried stone as fake ore
                            Material fake = pickFake(env, rng);
                            // An empty fake-ore pool for this environment yields null, and the
                            // block is then left unchanged.
                            if (fake != null) {
                                map.put(key, mat);
                                toSend.add(new BlockChange(block.getLocation(), fake));
                            }
                        }
                    }
                }
            }

            // A player task is scheduled only when this chunk produced at least one change; the
            // list is not modified after it is handed over.
            if (!toSend.isEmpty()) {
                scheduler.runForPlayerLater(player, () -> {
                    // The player may have left during the one-tick delay, so the changes are
                    // dropped for players who are no longer online.
                    if (!player.isOnline()) return;
                    for (BlockChange change : toSend) {
                        BlockDataCompat.sendBlockChange(player, change.location, change.material);
                    }
                    if (config.isDebug()) {
                        plugin.getLogger().info(String.format(
                                "[Debug] Sent %d block changes in chunk [%d,%d] for %s",
                                toSend.size(), chunk.getX(), chunk.getZ(), player.getName()));
                    }
                }, 1L);
            }
        }, 1L);
    }

    /**
     * Returns true as soon as one face is open. A neighbour in an unloaded chunk also counts as
     * open, and that check runs before getType is read on the neighbour.
     */
    private boolean isExposed(Block block, Set<Material> transparent) {
        for (BlockFace face : FACES) {
            Block neighbor = block.getRelative(face);
            // Shifting by 4 turns a block coordinate into a chunk coordinate, rounding towards
            // negative infinity. For example, x = 17 gives 1, and x = -1 gives -1.
            if (!block.getWorld().isChunkLoaded(neighbor.getX() >> 4, neighbor.getZ() >> 4)) return true;
            if (transparent.contains(neighbor.getType())) return true;
        }
        return false;
    }

    /**
     * In the Nether only netherrack qualifies, in the End only end stone, and in any other
     * environment the overworld stone types.
     */
    private boolean isInjectableStone(Material mat, World.Environment env) {
        switch (env) {
            case NETHER:  return mat == Material.NETHERRACK;
            case THE_END: return mat == Material.END_STONE;
            default:
                return mat == Material.STONE
                        || mat == DEEPSLATE
                        || mat == TUFF
                        || mat == Material.GRANITE
                        || mat == Material.DIORITE
                        || mat == Material.ANDESITE;
        }
    }

    /**
     * Picks a uniformly random member by walking the set's iterator. For example, with a pool of
     * size 3 and idx 2, two elements are skipped and the third is returned. An empty pool returns
     * null.
     */
    private Material pickFake(World.Environment env, ThreadLocalRandom rng) {
        Set<Material> pool;
        switch (env) {
            case NETHER:  pool = config.getFakeOresNether(); break;
            case THE_END: pool = config.getFakeOresEnd();    break;
            default:      pool = config.getFakeOresOverworld(); break;
        }
        if (pool.isEmpty()) return null;
        int idx = rng.nextInt(pool.size());
        Iterator<Material> it = pool.iterator();
        for (int i = 0; i < idx; i++) it.next();
        return it.next();
    }

    /**
     * The world name is part of the key, so the same coordinates in different worlds do not
     * collide. For example, a block at (10, -5, 3) in "world" gives "world:10:-5:3".
     */
    private static String blockKey(Block block) {
        return block.getWorld().getName() + ":" + block.getX()
                + ":" + block.getY() + ":" + block.getZ();
    }

    // Servers without World#getMinHeight start the world at y = 0
    private static int getMinHeight(World world) {
        // A NoSuchMethodError is thrown at the call when the server API lacks the method, and
        // catching it turns that into a minimum height of 0.
        try { return world.getMinHeight(); }
        catch (NoSuchMethodError e) { return 0; }
    }

    public void setObfuscator(OreObfuscator o)  { this.obfuscator = o; }
    /**
     * Returns 0 for players with no map, meaning those who have not joined or have already quit.
     */
    public int getFakeCount(Player p) {
        Map<String, Material> m = fakedBlocks.get(p.getUniqueId());
        return m == null ? 0 : m.size();
    }
    /**
     * Counts the players that currently have a map, one for each join without a matching quit.
     */
    public int getTotalTrackedPlayers()          { return fakedBlocks.size(); }

    /**
     * An immutable pair that is built on the chunk's region thread and read later on the player's
     * thread.
     */
    private static final class BlockChange {
        final Location location;
        final Material material;
        BlockChange(Location l, Material m) { location = l; material = m; }
    }
}
