// Stand-in for Flan's Claim (io.github.flemmli97.flan.claim), which cannot be had here: a rectangle of
// blocks (all heights) owned by one player, with the players the owner has put in a group.
// Flan's per-group permission sets are not kept: a player in any group may edit the claim.
package io.github.flemmli97.flan.claim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class Claim {
    private final UUID owner;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final Map<UUID, PlayerGroup> playerGroups = new HashMap<>();

    public Claim(UUID owner, int x1, int z1, int x2, int z2) {
        this.owner = owner;
        this.minX = Math.min(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxZ = Math.max(z1, z2);
    }

    public UUID getOwner() {
        return owner;
    }

    public boolean insideClaim(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    public boolean intersects(Claim other) {
        return minX <= other.maxX && other.minX <= maxX && minZ <= other.maxZ && other.minZ <= maxZ;
    }

    /** Puts the player in the group; a null group removes the player from the claim. */
    public boolean setPlayerGroup(UUID player, String group, boolean force) {
        if (group == null) {
            return playerGroups.remove(player) != null;
        }
        playerGroups.put(player, new PlayerGroup(group));
        return true;
    }

    /** A named group of players trusted in the claim. */
    public static class PlayerGroup {
        private final String name;

        public PlayerGroup(String name) {
            this.name = name;
        }

        public boolean canEdit() {
            return true;
        }
    }
}
