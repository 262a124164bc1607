/*
 * Checks the /flanrentadmin commands by sending console lines through run and reading back the
 * reply text and the plot records that plot() returns. A line that starts with a player's name and
 * a colon is typed by that player, as the "[to Admin]" and "[to Guest]" replies show, while a bare
 * command runs as the server. Every test shares the one server started in start(), so each test
 * uses its own plot names and its own claim, placed at a different multiple of 100, because JUnit
 * does not fix the order of tests. The last test calls the AdminCommands price parser through
 * parseCurrencyValue.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopData;

import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /flanrentadmin commands under Create Numismatics, typed on the stand-in server's console. */
class AdminCommandsTest extends ServerTestBase {

    /**
     * Admin is made an operator so the admin commands reach him, and Guest stays a plain player
     * for the permission test; both join at the origin, outside every test claim.
     */
    @BeforeAll
    static void start() throws Exception {
        // No currency preference is passed, and the replies in Spurs throughout show that Create
        // Numismatics handles the money.
        startServer(null);
        run("join Admin 0 64 0", "op Admin", "join Guest 0 64 0");
    }

    /** A claim of owner's at x..x+15 with an admin-made plot of that name at x+5, 64, x+5. */
    private static String adminPlot(String name, String owner, int x) {
        // The claim spans x to x+15 on both axes, and Admin stands at (x+5, 64, x+5) inside it to
        // create the plot for 100 with rent 10. For example, x = 700 puts the plot at 705, 64,
        // 705, which the list test expects. The joined output of all three lines is returned.
        return run("claim " + owner + " " + x + " " + x + " " + (x + 15) + " " + (x + 15),
                "tp Admin " + (x + 5) + " 64 " + (x + 5), "Admin: /flanrentadmin create " + name + " 100 10");
    }

    @Test
    void createMakesAnAdminPlotAtTheAdminsPosition() {
        // The plot takes the admin's exact block, including y = 70, not a corner of the claim.
        String out = run("claim Owner 100 100 115 115", "tp Admin 105 70 106", "Admin: /flanrentadmin create a1 250 25");

        assertTrue(out.contains("Successfully created rental plot 'a1'"), out);
        RentalShopData shop = plot("a1");
        assertEquals(new net.minecraft.core.BlockPos(105, 70, 106), shop.getPosition());
        assertEquals(250, shop.purchasePrice);
        assertEquals(25, shop.rentCost);
        assertTrue(shop.isAdminClaimed);
    }

    @Test
    void createRefusesWhatItMustNot() {
        adminPlot("taken", "Owner", 200);
        // The refusals are tried in turn: outside any claim, a name that is already used (in a
        // fresh claim at 300), a second rental plot in the claim that already holds "taken" (210
        // lies inside 200..215), a price that is not a number, and the console, which is not a
        // player.
        assertTrue(run("tp Admin 5000 64 5000", "Admin: /flanrentadmin create r1 100 10")
                .contains("must be used in an existing Flan plot"));
        assertTrue(run("claim Owner 300 300 315 315", "tp Admin 305 64 305", "Admin: /flanrentadmin create taken 100 10")
                .contains("A plot with the name 'taken' already exists"));
        assertTrue(run("tp Admin 210 64 210", "Admin: /flanrentadmin create r2 100 10")
                .contains("This Flan plot already has a rental plot"));
        assertTrue(run("tp Admin 305 64 305", "Admin: /flanrentadmin create r3 abc 10").contains("Invalid price format"));
        assertTrue(run("/flanrentadmin create r4 100 10").contains("can only be run by a player"));
        // No other plot in this class has a name starting with "r", so any such key could only
        // come from a refused create.
        assertFalse(AdminCommands.rentalShops.keySet().stream().anyMatch(name -> name.startsWith("r")));
    }

    @Test
    void onlyOperatorsMayUseAdminCommands() {
        // Guest is not an operator, so the command is hidden from him entirely, while the console
        // answers as "Server".
        assertTrue(run("Guest: /flanrentadmin list").contains("[to Guest] Unknown or incomplete command"));
        assertTrue(run("Admin: /flanrentadmin list").contains("[to Admin] [Flan Rent Admin]"));
        assertTrue(run("/flanrentadmin list").contains("[to Server] [Flan Rent Admin]"));
    }

