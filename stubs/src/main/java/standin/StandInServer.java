// Stand-in (stubs/) for a Minecraft server behind the Bukkit/Paper API; not a real server.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World.Environment;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/** The server: its worlds, players, plug-ins, event dispatch and scheduler. */
public class StandInServer implements Server, PluginManager {

    /** Chunks within this distance of a player load. */
    public static final int VIEW_DISTANCE = 2;

    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    private final Map<String, JavaPlugin> enabledPlugins = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public StandInServer() {
        worlds.put("world", new StandInWorld(this, "world", Environment.NORMAL, -64, 320));
        worlds.put("world_nether", new StandInWorld(this, "world_nether", Environment.NETHER, 0, 256));
        worlds.put("world_the_end", new StandInWorld(this, "world_the_end", Environment.THE_END, 0, 256));
        // Each new server replaces the static one; Bukkit's own setServer refuses to set it a
        // second time.
        Bukkit.setServer(this);
    }

    @Override public String getVersion() { return "git-StandIn (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    /**
     * Fixed at 2, so the listener's fallback join loop covers a 5 by 5 chunk square; a real server
     * takes this from its settings.
     */
    @Override public int getViewDistance() { return VIEW_DISTANCE; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    @Override public StandInScheduler getScheduler() { return scheduler; }

    // ---- plug-ins ----

    /** Loads the plug-in jar (or folder), its data folder in pluginsFolder, and enables it. */
    public JavaPlugin enablePlugin(File file, File pluginsFolder) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.loadPlugin(this, file, pluginsFolder);
        enabledPlugins.put(plugin.getDescription().getName(), plugin);
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : enabledPlugins.values()) plugin.onDisable();
        enabledPlugins.clear();
        listeners.clear();
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabledPlugins.containsKey(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plug-in argument is ignored and nothing is sorted: callEvent runs handlers in
        // registration order, then in getMethods order, with none of Bukkit's EventPriority or
        // ignoreCancelled handling.
        listeners.add(listener);
    }

    /** Calls each registered listener's @EventHandler methods that take this event. */
    @Override
    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace(System.out);
                    }
                }
            }
        }
    }

    /** Runs a command that a plug-in's plugin.yml names, with or without a leading slash. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only the command's own name matches; unlike Bukkit, plugin.yml aliases and the command's
        // permission entry are not consulted before onCommand.
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        for (JavaPlugin plugin : enabledPlugins.values()) {
            Map<String, Object> command = plugin.getDescription().getCommands().get(label);
            if (command == null) continue;
            if (!plugin.onCommand(sender, new Command(label) {}, label, Arrays.copyOfRange(words, 1, words.length))
                    && command.get("usage") != null) {
                sender.sendMessage(command.get("usage").toString().replace("<command>", label));
            }
            return true;
        }
        return false;
    }

    // ---- worlds and players ----

    public StandInWorld getWorld(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    public StandInPlayer getPlayer(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    /** Gives the player, online or not yet, a permission. */
    public void grant(String playerName, String permission) {
        permissionsOf(playerName).add(permission);
    }

    private Set<String> permissionsOf(String playerName) {
        return permissions.computeIfAbsent(playerName, k -> ConcurrentHashMap.newKeySet());
    }

    /** The player joins: the chunks around it load, then PlayerJoinEvent. */
    public StandInPlayer join(String name, String worldName, double x, double y, double z) {
        StandInWorld world = getWorld(worldName);
        StandInPlayer player = new StandInPlayer(name, world, new Location(world, x, y, z), permissionsOf(name));
        players.put(name, player);
        world.players.add(player);
        loadChunksAround(player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** PlayerMoveEvent, then the player stands at the new place and the chunks around it load. */
    public void move(StandInPlayer player, double x, double y, double z) {
        Location to = new Location(player.getWorld(), x, y, z);
        // The event's cancelled state is never read, so the move here, and the block change in
        // breakBlock and placeBlock, go ahead even where a real server would undo them.
        callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
        player.setLocation(to);
        loadChunksAround(player);
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        player.getWorld().players.remove(player);
        player.setOnline(false);
    }

    private void loadChunksAround(StandInPlayer player) {
        int cx = player.getLocation().getBlockX() >> 4, cz = player.getLocation().getBlockZ() >> 4;
        for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
            for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) {
                player.getWorld().loadChunk(x, z);
            }
        }
    }

    /** BlockBreakEvent, then the block turns to air and every player in the world is sent it. */
    public void breakBlock(StandInPlayer player, int x, int y, int z) {
        callEvent(new BlockBreakEvent(player.getWorld().getBlockAt(x, y, z)));
        player.getWorld().setType(x, y, z, Material.AIR);
        sendToWorld(player.getWorld(), x, y, z);
    }

    /** The block is placed, then BlockPlaceEvent, and every player in the world is sent it. */
    public void placeBlock(StandInPlayer player, int x, int y, int z, Material type) {
        player.getWorld().setType(x, y, z, type);
        callEvent(new BlockPlaceEvent(player.getWorld().getBlockAt(x, y, z)));
        sendToWorld(player.getWorld(), x, y, z);
    }

    private void sendToWorld(StandInWorld world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        for (Player other : world.players) other.sendBlockChange(block.getLocation(), block.getType().createBlockData());
    }
}
