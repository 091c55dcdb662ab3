package dev.torvavex.plugin.util;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Lightweight ray-tracing viewport test based on Amanatides-Woo DDA.
 *
 * <p>Given an eye position and a target ore block, walks along the ray one
 * integer-aligned cell at a time. Returns {@code true} only if the path reaches
 * the target without colliding with a solid non-transparent block.
 */
public final class ViewportCalculator {

    private ViewportCalculator() {}

    /**
     * @param ex               player eye x position
     * @param ey               player eye y position
     * @param ez               player eye z position
     * @param ore              target ore block
     * @param transparent      materials that the ray may pass through
     * @param maxRange         max distance from the eye to the ore centre
     */
    public static boolean isVisible(
            final double ex, final double ey, final double ez,
            final Block ore, final Set<Material> transparent, final double maxRange) {

        // The ray ends at the ore's centre, half a block in from its minimum corner.
        final double tx = ore.getX() + 0.5;
        final double ty = ore.getY() + 0.5;
        final double tz = ore.getZ() + 0.5;

        final double rx = tx - ex, ry = ty - ey, rz = tz - ez;
        final double dist2 = rx * rx + ry * ry + rz * rz;
        // Squared distances are compared, so out-of-range ores cost no square root.
        if (dist2 > maxRange * maxRange) return false;
        // Within one block of the centre the ore counts as visible without walking any cells.
        if (dist2 < 1.0) return true;

        final double dist = Math.sqrt(dist2);
        final double inv = 1.0 / dist;
        // With a unit direction, every tMax and tDelta below is a distance in blocks along the
        // ray.
        final double dx = rx * inv, dy = ry * inv, dz = rz * inv;

        int vx = (int) Math.floor(ex);
        int vy = (int) Math.floor(ey);
        int vz = (int) Math.floor(ez);
        final int tvx = ore.getX(), tvy = ore.getY(), tvz = ore.getZ();

        final int stepX = dx >= 0 ? 1 : -1;
        final int stepY = dy >= 0 ? 1 : -1;
        final int stepZ = dz >= 0 ? 1 : -1;

        double tMaxX = firstCrossing(ex, dx, stepX);
        double tMaxY = firstCrossing(ey, dy, stepY);
        double tMaxZ = firstCrossing(ez, dz, stepZ);
        final double tDeltaX = dx != 0 ? 1.0 / Math.abs(dx) : Double.MAX_VALUE;
        final double tDeltaY = dy != 0 ? 1.0 / Math.abs(dy) : Double.MAX_VALUE;
        final double tDeltaZ = dz != 0 ? 1.0 / Math.abs(dz) : Double.MAX_VALUE;

        final World world = ore.getWorld();
        // Each step moves one axis by one cell, so a straight walk needs the Manhattan cell
        // distance: from cell (0,64,0) to ore (3,62,1) that is 6 steps, limit 10.
        final int maxSteps = Math.abs(tvx - vx) + Math.abs(tvy - vy) + Math.abs(tvz - vz) + 4; // cells to cross + margin
        for (int steps = 0; steps < maxSteps; steps++) {
            // X loses any tie; a Y-Z tie moves Z.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                vx += stepX; tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                vy += stepY; tMaxY += tDeltaY;
            } else {
                vz += stepZ; tMaxZ += tDeltaZ;
            }

            // The target is matched before its material is read, so the ore never blocks itself;
            // the eye's own cell is never tested.
            if (vx == tvx && vy == tvy && vz == tvz) return true;

            final Material m;
            try { m = world.getBlockAt(vx, vy, vz).getType(); }
            catch (final Exception e) { return false; }
            if (!m.isAir() && !transparent.contains(m)) return false;
        }
        return false;
    }

    /** First t such that {@code axis(t)} is an integer in the direction of {@code s}. */
    private static double firstCrossing(final double p, final double d, final int s) {
        // A zero axis never crosses; the largest double keeps it from winning the smallest-tMax
        // choice.
        if (d == 0) return Double.MAX_VALUE;
        // Example: p=2.3, d=0.5, s=1 gives next 3 and t=1.4.
        final double next = s > 0 ? Math.floor(p + 1e-9) + 1.0 : Math.ceil(p - 1e-9) - 1.0;
        return Math.abs((next - p) / d);
    }
}
