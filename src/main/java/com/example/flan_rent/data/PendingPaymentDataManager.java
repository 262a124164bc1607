/*
 * Persists a map of pending payment queues, keyed by string, as pretty-printed JSON in one file
 * inside a relative folder. Loading and saving both wrap the map in a PendingPaymentData holder
 * and catch exceptions, so a failed load falls back to an empty map and a failed save is only
 * logged. Both find the folder through a shared helper that first tries to create it.
 */
package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages loading and saving pending payment queues to disk
 */
public class PendingPaymentDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final String DATA_FOLDER = "flan_rent_data";
    private static final String PENDING_PAYMENTS_FILE = "pending_payments.json";
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Load pending payments from disk
     */
    public static Map<String, List<PendingPaymentData.PendingPaymentEntry>> loadPendingPayments(
            ServerLevel serverLevel) {
        try {
            File dataDir = getDataDirectory(serverLevel);
            File file = new File(dataDir, PENDING_PAYMENTS_FILE);

            // A missing file is the normal first-run case, so it returns an empty mutable map
            // instead of an error.
            if (!file.exists()) {
                LOGGER.info("No pending payments file found, starting with empty queue");
                return new HashMap<>();
            }

            try (FileReader reader = new FileReader(file)) {
                PendingPaymentData data = gson.fromJson(reader, PendingPaymentData.class);
                // Gson returns null for an empty file, and a JSON object without the queues field
                // leaves that field null; both count as no pending payments.
                if (data == null || data.paymentQueues == null) {
                    return new HashMap<>();
                }
                // The logged size counts keys (queues), not the individual entries inside them.
                LOGGER.info("Loaded " + data.paymentQueues.size() + " pending payment entries from disk");
                return data.paymentQueues;
            }
        } catch (Exception e) {
            LOGGER.error("Error loading pending payments: " + e.getMessage());
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    /**
     * Save pending payments to disk
     */
    public static void savePendingPayments(Map<String, List<PendingPaymentData.PendingPaymentEntry>> payments,
            ServerLevel serverLevel) {
        try {
            File dataDir = getDataDirectory(serverLevel);
            // getDataDirectory has already tried to create the folder; this second check stops the
            // save when that attempt failed.
            if (!dataDir.exists()) {
                if (!dataDir.mkdirs()) {
                    LOGGER.error("Failed to create flan_rent_data directory at: " + dataDir.getAbsolutePath());
                    return;
                }
            }

            File file = new File(dataDir, PENDING_PAYMENTS_FILE);
            PendingPaymentData data = new PendingPaymentData();
            data.paymentQueues = payments;

            // FileWriter truncates an existing file, so each save replaces the whole file with the
            // current map.
            try (FileWriter writer = new FileWriter(file)) {
                gson.toJson(data, writer);
            }

            LOGGER.debug("Saved " + payments.size() + " pending payment entries to disk");
        } catch (Exception e) {
            LOGGER.error("Error saving pending payments: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Get the data directory for flan_rent
     */
    private static File getDataDirectory(ServerLevel serverLevel) {
        // A relative path like this resolves against the process working directory.
        Path dataPath = Paths.get(DATA_FOLDER);
        File dataDir = dataPath.toFile();

        if (!dataDir.exists()) {
            try {
                Files.createDirectories(dataPath);
                LOGGER.info("Created flan_rent_data directory");
            } catch (Exception e) {
                LOGGER.error("Failed to create flan_rent_data directory: " + e.getMessage());
            }
        }

        return dataDir;
    }
}
