package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener that checks if a rented plot's co-owner permissions have been removed.
 * If a renter's co-owner permissions are removed from the claim, they are evicted
 * and the plot becomes available again.
 */
public class CoOwnerRemovalListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    private static final long CHECK_INTERVAL_MS = 30_000; // 30 seconds
    /**
     * Starts at 0, so the first server tick after construction always runs a scan.
     */
    private long lastCheckTime = 0;
    
    // Store the previous snapshot of co-owner permissions for each rented plot
    private static final Map<BlockPos, Set<UUID>> lastKnownPermissions = new HashMap<>();

    /**
     * Each instance has its own timer, but all instances share the static snapshot map.
     */
    public CoOwnerRemovalListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        long currentTime = System.currentTimeMillis();
        // Uses the system clock, not game ticks. If the clock moves backwards the difference goes
        // negative and scans pause until it catches up.
        if (currentTime - lastCheckTime < CHECK_INTERVAL_MS) {
            return; // Don't check too frequently
        }
        lastCheckTime = currentTime;

        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        // Only overworld claims are consulted, because shop positions carry no dimension.
        ClaimStorage claimStorage = ClaimStorage.get(overworld);

        // Check each rental shop with an active renter
        for (RentalShopData shop : new ArrayList<>(AdminCommands.rentalShops.values())) {
            if (shop.renterUUID == null) continue; // Skip if no renter assigned

            BlockPos shopPos = shop.getPosition();
            Claim claim = claimStorage.getClaimAt(shopPos);
            if (claim == null) continue; // Claim doesn't exist, skip

            UUID renterUUID = shop.getRenterUUID();
            if (renterUUID == null) continue;

            // Get current permissions for this claim
            Set<UUID> currentPermissions = getCurrentCoOwners(claim);
            
            // Check if the renter has lost their co-owner permissions
            if (!currentPermissions.contains(renterUUID)) {
                // Renter is no longer a co-owner
                Set<UUID> previousPermissions = lastKnownPermissions.getOrDefault(shopPos, new HashSet<>());
                
                // If the renter was previously a co-owner, they've been removed
                if (previousPermissions.contains(renterUUID)) {
                    // Removal is only recognised against an earlier snapshot. On the first scan
                    // after a restart or a new rental the map has no entry for this position, so
                    // nothing is evicted until the renter has once been seen as a co-owner.
                    LOGGER.info("[Co-Owner Removal] Detected that renter " + shop.renterName + 
                              " has been removed from co-owner permissions for shop '" + shop.name + "'");
                    // After the eviction, the loop stores the current set for this position again.
                    // This replaces the removal done inside the eviction.
                    evictRenterForPermissionRemoval(server, shop);
                }
            }

            // Update the snapshot for next check
            lastKnownPermissions.put(shopPos, currentPermissions);
        }
    }

    /**
     * Gets the current set of co-owners for a claim.
     * This extracts all players whose player group reports canEdit (or canEditAllClaims) as true.
     */
    private Set<UUID> getCurrentCoOwners(Claim claim) {
        Set<UUID> coOwners = new HashSet<>();
        
        // Any reflection failure falls through to an empty set. The tick handler treats that the
        // same as a claim with no co-owners.
        try {
            // Get the playerGroups field from the claim object
            Field playerGroupsField = claim.getClass().getDeclaredField("playerGroups");
            // getDeclaredField only sees fields declared on the claim's exact runtime class.
            // setAccessible lets the read succeed whatever the field's access modifier.
            playerGroupsField.setAccessible(true);
            
            @SuppressWarnings("unchecked")
            Map<UUID, Object> playerGroups = (Map<UUID, Object>) playerGroupsField.get(claim);
            
            if (playerGroups != null) {
                for (UUID playerUUID : playerGroups.keySet()) {
                    // A null group makes both calls below throw, so that player is skipped.
                    Object playerGroup = playerGroups.get(playerUUID);
                    // Check if this player group has canEdit == true
                    try {
                        // getMethod finds only public methods, inherited ones included.
                        // canEditAllClaims is tried only when this lookup or call throws; a false
                        // result here does not fall through to it.
                        Method canEditMethod = playerGroup.getClass().getMethod("canEdit");
                        Boolean canEdit = (Boolean) canEditMethod.invoke(playerGroup);
                        // invoke boxes a primitive boolean result. The null check covers a method
                        // that returns a Boolean object.
                        if (canEdit != null && canEdit) {
                            coOwners.add(playerUUID);
                        }
                    } catch (Exception e) {
                        // Try alternative method if canEdit doesn't exist
                        try {
                            Method canEditAllMethod = playerGroup.getClass().getMethod("canEditAllClaims");
                            Boolean canEditAll = (Boolean) canEditAllMethod.invoke(playerGroup);
                            if (canEditAll != null && canEditAll) {
                                coOwners.add(playerUUID);
                            }
                        } catch (Exception e2) {
                            // Couldn't determine, skip this one
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not access claim player groups: " + e.getMessage());
        }
        
        return coOwners;
    }

    /**
     * Evicts a renter because they've been removed from co-owner permissions
     */
    private void evictRenterForPermissionRemoval(MinecraftServer server, RentalShopData shop) {
        // Only the rental record is cleared here; the claim itself is not edited.
        try {
            UUID renterUUID = shop.getRenterUUID();
            String renterName = shop.renterName;
            
            // Clear renter data
            shop.clearRenter();
            
            // Remove from last known permissions
            lastKnownPermissions.remove(shop.getPosition());
            
            // Save data
            AdminCommands.saveData(server.overworld());
            
            LOGGER.info("[Co-Owner Removal Eviction] Renter " + renterName + " has been evicted from shop '" + shop.name + 
                       "' because they were removed from co-owner permissions!");
        } catch (Exception e) {
            // Errors are logged and swallowed, so the tick loop goes on to the next shop.
            LOGGER.error("Error evicting renter for permission removal in shop '" + shop.name + "': " + e.getMessage());
        }
    }
}
