// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static void setServer(Server server) { Bukkit.server = server; }

    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
}
