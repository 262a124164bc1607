package com.example.flan_rent;

import com.example.flan_rent.data.CurrencyConfig;
import com.example.flan_rent.data.CurrencyConfig.CurrencyPreference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects which currency mod pays the rent: Create Numismatics or Lightman's Currency.
 * Honours the preference in CurrencyConfig when the preferred mod is installed.
 */
public class CurrencyModCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    // Classes the commands load by reflection; present only when the mod is installed
    private static final String NUMISMATICS_CLASS = "dev.ithundxr.createnumismatics.content.backend.BankSavedData";
    private static final String LIGHTMANS_CLASS = "io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference";

    public enum CurrencyMod {
        CREATE_NUMISMATICS,
        LIGHTMANS_CURRENCY,
        NONE
    }

    private static CurrencyMod loadedCurrencyMod = null; // null = not detected yet

    /**
     * Detect the currency mod to use, once until resetDetection() is called.
     */
    public static CurrencyMod detectCurrencyMod() {
        if (loadedCurrencyMod != null) {
            return loadedCurrencyMod;
        }

        boolean numismatics = isCurrencyModLoaded(CurrencyMod.CREATE_NUMISMATICS);
        boolean lightmans = isCurrencyModLoaded(CurrencyMod.LIGHTMANS_CURRENCY);
        CurrencyPreference preference = CurrencyConfig.getCurrencyPreference();

        if (preference == CurrencyPreference.LIGHTMANS_CURRENCY && lightmans) {
            loadedCurrencyMod = CurrencyMod.LIGHTMANS_CURRENCY;
        } else if (numismatics) {
            loadedCurrencyMod = CurrencyMod.CREATE_NUMISMATICS;
        } else if (lightmans) {
            loadedCurrencyMod = CurrencyMod.LIGHTMANS_CURRENCY;
        } else {
            loadedCurrencyMod = CurrencyMod.NONE;
        }

        LOGGER.info("[Flan Rent] Currency mod in use: " + loadedCurrencyMod.name() + " (preference: " + preference.getId() + ")");
        return loadedCurrencyMod;
    }

    public static CurrencyMod getLoadedCurrencyMod() {
        return detectCurrencyMod();
    }

    /**
     * True when that currency mod is installed (its classes are on the class path).
     */
    public static boolean isCurrencyModLoaded(CurrencyMod mod) {
        String className = switch (mod) {
            case CREATE_NUMISMATICS -> NUMISMATICS_CLASS;
            case LIGHTMANS_CURRENCY -> LIGHTMANS_CLASS;
            case NONE -> null;
        };
        if (className == null) {
            return false;
        }
        try {
            Class.forName(className, false, CurrencyModCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void resetDetection() {
        loadedCurrencyMod = null;
    }
}
