// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getVersion();
    String getBukkitVersion();
    int getViewDistance();
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
}
