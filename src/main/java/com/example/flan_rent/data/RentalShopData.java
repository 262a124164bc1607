package com.example.flan_rent.data;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Stores data for a single rental shop
 */
public class RentalShopData {
    public String name;
    public int posX, posY, posZ; // Position as individual coordinates
    public String renterUUID; // UUID as String for JSON serialization
    public String renterName; // Display name of current renter
    public long createdDate; // System time in milliseconds when shop was created
    public long purchasePrice; // Purchase price of the shop
    public long rentCost; // Rent charged once per day
    public long lastRentCollectionDate; // Last time rent was collected (System.currentTimeMillis())
                                        // 0 = never collected, first rent is due 1 day after creation
    public String targetBankAccountUUID; // UUID of the bank account that receives rent payments
    public List<RentTransaction> transactions; // Transaction history
    public int missedRents; // Count of consecutive missed rent payments
    public boolean isAdminClaimed; // True if this shop should follow the default target bank account
    public String shopCreatorUUID; // UUID of player who originally created this shop (for refund purposes)
    public String lightmansCoinType; // Coin type ID for Lightman's Currency (null for Numismatics)

    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Constructor for admin-claimed shop
     * Shop follows the default target bank account until a player claims it
     */
    public RentalShopData(String name, BlockPos position, long createdDate) {
        this.name = name;
        this.posX = position.getX();
        this.posY = position.getY();
        this.posZ = position.getZ();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = 0;
        this.rentCost = 0;
        this.lastRentCollectionDate = 0; // Never collected yet
        this.targetBankAccountUUID = null; // Will use default target bank account
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true; // Shop follows default target bank account
        this.shopCreatorUUID = null; // Admin-created shops have no actual creator
    }

    /**
     * Constructor with custom prices (legacy - without target bank account)
     */
    public RentalShopData(String name, BlockPos position, long createdDate, long purchasePrice, long rentCost) {
        this.name = name;
        this.posX = position.getX();
        this.posY = position.getY();
        this.posZ = position.getZ();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0; // Never collected yet
        this.targetBankAccountUUID = null; // Will use default target bank account
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true; // Shop follows default target bank account
        this.shopCreatorUUID = null; // No recorded creator
        this.lightmansCoinType = null; // No coin type set
    }

    /**
     * Constructor with custom prices and target bank account
     */
    public RentalShopData(String name, BlockPos position, long createdDate, long purchasePrice, long rentCost,
            String targetBankAccountUUID) {
        this.name = name;
        this.posX = position.getX();
        this.posY = position.getY();
        this.posZ = position.getZ();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0; // Never collected yet
        this.targetBankAccountUUID = targetBankAccountUUID;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true; // Shop follows default target bank account
        this.shopCreatorUUID = null; // No recorded creator
        this.lightmansCoinType = null; // Legacy constructor
    }

    /**
     * Constructor with custom prices, target bank account, and Lightman's coin type
     */
    public RentalShopData(String name, BlockPos position, long createdDate, long purchasePrice, long rentCost,
            String targetBankAccountUUID, String lightmansCoinType) {
        this.name = name;
        this.posX = position.getX();
        this.posY = position.getY();
        this.posZ = position.getZ();
        this.createdDate = createdDate;
        this.renterUUID = null;
        this.renterName = null;
        this.purchasePrice = purchasePrice;
        this.rentCost = rentCost;
        this.lastRentCollectionDate = 0; // Never collected yet
        this.targetBankAccountUUID = targetBankAccountUUID;
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true; // Shop follows default target bank account
        this.shopCreatorUUID = null; // No recorded creator
        this.lightmansCoinType = lightmansCoinType; // Coin type (may be null)
    }

    public RentalShopData() {
        this.transactions = new ArrayList<>();
        this.missedRents = 0;
        this.isAdminClaimed = true; // Default to admin-created
        this.shopCreatorUUID = null;
        this.lightmansCoinType = null;
    }

    public BlockPos getPosition() {
        return new BlockPos(posX, posY, posZ);
    }

