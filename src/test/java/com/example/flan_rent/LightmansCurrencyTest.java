/*
 * Runs the server with Lightman's Currency as the saved preference and checks the currency
 * commands, prices written with coin letters, and rent moving between Lightman's player banks.
 * bank() and coins() read balances straight from PlayerBankReference, so assertions do not depend
 * on command output. The preference test switches to Create Numismatics and back, so the other
 * tests, which share the server, still see Lightman's.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.data.CurrencyConfig.CurrencyPreference;

import io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The currency commands, and the money commands once Lightman's Currency is the saved preference. */
class LightmansCurrencyTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        // Passing the preference saves it before the server starts, so the first detection already
        // chooses Lightman's.
        startServer(CurrencyPreference.LIGHTMANS_CURRENCY);
        run("join Admin 0 64 0", "op Admin");
    }

    private static PlayerBankReference bank(String player) {
        // Banks are keyed by the offline UUID, matching the UUIDs that the player names map to.
        return PlayerBankReference.of(Main.offlineUUID(player));
    }

    private static long coins(String player) {
        // Adds the core value of every stored coin across all chains; going by the tests, 1g
        // counts as 100.
        return bank(player).get().getStoredMoney().allValues().stream()
                .mapToLong(MoneyValue::getCoreValue).sum();
    }

    @Test
    void currencyInUseFollowsTheSavedPreference() {
        String out = run("Admin: /flanrentadmin currency");
        assertTrue(out.contains("Loaded Mod: LIGHTMANS_CURRENCY"), out);
        assertTrue(out.contains("Current Preference: lightmanscurrency"), out);
        assertTrue(out.contains("Config File: config/flan_rent/currency_config.json"), out);
    }

    @Test
    void currencySetSavesThePreferenceAndReloadDetectsAgain() throws Exception {
        // The set command writes the new id to the config file, but
        // CurrencyModCompat.detectCurrencyMod keeps its cached choice until resetDetection, so the
        // mod in use changes only at reload. With both mods installed and the preference no longer
        // Lightman's, detection falls to CREATE_NUMISMATICS.
        assertTrue(run("Admin: /flanrentadmin currency set numismatics").contains("Set currency preference to: numismatics"));
        assertTrue(Files.readString(Paths.get("config/flan_rent/currency_config.json")).contains("\"numismatics\""));
        assertTrue(run("Admin: /flanrentadmin currency").contains("Loaded Mod: LIGHTMANS_CURRENCY"), "detected once until reload");
        assertTrue(run("Admin: /flanrentadmin currency reload").contains("Now using: CREATE_NUMISMATICS"));

        // Restores Lightman's for the other tests in this class.
        run("Admin: /flanrentadmin currency set lightmanscurrency");
        assertTrue(run("Admin: /flanrentadmin currency reload").contains("Now using: LIGHTMANS_CURRENCY"));
    }

    @Test
    void debugBankShowsTheCoinBalanceInCoinLetters() {
        // 10500 is shown as 1d5g, which is 10000 + 5 × 100.
        run("deposit coins Rich 10500");
        assertTrue(run("Admin: /flanrentadmin debug bank " + Main.offlineUUID("Rich")).contains("Coin Balance: 1d5g"));
    }

    @Test
    void playerCreateNeedsACurrencyTypeAndTakesCoinLetters() {
        run("claim Coiner 100 100 115 115", "join Coiner 105 64 105");
        // Under Lightman's the currency type is required and must be "coins". The stored prices
        // are 5d = 50000 and 2g = 200, the stored coin type is the gold coin, and info writes the
        // price back as letters.
        assertTrue(run("Coiner: /flanrent create c0 5d 2g").contains("Currency type is required when using Lightman's Currency"));
        assertTrue(run("Coiner: /flanrent create c0 5d 2g gems").contains("Invalid currency type"));
        assertTrue(run("Coiner: /flanrent create c1 5d 2g coins").contains("Successfully created rental plot 'c1'!"));
        assertEquals(50_000, plot("c1").purchasePrice);
        assertEquals(200, plot("c1").rentCost);
        assertEquals("lightmanscurrency:gold_coin", plot("c1").lightmansCoinType);
        assertTrue(run("Coiner: /flanrent info").contains("Purchase Price: 5d"));
    }

    @Test
    void adminCreateAndDebugChargeGoThroughLightmansBanks() {
        // Owner's claim spans 200..215 and both Admin and Tenant stand inside it; Payee becomes
        // the rent target. After the claim, Tenant holds 150 coins against a rent of 1g = 100. The
        // first charge leaves 50 and gives Payee 100; the second finds 50 < 100, queues it, and
        // leaves Tenant's balance alone.
        run("claim Owner 200 200 215 215", "tp Admin 205 64 205", "join Tenant 205 64 205", "join Payee 0 64 0");
        assertTrue(run("Admin: /flanrentadmin create coinplot 1d5e2g 1g").contains("Purchase Price: 1d5e2g"));
        assertEquals(15_200, plot("coinplot").purchasePrice);
        run("deposit spurs Tenant 15200", "Tenant: /flanrent claim", "Admin: /flanrentadmin settarget coinplot Payee",
                "deposit coins Tenant 150");

        assertTrue(run("Admin: /flanrentadmin debug charge coinplot").contains("Successfully charged 1g rent from Tenant"));
        assertEquals(50, coins("Tenant"));
        assertEquals(100, coins("Payee"));
        assertTrue(run("Admin: /flanrentadmin debug charge coinplot").contains("Queued as missed payment #1"));
        assertEquals(50, coins("Tenant"));
    }

    /**
     * Counts only the coins whose chain is "emerald".
     */
    private static long emeralds(String player) {
        return bank(player).get().getStoredMoney().allValues().stream()
                .filter(value -> ((CoinValue) value).getChain().equals("emerald")).mapToLong(MoneyValue::getCoreValue).sum();
    }

    @Test
    void rentIsTakenInCoinsBeforeEmeraldsAndAFailedRefundIsReported() {
        run("claim Owner 300 300 315 315", "tp Admin 305 64 305", "Admin: /flanrentadmin create gemplot 1c 1g",
                "join Gem 305 64 305", "deposit spurs Gem 1", "Gem: /flanrent claim", "join Jeweller 0 64 0",
                "Admin: /flanrentadmin settarget gemplot Jeweller");
        // Gem now holds 500 on the emerald chain alongside the 100 coins deposited next. The rent
        // of 1g is taken from the coins, leaving the emeralds at 500, so coins() also reads 500
        // (500 emeralds + 100 − 100).
        bank("Gem").get().depositMoney(CoinValue.fromNumber("emerald", 500));
        run("deposit coins Gem 100");

        assertTrue(run("Admin: /flanrentadmin debug charge gemplot").contains("Successfully charged 1g rent from Gem"));
        assertEquals(500, emeralds("Gem"));
        assertEquals(500, coins("Gem"));
        assertEquals(100, coins("Jeweller"));

        // a target holding emeralds only takes no coins, and the renter is left with emeralds only
        run("join Hoarder 0 64 0", "Admin: /flanrentadmin settarget gemplot Hoarder", "deposit coins Gem 100");
        bank("Hoarder").get().depositMoney(CoinValue.fromNumber("emerald", 1));
        String out = run("Admin: /flanrentadmin debug charge gemplot");
        assertTrue(out.contains("Refund failed: Gem was not given back 1g"), out);
    }
}
