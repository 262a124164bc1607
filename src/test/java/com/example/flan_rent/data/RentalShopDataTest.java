/*
 * Checks when rent falls due on a rented plot. It builds plots whose creation and last collection
 * lie a chosen time before now, and tests one minute either side of the one-day mark. It also
 * checks a vacant plot and one with zero rent.
 */
package com.example.flan_rent.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class RentalShopDataTest {
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private static RentalShopData rented(long createdAgo, long collectedAgo) {
        long now = System.currentTimeMillis();
        RentalShopData shop = new RentalShopData("p", new BlockPos(0, 64, 0), now - createdAgo, 100, 10);
        shop.setRenter(UUID.randomUUID(), "Renter");
        // A negative collectedAgo means never collected and is stored as 0; the first two asserts
        // expect the due check then to count from creation.
        shop.lastRentCollectionDate = collectedAgo < 0 ? 0 : now - collectedAgo;
        return shop;
    }

    @Test
    void rentIsDueADayAfterCreationOrTheLastCollection() {
        assertFalse(rented(DAY_MS - 60_000, -1).isRentDue(), "never collected, created under a day ago");
        assertTrue(rented(DAY_MS + 60_000, -1).isRentDue(), "never collected, created over a day ago");
        assertFalse(rented(3 * DAY_MS, DAY_MS - 60_000).isRentDue(), "collected under a day ago");
        assertTrue(rented(3 * DAY_MS, DAY_MS + 60_000).isRentDue(), "collected over a day ago");

        RentalShopData vacant = rented(3 * DAY_MS, -1);
        vacant.clearRenter();
        assertFalse(vacant.isRentDue(), "no renter");
        RentalShopData free = rented(3 * DAY_MS, -1);
        free.rentCost = 0;
        assertFalse(free.isRentDue(), "no rent");
    }
}
