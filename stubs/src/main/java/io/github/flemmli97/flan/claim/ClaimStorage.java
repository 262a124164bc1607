// Stand-in for Flan's ClaimStorage (io.github.flemmli97.flan.claim), which cannot be had here:
// the claims of one level, kept in memory while the program runs.
package io.github.flemmli97.flan.claim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ClaimStorage {
    private static final Map<ServerLevel, ClaimStorage> STORAGES = new HashMap<>();

    private final List<Claim> claims = new ArrayList<>();

    public static ClaimStorage get(ServerLevel level) {
        return STORAGES.computeIfAbsent(level, l -> new ClaimStorage());
    }

    /** The claim holding that position, or null. */
    public Claim getClaimAt(BlockPos pos) {
        for (Claim claim : claims) {
            if (claim.insideClaim(pos)) {
                return claim;
            }
        }
        return null;
    }

    /** Makes a claim over the rectangle; null when it overlaps another claim. */
    public Claim createClaim(UUID owner, int x1, int z1, int x2, int z2) {
        Claim claim = new Claim(owner, x1, z1, x2, z2);
        for (Claim other : claims) {
            if (other.intersects(claim)) {
                return null;
            }
        }
        claims.add(claim);
        return claim;
    }

    public void deleteClaim(Claim claim) {
        claims.remove(claim);
    }
}
