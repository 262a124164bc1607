/*
 * Builds every case in start() and then runs one tick, so most tests only read what that tick did;
 * the deleted-claim test runs ticks of its own.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentalShopDataManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the server's ticks do by themselves. The listeners check from the first tick, then every 30 or 60 s:
 * everything is made ready before the first tick of this JVM.
 */
class RentCollectionTickTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(null);
        // Payer holds 10 beyond the purchase, and Short holds nothing. Retrier is given a rented
        // plot ("retry") and then buys "unpaid" with 100 more. Two console charges fail and queue
        // one payment for each plot. The 10 he then deposits covers only one, which the tick pays
        // to "retry", leaving the "unpaid" one queued.
        rentedPlot("paying", "PayOwner", "Payer", 100, 10);
        rentedPlot("short", "ShortOwner", "Short", 200, 0);
        rentedPlot("retry", "RetryOwner", "Retrier", 300, 0);
        // Shifting the creation date back by a day and a minute makes rent due for these two plots
        // at the tick.
        plot("paying").createdDate -= DAY_MS + 60_000;
        plot("short").createdDate -= DAY_MS + 60_000;
        ownPlot("unpaid", "UnpaidOwner", 500);
        run("tp Retrier 505 64 505", "deposit spurs Retrier 100", "Retrier: /flanrent claim");
        run("/flanrentadmin debug charge retry", "/flanrentadmin debug charge unpaid", "deposit spurs Retrier 10");
        server.tick();
    }

    @Test
    void dueRentIsCollectedOnTheTick() {
        // Payer's spare 10 pays the rent, so the owner has 100 + 10. The charge is the second
        // transaction, after the purchase.
        assertEquals(0, spurs("Payer"));
        assertEquals(110, spurs("PayOwner"));
        assertEquals("CHARGE", plot("paying").transactions.get(1).type);
        assertFalse(plot("paying").isRentDue());
    }

    @Test
    void aRenterWhoCannotPayMissesARentAndOwesAPendingPayment() {
        assertEquals(1, plot("short").missedRents);
        assertEquals("Short", plot("short").renterName);
        assertEquals(10, AdminCommands.getPendingPayments(Main.offlineUUID("Short")).get(0).amount);
        assertTrue(plot("short").isRentDue(), "the due date does not move on");
    }

    @Test
    void pendingPaymentsAreRetriedOnTheTickAndWhatIsPaidIsSaved() {
        assertEquals(0, spurs("Retrier"));
        assertEquals(110, spurs("RetryOwner"));
        assertEquals("unpaid", AdminCommands.getPendingPayments(Main.offlineUUID("Retrier")).get(0).plotName);
        assertEquals(1, AdminCommands.getPendingPayments(Main.offlineUUID("Retrier")).size());
        assertEquals(0, plot("retry").missedRents);
        // Reading the file back shows the cleared miss was written to disk, though Retrier still
        // owes a payment.
        assertEquals(0, RentalShopDataManager.loadShops().get("retry").missedRents, "saved though a payment is still pending");
    }

    @Test
    void aPlotWhoseClaimIsDeletedIsRemoved() throws Exception {
        run("claim Owner 400 400 415 415", "join Owner 405 64 405", "Owner: /flanrent create doomed 100 10");
        assertNotNull(plot("doomed"));
        run("abandon 405 405");
        server.tick();
        server.tick();
        assertNull(plot("doomed"));
        // The plot is gone both from memory and from the saved rental_shops.json.
        assertFalse(Files.readString(Paths.get("flan_rent_data/rental_shops.json")).contains("doomed"));
    }
}
