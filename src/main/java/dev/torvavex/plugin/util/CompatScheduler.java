package dev.torvavex.plugin.util;

import dev.torvavex.plugin.TorvaVexPlugin;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Compatibility layer for Bukkit and Folia schedulers.
 * <p>
 * Automatically detects Folia at runtime and routes tasks through
 * GlobalRegionScheduler / EntityScheduler / RegionScheduler / AsyncScheduler,
 * or falls back to the standard BukkitScheduler.
 */
public final class CompatScheduler {

    private final TorvaVexPlugin plugin;
    private final boolean folia;

    // Folia-specific cached method handles
    private Object globalRegionScheduler;
    private Method executeMethod;
    private Method runDelayedMethod;
    private Method asyncScheduleMethod;

    public CompatScheduler(TorvaVexPlugin plugin) {
        this.plugin = plugin;
        // Detected once; every method below branches on this flag for the lifetime of the
        // instance.
        this.folia = ServerPlatform.isFolia();

        if (folia) {
            // Only the global region scheduler is cached; entity, region and async schedulers are
            // looked up again on each call.
            initFoliaReflection();
        }
    }

    /**
     * Schedule a task to run on the global tick thread (main thread).
     */
    public void runSync(Runnable task) {
        if (folia) {
            foliaGlobalExecute(task);
        } else {
            // Bukkit's runTask starts the task on the main thread on the next tick.
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Schedule a delayed task.
     *
     * @param task       the task
     * @param delayTicks delay in ticks
     */
    public void runLater(Runnable task, long delayTicks) {
        if (folia) {
            foliaGlobalRunDelayed(task, delayTicks);
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    /**
     * Schedule a task associated with a player.
     * On Folia, routes to the player's entity scheduler.
     *
     * @param player the player
     * @param task   the task
     */
    public void runForPlayer(Player player, Runnable task) {
        if (folia) {
            foliaEntitySchedule(player, task);
        } else {
            // Without Folia the player is not used and the task simply runs on the main thread on
            // the next tick.
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Schedule a delayed task associated with a player.
     *
     * @param player     the player
     * @param task       the task
     * @param delayTicks delay in ticks
     */
    public void runForPlayerLater(Player player, Runnable task, long delayTicks) {
        if (folia) {
            foliaEntityScheduleLater(player, task, delayTicks);
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    /**
     * Schedule a task associated with a specific location.
     * On Folia, routes to the region scheduler.
     */
    public void runAtLocation(Location loc, Runnable task, long delayTicks) {
        if (folia) {
            foliaRegionAtLocation(loc, task, delayTicks);
        } else {
            // Without Folia the location is ignored and only the delay applies.
            plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    /**
     * Run an async task.
     */
    public void runAsync(Runnable task) {
        if (folia) {
            foliaAsync(task);
        } else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    // ---- Folia reflection ----

    private void initFoliaReflection() {
        // Any failure is logged and leaves the handles null, which sends every global task to the
        // Bukkit scheduler instead.
        try {
            // GlobalRegionScheduler
            globalRegionScheduler = plugin.getServer().getClass()
                    .getMethod("getGlobalRegionScheduler").invoke(plugin.getServer());

            Class<?> grsClass = globalRegionScheduler.getClass();
            executeMethod = grsClass.getMethod("execute",
                    Plugin.class,
                    Runnable.class);
            // runDelayed takes a Consumer of the scheduled task rather than a Runnable, so callers
            // wrap their task.
            runDelayedMethod = grsClass.getMethod("runDelayed",
                    Plugin.class,
                    Consumer.class, long.class);
        } catch (Exception e) {
            plugin.getLogger().warning("[TorvaVex] Folia scheduler init failed: " + e.getMessage());
        }
    }

    private void foliaGlobalExecute(Runnable task) {
        try {
            // A null handle means initialisation failed, so the call is skipped and the Bukkit
            // fallback below runs.
            if (executeMethod != null) {
                executeMethod.invoke(globalRegionScheduler, plugin, task);
                return;
            }
        } catch (Exception ignored) {}
        // fallback
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    private void foliaGlobalRunDelayed(Runnable task, long delay) {
        try {
            if (runDelayedMethod != null) {
                // The consumer ignores its scheduled-task argument and only runs the task.
                runDelayedMethod.invoke(globalRegionScheduler, plugin, (Consumer<Object>) t -> task.run(), delay);
                return;
            }
        } catch (Exception ignored) {}
        plugin.getServer().getScheduler().runTaskLater(plugin, task, delay);
    }

    private void foliaEntitySchedule(Player player, Runnable task) {
        try {
            // EntityScheduler via player.getScheduler()
            Object entityScheduler = player.getClass().getMethod("getScheduler").invoke(player);
            // Resolved by name at call time, so this class holds no reference to Folia's scheduler
            // types.
            Method run = entityScheduler.getClass().getMethod("execute",
                    Plugin.class,
                    Runnable.class, Runnable.class, long.class);
            // execute(plugin, task, null, 1)
            run.invoke(entityScheduler, plugin, task, null, 1L);
        } catch (Exception e) {
            // fallback to the Bukkit scheduler
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    private void foliaEntityScheduleLater(Player player, Runnable task, long delay) {
        try {
            Object entityScheduler = player.getClass().getMethod("getScheduler").invoke(player);
            Method run = entityScheduler.getClass().getMethod("execute",
                    Plugin.class,
                    Runnable.class, Runnable.class, long.class);
            // Same call as foliaEntitySchedule, with the caller's delay in place of one tick and
            // the second Runnable passed as null.
            run.invoke(entityScheduler, plugin, task, null, delay);
        } catch (Exception e) {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, delay);
        }
    }

    private void foliaRegionAtLocation(Location loc, Runnable task, long delay) {
        try {
            // RegionScheduler via server.getRegionScheduler()
            Object regionScheduler = plugin.getServer().getClass()
                    .getMethod("getRegionScheduler").invoke(plugin.getServer());
            Method run = regionScheduler.getClass().getMethod("runDelayed",
                    Plugin.class,
                    Location.class, Consumer.class, long.class);
            // Runs on the thread that owns the region containing loc.
            run.invoke(regionScheduler, plugin, loc, (Consumer<Object>) t -> task.run(), delay);
        } catch (Exception e) {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, delay);
        }
    }

    private void foliaAsync(Runnable task) {
        try {
            Object asyncScheduler = plugin.getServer().getClass()
                    .getMethod("getAsyncScheduler").invoke(plugin.getServer());
            // runNow(plugin, consumer) takes a Consumer of the scheduled task, not a Runnable
            Consumer<Object> consumer = t -> task.run();
            // The first public two-parameter runNow found is used; if none matches, control falls
            // through to the Bukkit async fallback.
            for (Method m : asyncScheduler.getClass().getMethods()) {
                if (m.getName().equals("runNow") && m.getParameterCount() == 2) {
                    m.invoke(asyncScheduler, plugin, consumer);
                    return;
                }
            }
        } catch (Exception ignored) {}
        // fallback
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }
}