    @Test
    void removeDeletesThePlot() {
        adminPlot("gone", "Owner", 400);
        assertTrue(run("Admin: /flanrentadmin remove gone").contains("Successfully removed rental plot 'gone'"));
        assertNull(plot("gone"));
        // A second remove of the same name finds nothing, which shows the first one dropped the
        // record.
        assertTrue(run("Admin: /flanrentadmin remove gone").contains("No shop found with the name 'gone'"));
    }

    @Test
    void setpriceChangesBothPrices() {
        adminPlot("priced", "Owner", 500);
        String out = run("Admin: /flanrentadmin setprice priced 300 30");
        assertTrue(out.contains("Purchase Price: 300 Spurs") && out.contains("Rent Cost: 30 Spurs"), out);
        assertEquals(300, plot("priced").purchasePrice);
        assertEquals(30, plot("priced").rentCost);
    }

    @Test
    void infoShowsThePlotStoodInOrNamedWithItsRentStatus() {
        // With 0 as the last argument the renter cannot pay, so the console charge below records
        // one missed rent, shown later as "Behind on Payments: Yes - 1".
        rentedPlot("inf", "InfoOwner", "InfoRenter", 600, 0);
        run("/flanrentadmin debug charge inf");
        // 601, 64, 601 lies inside the claim at 600..615, so info with no name picks the plot from
        // Admin's position. The owner is shown by UUID and the renter by name.
        String standing = run("tp Admin 601 64 601", "Admin: /flanrentadmin info");
        assertTrue(standing.contains("Name: inf") && standing.contains("Type: Player-Owned"), standing);
        assertTrue(standing.contains("Location: 605, 64, 605"), standing);
        assertTrue(standing.contains("Owner: " + Main.offlineUUID("InfoOwner")), standing);
        assertTrue(standing.contains("Renter: InfoRenter") && standing.contains("Purchase Price: 100 Spurs"), standing);
        assertTrue(standing.contains("Next Due Date: ") && standing.contains("Behind on Payments: Yes - 1 missed rent(s)"), standing);

        // From outside any claim, the plot is found by name; "Last Payment: Never" holds because
        // the only charge failed.
        String named = run("tp Admin 5000 64 5000", "Admin: /flanrentadmin info inf");
        assertTrue(named.contains("Name: inf") && named.contains("Last Payment: Never"), named);
        // Admin is still at 5000, 5000, so a bare info has neither a name nor a plot to use.
        assertTrue(run("Admin: /flanrentadmin info").contains("You are not in a Flan plot"));
    }

    @Test
    void listGivesEachPlotWithATeleportClick() {
        adminPlot("listed", "Owner", 700);
        // Each entry carries a click that teleports to the plot's position.
        assertTrue(run("Admin: /flanrentadmin list").contains("• listed at (705, 64, 705) {click: /teleport @s 705 64 705}"));
    }

    @Test
    void claimasadminMakesThePlotAMoneySink() {
        rentedPlot("sink", "SinkOwner", "SinkRenter", 800, 0);
        assertTrue(run("Admin: /flanrentadmin claimasadmin sink").contains("Marked plot 'sink' as admin-claimed"));
        assertTrue(plot("sink").isAdminClaimed);
        // Marking the plot as admin-claimed also clears the target account, so the rent it
        // collects goes to no one.
        assertNull(plot("sink").getTargetBankAccountUUID());
    }

    @Test
    void debugBankFindsOnlineUuidAndOfflinePlayers() {
        // One balance of 42 is looked up three ways: by the online player's name, by his offline
        // UUID, and by name after he leaves, which the reply marks "(offline)". A name that never
        // joined is reported as not found.
        run("join Saver 0 64 0", "deposit spurs Saver 42");
        assertTrue(run("Admin: /flanrentadmin debug bank Saver").contains("Bank Balance: 42 Spurs"));
        assertTrue(run("Admin: /flanrentadmin debug bank " + Main.offlineUUID("Saver")).contains("Bank Balance: 42 Spurs"));
        String offline = run("leave Saver", "Admin: /flanrentadmin debug bank Saver");
        assertTrue(offline.contains("Player: Saver (offline)") && offline.contains("Bank Balance: 42 Spurs"), offline);
        assertTrue(run("Admin: /flanrentadmin debug bank NeverJoined").contains("Player 'NeverJoined' not found"));
    }

