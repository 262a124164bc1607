package com.example.flan_rent.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores pending payments that will be transferred to bank accounts when they load.
 * Organized by owner UUID for easy lookup.
 */
public class PendingPaymentData {
    /**
     * Map of owner UUID -> List of pending payment entries
     */
    public Map<String, List<PendingPaymentEntry>> paymentQueues = new HashMap<>();

    /**
     * Represents a single pending payment waiting to be transferred to a player's bank account
     */
    public static class PendingPaymentEntry {
        public String playerUUID; // UUID of the player who paid rent
        public String plotName; // Name of the plot/shop
        public long amount; // Amount in spurs
        public long queuedTime; // When it was queued (for tracking)

        public PendingPaymentEntry() {
            this.queuedTime = System.currentTimeMillis();
        }

        public PendingPaymentEntry(String playerUUID, String plotName, long amount) {
            this.playerUUID = playerUUID;
            this.plotName = plotName;
            this.amount = amount;
            this.queuedTime = System.currentTimeMillis();
        }
    }
}
