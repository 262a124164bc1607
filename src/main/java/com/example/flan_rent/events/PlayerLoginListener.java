package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event listener to process pending payments when players log in.
 * If a renter couldn't afford their rent payment while offline,
 * they will have a payment queued which gets processed on login.
 */
public class PlayerLoginListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    public PlayerLoginListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Listen for player login events and process any pending rent payments
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Login is handled only for ServerPlayer instances. Anything else returns without touching
        // the queue.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        UUID playerUUID = player.getUUID();
        MinecraftServer server = player.getServer();
        
        if (server == null) {
            LOGGER.warn("Server is null when processing login for player " + playerUUID);
            return;
        }

        // Get pending payments for this player (delegate to AdminCommands)
        List<PendingPaymentData.PendingPaymentEntry> pendingPayments = AdminCommands.getPendingPayments(playerUUID);
        
        if (pendingPayments == null || pendingPayments.isEmpty()) {
            return; // No pending payments
        }

        LOGGER.info("Processing " + pendingPayments.size() + " pending payments for player " + 
                   player.getName().getString() + " (" + playerUUID + ")");

        // Take a copy and clear the queue first, so payments re-queued during processing are kept
        List<PendingPaymentData.PendingPaymentEntry> paymentsToProcess = new ArrayList<>(pendingPayments);
        AdminCommands.clearPendingPayments(playerUUID);

        // The totals count only entries that were both deducted from the renter and deposited to
        // the target.
        long totalProcessed = 0;
        int successfulPayments = 0;

        // Each entry is handled on its own, so one failure does not stop the rest.
        for (PendingPaymentData.PendingPaymentEntry payment : paymentsToProcess) {
            // Try to process the payment
            if (processPendingPayment(server, playerUUID, payment, player.getName().getString())) {
                totalProcessed += payment.amount;
                successfulPayments++;
            }
        }
        
        if (successfulPayments > 0) {
            LOGGER.info("Successfully processed " + successfulPayments + " pending payments for " + 
                       player.getName().getString() + ", total amount: " + totalProcessed);
        }
    }

    /**
     * Process a single pending payment entry
     */
    private boolean processPendingPayment(MinecraftServer server, UUID renterUUID, 
                                         PendingPaymentData.PendingPaymentEntry payment, 
                                         String playerName) {
        // Check if shop still exists and renter is still the one
        RentalShopData shop = AdminCommands.rentalShops.get(payment.plotName);
        // The login handler has already cleared the queue. Every return false below that does not
        // call addPendingPayment drops the entry for good: a missing shop, no renter, a different
        // renter, or a failed deposit after refund.
        if (shop == null) {
            LOGGER.warn("Could not find shop '" + payment.plotName + "' for processing pending payment for " + 
                       renterUUID + ". Shop may have been deleted. Payment discarded.");
            return false;
        }

        // Verify the renter is still the same
        UUID currentRenterUUID = shop.getRenterUUID();
        if (currentRenterUUID == null) {
            LOGGER.warn("Shop '" + payment.plotName + "' no longer has a renter. Payment discarded.");
            return false;
        }

        // A queued payment stays tied to the renter who incurred it. A new renter of the same shop
        // is never charged for it.
        if (!renterUUID.equals(currentRenterUUID)) {
            LOGGER.warn("Renter mismatch for shop '" + payment.plotName + "': expected " + renterUUID + 
                       ", but shop is now assigned to " + currentRenterUUID + ". Payment discarded (new renter responsible).");
            return false;
        }

        // Shop and renter are valid, check target account
        UUID targetAccountUUID = shop.getTargetBankAccountUUID();
        // A missing target account is the only shop-side problem that re-queues the entry instead
        // of discarding it.
        if (targetAccountUUID == null) {
            LOGGER.warn("Shop '" + payment.plotName + "' has no target account configured. " +
                      "Payment will be retried later.");
            // Re-queue the payment for later - keep it in pending (via AdminCommands)
            AdminCommands.addPendingPayment(renterUUID, payment.plotName, payment.amount);
            return false;
        }

        // Now attempt to deduct the actual amount
        long rentAmount = payment.amount;

        // The deduction comes first, then the deposit. If the deposit fails, the amount is
        // returned to the renter so they are not left charged for a payment that reached no
        // account.
        try {
            // Attempt to deduct the payment
            if (AdminCommands.deductFromPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType)) {
                // Successfully deducted - now deposit to target
                if (AdminCommands.addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType)) {
                    // Success! Mark as paid
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, playerName, rentAmount, "CHARGE", currency);
                    shop.markRentCollected();
                    
                    // Reset missed rent counter on successful payment
                    shop.resetMissedRents();
                    
                    // Save data (only happens if payment succeeds)
                    AdminCommands.saveData(server.overworld());
                    LOGGER.info("Processed pending payment from " + playerName + ": " + rentAmount + 
                               " for shop '" + payment.plotName + "'");
                    return true;
                } else {
                    // Failed to deposit - refund and don't mark as paid
                    LOGGER.warn("Failed to add pending payment to target account for shop '" + payment.plotName + 
                               "', refunding renter...");
                    if (!AdminCommands.addToPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType)) {
                        LOGGER.error("Could not refund " + rentAmount + " to " + playerName + " for shop '" + payment.plotName + "'");
                    }
                    return false;
                }
            } else {
                // Could not deduct - something's wrong, don't mark as paid
                LOGGER.warn("Could not deduct pending payment from " + playerName + " for shop '" + 
                           payment.plotName + "': insufficient funds");
                // Re-queue the payment (via AdminCommands)
                AdminCommands.addPendingPayment(renterUUID, payment.plotName, rentAmount);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Error processing pending payment for " + playerName + " from shop '" + 
                        payment.plotName + "': " + e.getMessage());
            e.printStackTrace();
            // Re-queue the payment in case of error (via AdminCommands)
            AdminCommands.addPendingPayment(renterUUID, payment.plotName, rentAmount);
            return false;
        }
    }

    /**
     * Determines currency type based on Lightmans coin type
     */
    private String getCurrencyType(String lightmansCoinType) {
        // Only nullness matters: null labels the transaction SPURS, and any other coin type labels
        // it COINS.
        if (lightmansCoinType == null) return "SPURS";
        return "COINS";
    }
}
