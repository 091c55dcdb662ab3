package dev.torvavex.plugin.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Detects the running server platform and exposes a comparable integer version
 * in the form {@code 100 + minorVersion} (e.g. {@code 1.19 → 119},
 * {@code 1.20 → 120}, {@code 1.21 → 121}).
 *
 * <p>Callers compare against the minor version, e.g.
 * {@code ServerPlatform.atLeast(21)}.
 */
public final class ServerPlatform {

    /** Supported platform identifiers. */
    public enum Platform { BUKKIT, SPIGOT, PAPER, PURPUR, FOLIA }

    /**
     * VERSION is 0 when no version string matched; then atLeast(minor) is always false and
     * atMost(minor) always true for any minor of 0 or more.
     */
    private static final Platform PLATFORM;
    private static final int VERSION;

    static {
        // Each later probe overwrites the earlier result, so this order is the precedence: Folia
        // over Purpur over Paper.
        Platform detected = Platform.BUKKIT;
        try { Class.forName("com.destroystokyo.paper.PaperConfig"); detected = Platform.PAPER; }
        catch (ClassNotFoundException ignored) {}
        try { Class.forName("io.papermc.paper.configuration.Configuration"); detected = Platform.PAPER; }
        catch (ClassNotFoundException ignored) {}
        try { Class.forName("org.purpurmc.purpur.PurpurConfig"); detected = Platform.PURPUR; }
        catch (ClassNotFoundException ignored) {}
        // Folia uses io.papermc.paper.threadedregions.RegionizedServer
        try { Class.forName("io.papermc.paper.threadedregions.RegionizedServer"); detected = Platform.FOLIA; }
        catch (ClassNotFoundException ignored) {}
        // Spigot is probed only when no Paper-family class was found, so a Paper server that also
        // ships SpigotConfig stays PAPER.
        if (detected == Platform.BUKKIT) {
            // crude Spigot detection: org.spigotmc.SpigotConfig is shipped by Spigot/Paper
            try { Class.forName("org.spigotmc.SpigotConfig"); detected = Platform.SPIGOT; }
            catch (ClassNotFoundException ignored) {}
        }
        PLATFORM = detected;

        int v = parseVersion(Bukkit.getVersion());
        // getBukkitVersion is read only when getVersion yields no "1.<digits>" match.
        if (v == 0) v = parseVersion(Bukkit.getBukkitVersion());
        VERSION = v;
    }

    /** Parses strings like {@code 1.20.1-R0.1-SNAPSHOT} or {@code (MC: 1.21.4)}. */
    private static int parseVersion(final String raw) {
        if (raw == null) return 0;
        // The first match wins, e.g. "1.20.1-R0.1-SNAPSHOT" gives group "20", so 120.
        final Matcher m = Pattern.compile("1\\.(\\d+)").matcher(raw);
        if (m.find()) {
            // A digit run too long for an int falls through to 0, the same as no match.
            try { return 100 + Integer.parseInt(m.group(1)); }
            catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    private ServerPlatform() {}

    /** Underlying platform detection result. */
    public static Platform getPlatform() { return PLATFORM; }

    /** Comparable version: {@code 100+minor} (e.g. 1.21 → 121), or 0 if unknown. */
    public static int getVersion() { return VERSION; }

    public static boolean isFolia() { return PLATFORM == Platform.FOLIA; }
    public static boolean isPaper() {
        // Purpur and Folia count as Paper because detection replaces PAPER with them.
        return PLATFORM == Platform.PAPER || PLATFORM == Platform.PURPUR || PLATFORM == Platform.FOLIA;
    }
    public static boolean isPurpur() { return PLATFORM == Platform.PURPUR; }

    /** True if current version is at least 1.x of the given minor. */
    public static boolean atLeast(final int minor) { return VERSION >= 100 + minor; }

    /** True if current version is at most 1.x of the given minor. */
    public static boolean atMost(final int minor) { return VERSION <= 100 + minor; }

    /** Human-readable summary line. */
    public static String describe() {
        return PLATFORM.name() + " (MC 1." + (VERSION - 100) + ")";
    }
}
