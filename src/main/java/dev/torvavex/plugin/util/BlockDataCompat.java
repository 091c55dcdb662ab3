package dev.torvavex.plugin.util;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Compatibility layer for block change packets.
 * <p>
 * 1.13+ uses {@code sendBlockChange(Location, BlockData)}.
 * Older versions use {@code sendBlockChange(Location, Material, byte)}.
 * <p>
 * Both paths are resolved once via reflection and cached.
 */
public final class BlockDataCompat {

    /** Which API is available: 13+ (BlockData) or older (Material+data). */
    public static final boolean NEW_API = ServerPlatform.atLeast(13);

    // 1.13+ path: Material.createBlockData() + player.sendBlockChange(loc, data)
    private static final Method CREATE_BLOCK_DATA;
    private static final Method SEND_BLOCK_CHANGE_NEW;

    // Legacy path: player.sendBlockChange(loc, material, byteData)
    private static final Method SEND_BLOCK_CHANGE_OLD;

    static {
        Method cbdMethod = null;
        Method sbcNew = null;
        Method sbcOld = null;

        if (NEW_API) {
            try {
                // Loaded by name so this class still initialises on servers where BlockData does
                // not exist; any failure here leaves both new-API handles null.
                Class<?> blockDataClass = Class.forName("org.bukkit.block.data.BlockData");
                cbdMethod = Material.class.getMethod("createBlockData");
                sbcNew = Player.class.getMethod("sendBlockChange", Location.class, blockDataClass);
            } catch (Exception ignored) {
                // Fall through to legacy path attempt
            }
        }

        // Try old API if new API not available (or new API resolution failed)
        if (sbcNew == null) {
            // Resolved only when the BlockData path is unavailable, so at most one send handle is
            // ever set.
            try {
                sbcOld = Player.class.getMethod(
                        "sendBlockChange", Location.class, Material.class, byte.class);
            } catch (NoSuchMethodException ignored) {
                // Leave the legacy handle unset
            }
        }

        CREATE_BLOCK_DATA = cbdMethod;
        SEND_BLOCK_CHANGE_NEW = sbcNew;
        SEND_BLOCK_CHANGE_OLD = sbcOld;
    }

    private BlockDataCompat() {}

    /**
     * Send a fake block change to a single player.
     *
     * @param player  target player
     * @param loc     block location in the world
     * @param material material to show (e.g. STONE)
     */
    public static void sendBlockChange(Player player, Location loc, Material material) {
        // Offline players are skipped before any reflection work is done.
        if (!player.isOnline()) return;

        // 1.13+ path
        if (SEND_BLOCK_CHANGE_NEW != null && CREATE_BLOCK_DATA != null) {
            try {
                // Default block state of the material; no block properties are carried over.
                Object blockData = CREATE_BLOCK_DATA.invoke(material);
                SEND_BLOCK_CHANGE_NEW.invoke(player, loc, blockData);
                return;
            } catch (Exception ignored) {
                // Fall through to old path
            }
        }

        // Legacy path
        if (SEND_BLOCK_CHANGE_OLD != null) {
            try {
                // Data value 0 selects the material's base variant.
                SEND_BLOCK_CHANGE_OLD.invoke(player, loc, material, (byte) 0);
                return;
            } catch (Exception ignored) {
                // Last resort: direct call
            }
        }

        // Absolute fallback
        sendLegacyDirect(player, loc, material);
    }

    /**
     * Last-resort direct call to the deprecated legacy API; failures are ignored.
     */
    @SuppressWarnings("deprecation")
    private static void sendLegacyDirect(Player player, Location loc, Material material) {
        try {
            // Any exception, including a missing method, is swallowed, so a failure of the send
            // itself never reaches the caller.
            player.sendBlockChange(loc, material, (byte) 0);
        } catch (Exception ignored) {
            // Nothing left to try
        }
    }
}
