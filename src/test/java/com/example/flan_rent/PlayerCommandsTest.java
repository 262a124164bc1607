/*
 * Checks the /flanrent player commands by sending console lines through run and reading the reply
 * text, the stored plots and the Spurs balances. ownPlot gives the creator a plot at x+5 in his
 * own claim, priced 100 with rent 10, as the first test asserts, and rent() then claims it for a
 * renter. Each test uses its own hundreds for x, because the server and its plots are shared by
 * all tests. The last test calls the PlayerCommands price parser, which takes at most one coin
 * letter.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.PlayerCommands;
import com.example.flan_rent.data.RentalShopData;

import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /flanrent commands under Create Numismatics, typed on the stand-in server's console. */
class PlayerCommandsTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        // No currency preference is passed, so prices are in Spurs.
        startServer(null);
    }

    /** The renter joins at the plot with the money given and claims it. */
    private static String rent(String renter, int x, int money) {
        // The renter joins at (x+5, 64, x+5), inside the claim that ownPlot made at the same x,
        // and holds exactly the money given when he claims. The joined output is returned.
        return run("join " + renter + " " + (x + 5) + " 64 " + (x + 5), "deposit spurs " + renter + " " + money,
                renter + ": /flanrent claim");
    }

    @Test
    void createMakesAPlotInTheCreatorsOwnClaimPayingThem() {
        // A player-made plot pays its creator, so both the target account and the creator are
        // Maker.
        String out = ownPlot("mine", "Maker", 100);
        assertTrue(out.contains("Successfully created rental plot 'mine'!"), out);
        RentalShopData shop = plot("mine");
        assertEquals(Main.offlineUUID("Maker"), shop.getTargetBankAccountUUID());
        assertEquals(Main.offlineUUID("Maker"), shop.getShopCreatorUUID());
        assertEquals(100, shop.purchasePrice);
        assertEquals(10, shop.rentCost);
    }

    @Test
    void createRefusesOutsideTheCreatorsOwnClaim() {
        run("claim Someone 200 200 215 215", "join Intruder 205 64 205");
        assertTrue(run("Intruder: /flanrent create theirs 100 10").contains("You must own this Flan plot"));
        assertTrue(run("tp Intruder 5000 64 5000", "Intruder: /flanrent create nowhere 100 10").contains("You must be in a Flan plot"));
        assertNull(plot("theirs"));
    }

    @Test
    void infoShowsThePlotThePlayerStandsIn() {
        ownPlot("shown", "Shower", 300);
        // Viewer brings exactly the purchase price of 100, so the claim succeeds and leaves him
        // nothing.
        rent("Viewer", 300, 100);
        String out = run("Viewer: /flanrent info");
        assertTrue(out.contains("[to Viewer] Name: shown") && out.contains("Renter: Viewer"), out);
        assertTrue(out.contains("Rent Cost: 10 Spurs") && out.contains("Behind on Payments: No"), out);
        assertTrue(run("tp Viewer 5000 64 5000", "Viewer: /flanrent info").contains("You are not in a Flan plot"));
    }

    @Test
    void claimPaysThePurchasePriceAndMakesTheRenterCoOwner() {
        ownPlot("bought", "Seller", 400);
        // Buyer pays 100 of his 130 and keeps 30, and Seller receives the 100. A later untrust can
        // report a removal only because the claim added Buyer to a group in the claim.
        String out = rent("Buyer", 400, 130);
        assertTrue(out.contains("Successfully claimed rental plot 'bought'!"), out);
        assertEquals(30, spurs("Buyer"));
        assertEquals(100, spurs("Seller"), "the purchase price goes to the plot's owner");
        assertEquals(Main.offlineUUID("Buyer"), plot("bought").getRenterUUID());
        assertEquals("PURCHASE", plot("bought").transactions.get(0).type);
        assertTrue(run("untrust 405 405 Buyer").contains("Buyer removed from the claim"), "given a group in the claim");
    }

    @Test
    void claimRefusesATakenPlotTheOwnersOwnAndTooLittleMoney() {
        // Each refusal leaves the balance unchanged: Poor is one short at 99, and Second keeps his
        // 100 because First already holds the plot.
        ownPlot("wanted", "Holder", 500);
        assertTrue(run("Holder: /flanrent claim").contains("You cannot claim your own plot"));
        assertTrue(rent("Poor", 500, 99).contains("You don't have enough Spurs! Required: 100, You have: 99"));
        assertEquals(99, spurs("Poor"));
        rent("First", 500, 100);
        assertTrue(rent("Second", 500, 100).contains("already been claimed by First"));
        assertEquals(100, spurs("Second"));
    }

    @Test
    void unclaimLetsOnlyTheRenterLeave() {
        // After the renter leaves, untrust finds him no longer in the claim, so unclaim removed
        // his group, and a second unclaim finds the plot unrented.
        ownPlot("left", "Lessor", 600);
        rent("Leaver", 600, 100);
        assertTrue(run("join Stranger 605 64 605", "Stranger: /flanrent unclaim").contains("You are not the renter of this plot"));
        assertTrue(run("Leaver: /flanrent unclaim").contains("Successfully unclaimed rental plot 'left'!"));
        assertNull(plot("left").renterUUID);
        assertTrue(run("untrust 605 605 Leaver").contains("Leaver was not in that claim"));
        assertTrue(run("Leaver: /flanrent unclaim").contains("This plot is not claimed"));
    }

    @Test
    void myplotsListsThePlotsThePlayerRents() {
        // Landlady owns the plot but rents none, so myplots lists nothing for her.
        ownPlot("rented1", "Landlady", 700);
        rent("Lodger", 700, 100);
        String out = run("Lodger: /flanrent myplots");
        assertTrue(out.contains("• rented1 [RENTING] at (705, 64, 705) {click: /teleport @s 705 64 705}"), out);
        assertTrue(run("Landlady: /flanrent myplots").contains("You have not claimed any rental shops"));
    }

    @Test
    void myrentalsListsThePlotsInThePlayersClaimsRentedOrVacant() {
        // Magnate's second claim at 900 holds a plot no one rents, so myrentals shows both
        // [RENTED] and [VACANT] entries; Occupant rents but owns nothing.
        ownPlot("let", "Magnate", 800);
        rent("Occupant", 800, 100);
        run("claim Magnate 900 900 915 915", "tp Magnate 905 64 905", "Magnate: /flanrent create empty 100 10");
        String out = run("Magnate: /flanrent myrentals");
        assertTrue(out.contains("• let [RENTED] at (805, 64, 805)") && out.contains("• empty [VACANT] at (905, 64, 905)"), out);
        assertTrue(run("Occupant: /flanrent myrentals").contains("You do not own any rental plots"));
    }

    @Test
    void historyListsThePlayersTransactionsNewestFirst() throws Exception {
        // 115 covers the purchase of 100 and one rent of 10. The pause keeps the charge's time
        // after the purchase's, so the order can be checked: the charge must appear, not at the
        // very start, and before the purchase.
        ownPlot("logged", "Keeper", 1000);
        assertTrue(rent("Payer", 1000, 115).contains("Successfully claimed"));
        Thread.sleep(5); // the charge comes a moment after the purchase
        run("/flanrentadmin debug charge logged");
        String out = run("Payer: /flanrent history");
        int charge = out.indexOf("CHARGE | logged | 10 Spurs");
        int purchase = out.indexOf("PURCHASE | logged | 100 Spurs");
        assertTrue(charge > 0 && purchase > charge, out);
        // Keeper received money but paid none, and the history lists none for him.
        assertTrue(run("Keeper: /flanrent history").contains("You have no transaction history!"));
    }

    @Test
    void playerPricesTakePlainNumbersOrOneCoinLetter() throws Exception {
        // Accepted: plain digits, and one letter after a number, in either case (5d = 50000, 2G =
        // 200). Refused: a sign, an unknown letter, an empty string, a bare letter, a currency
        // type other than "coins", two letters, and an amount that overflows a long
        // (99999999999999999 × 100000, going by 1n1c = 100001 in the admin test).
        assertEquals(1000, parse("1000", null));
        assertEquals(50_000, parse("5d", "coins"));
        assertEquals(200, parse("2G", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("-5", null));
        assertThrows(NumberFormatException.class, () -> parse("5x", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("d", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("5d", "emeralds"));
        assertThrows(NumberFormatException.class, () -> parse("1d5g", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("99999999999999999n", "coins"));
    }

    private static long parse(String input, String currencyType) throws Exception {
        return parseCurrencyValue(PlayerCommands.class, input, currencyType);
    }
}
