/*
 * Saves rental shop records to one JSON array file and reads them back into a map keyed by shop
 * name. The file sits at flan_rent_data/rental_shops.json, relative to the working directory; its
 * location is not taken from the ServerLevel argument. Loading also migrates shops with no coin
 * type to a gold coin type when Lightman's Currency is the loaded mod. Neither method throws;
 * errors are logged instead.
 */
package com.example.flan_rent.data;

import com.example.flan_rent.CurrencyModCompat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages persistence of rental shop data to disk
 */
public class RentalShopDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("FlanRentMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DATA_FOLDER = "flan_rent_data";
    private static final String SHOPS_FILE = "rental_shops.json";

    /**
     * Save all rental shop data to disk
     */
    public static void saveShops(Map<String, Object> shops, ServerLevel serverLevel) {
        try {
            Path dataPath = Paths.get(DATA_FOLDER);
            if (!Files.exists(dataPath)) {
                Files.createDirectories(dataPath);
            }

            JsonArray shopsArray = new JsonArray();
            // Values that are not RentalShopData are skipped without a log entry. Map keys are not
            // written, so each shop's name field is what identifies it on reload.
            for (Object shopObj : shops.values()) {
                if (shopObj instanceof RentalShopData) {
                    shopsArray.add(GSON.toJsonTree((RentalShopData) shopObj));
                }
            }

            // Write to file
            File file = new File(dataPath.toFile(), SHOPS_FILE);
            // FileWriter replaces the whole file, so the array must hold every shop, not only
            // changed ones.
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(shopsArray, writer);
            }

            LOGGER.info("Saved {} rental shops to disk", shopsArray.size());
        } catch (IOException e) {
            LOGGER.error("Failed to save rental shop data", e);
        }
    }

    /**
     * Load all rental shop data from disk
     */
    public static Map<String, RentalShopData> loadShops() {
        // This map is returned on every path, including errors, so callers never receive null.
        Map<String, RentalShopData> shops = new HashMap<>();
        try {
            Path dataPath = Paths.get(DATA_FOLDER);
            File file = new File(dataPath.toFile(), SHOPS_FILE);

            // A missing file gives an empty map, and no directory is created here.
            if (!file.exists()) {
                LOGGER.info("No existing rental shop data found, starting fresh");
                return shops;
            }

            try (FileReader reader = new FileReader(file)) {
                JsonArray shopsArray = GSON.fromJson(reader, JsonArray.class);
                if (shopsArray != null) {
                    for (JsonElement element : shopsArray) {
                        // Gson builds each record through RentalShopData's no-arg constructor and
                        // then sets the fields found in the JSON. Absent fields keep the
                        // constructor's defaults, such as an empty transaction list and
                        // isAdminClaimed true.
                        RentalShopData shopData = GSON.fromJson(element, RentalShopData.class);
                        // Entries without a name are dropped. When two entries share a name, the
                        // later one replaces the earlier in the map.
                        if (shopData != null && shopData.name != null) {
                            // If loaded shop has no Lightman's coin type but we're using Lightman's Currency,
                            // treat it as coins shop
                            if (shopData.lightmansCoinType == null &&
                                    CurrencyModCompat.getLoadedCurrencyMod() == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                                // The migrated value exists only in memory until saveShops writes
                                // it.
                                shopData.lightmansCoinType = "lightmanscurrency:gold_coin";
                                LOGGER.info("Migrated shop '" + shopData.name + "' to use coins (was null)");
                            }
                            shops.put(shopData.name, shopData);
                        }
                    }
                }
            }

            LOGGER.info("Loaded {} rental shops from disk", shops.size());
        } catch (IOException | RuntimeException e) {
            // An exception part-way through the array still returns the shops parsed before it.
            // For example, if the third of five entries is malformed, two shops come back.
            LOGGER.error("Failed to load rental shop data", e);
        }
        return shops;
    }
}
