/*
 * Checks that a renter the owner removes from the claim keeps the rental until the next 30-second
 * check, and only then loses it.
 */
package com.example.flan_rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoOwnerRemovalTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(null);
    }

    @Test
    void aRenterTheOwnerRemovesFromTheClaimIsEvictedAtTheNextCheck() throws Exception {
        rentedPlot("coowned", "Owner", "Renter", 0, 0);
        server.tick(); // the first check sees the renter as a co-owner
        run("untrust 5 5 Renter");
        server.tick();
        assertEquals("Renter", plot("coowned").renterName, "checked every 30 s only");

        // Waiting half a second past 30 s lets the next tick run the check again.
        Thread.sleep(30_500);
        server.tick();
        assertNull(plot("coowned").renterUUID);
    }
}
