/*
 * Checks what survives a restart and what happens when the server starts, by running "stop" and
 * "start" through run on the shared server. restartADayLater shifts a plot's dates back so that
 * its rent is due at the next start. A plain restart leaves the dates alone, so only a plot whose
 * due date has not moved on is charged again. Each test keeps to its own claim and player names.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.RentTransaction;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Persistence, rent charged when the server starts, and pending payments paid on login. */
class RentOnServerStartTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(null);
        run("join Admin 0 64 0", "op Admin");
    }

    /** Stops and starts the server as if the plot's rent had fallen due (a day and a bit) while it was down. */
    private static String restartADayLater(String name) {
        // The dates move back by a day and a minute. A last-collection date of 0 is left
        // unchanged, and only a collection that has already happened is shifted.
        plot(name).createdDate -= DAY_MS + 60_000;
        if (plot(name).lastRentCollectionDate != 0) {
            plot(name).lastRentCollectionDate -= DAY_MS + 60_000;
        }
        return run("stop", "start");
    }

    private static RentTransaction lastTransaction(String name) {
        List<RentTransaction> transactions = plot(name).transactions;
        return transactions.get(transactions.size() - 1);
    }

    @Test
    void plotsAndPendingPaymentsSurviveARestart() throws Exception {
        // The failed charge gives one missed rent and a queued payment. Emptying both in-memory
        // maps before starting shows that the renter, the miss and the payment come back from the
        // saved files.
        rentedPlot("kept", "KeptOwner", "KeptRenter", 100, 0);
        run("Admin: /flanrentadmin debug charge kept");
        String stopped = run("stop");
        assertTrue(stopped.contains("Server stopped"), stopped);
        assertTrue(Files.readString(Paths.get("flan_rent_data/rental_shops.json")).contains("\"name\": \"kept\""));
        assertTrue(Files.readString(Paths.get("flan_rent_data/pending_payments.json")).contains("\"plotName\": \"kept\""));

        AdminCommands.rentalShops.clear();
        AdminCommands.pendingPayments.clear();
        run("start");
        assertEquals("KeptRenter", plot("kept").renterName);
        assertEquals(1, plot("kept").missedRents);
        assertEquals(10, AdminCommands.getPendingPayments(Main.offlineUUID("KeptRenter")).get(0).amount);
    }

    @Test
    void overdueRentIsChargedWhenTheServerStarts() {
        // DueRenter holds 25: the rent of 10 leaves 15, and the owner gets 100 + 10. The
        // collection date moves to the present, so a restart without shifting charges nothing.
        rentedPlot("due", "DueOwner", "DueRenter", 200, 25);
        long before = System.currentTimeMillis();
        restartADayLater("due");

        assertEquals(15, spurs("DueRenter"));
        assertEquals(110, spurs("DueOwner"), "the purchase price and the rent");
        assertEquals("CHARGE", lastTransaction("due").type);
        assertEquals(10, lastTransaction("due").amount);
        assertTrue(plot("due").lastRentCollectionDate >= before, "the due date moves on");
        run("stop", "start");
        assertEquals(15, spurs("DueRenter"), "charged once a day only");
    }

    @Test
    void adminClaimedPlotSinksTheRentUntilATargetIsSet() {
        // SinkRenter's 120 pays the purchase of 100 and, at the first restart, the rent of 10,
        // while Owner gets nothing from the admin plot. Once Receiver is the target, the next rent
        // of 10 goes to him.
        run("claim Owner 300 300 315 315", "tp Admin 305 64 305", "Admin: /flanrentadmin create sinkplot 100 10",
                "join SinkRenter 305 64 305", "deposit spurs SinkRenter 120", "SinkRenter: /flanrent claim");
        restartADayLater("sinkplot");
        assertEquals(10, spurs("SinkRenter"));
        assertEquals(0, spurs("Owner"));
        assertEquals("CHARGE", lastTransaction("sinkplot").type);

        run("join Receiver 0 64 0", "Admin: /flanrentadmin settarget sinkplot Receiver");
        restartADayLater("sinkplot");
        assertEquals(0, spurs("SinkRenter"));
        assertEquals(10, spurs("Receiver"));
    }

    @Test
    void aMissedRentIsQueuedAndTheNextChargeIsDoubleRent() {
        // The first restart finds no money, counts a miss and queues 10. A missed rent does not
        // move the due date, so a plain restart charges again: 20, which is the rent plus the
        // queued miss. The owner ends with 100 + 20, and the queue and the miss count are cleared.
        rentedPlot("double", "DoubleOwner", "DoubleRenter", 400, 0);
        restartADayLater("double");
        assertEquals(1, plot("double").missedRents);
        assertEquals(10, AdminCommands.getPendingPayments(Main.offlineUUID("DoubleRenter")).get(0).amount);

        run("deposit spurs DoubleRenter 20", "stop", "start");
        assertEquals(0, spurs("DoubleRenter"));
        assertEquals(120, spurs("DoubleOwner"));
        assertEquals(20, lastTransaction("double").amount);
        assertEquals(0, plot("double").missedRents);
        assertTrue(AdminCommands.getPendingPayments(Main.offlineUUID("DoubleRenter")).isEmpty(), "the double rent paid the queued miss");
    }

    @Test
    void theSecondMissedRentEvictsTheRenter() {
        // The first miss keeps the renter. A plain restart charges the still-due rent, and this
        // second miss evicts him, resets the count and removes him from the claim.
        rentedPlot("evict", "EvictOwner", "EvictRenter", 500, 0);
        restartADayLater("evict");
        assertEquals("EvictRenter", plot("evict").renterName);

        run("stop", "start");
        assertNull(plot("evict").renterUUID);
        assertEquals(0, plot("evict").missedRents);
        assertTrue(run("untrust 505 505 EvictRenter").contains("EvictRenter was not in that claim"), "removed from the claim");
    }

    @Test
    void pendingPaymentIsPaidWhenTheRenterLogsIn() {
        // The queued 10 is paid on login from the 10 deposited while he was away, so the owner
        // ends with 110 and the miss is cleared.
        rentedPlot("login", "LoginOwner", "LoginRenter", 600, 0);
        run("Admin: /flanrentadmin debug charge login", "leave LoginRenter", "deposit spurs LoginRenter 10", "join LoginRenter 0 64 0");

        assertEquals(0, spurs("LoginRenter"));
        assertEquals(110, spurs("LoginOwner"));
        assertTrue(AdminCommands.getPendingPayments(Main.offlineUUID("LoginRenter")).isEmpty());
        assertEquals(0, plot("login").missedRents);
    }

    @Test
    void pendingPaymentIsKeptWhileThePlotHasNoTargetAndDroppedOnceThePlotIsGone() {
        // The admin plot has no target, so the payment stays queued at login and the 10 stays with
        // Drifter. Once the plot is removed, the next login drops the payment without taking any
        // money.
        run("claim Owner 700 700 715 715", "tp Admin 705 64 705", "Admin: /flanrentadmin create untargeted 100 10",
                "join Drifter 705 64 705", "deposit spurs Drifter 100", "Drifter: /flanrent claim");
        restartADayLater("untargeted");
        run("leave Drifter", "deposit spurs Drifter 10", "join Drifter 0 64 0");
        assertEquals(10, spurs("Drifter"));
        assertEquals(1, AdminCommands.getPendingPayments(Main.offlineUUID("Drifter")).size());

        run("Admin: /flanrentadmin remove untargeted", "leave Drifter", "join Drifter 0 64 0");
        assertEquals(10, spurs("Drifter"));
        assertTrue(AdminCommands.getPendingPayments(Main.offlineUUID("Drifter")).isEmpty());
    }
}