    @Test
    void debugChargeMovesOneRentFromRenterToTarget() {
        // The tenant holds 15 against a rent of 10. The first charge leaves 5, and the landlord
        // ends with 110 (the purchase price of 100 plus 10 rent). The second charge finds 5 < 10,
        // so it leaves the balance alone, counts one missed rent and queues a payment of 10.
        rentedPlot("charged", "Landlord", "Tenant", 900, 0);
        run("deposit spurs Tenant 15");

        assertTrue(run("Admin: /flanrentadmin debug charge charged").contains("Successfully charged 10 Spurs rent from Tenant"));
        assertEquals(5, spurs("Tenant"));
        assertEquals(110, spurs("Landlord"), "the purchase price and the rent");
        assertEquals("CHARGE", plot("charged").transactions.get(plot("charged").transactions.size() - 1).type);

        assertTrue(run("Admin: /flanrentadmin debug charge charged").contains("Queued as missed payment #1"));
        assertEquals(5, spurs("Tenant"));
        assertEquals(1, plot("charged").missedRents);
        assertEquals(10, AdminCommands.getPendingPayments(Main.offlineUUID("Tenant")).get(0).amount);
    }

    @Test
    void debugChargeRefusesPlotsWithNoRenterRentOrTarget() {
        // Each plot lacks one thing a charge needs: a renter, a rent above zero (setprice sets the
        // rent to 0), or a target account (claimasadmin clears it).
        adminPlot("vacant", "Owner", 1000);
        assertTrue(run("Admin: /flanrentadmin debug charge vacant").contains("has no renter"));
        rentedPlot("norent", "NoRentOwner", "NoRentRenter", 1100, 0);
        run("Admin: /flanrentadmin setprice norent 100 0");
        assertTrue(run("Admin: /flanrentadmin debug charge norent").contains("has no rent cost configured"));
        rentedPlot("notarget", "NoTargetOwner", "NoTargetRenter", 1200, 0);
        run("Admin: /flanrentadmin claimasadmin notarget");
        assertTrue(run("Admin: /flanrentadmin debug charge notarget").contains("has no target bank account configured"));
    }

    @Test
    void checkpaymentsListsARentersQueuedPayments() {
        rentedPlot("owed", "OwedOwner", "Debtor", 1300, 0);
        // Two failed charges queue two payments of 10, numbered from 1, so the second is "[2]" and
        // the total is 20.
        run("Admin: /flanrentadmin debug charge owed", "Admin: /flanrentadmin debug charge owed");
        String out = run("Admin: /flanrentadmin checkpayments Debtor");
        assertTrue(out.contains("Pending Payments for Debtor (2 payments)"), out);
        assertTrue(out.contains("[2] Plot: owed - Amount: 10 Spurs") && out.contains("Total pending: 20 Spurs"), out);
        assertTrue(run("Admin: /flanrentadmin checkpayments Guest").contains("No pending payments found for player: Guest"));
    }

    @Test
    void settargetSendsTheRentToAnOnlinePlayersBank() {
        // settarget accepts only an online player. It stores that player's UUID and clears the
        // admin-claimed flag, so the rent now goes to that player.
        adminPlot("targeted", "Owner", 1400);
        run("join Collector 0 64 0");
        assertTrue(run("Admin: /flanrentadmin settarget targeted Collector").contains("Rent collected from renters will now go to Collector"));
        assertEquals(Main.offlineUUID("Collector"), plot("targeted").getTargetBankAccountUUID());
        assertFalse(plot("targeted").isAdminClaimed);
        assertTrue(run("Admin: /flanrentadmin settarget targeted Offline").contains("not found or is not online"));
    }

    @Test
    void adminPricesTakePlainSpursOrCombinedCoinLetters() throws Exception {
        // Plain digits pass with no currency type. With "coins", letters add up; going by 5d =
        // 50000 and 2g = 200 elsewhere, "1d5e2g" is 10000 + 5000 + 200 = 15200. Refused: letters
        // with no currency type, an unknown letter, an empty string, a sign, a bare number under
        // "coins", and digits left over after the last letter.
        assertEquals(500, parse("500", null));
        assertEquals(15_200, parse("1d5e2g", "coins"));
        assertEquals(100_001, parse("1n1c", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("5d", null));
        assertThrows(NumberFormatException.class, () -> parse("5x", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("-5d", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("5", "coins"));
        assertThrows(NumberFormatException.class, () -> parse("5d3", "coins"));
    }

    /**
     * The currency type is passed as given, so null stands for no type argument.
     */
    private static long parse(String input, String currencyType) throws Exception {
        return parseCurrencyValue(AdminCommands.class, input, currencyType);
    }
}
