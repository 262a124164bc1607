package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event listener to handle cleanup when Flan claims are deleted.
 * Removes orphaned rental shops when their claims no longer exist.
 */
public class ClaimDeletionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    private static boolean hasChecked = false;

    public ClaimDeletionListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Checks if claims still exist for all rental shops and removes shops with deleted claims.
     * Runs on every other server tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (hasChecked) {
            // Skip this tick after a check
            hasChecked = false;
            return;
        }

        ServerLevel serverLevel = event.getServer().overworld();
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        List<String> shopsToRemove = new ArrayList<>();

        // Check each rental shop
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            BlockPos shopPos = shop.getPosition();
            Claim claim = claimStorage.getClaimAt(shopPos);

            // If no claim exists at the shop's position, mark it for removal
            if (claim == null) {
                LOGGER.info("Detected orphaned rental shop '{}' at {}, {}. Flan claim has been deleted.",
                    shop.name, shopPos.getX(), shopPos.getZ());
                shopsToRemove.add(shop.name);
            }
        }

        // Remove orphaned shops
        if (!shopsToRemove.isEmpty()) {
            for (String shopName : shopsToRemove) {
                AdminCommands.rentalShops.remove(shopName);
                LOGGER.info("Removed orphaned rental shop '{}'", shopName);
            }
            AdminCommands.saveData(serverLevel);
        }

        // Mark the check as done so the next tick is skipped
        hasChecked = true;
    }
}
