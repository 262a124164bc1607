package com.example.flan_rent.data;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Represents a single rental transaction (payment)
 */
public class RentTransaction {
    public String playerUUID;
    public String playerName;
    public long amount; // Amount in base units (coins for Lightman's, spurs for Numismatics)
    public long timestamp; // System time in milliseconds
    public String shopName;
    public String type; // Kind of transaction, e.g. "rent"
    public String currency; // "spurs" (Numismatics) or "coins" (Lightman's Currency)

    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public RentTransaction() {
    }

    public RentTransaction(UUID playerUUID, String playerName, long amount, String shopName, String type) {
        this.playerUUID = playerUUID != null ? playerUUID.toString() : null;
        this.playerName = playerName;
        this.amount = amount;
        this.timestamp = System.currentTimeMillis();
        this.shopName = shopName;
        this.type = type;
        this.currency = "spurs"; // Default currency
    }

    public RentTransaction(UUID playerUUID, String playerName, long amount, String shopName, String type,
            String currency) {
        this.playerUUID = playerUUID != null ? playerUUID.toString() : null;
        this.playerName = playerName;
        this.amount = amount;
        this.timestamp = System.currentTimeMillis();
        this.shopName = shopName;
        this.type = type;
        this.currency = currency;
    }

    public UUID getPlayerUUID() {
        if (playerUUID == null) {
            return null;
        }
        try {
            return UUID.fromString(playerUUID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Get formatted timestamp as a readable date/time string
     */
    public String getFormattedTimestamp() {
        LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp),
                ZoneId.systemDefault());
        return dateTime.format(dateFormatter);
    }
}
