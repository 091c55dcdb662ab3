// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, GLASS,
    STONE, DEEPSLATE, TUFF, GRANITE, DIORITE, ANDESITE, NETHERRACK, END_STONE,
    COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, LAPIS_ORE, DIAMOND_ORE, EMERALD_ORE,
    DEEPSLATE_COAL_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_GOLD_ORE,
    DEEPSLATE_REDSTONE_ORE, DEEPSLATE_LAPIS_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE,
    NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS;

    /** Upper or lower case, with or without the "minecraft:" prefix; null for an unknown name. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase().replaceFirst("^MINECRAFT:", "");
        for (Material m : values()) {
            if (m.name().equals(key)) return m;
        }
        return null;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Full opaque blocks: everything here but the air kinds, fluids and glass. */
    public boolean isOccluding() {
        return ordinal() > GLASS.ordinal();
    }

    public BlockData createBlockData() {
        return () -> this;
    }
}
