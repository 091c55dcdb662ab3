package dev.torvavex.plugin;

import dev.torvavex.plugin.config.XRayConfig;
import dev.torvavex.plugin.listener.PlayerListener;
import dev.torvavex.plugin.manager.XRayManager;
import dev.torvavex.plugin.util.CompatScheduler;
import dev.torvavex.plugin.util.NmsChunkProcessor;
import dev.torvavex.plugin.util.OreObfuscator;
import dev.torvavex.plugin.util.ServerPlatform;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TorvaVexPlugin extends JavaPlugin {

    /**
     * Static handle assigned at the start of onEnable, so getInstance returns null until the
     * plugin has been enabled.
     */
    private static TorvaVexPlugin instance;

    private XRayConfig xrayConfig;
    private OreObfuscator obfuscator;
    private XRayManager xrayManager;
    private CompatScheduler scheduler;
    private NmsChunkProcessor chunkProcessor;
    /**
     * Becomes true only after register() returns without throwing; onDisable and the status
     * command both read this flag.
     */
    private boolean protocolLibActive = false;

    @Override
    public void onEnable() {
        // Assigned before any component is built, so getInstance is already non-null while their
        // constructors run.
        instance = this;
        getLogger().info("Platform: " + ServerPlatform.describe());

        // Writes the bundled config.yml to disk if none exists, so the getConfig call inside
        // XRayConfig finds the default keys on a first run.
        saveDefaultConfig();

        xrayConfig = new XRayConfig(this);
        obfuscator = new OreObfuscator(xrayConfig);
        scheduler = new CompatScheduler(this);
        // The XRayManager constructor calls getXRayConfig(), so xrayConfig must be assigned before
        // this line or the manager would keep a null config.
        xrayManager = new XRayManager(this, obfuscator, scheduler);

        if (getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
            try {
                chunkProcessor = new NmsChunkProcessor(this, obfuscator, scheduler);
                chunkProcessor.register();
                // Set only after register() succeeds; if the constructor or register throws, the
                // flag stays false and status reports fallback.
                protocolLibActive = true;
                getLogger().info("ProtocolLib found – packet-level interception active.");
            } catch (Exception ex) {
                getLogger().warning("ProtocolLib hook failed (" + ex.getMessage()
                        + "). Falling back to sendBlockChange mode.");
            }
        } else {
            getLogger().warning("ProtocolLib not found. Running in sendBlockChange fallback mode. "
                    + "Install ProtocolLib for stronger protection.");
        }

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // Gives each player who is already online an empty fake-block map; without one,
        // onChunkSent returns early for them and nothing gets hidden.
        for (Player p : getServer().getOnlinePlayers()) {
            xrayManager.onPlayerJoin(p);
        }

        getLogger().info("TorvaVex enabled! Engine mode " + xrayConfig.getEngineMode()
                + " | Protecting " + xrayConfig.getHiddenOres().size() + " ore types.");
    }

    @Override
    public void onDisable() {
        // Unregisters only when registration actually succeeded; any failure during unregister is
        // swallowed so shutdown can continue.
        if (protocolLibActive && chunkProcessor != null) {
            try {
                chunkProcessor.unregister();
            } catch (Exception ignored) {}
        }
        getLogger().info("TorvaVex disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit show the command's usage text for any other command routed
        // here.
        if (!command.getName().equalsIgnoreCase("torvavex")) {
            return false;
        }

        if (args.length == 0) {
            sender.sendMessage("§6TorvaVex §7v" + getDescription().getVersion()
                    + " §8| §7/torvavex <reload|status|debug>");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload":
                reloadConfig();
                xrayConfig.reload();
                obfuscator = new OreObfuscator(xrayConfig);
                xrayManager.setObfuscator(obfuscator);
                sender.sendMessage("§6[TorvaVex] §aConfiguration reloaded!");
                break;

            case "status":
                sender.sendMessage("§6[TorvaVex] §7Platform:         §f" + ServerPlatform.describe());
                sender.sendMessage("§6[TorvaVex] §7Engine mode:      §f" + xrayConfig.getEngineMode());
                sender.sendMessage("§6[TorvaVex] §7ProtocolLib mode: §f"
                        + (protocolLibActive ? "active" : "fallback"));
                sender.sendMessage("§6[TorvaVex] §7Tracked players:  §f"
                        + xrayManager.getTotalTrackedPlayers());
                sender.sendMessage("§6[TorvaVex] §7Protected ores:   §f"
                        + xrayConfig.getHiddenOres().size());
                sender.sendMessage("§6[TorvaVex] §7Transparent blocks:§f"
                        + xrayConfig.getTransparentBlocks().size());
                break;

            case "debug":
                // Toggles the flag in memory only; it is not saved, and the next reload resets it
                // to the value in the file.
                boolean nowDebug = !xrayConfig.isDebug();
                xrayConfig.setDebug(nowDebug);
                sender.sendMessage("§6[TorvaVex] §7Debug mode: §f" + (nowDebug ? "ON" : "OFF"));
                break;

            default:
                sender.sendMessage("§cUsage: /torvavex <reload|status|debug>");
                break;
        }
        return true;
    }

    public static TorvaVexPlugin getInstance() { return instance; }
    public XRayConfig getXRayConfig()           { return xrayConfig; }
    public OreObfuscator getObfuscator()        { return obfuscator; }
    public XRayManager getXRayManager()         { return xrayManager; }
    public CompatScheduler getScheduler()       { return scheduler; }
    public boolean isProtocolLibActive()        { return protocolLibActive; }
}
