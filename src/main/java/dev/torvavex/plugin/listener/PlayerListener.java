/*
 * Passes Bukkit server events on to the plugin's XRayManager. Joins, quits, breaks and places
 * always reach it, with block changes handed over one tick later through the plugin's scheduler.
 * When isProtocolLibActive() is false, this class also calls onChunkSent itself: for loaded chunks
 * around a joining player, for each newly loaded chunk with every player in that world, and for
 * the destination chunk after a move into another block.
 */
package dev.torvavex.plugin.listener;

import dev.torvavex.plugin.TorvaVexPlugin;
import dev.torvavex.plugin.manager.XRayManager;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Routes server events to {@link XRayManager}. Chunk loads and player moves are handled
 * in fallback mode only: with ProtocolLib, NmsChunkProcessor handles chunk packets.
 */
public class PlayerListener implements Listener {

    private final TorvaVexPlugin plugin;

    public PlayerListener(TorvaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        XRayManager manager = plugin.getXRayManager();
        manager.onPlayerJoin(player);
        // The manager hears of the join in both modes; only the fallback below goes on to replay
        // the chunks already loaded around the player.
        if (plugin.isProtocolLibActive()) return;

        World world = player.getWorld();
        Location eye = player.getEyeLocation();
        int radius = plugin.getServer().getViewDistance();
        // Shifting right four bits turns a block coordinate into a chunk coordinate and floors
        // negatives too: eye x 37 gives chunk 2, x -1 gives chunk -1. With view distance 10 the
        // square then runs from chunk -8 to 12 on each axis, 441 columns.
        for (int cx = (eye.getBlockX() >> 4) - radius; cx <= (eye.getBlockX() >> 4) + radius; cx++) {
            for (int cz = (eye.getBlockZ() >> 4) - radius; cz <= (eye.getBlockZ() >> 4) + radius; cz++) {
                // The isChunkLoaded check keeps getChunkAt from loading chunks just to report
                // them.
                if (world.isChunkLoaded(cx, cz)) manager.onChunkSent(player, world.getChunkAt(cx, cz));
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getXRayManager().onPlayerQuit(event.getPlayer());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        onBlockChange(event.getBlock());
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        onBlockChange(event.getBlock());
    }

    // A tick later, once the world holds the change
    private void onBlockChange(Block block) {
        plugin.getScheduler().runAtLocation(block.getLocation(),
                () -> plugin.getXRayManager().onBlockChange(block), 1L);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (plugin.isProtocolLibActive()) return;
        Chunk chunk = event.getChunk();
        for (Player player : chunk.getWorld().getPlayers()) {
            plugin.getXRayManager().onChunkSent(player, chunk);
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves inside one block, such as turning or stepping from x 10.2 to 10.8, end here.
        if (plugin.isProtocolLibActive() || (from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ())) return;
        // Next tick the player stands at the new place, so the viewport is seen from there
        Player player = event.getPlayer();
        // Only the destination's chunk is passed, taken now rather than when the task runs.
        Chunk chunk = to.getChunk();
        plugin.getScheduler().runForPlayer(player, () -> plugin.getXRayManager().onChunkSent(player, chunk));
    }
}
