package com.example.flan_rent.events;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.PendingPaymentData;
import com.example.flan_rent.data.RentalShopData;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event listener to handle rent collection.
 * 
 * Rent collection flow:
 * 1. On server start: Collect rent for all overdue shops
 * 2. Every 60 seconds (server tick): Check for due rents and collect them
 * 3. Try to deduct from renter immediately
 * 4. If successful: reset collection timer and deposit to target account
 * 5. If fails (player offline, etc.): track as missed rent
 * 6. After 2 missed rents: evict renter and clear shop
 * 
 * PENDING PAYMENTS:
 * If a player is offline or can't afford rent, it's queued in PendingPaymentData.
 * When they log in, PlayerLoginListener will process these payments.
 */
public class RentCollectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    /**
     * Per-instance timer starting at 0, so the first tick after construction runs a collection
     * pass.
     */
    private long lastCollectionCheckTime = 0;
    private static final long CHECK_INTERVAL_MS = 60_000; // 60 seconds

    public RentCollectionListener() {
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Collect rent when the server starts (startup check)
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("[Flan Rent] Server started - processing overdue rent collections");
        MinecraftServer server = event.getServer();
        int collected = 0;

        // The startup pass uses the same due test as the tick pass. Only successful collections
        // are counted for the log.
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Only process shops with actual rent amounts
            if (shop.rentCost <= 0) continue;

            // Collect rent if due (and shop has a renter)
            if (shop.renterUUID != null && shop.isRentDue()) {
                if (collectRent(server, shop)) {
                    collected++;
                }
            }
        }

        if (collected > 0) {
            LOGGER.info("[Flan Rent] Processed " + collected + " overdue rent collections on server start");
        }
    }

    /**
     * Check for rents due every 60 seconds
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        long currentTime = System.currentTimeMillis();
        // Uses system clock time, independent of tick rate, so a lagging server still checks about
        // every 60 seconds of real time.
        if (currentTime - lastCollectionCheckTime < CHECK_INTERVAL_MS) {
            return; // Don't check too frequently
        }
        lastCollectionCheckTime = currentTime;
        
        MinecraftServer server = event.getServer();

        // Check all shops for due rent and attempt collection
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Skip shops with no rent cost
            if (shop.rentCost <= 0) continue;
            
            if (shop.renterUUID != null && shop.isRentDue()) {
                // The return value is unused here. Failures are handled inside collectRent by
                // queuing the payment, counting a missed rent, or evicting.
                collectRent(server, shop);
            }
        }

        // Retry any queued pending payments
        processPendingPayments(server);
    }

    /**
     * Scans all pending payments and tries to process them.
     */
    private void processPendingPayments(MinecraftServer server) {
        // Players whose lists empty out are removed after the loop. This keeps the map from being
        // structurally changed while its entry set is iterated.
        List<String> processedPlayers = new ArrayList<>();
        boolean anyPaid = false;

        // Iterate through all pending payments (delegate to AdminCommands)
        for (Map.Entry<String, List<PendingPaymentData.PendingPaymentEntry>> entry : AdminCommands.pendingPayments.entrySet()) {
            String playerUUIDString = entry.getKey();
            List<PendingPaymentData.PendingPaymentEntry> payments = entry.getValue();

            // Null or empty lists are left in the map untouched.
            if (payments == null || payments.isEmpty()) continue;

            // Keys must be UUID strings; fromString throws on anything else.
            UUID playerUUID = UUID.fromString(playerUUIDString);
            // This is the rebuilt list of entries to keep. Paid and discarded entries are simply
            // not copied into it.
            List<PendingPaymentData.PendingPaymentEntry> stillPending = new ArrayList<>();

            // Try to process each pending payment
            for (PendingPaymentData.PendingPaymentEntry payment : payments) {
                RentalShopData shop = AdminCommands.rentalShops.get(payment.plotName);
                
                // If shop doesn't exist anymore, discard payment
                if (shop == null) {
                    LOGGER.warn("Shop '" + payment.plotName + "' not found during pending payment processing. Payment discarded.");
                    continue;
                }

                // Verify renter is still the same
                if (!playerUUID.equals(shop.getRenterUUID())) {
                    // This also catches shops whose renter was cleared, since equals against null
                    // is false.
                    LOGGER.info("Renter mismatch for shop '" + payment.plotName + "'. Payment discarded (new renter or evicted).");
                    continue;
                }

                UUID targetAccountUUID = shop.getTargetBankAccountUUID();
                // The entry is kept pending, unlike a missing shop or a changed renter, which
                // discard it.
                if (targetAccountUUID == null) {
                    LOGGER.debug("Shop '" + payment.plotName + "' has no target account. Keeping payment pending.");
                    stillPending.add(payment); // Keep it for later
                    continue;
                }

                // Try to deduct the actual payment amount
                if (deductFromPlayerBank(server, playerUUID, payment.amount, shop.lightmansCoinType)) {
                    // Deduction successful - now deposit to target
                    if (addToPlayerBank(server, targetAccountUUID, payment.amount, shop.lightmansCoinType)) {
                        // Success! Mark as paid
                        shop.markRentCollected();
                        // Unlike the login path, nothing is saved per entry; a single save happens
                        // after the whole scan.
                        shop.resetMissedRents();
                        String currency = getCurrencyType(shop.lightmansCoinType);
                        shop.recordTransaction(playerUUID, shop.renterName, payment.amount, "CHARGE", currency);
                        anyPaid = true;
                        LOGGER.info("Auto-processed pending payment for " + shop.renterName + ": " + 
                                   payment.amount + " for shop '" + payment.plotName + "'");
                    } else {
                        // Deposit failed, refund and keep pending
                        LOGGER.warn("Failed to deposit pending rent to target for shop '" + payment.plotName + "'. Refunding and keeping pending.");
                        if (!addToPlayerBank(server, playerUUID, payment.amount, shop.lightmansCoinType)) {
                            LOGGER.error("Could not refund " + payment.amount + " to " + shop.renterName + " for shop '" + payment.plotName + "'");
                        }
                        // After a refund the entry stays queued and is retried on the next check.
                        stillPending.add(payment);
                    }
                } else {
                    // Deduction failed, player still offline/no funds - keep pending
                    stillPending.add(payment);
                }
            }

            // Update list with payments that still couldn't be processed
            if (stillPending.isEmpty()) {
                // An empty list means every entry was either paid or discarded.
                processedPlayers.add(playerUUIDString);
            } else {
                // Replaces the value of an existing key with only the entries still owed.
                AdminCommands.pendingPayments.put(playerUUIDString, stillPending);
            }
        }

        // Remove players whose payments were all processed
        for (String playerUUIDString : processedPlayers) {
            AdminCommands.pendingPayments.remove(playerUUIDString);
        }
        
        // Saves if anything was paid or a player's queue emptied. Discards that leave other
        // entries queued for the same player do not trigger a save by themselves.
        if (anyPaid || !processedPlayers.isEmpty()) {
            AdminCommands.saveData(server.overworld());
        }
    }

    /**
     * Attempt to collect rent for a shop.
     * Returns true if rent was successfully collected.
     * Charges double rent if a previous payment was missed.
     * 
     * IMPORTANT: Data is saved immediately after collecting rent.
     */
    private boolean collectRent(MinecraftServer server, RentalShopData shop) {
        try {
            UUID renterUUID = shop.getRenterUUID();
            if (renterUUID == null) return false;

            // Calculate the amount to charge (double if missed previous payment)
            long rentAmount = shop.rentCost;
            String rentDescription = "daily rent";
            
            // Any missed count of one or more doubles the charge, never more. For example,
            // rentCost 100 with missedRents 1 or 3 charges 200.
            if (shop.missedRents >= 1) {
                // Double rent if they missed the last payment
                rentAmount = shop.rentCost * 2;
                rentDescription = "double rent (missed payment + current day)";
            }

            // Try to deduct from renter immediately using Lightmans Currency
            if (deductFromPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType)) {
                // Payment successful!
                
                // Admin-claimed plots just have their rent collected but don't get deposited anywhere
                if (shop.isAdminClaimed) {
                    // Just mark as paid and reset missed rents (complete money sink)
                    shop.markRentCollected();
                    // The check reads missedRents, so it must stay before resetMissedRents.
                    if (shop.missedRents >= 1) {
                        AdminCommands.removePendingPayment(renterUUID, shop.name); // paid by the double rent
                    }
                    shop.resetMissedRents();
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);
                    AdminCommands.saveData(server.overworld());
                    LOGGER.info("Collected " + rentAmount + " Spurs " + rentDescription + " from " + shop.renterName + " for admin shop '" + shop.name + "' (deleted as money sink)");
                    return true;
                }
                
                // For regular plots with target account, deposit the rent
                UUID targetAccountUUID = shop.getTargetBankAccountUUID();
                // Admin-claimed shops have already returned above, so only regular shops reach the
                // target-account check.
                if (targetAccountUUID != null) {
                    // Try to add to target bank account (use same currency as deducted from renter)
                    if (addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType)) {
                        // Success! Mark as paid and reset missed rents
                        shop.markRentCollected();
                        if (shop.missedRents >= 1) {
                            AdminCommands.removePendingPayment(renterUUID, shop.name); // paid by the double rent
                        }
                        shop.resetMissedRents();
                        String currency = getCurrencyType(shop.lightmansCoinType);
                        shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);
                        AdminCommands.saveData(server.overworld());
                        LOGGER.info("Collected " + rentAmount + " Spurs " + rentDescription + " from " + shop.renterName + " for shop '" + shop.name + "'");
                        return true;
                    } else {
                        // Payment deducted but failed to deposit - refund the renter
                        LOGGER.warn("Failed to add rent to target account for shop '" + shop.name + "', refunding renter");
                        if (!addToPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType)) {
                            LOGGER.error("Could not refund " + rentAmount + " to " + shop.renterName + " for shop '" + shop.name + "'");
                        }
                        // A failed deposit counts no missed rent and does not mark the rent
                        // collected, so the shop is tried again on the next check.
                        return false;
                    }
                } else {
                    // markRentCollected is not called and missedRents is unchanged, so the shop is
                    // deducted and refunded again on each check until a target account is set.
                    LOGGER.warn("Rental shop '" + shop.name + "' has no target bank account configured");
                    // Nowhere to deposit - refund the renter
                    addToPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType);
                    return false;
                }
            } else {
                // Could not collect - renter cannot afford payment or player is offline
                shop.incrementMissedRents();
                
                // Queue this payment for processing when player comes online
                // (via AdminCommands)
                AdminCommands.addPendingPayment(renterUUID, shop.name, rentAmount);
                
                // The amount queued above is this pass's charge, already doubled when a payment
                // was missed before.
                LOGGER.info("Renter " + shop.renterName + " cannot pay " + rentAmount + " Spurs " + rentDescription + " for shop '" + shop.name + "' (Missed payments: " + shop.missedRents + "). Payment queued.");

                // Check if renter should be evicted
                if (shop.shouldBeEvicted()) {
                    // evictRenter saves on its own, so this path returns before the save below.
                    // The queued entry is left in place; pending processing discards it once the
                    // shop no longer lists this renter.
                    evictRenter(server, shop);
                    return false; // Don't advance the payment date
                }

                // Save missed rent count
                AdminCommands.saveData(server.overworld());
                return false;
            }
        } catch (Exception e) {
            // Any exception returns false without marking the rent collected. missedRents changes
            // only on the failed-deduction path.
            LOGGER.error("Error collecting rent for shop '" + shop.name + "': " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Evict a renter from a shop after missing 2 rent payments.
     * Removes the renter's permissions from the Flan claim.
     */
    private void evictRenter(MinecraftServer server, RentalShopData shop) {
        try {
            UUID renterUUID = shop.getRenterUUID();
            String renterName = shop.renterName;

            // Get the claim storage for this level
            ServerLevel serverLevel = server.overworld();
            // Eviction looks up the claim in the overworld only.
            ClaimStorage claimStorage = ClaimStorage.get(serverLevel);

            // Find the claim at the shop's position
            Claim claim = claimStorage.getClaimAt(shop.getPosition());
            // A missing claim or renter only skips the permission change. The rental record is
            // still cleared and saved.
            if (claim != null && renterUUID != null) {
                // Remove the renter from the claim permissions
                claim.setPlayerGroup(renterUUID, null, false);
            }

            // Clear the shop rental data
            shop.clearRenter();

            // Save the cleared shop data
            AdminCommands.saveData(serverLevel);

            // Log the eviction
            LOGGER.info("[EVICTION] Renter " + renterName + " has been evicted from shop '" + shop.name + "' due to 2 missed rent payments!");

        } catch (Exception e) {
            // Errors are logged without a stack trace and not rethrown, so collectRent still
            // returns false normally.
            LOGGER.error("Error evicting renter for shop '" + shop.name + "': " + e.getMessage());
        }
    }

    // ==================== BANK ACCOUNT HELPERS ====================

    /**
     * Deduct funds from player's bank account using the correct currency.
     * Delegates to AdminCommands's single source of truth.
     */
    private static boolean deductFromPlayerBank(MinecraftServer server, UUID playerUUID, 
                                                  long amount, String lightmansCoinType) {
        // A thin wrapper, so both listeners go through the same AdminCommands banking code.
        return AdminCommands.deductFromPlayerBank(server, playerUUID, amount, lightmansCoinType);
    }

    /**
     * Add funds to player's bank account using the correct currency.
     * Delegates to AdminCommands's single source of truth.
     */
    private static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, 
                                             long amount, String lightmansCoinType) {
        return AdminCommands.addToPlayerBank(server, playerUUID, amount, lightmansCoinType);
    }

    /**
     * Gets a currency type display name based on the Lightmans coin type being used.
     * Maps coin types to readable currency names for transaction logging.
     */
    private static String getCurrencyType(String lightmansCoinType) {
        // Only nullness matters; the coin type's value is not part of the label.
        if (lightmansCoinType == null) {
            return "spurs"; // Default when no coin type is set
        }
        
        return "coins";
    }
}
