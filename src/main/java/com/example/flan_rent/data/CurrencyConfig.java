/*
 * Holds the one currency preference (numismatics, lightmanscurrency or auto) in a static field and
 * persists it as JSON. loadConfig reads the file and writes a default one if it is missing.
 * setCurrencyPreference changes the value and writes it back right away. Paths are relative, so
 * the file is found under the server's working directory. Load errors reset the value to
 * NUMISMATICS, while save errors are only logged.
 */
package com.example.flan_rent.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for currency/payment handling.
 * Users can choose which currency mod to use if both are installed.
 */
public class CurrencyConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Configuration file path
    private static final String CONFIG_DIR = "config/flan_rent";
    private static final String CONFIG_FILE = CONFIG_DIR + "/currency_config.json";

    public enum CurrencyPreference {
        NUMISMATICS("numismatics"),
        LIGHTMANS_CURRENCY("lightmanscurrency"),
        AUTO("auto");

        private final String id;

        CurrencyPreference(String id) {
            this.id = id;
        }

        /**
         * Matching ignores case, so "LightmansCurrency" gives LIGHTMANS_CURRENCY. Any string that
         * matches no id, including null, gives AUTO rather than the NUMISMATICS default.
         */
        public static CurrencyPreference fromString(String id) {
            for (CurrencyPreference pref : values()) {
                if (pref.id.equalsIgnoreCase(id)) {
                    return pref;
                }
            }
            return AUTO;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Starting value, which stays in effect when the file is missing, empty, or lacks the key.
     */
    private static CurrencyPreference currencyPreference = CurrencyPreference.NUMISMATICS;

    /**
     * Load currency configuration from file.
     */
    public static void loadConfig() {
        try {
            Path configPath = Paths.get(CONFIG_DIR);
            Files.createDirectories(configPath);

            File configFile = new File(CONFIG_FILE);
            // On first start this writes the current value, NUMISMATICS, and returns before the
            // "Loaded" log line.
            if (!configFile.exists()) {
                // Create default config file
                saveConfig();
                return;
            }

            try (FileReader reader = new FileReader(configFile)) {
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                // Gson returns null for an empty file. In that case, or when the key is absent,
                // the previous value is kept.
                if (json != null && json.has("currency_preference")) {
                    String prefStr = json.get("currency_preference").getAsString();
                    currencyPreference = CurrencyPreference.fromString(prefStr);
                }
            }

            LOGGER.info("[Flan Rent] Loaded currency preference: " + currencyPreference.getId());
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[Flan Rent] Error loading currency config: " + e.getMessage());
            // Malformed JSON or a non-string value raises a runtime exception that lands here, so
            // a broken file silently means NUMISMATICS.
            currencyPreference = CurrencyPreference.NUMISMATICS;
        }
    }

    /**
     * Save currency configuration to file.
     */
    public static void saveConfig() {
        try {
            Path configPath = Paths.get(CONFIG_DIR);
            Files.createDirectories(configPath);

            JsonObject json = new JsonObject();
            json.addProperty("currency_preference", currencyPreference.getId());
            // The note key is informational only; loadConfig reads nothing but
            // currency_preference.
            json.addProperty("note", "Preference: numismatics, lightmanscurrency, or auto");

            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(json, writer);
            }

            LOGGER.info("[Flan Rent] Saved currency preference: " + currencyPreference.getId());
        } catch (IOException e) {
            // A failed write is only logged. The in-memory preference is still the new value, so
            // the file and memory can disagree until the next successful save.
            LOGGER.warn("[Flan Rent] Error saving currency config: " + e.getMessage());
        }
    }

    /**
     * The field is assigned before saving, so the change takes effect for this run even if the
     * write fails.
     */
    public static void setCurrencyPreference(CurrencyPreference preference) {
        currencyPreference = preference;
        saveConfig();
        LOGGER.info("[Flan Rent] Currency preference changed to: " + preference.getId());
    }

    public static CurrencyPreference getCurrencyPreference() {
        return currencyPreference;
    }

    public static String getConfigFilePath() {
        return CONFIG_FILE;
    }
}
