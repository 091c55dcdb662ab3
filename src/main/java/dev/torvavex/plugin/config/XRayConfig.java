/*
 * Reads the plugin's config.yml into typed fields, once on construction and again on each reload.
 * Material names are matched case-insensitively, and a leading "minecraft:" prefix is stripped.
 * Unknown names are logged and dropped from lists, while a single replacement falls back to a
 * fixed material. Materials that depend on the server version, such as deepslate and end stone,
 * are looked up by name so that older servers still get a valid block. Each load replaces every
 * field with a new object, so a caller that kept an old set keeps seeing the old contents.
 */
package dev.torvavex.plugin.config;

import dev.torvavex.plugin.TorvaVexPlugin;
import dev.torvavex.plugin.util.ServerPlatform;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public class XRayConfig {

    private final TorvaVexPlugin plugin;

    /**
     * Built by parseMaterials as an EnumSet; it is empty when the key is missing or no name in the
     * list matches.
     */
    private Set<Material> hiddenOres;
    private Set<Material> transparentBlocks;
    /**
     * World names are compared exactly, including case, because they are stored as plain strings
     * in a HashSet.
     */
    private Set<String> enabledWorlds;
    private Set<String> disabledWorlds;

    private Material stoneReplacement;
    private Material deepslateReplacement;
    private Material netherReplacement;
    private Material endReplacement;

    private int deepslateY;
    private int engineMode;
    private boolean debug;
    private double viewportDistance;

    private Set<Material> fakeOresOverworld;
    private Set<Material> fakeOresNether;
    private Set<Material> fakeOresEnd;
    private int fakeRatePercent;

    public XRayConfig(TorvaVexPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void reload() {
        plugin.reloadConfig();
        load();
    }

    private void load() {
        FileConfiguration cfg = plugin.getConfig();

        hiddenOres = parseMaterials(cfg.getStringList("hidden-ores"));
        transparentBlocks = parseMaterials(cfg.getStringList("transparent-blocks"));

        enabledWorlds = new HashSet<>(cfg.getStringList("enabled-worlds"));
        disabledWorlds = new HashSet<>(cfg.getStringList("disabled-worlds"));

        // Two levels of default: the string default is used when the key is absent, and the
        // fallback material is used when the string names no known material.
        stoneReplacement = mat(cfg.getString("replacements.overworld-stone", "STONE"), Material.STONE);
        // The deepslate fallback drops to STONE on servers below 1.17 or where DEEPSLATE does not
        // resolve.
        deepslateReplacement = mat(cfg.getString("replacements.overworld-deepslate", "DEEPSLATE"), fallbackDeepslate());
        netherReplacement = mat(cfg.getString("replacements.nether", "NETHERRACK"), Material.NETHERRACK);
        endReplacement = mat(cfg.getString("replacements.end", "END_STONE"), endStoneMat());

        // Defaults to 0 when the key is absent; it is stored as read, with no clamping.
        deepslateY = cfg.getInt("deepslate-y", 0);
        engineMode = cfg.getInt("engine-mode", 1);
        debug = cfg.getBoolean("debug", false);
        // Clamped to at least 1.0. For example, a configured 0.5 or a negative value both become
        // 1.0.
        viewportDistance = Math.max(1.0, cfg.getDouble("viewport-distance", 16.0));

        fakeOresOverworld = parseMaterials(cfg.getStringList("fake-ores.overworld"));
        fakeOresNether = parseMaterials(cfg.getStringList("fake-ores.nether"));
        fakeOresEnd = parseMaterials(cfg.getStringList("fake-ores.end"));
        // Clamped to the range 0..100. For example, 150 becomes 100 and -5 becomes 0. The manager
        // compares it against nextInt(100), so a value of 2 injects about 2 of every 100 candidate
        // stones.
        fakeRatePercent = Math.max(0, Math.min(100, cfg.getInt("fake-rate-percent", 2)));
    }

    /**
     * Looks the material up by name, so this code still works on API versions that have no
     * DEEPSLATE constant.
     */
    private Material fallbackDeepslate() {
        if (ServerPlatform.atLeast(17)) {
            Material ds = Material.matchMaterial("DEEPSLATE");
            if (ds != null) return ds;
        }
        return Material.STONE;
    }

    /**
     * Tries END_STONE, then ENDER_STONE, then settles on STONE if neither name resolves.
     */
    private Material endStoneMat() {
        Material m = Material.matchMaterial("END_STONE");
        if (m != null) return m;
        m = Material.matchMaterial("ENDER_STONE");
        return m != null ? m : Material.STONE;
    }

    /**
     * Blank and null entries are skipped without a warning, and duplicates collapse because the
     * result is a set.
     */
    private Set<Material> parseMaterials(List<String> names) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            Material m = Material.matchMaterial(name.toUpperCase());
            if (m == null) {
                // This is the second attempt. For example, "minecraft:diamond_ore" is upper-cased
                // to "MINECRAFT:DIAMOND_ORE" and stripped to "DIAMOND_ORE" before matching again.
                String stripped = name.toUpperCase().replaceFirst("^MINECRAFT:", "");
                m = Material.matchMaterial(stripped);
            }
            if (m != null) {
                set.add(m);
            } else {
                plugin.getLogger().warning("[TorvaVex] Unknown material in config: " + name);
            }
        }
        return set;
    }

    /**
     * Strips the prefix before the first lookup, unlike parseMaterials. Null or empty input
     * returns the fallback directly.
     */
    private Material mat(String name, Material fallback) {
        if (name == null || name.isEmpty()) return fallback;
        String upper = name.toUpperCase().replaceFirst("^MINECRAFT:", "");
        Material m = Material.matchMaterial(upper);
        return m != null ? m : fallback;
    }

    /**
     * The disabled list always wins, and an empty enabled list means every world. For example,
     * with enabled = {world} and disabled = {world}, the result is false; with both lists empty,
     * any world returns true.
     */
    public boolean isWorldEnabled(String worldName) {
        if (disabledWorlds.contains(worldName)) return false;
        return enabledWorlds.isEmpty() || enabledWorlds.contains(worldName);
    }

    public Set<Material> getHiddenOres()           { return hiddenOres; }
    public Set<Material> getTransparentBlocks()    { return transparentBlocks; }
    public Set<String> getEnabledWorlds()          { return enabledWorlds; }
    public Set<String> getDisabledWorlds()         { return disabledWorlds; }
    public Material getStoneReplacement()          { return stoneReplacement; }
    public Material getDeepslateReplacement()      { return deepslateReplacement; }
    public Material getNetherReplacement()         { return netherReplacement; }
    public Material getEndReplacement()            { return endReplacement; }
    public int getDeepslateY()                     { return deepslateY; }
    public int getEngineMode()                     { return engineMode; }
    public boolean isDebug()                       { return debug; }
    public void setDebug(boolean v)                { debug = v; }
    public double getViewportDistance()            { return viewportDistance; }
    public Set<Material> getFakeOresOverworld()    { return fakeOresOverworld; }
    public Set<Material> getFakeOresNether()       { return fakeOresNether; }
    public Set<Material> getFakeOresEnd()          { return fakeOresEnd; }
    public int getFakeRatePercent()                { return fakeRatePercent; }
}