    public UUID getRenterUUID() {
        if (renterUUID == null) {
            return null;
        }
        try {
            return UUID.fromString(renterUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setRenter(UUID uuid, String name) {
        this.renterUUID = uuid != null ? uuid.toString() : null;
        this.renterName = name;
    }

    public void clearRenter() {
        this.renterUUID = null;
        this.renterName = null;
        // Don't reset lastRentCollectionDate when clearing renter
        // This preserves payment history so if they rebuy the shop,
        // they don't get charged daily rent immediately
        this.missedRents = 0; // Reset missed rents when clearing
    }

    /**
     * Get formatted date string from timestamp
     */
    public String getFormattedCreatedDate() {
        LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(createdDate),
                ZoneId.systemDefault());
        return dateTime.format(dateFormatter);
    }

    /**
     * Check if rent is currently due based on lastRentCollectionDate
     * If never collected before, check if 1 day has passed since shop creation
     */
    public boolean isRentDue() {
        // If no rent cost set, no rent is due
        if (rentCost <= 0) {
            return false;
        }

        // If no renter, no rent is due
        if (renterUUID == null) {
            return false;
        }

        // If rent was never collected, check if first payment is due
        if (lastRentCollectionDate == 0) {
            long currentTime = System.currentTimeMillis();
            final long ONE_DAY_MS = 24L * 60L * 60L * 1000L; // 1 day in milliseconds
            long timeSinceClaim = currentTime - createdDate;
            // If 1 day has passed since claim, rent is due
            return timeSinceClaim >= ONE_DAY_MS;
        }

        // 1 day has passed since last collection
        long currentTime = System.currentTimeMillis();
        long timeSinceLastCollection = currentTime - lastRentCollectionDate;
        final long ONE_DAY_MS = 24L * 60L * 60L * 1000L; // 1 day in milliseconds

        return timeSinceLastCollection >= ONE_DAY_MS;
    }

    /**
     * Update lastRentCollectionDate to current time
     */
    public void markRentCollected() {
        this.lastRentCollectionDate = System.currentTimeMillis();
    }

    /**
     * Get the target bank account UUID for rent payments
     */
    public UUID getTargetBankAccountUUID() {
        if (targetBankAccountUUID == null || targetBankAccountUUID.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(targetBankAccountUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Set the target bank account UUID for rent payments
     */
    public void setTargetBankAccount(UUID uuid) {
        this.targetBankAccountUUID = uuid != null ? uuid.toString() : null;
    }

    /**
     * Record a transaction in the shop's transaction history (defaults to spurs)
     */
    public void recordTransaction(UUID playerUUID, String playerName, long amount, String type) {
        recordTransaction(playerUUID, playerName, amount, type, "spurs");
    }

    /**
     * Record a transaction with specific currency type
     */
    public void recordTransaction(UUID playerUUID, String playerName, long amount, String type, String currency) {
        if (transactions == null) {
            transactions = new ArrayList<>();
        }
        transactions.add(new RentTransaction(playerUUID, playerName, amount, name, type, currency));
    }

    /**
     * Get all transactions for a specific player
     */
    public List<RentTransaction> getPlayerTransactions(UUID playerUUID) {
        if (transactions == null) {
            return new ArrayList<>();
        }
        List<RentTransaction> playerTransactions = new ArrayList<>();
        for (RentTransaction t : transactions) {
            if (playerUUID.equals(t.getPlayerUUID())) {
                playerTransactions.add(t);
            }
        }
        return playerTransactions;
    }

    /**
     * Increment missed rents count
     */
    public void incrementMissedRents() {
        this.missedRents++;
    }

    /**
     * Reset missed rents count (when payment is successful)
     */
    public void resetMissedRents() {
        this.missedRents = 0;
    }

    /**
     * Check if renter should be evicted (2+ missed rents)
     */
    public boolean shouldBeEvicted() {
        return missedRents >= 2;
    }

    /**
     * Get the shop creator UUID
     */
    public UUID getShopCreatorUUID() {
        if (shopCreatorUUID == null) {
            return null;
        }
        try {
            return UUID.fromString(shopCreatorUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Set the shop creator UUID
     */
    public void setShopCreator(UUID uuid) {
        this.shopCreatorUUID = uuid != null ? uuid.toString() : null;
    }

    /**
     * Set the admin claimed status
     */
    public void setAdminClaimed(boolean adminClaimed) {
        this.isAdminClaimed = adminClaimed;
    }

    /**
     * Get the next rent due date formatted as a string
     */
    public String getFormattedNextRentDueDate() {
        if (lastRentCollectionDate == 0) {
            // If never collected, rent is due 1 day after creation
            long nextDueTime = createdDate + (24L * 60L * 60L * 1000L);
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(nextDueTime),
                    ZoneId.systemDefault());
            return dateTime.format(dateFormatter);
        } else {
            // If has payment history, rent is due 1 day after last collection
            long nextDueTime = lastRentCollectionDate + (24L * 60L * 60L * 1000L);
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(nextDueTime),
                    ZoneId.systemDefault());
            return dateTime.format(dateFormatter);
        }
    }

    /**
     * Get the last rent payment date formatted as a string
     * Returns "Never" if no payment has been made yet
     */
    public String getFormattedLastRentPaymentDate() {
        if (lastRentCollectionDate == 0) {
            return "Never";
        }
        LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(lastRentCollectionDate),
                ZoneId.systemDefault());
        return dateTime.format(dateFormatter);
    }

    /**
     * Check if rent is currently behind (has missed payments)
     */
    public boolean isBehindOnPayments() {
        return missedRents > 0;
    }

    /**
     * Get the number of missed rent payments
     */
    public int getMissedRentCount() {
        return missedRents;
    }
}
