/*
 * Registers the /flanrentadmin operator command tree and implements each subcommand against two
 * shared static maps: rental shops keyed by name, and queued rent payments keyed by player UUID
 * string. Commands read or change those maps and then call saveData, which hands copies to the two
 * data managers; loadData refills the same map objects in place. Bank balances, withdrawals and
 * deposits go through whichever currency mod CurrencyModCompat reports as loaded, and every call
 * into those mods is made by reflection. Claim lookups use the Flan ClaimStorage of the command's
 * level, and every handler returns 1 on success or 0 after a failure message.
 */
package com.example.flan_rent.commands;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.CurrencyModCompat.CurrencyMod;
import com.example.flan_rent.data.CurrencyConfig;
import com.example.flan_rent.data.PendingPaymentData.PendingPaymentEntry;
import com.example.flan_rent.data.PendingPaymentDataManager;
import com.example.flan_rent.data.RentalShopData;
import com.example.flan_rent.data.RentalShopDataManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static state and static helpers; no instance is ever created, and every command
 * handler shares the two maps below.
 */
public class AdminCommands {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("flan_rent");

    /**
     * Live registry of rental shops keyed by the name given at creation. Keys are plain
     * case-sensitive strings, so "Shop" and "shop" are different plots. Handlers change
     * RentalShopData objects in place, so a change is visible through the map at once, but it
     * reaches disk only when saveData runs.
     */
    public static final Map<String, RentalShopData> rentalShops = new HashMap<>();
    /**
     * Queued unpaid rent, keyed by the renter's UUID.toString(). Each value is a list that may
     * hold several entries for the same plot. addPendingPayment appends to it, and
     * removePendingPayment drops a key as soon as its list becomes empty.
     */
    public static final Map<String, List<PendingPaymentEntry>> pendingPayments = new HashMap<>();

    /**
     * Builds the whole tree with Brigadier. The requires predicate sits on the root literal, so a
     * source below gamemaster permission can run none of the subcommands. Every argument is
     * StringArgumentType.word(), a single unquoted token, so shop names, player names and prices
     * cannot contain spaces. The info and currency literals can be run bare as well as with
     * further arguments; bare info falls back to the claim the calling player stands in.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("flanrentadmin")
                        // Require operator level 2 (game master)
                        .requires(cs -> cs.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        // Create rental plot
                        .then(Commands.literal("create")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .then(Commands.argument("purchasePrice", StringArgumentType.word())
                                                .then(Commands.argument("rentCost", StringArgumentType.word())
                                                        .executes(AdminCommands::executeCreate)))))
                        // Remove rental plot
                        .then(Commands.literal("remove")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(AdminCommands::executeRemove)))
                        // Set prices on an existing rental plot by name
                        .then(Commands.literal("setprice")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .then(Commands.argument("purchasePrice", StringArgumentType.word())
                                                .then(Commands.argument("rentCost", StringArgumentType.word())
                                                        .executes(AdminCommands::executeSetPrice)))))
                        // Info about current shop and rent payment status
                        .then(Commands.literal("info")
                                .executes(AdminCommands::executeInfo)
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(AdminCommands::executeInfo)))
                        // List all shops
                        .then(Commands.literal("list")
                                .executes(AdminCommands::executeList))
                        // Mark a rental plot as admin-claimed by name
                        .then(Commands.literal("claimasadmin")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(AdminCommands::executeClaimAsAdmin)))
                        // Debug commands
                        .then(Commands.literal("debug")
                                .then(Commands.literal("bank")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(AdminCommands::executeDebugBank)))
                                .then(Commands.literal("charge")
                                        .then(Commands.argument("plot", StringArgumentType.word())
                                                .executes(AdminCommands::executeDebugCharge))))
                        // Check pending payments for a player
                        .then(Commands.literal("checkpayments")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .executes(AdminCommands::executeCheckPayments)))
                        // Set rent target account
                        .then(Commands.literal("settarget")
                                .then(Commands.argument("shopName", StringArgumentType.word())
                                        .then(Commands.argument("playerName", StringArgumentType.word())
                                                .executes(AdminCommands::executeSetTarget))))
                        // Currency mod configuration
                        .then(Commands.literal("currency")
                                .executes(AdminCommands::executeCurrencyInfo)
                                .then(Commands.literal("set")
                                        .then(Commands.argument("system", StringArgumentType.word())
                                                .executes(AdminCommands::executeSetCurrency)))
                                .then(Commands.literal("reload")
                                        .executes(AdminCommands::executeReloadCurrency)))
        );
    }

    /**
     * Clears and refills the existing map objects instead of assigning new ones, because both
     * fields are final and are used by reference throughout the class. Anything in memory that was
     * not saved before this call is discarded. Shops load without the level argument, while
     * pending payments are loaded through it.
     */
    public static void loadData(ServerLevel serverLevel) {
        rentalShops.clear();
        rentalShops.putAll(RentalShopDataManager.loadShops());
        pendingPayments.clear();
        pendingPayments.putAll(PendingPaymentDataManager.loadPendingPayments(serverLevel));
    }

    /**
     * Passes new HashMap copies of each map to the managers. The copies are shallow: the
     * RentalShopData objects and the payment lists are the same instances as in the live maps.
     * Every command that changes a shop or a payment calls this afterwards, so the files follow
     * memory.
     */
    public static void saveData(ServerLevel serverLevel) {
        RentalShopDataManager.saveShops(new HashMap<>(rentalShops), serverLevel);
        PendingPaymentDataManager.savePendingPayments(new HashMap<>(pendingPayments), serverLevel);
    }

    /**
     * Parse a price string with optional denomination suffixes.
     * For Lightman's Currency: "5d" = 50,000 (5 diamonds), "1g" = 100 (1 gold), "1d5g" = 10,500
     * For Numismatics: "500" = 500 spurs (plain number only)
     * 
     * Coin values:
     * - 'c' = 1 (copper)
     * - 'i' = 10 (iron)
     * - 'g' = 100 (gold)
     * - 'e' = 1,000 (emerald)
     * - 'd' = 10,000 (diamond)
     * - 'n' = 100,000 (netherite)
     */
    private static long parseCurrencyValue(String input, String currencyType) throws NumberFormatException {
        // The empty check runs before trimming, so a blank string gets through here. It is then
        // rejected later by the plain parse, or by the length rule for the "coins" type, which are
        // the two types the callers pass.
        if (input == null || input.isEmpty()) {
            throw new NumberFormatException("Input cannot be null or empty");
        }

        // Lower-casing makes "5D" parse the same as "5d". Trimming removes surrounding blanks
        // before any length or digit test.
        input = input.trim().toLowerCase();

        // For Numismatics, expect plain number only
        if (currencyType == null) { // Numismatics
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("For Numismatics, use plain numbers only (e.g., '500' for 500 spurs)");
            }
        }

        // For Lightman's Currency (coins), reject input too short to hold a number and a coin type
        if ("coins".equalsIgnoreCase(currencyType) && input.length() < 2) {
            throw new NumberFormatException("For Lightman's Currency, use denomination format like '5d' (5 diamond coins), '1g' (1 gold coin), or combine them like '1d5e2g' (1 diamond + 5 emerald + 2 gold). Valid: c, i, g, e, d, n");
        }

        // Parse denomination format
        long totalValue = 0;
        // Cursor into the lowered string. Each outer pass consumes one run of digits and then the
        // single coin letter after it, so the input must alternate number and letter and end on a
        // letter. Example: "2e3c" reads 2 then 'e' (2 × 1,000), then 3 then 'c' (3 × 1), giving
        // 2,003.
        int i = 0;

        while (i < input.length()) {
            int numberStart = i;

            // Extract digits
            while (i < input.length() && Character.isDigit(input.charAt(i))) {
                i++;
            }

            // Reached when the cursor sits on a non-digit. For example, "g5" fails at position 0,
            // and "5gg" fails at position 2 after the first group "5g" has been consumed.
            if (i == numberStart) {
                // No digits found at expected position
                throw new NumberFormatException("Expected number before coin type at position " + i + " in '" + input + "'");
            }

            // The digits ran to the end with no letter after them, as in "15" under the coins
            // type. That input is two characters long, so it passed the earlier length rule.
            if (i >= input.length()) {
                throw new NumberFormatException("Expected coin type (c, i, g, e, d, or n) after number in '" + input + "'");
            }

            String numberPart = input.substring(numberStart, i);
            long amount;
            try {
                // The run holds only digits, so Long.parseLong fails only when the run is too long
                // for a long, such as twenty nines. That failure is rewrapped with the offending
                // digits.
                amount = Long.parseLong(numberPart);
            } catch (NumberFormatException e) {
                throw new NumberFormatException("Invalid number in currency value: " + numberPart);
            }

            if (amount < 0) {
                throw new NumberFormatException("Currency amount cannot be negative");
            }

            // Get coin type
            char coinType = input.charAt(i);
            i++;

            // Each letter maps to a power of ten in base units. Any other character after a digit
            // run ends the parse with an error; in "5.5g", for instance, the '.' is read as the
            // coin type and rejected.
            long coinValue = switch (coinType) {
                case 'c' -> 1; // copper
                case 'i' -> 10; // iron
                case 'g' -> 100; // gold
                case 'e' -> 1000; // emerald
                case 'd' -> 10_000; // diamond
                case 'n' -> 100_000; // netherite
                default -> throw new NumberFormatException("Unknown coin type '" + coinType + "'. Use: c, i, g, e, d, or n");
            };

            // Groups simply add, so repeated or out-of-order letters are accepted. "1g1g" gives
            // 200, and "5c1d" gives 10,005.
            totalValue += amount * coinValue;
        }

        return totalValue;
    }

    /**
     * Creates a shop at the calling player's block position, which must lie inside an existing
     * Flan claim that holds no other shop. The checks run in a fixed order: player source, level,
     * price parsing, claim presence, name uniqueness, then one shop per claim. Because of that
     * order, a bad price is reported even when the player stands outside every claim. On success
     * the shop is stored, both maps are saved, and a summary shows the formatted and the raw
     * prices.
     */
    private static int executeCreate(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");

        // getPlayer gives null for console and command-block sources, which have no player
        // position to place a shop at.
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be run by a player!"));
            return 0;
        }

        BlockPos pos = player.blockPosition();
        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // Determine which currency system to use (auto-detected based on loaded mod)
        String currencyType = null; // null = Numismatics, "coins" = Lightman's Currency
        String coinType = null;
        // Only LIGHTMANS_CURRENCY switches parsing to the denomination format and records a coin
        // type on the shop. With CREATE_NUMISMATICS, or with no mod, both stay null and the shop
        // is built with the five-argument constructor.
        CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        // Set currency type based on which mod is loaded
        if (currencyMod == CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyType = "coins";
            coinType = "lightmanscurrency:gold_coin";
        }

        // Parse prices with support for denomination (e.g., "5d" = 5 diamond coins)
        long purchasePrice;
        long rentCost;
        try {
            // Both prices use the same format, and if either one fails nothing is stored. Example
            // under coins: purchase "1d" becomes 10,000 and rent "5g" becomes 500 base units.
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Invalid price format: " + e.getMessage()));
            return 0;
        }

        // Check if player is in an existing Flan plot
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        // The lookup uses the block the player stands in. Standing one block outside a claim
        // border therefore fails, even with the claim right next to the player.
        Claim claim = claimStorage.getClaimAt(pos);

        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command must be used in an existing Flan plot!"));
            return 0;
        }

        // Check if plot name is available
        if (rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] A plot with the name '" + shopName + "' already exists!"));
            return 0;
        }

        // Check if this plot already has a rental plot
        for (RentalShopData shop : rentalShops.values()) {
            // Shops store only a position, so each shop's claim is found again by looking up that
            // position. A shop whose position is no longer in any claim never blocks creation
            // here.
            Claim shopClaim = claimStorage.getClaimAt(shop.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This Flan plot already has a rental plot!"));
                return 0;
            }
        }

        // Create new rental plot
        RentalShopData shop;
        if (coinType != null) {
            // The coin-type constructor receives null in its sixth argument. The stored coin type
            // is what later makes getCurrencyType report "coins" for this shop.
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        } else {
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost);
        }
        // The shop goes into the map before saving, so the saved copy includes it.
        rentalShops.put(shopName, shop);
        saveData(serverLevel);

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSuccessfully created rental plot '" + shopName + "'"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Location: §f" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), false);
        // The display text is rebuilt by formatShopPriceDisplay from the mod loaded now, not from
        // the typed input. The raw base-unit number beside it shows exactly what was stored.
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Purchase Price: §e" + formatShopPriceDisplay(purchasePrice, shop) + "§f (stored as " + purchasePrice + " base units)"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Rent Cost: §e" + formatShopPriceDisplay(rentCost, shop) + "§f (stored as " + rentCost + " base units)"), false);
        // Describes the loaded mod at this moment, not anything recorded on the shop.
        String currencyDisplay;
        if (currencyMod == CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyDisplay = "Coins (auto-detected)";
        } else if (currencyMod == CurrencyMod.CREATE_NUMISMATICS) {
            currencyDisplay = "Spurs (auto-detected)";
        } else {
            currencyDisplay = "Unknown";
        }
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Currency: §f" + currencyDisplay), false);

        return 1;
    }

    /**
     * Deletes a shop by exact name from the in-memory map and saves. The Flan claim, the renter's
     * pending payments and any money already moved are left as they are; only the shop entry is
     * removed.
     */
    private static int executeRemove(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "name");

        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }

        rentalShops.remove(shopName);
        ServerLevel serverLevel = context.getSource().getLevel();
        // Without a level nothing is written now, yet the shop is already gone from memory and the
        // success message still follows. The removal reaches disk on the next saveData call.
        if (serverLevel != null) {
            saveData(serverLevel);
        }

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSuccessfully removed rental plot '" + shopName + "'"), false);
        return 1;
    }

    /**
     * Replaces both prices of a named shop, parsed in the format of the mod loaded now. The shop's
     * stored coin type is not changed, so the shop keeps its coin or non-coin status from
     * creation. The fields are set on the object already in the map, so it does not need to be put
     * back before saving.
     */
    private static int executeSetPrice(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");

        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }

        RentalShopData shop = rentalShops.get(shopName);
        
        // Determine currency type for denomination parsing
        String currencyType = null;
        CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyMod.LIGHTMANS_CURRENCY) {
            currencyType = "coins";
        }
        // Otherwise currencyType stays null (plain numbers)

        // Parse prices with support for denominations
        long purchasePrice;
        long rentCost;
        try {
            // Both values are parsed before either field is written. If the rent cost is bad, the
            // old purchase price is also left unchanged.
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Invalid price format: " + e.getMessage()));
            return 0;
        }

        shop.purchasePrice = purchasePrice;
        shop.rentCost = rentCost;
        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel != null) {
            saveData(serverLevel);
        }

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §aSuccessfully updated prices for plot '" + shopName + "'"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Purchase Price: §e" + formatShopPriceDisplay(purchasePrice, shop) + "§f (stored as " + purchasePrice + " base units)"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6  §7Rent Cost: §e" + formatShopPriceDisplay(rentCost, shop) + "§f (stored as " + rentCost + " base units)"), false);

        return 1;
    }

    /**
     * Prints a shop's details. The shop is chosen by the optional name argument, or, when that is
     * absent, by finding the shop whose position lies in the same Flan claim as the calling
     * player. The owner line comes from the claim found at the shop's position at call time, not
     * from stored shop data. The payment block appears only while the shop has a renter name.
     */
    private static int executeInfo(CommandContext<CommandSourceStack> context) {
        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        RentalShopData shop = null;
        String shopName = null;

        // Check if shopName argument was provided
        try {
            // Brigadier throws IllegalArgumentException when an argument was not part of the
            // parsed input. That exception is how the bare "info" form is told apart from the
            // named one, which is why both registrations share this handler.
            shopName = StringArgumentType.getString(context, "name");
        } catch (IllegalArgumentException e) {
            // Argument not provided
            shopName = null;
        }

        if (shopName == null) {
            // Use current Flan plot
            ServerPlayer player = context.getSource().getPlayer();
            if (player == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No plot name provided and command must be run by a player!"));
                return 0;
            }

            BlockPos playerPos = player.blockPosition();
            ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
            Claim playerClaim = claimStorage.getClaimAt(playerPos);
            if (playerClaim == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] You are not in a Flan plot!"));
                return 0;
            }
            
            // Find rental plot for this Flan plot
            for (RentalShopData s : rentalShops.values()) {
                Claim shopClaim = claimStorage.getClaimAt(s.getPosition());
                if (shopClaim != null && shopClaim.equals(playerClaim)) {
                    shop = s;
                    break;
                }
            }
            
            if (shop == null) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No rental plot in this Flan location!"));
                return 0;
            }
        } else {
            // Use provided plot name
            if (!rentalShops.containsKey(shopName)) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No plot found with the name '" + shopName + "'!"));
                return 0;
            }
            shop = rentalShops.get(shopName);
        }

        String plotOwnerName;
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        // The claim is looked up for the chosen shop's own position, in both selection paths. If
        // that position is no longer claimed, the owner shows as Unknown.
        Claim claim = claimStorage.getClaimAt(shop.getPosition());
        if (claim != null) {
            // The owner value is shown in its toString form, with no lookup of a player name.
            plotOwnerName = claim.getOwner().toString();
        } else {
            plotOwnerName = "Unknown";
        }

        String formattedDate = shop.getFormattedCreatedDate();

        // Lambdas given to sendSuccess need an effectively final variable. shop is assigned in
        // several branches above, so it is copied here.
        RentalShopData finalShop = shop;
        String shopType = finalShop.isAdminClaimed ? "§cAdmin-Claimed" : "§aPlayer-Owned";

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Rental Plot Info ---"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Name: §f" + finalShop.name), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Type: " + shopType), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Location: §f" + finalShop.posX + ", " + finalShop.posY + ", " + finalShop.posZ), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Owner: §f" + plotOwnerName), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Renter: §f" + (finalShop.renterName != null ? finalShop.renterName : "None")), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Purchase Price: §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + " §f"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Rent Cost: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7Created: §f" + formattedDate), false);

        // Add rent payment information if shop is rented
        if (finalShop.renterName != null) {
            // The rent due shown is the configured rentCost alone, not multiplied by missed rents.
            // The missed count is printed on its own line further down.
            context.getSource().sendSuccess(() -> Component.literal("§6--- Rent Payment Info ---"), false);
            
            // Show rent due amount
            context.getSource().sendSuccess(() -> Component.literal("§7Rent Due Amount: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
            
            // Show when rent was last paid
            context.getSource().sendSuccess(() -> Component.literal("§7Last Payment: §f" + finalShop.getFormattedLastRentPaymentDate()), false);
            
            // Show when next rent is due
            context.getSource().sendSuccess(() -> Component.literal("§7Next Due Date: §f" + finalShop.getFormattedNextRentDueDate()), false);
            
            // Show if behind on payments
            if (finalShop.isBehindOnPayments()) {
                context.getSource().sendSuccess(() -> Component.literal("§c§lBehind on Payments: Yes - " + finalShop.getMissedRentCount() + " missed rent(s)"), false);
            } else {
                context.getSource().sendSuccess(() -> Component.literal("§a§lBehind on Payments: No"), false);
            }
        }

        return 1;
    }

    /**
     * Lists every shop as a chat line. Clicking a line runs /teleport to the shop's stored block
     * position, and hovering shows a hint. An empty registry still counts as a success. The lines
     * follow HashMap iteration order, which is unspecified and can change as shops are added.
     */
    private static int executeList(CommandContext<CommandSourceStack> context) {
        if (rentalShops.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] No rental plots exist on this server."), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Rental Plots ---"), false);

        for (RentalShopData shop : rentalShops.values()) {
            BlockPos pos = shop.getPosition();
            // @s in the click command resolves to whoever clicks the line. The command runs as
            // that player, so they need permission to use /teleport.
            Component shopComponent = Component.literal("§7  • " + shop.name + " §7at (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")")
                    .withStyle(style -> style
                            .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                    net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                    "/teleport @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                            ))
                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                    net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                    Component.literal("§eClick to teleport to " + shop.name)
                            ))
                    );
            // The component is built before the lambda, so the supplier just returns the finished
            // line.
            context.getSource().sendSuccess(() -> shopComponent, false);
        }

        return 1;
    }

    /**
     * Shows a player's bank balance through the loaded currency mod. The player argument is
     * resolved in three stages: an online player by name, then the text parsed as a UUID, then a
     * scan of saved player files by stored name. The display name gets a suffix that tells which
     * stage matched. Any exception while reading the bank becomes a failure message.
     */
    private static int executeDebugBank(CommandContext<CommandSourceStack> context) {
        String playerInput = StringArgumentType.getString(context, "player");
        ServerLevel serverLevel = context.getSource().getLevel();
        
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // Try multiple methods to resolve the player UUID
        UUID playerUUID = null;
        String displayName = playerInput;
        
        // First, check if this is an online player
        ServerPlayer onlinePlayer = serverLevel.getServer().getPlayerList().getPlayerByName(playerInput);
        if (onlinePlayer != null) {
            playerUUID = onlinePlayer.getUUID();
            displayName = onlinePlayer.getName().getString();
            LOGGER.info("[Flan Rent] Found online player: " + displayName + " (" + playerUUID + ")");
        } else {
            // If not online, try to parse as UUID
            try {
                // A UUID string is accepted without checking that the player ever joined. Both
                // balance helpers report 0 when they find no account.
                playerUUID = UUID.fromString(playerInput);
                displayName = playerInput + " (UUID)";
                LOGGER.info("[Flan Rent] Parsed input as UUID: " + playerUUID);
            } catch (IllegalArgumentException e) {
                // Not a UUID, try to find offline player by name in NBT data
                LOGGER.info("[Flan Rent] Not a UUID format, attempting offline player lookup for: " + playerInput);
                // Runs only after the online lookup and the UUID parse have both failed. It reads
                // and decompresses player files one by one until a stored name matches.
                playerUUID = getPlayerUUIDFromName(serverLevel.getServer(), playerInput);
                if (playerUUID != null) {
                    displayName = playerInput + " (offline)";
                    LOGGER.info("[Flan Rent] Successfully found offline player UUID: " + playerUUID);
                }
            }
        }
        
        if (playerUUID == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player '" + playerInput + "' not found! Player may not have played on this server yet, or check the player name spelling."));
            return 0;
        }


        CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        try {
            String currencyName = "Unknown";
            // Copies for the lambdas below, since displayName is reassigned during resolution.
            String finalDisplayName = displayName;
            String finalPlayerUuidStr = playerUUID.toString();

            if (currencyMod == CurrencyMod.LIGHTMANS_CURRENCY) {
                currencyName = "Lightman's Currency";
                // The "coins" balance type sums the non-emerald values and returns them formatted
                // through the mod when possible. Otherwise it returns a plain number, and "0" on
                // any error.
                String coinBalance = getLightmansCurrencyBalance(playerUUID, "coins");
                String finalCurrencyName = currencyName;
                context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Currency System: §f" + finalCurrencyName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Player: §f" + finalDisplayName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7UUID: §f" + finalPlayerUuidStr), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Coin Balance: §e" + coinBalance), false);
            } else if (currencyMod == CurrencyMod.CREATE_NUMISMATICS) {
                currencyName = "Create Numismatics";
                // The helper returns 0 for a missing account and also for any reflection failure.
                // A zero here does not prove that an account exists.
                long balance = getNumismaticsBalance(serverLevel.getServer(), playerUUID);
                String balanceDisplay = balance + " Spurs";
                String finalCurrencyName = currencyName;
                context.getSource().sendSuccess(() -> Component.literal("§6[Flan Rent Admin] §6--- Bank Debug Info ---"), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Currency System: §f" + finalCurrencyName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Player: §f" + finalDisplayName), false);
                context.getSource().sendSuccess(() -> Component.literal("§7UUID: §f" + finalPlayerUuidStr), false);
                context.getSource().sendSuccess(() -> Component.literal("§7Bank Balance: §e" + balanceDisplay), false);
            } else {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No currency mod is loaded!"));
                return 0;
            }

            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Error accessing bank data: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Helper method to get Lightman's Currency balance for a player as a string.
     * This helper uses reflection to safely access the optional currency mod.
     * The balance type "coins" sums all non-emerald values and formats them in Lightman's native format;
     * "emeralds" sums all emerald values. Any other type returns "0".
     */
    private static String getLightmansCurrencyBalance(UUID playerUUID, String balanceType) {
        try {
            // Use reflection to dynamically load classes to avoid compile-time dependencies
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

            // Load the player bank reference class
            Class<?> playerReferenceClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");

            // Get the "of" method to create a player bank reference
            Method playerOfMethod = playerReferenceClass.getMethod("of", UUID.class);
            // The reference class is loaded through the thread context class loader, and every
            // call uses getMethod and invoke. This compiles without the mod, and a mismatch in the
            // mod's API names fails at run time into the catch below. "of" is invoked with a null
            // target, so it must be static.
            Object playerRef = playerOfMethod.invoke(null, playerUUID);

            // Get the bank account from the reference
            Method getMethod = playerRef.getClass().getMethod("get");
            // get is looked up on the runtime class of the reference. A null account means the
            // player has no bank, which counts as zero.
            Object bankAccount = getMethod.invoke(playerRef);

            if (bankAccount == null) {
                return "0";
            }

            // Get the money view from the bank account
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

            if (moneyView == null) {
                return "0";
            }

            // Get all money values from the view
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            // Each element is a money value, and its unique name decides whether it counts toward
            // the emerald sum or the coin sum.
            Object valuesListObj = allValuesMethod.invoke(moneyView);

            if (valuesListObj == null) {
                return "0";
            }

            long totalBalance = 0;
            List<?> valuesList = (List<?>) valuesListObj;

            // Matching is by substring. Any unique name containing "emerald", in any case, belongs
            // to the emerald sum and is left out of the coin sum. Core values that are not Long
            // are skipped without a message.
            if ("emeralds".equalsIgnoreCase(balanceType)) {
                // Sum all emerald chain types in the bank
                for (Object moneyValueObj : valuesList) {
                    // An error on one element is logged at debug level and that element is
                    // skipped, so the returned sum can be partial.
                    try {
                        Method getUniqueNameMethod = moneyValueObj.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(moneyValueObj);

                        // Check if this is an emeralds type
                        if (uniqueName != null && uniqueName.toLowerCase().contains("emerald")) {
                            Method getCoreValueMethod = moneyValueObj.getClass().getMethod("getCoreValue");
                            Object coreValue = getCoreValueMethod.invoke(moneyValueObj);
                            if (coreValue instanceof Long) {
                                totalBalance += (Long) coreValue;
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error getting emerald value: " + e.getMessage());
                    }
                }
                // The emerald total is returned as a plain number, without the denomination
                // formatting applied to the coin total.
                return String.valueOf(totalBalance);
            } else if ("coins".equalsIgnoreCase(balanceType)) {
                // Sum all main coin chains in the bank (excluding emeralds)
                for (Object moneyValueObj : valuesList) {
                    try {
                        Method getUniqueNameMethod = moneyValueObj.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(moneyValueObj);

                        // Skip emeralds type
                        if (uniqueName != null && uniqueName.toLowerCase().contains("emerald")) {
                            continue;
                        }

                        // Get core value
                        Method getCoreValueMethod = moneyValueObj.getClass().getMethod("getCoreValue");
                        Object coreValue = getCoreValueMethod.invoke(moneyValueObj);
                        if (coreValue instanceof Long) {
                            totalBalance += (Long) coreValue;
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error getting coin value: " + e.getMessage());
                    }
                }

                // Format total balance in Lightman's native format (with denominations)
                // Use CoinValue.fromNumber() to properly format the money
                String formattedBalance = formatLightmansCurrencyBalance(contextLoader, totalBalance);
                LOGGER.info("Retrieved Lightman's Currency coin balance for UUID " + playerUUID + ": " + formattedBalance);
                return formattedBalance;
            }

            // Any balance type other than "emeralds" or "coins" ends here after the values have
            // been fetched but not summed.
            return "0";
        } catch (Exception e) {
            // Every failure, including a missing mod class, collapses to "0". Callers cannot tell
            // that apart from an empty account.
            LOGGER.error("Failed to get Lightman's Currency balance for " + playerUUID + ": " + e.getClass().getName() + " - " + e.getMessage());
            e.printStackTrace();
            return "0";
        }
    }
    
    /**
     * Helper method to format Lightman's Currency balance using CoinValue.
     * The raw balance is in base units and is converted back to denominations.
     */
    private static String formatLightmansCurrencyBalance(ClassLoader contextLoader, long rawBalance) {
        // Zero and negative totals return "0" without calling into the mod.
        if (rawBalance <= 0) {
            return "0";
        }
        
        try {
            // Load CoinValue class for formatting
            Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
            
            // Create a MoneyValue from the raw balance using CoinValue.fromNumber
            Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
            
            // Try to format using the "main" chain
            Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", rawBalance);
            
            // fromNumber is static, invoked with a null target, and is always given the "main"
            // chain. The total is therefore shown as main-chain coins, whatever chains it was
            // summed from.
            if (formattedMoneyValue != null) {
                // Get a string representation of the formatted money value
                Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                
                if (stringResult != null && !stringResult.toString().isEmpty()) {
                    return stringResult.toString();
                }
            }
        } catch (Exception e) {
            // Formatting problems are logged at debug level only, and the method falls through to
            // the plain number.
            LOGGER.debug("Could not format balance using CoinValue: " + e.getMessage());
        }
        
        // Fallback: return raw balance if formatting fails
        return rawBalance > 0 ? String.valueOf(rawBalance) : "0";
    }

    /**
     * Helper method to get Numismatics balance for a player.
     * This uses reflection to safely access the optional Numismatics mod.
     */
    private static long getNumismaticsBalance(MinecraftServer server, UUID playerUUID) {
        try {
            // These classes are resolved with Class.forName from this class's own loader. The
            // coin-mod helpers use the thread context loader instead.
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");

            // Call BankSavedData.load(server)
            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            // load is static and takes the server. A null result means no bank data, which counts
            // as zero.
            Object bankSavedDataInstance = loadMethod.invoke(null, server);

            if (bankSavedDataInstance == null) {
                return 0;
            }

            // Call getAccounts() to get the accounts map
            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);

            // Get the player's bank account
            Object playerAccount = accountsMap.get(playerUUID);
            if (playerAccount == null) {
                return 0;
            }

            // Call getBalance() on the account
            Method getBalanceMethod = bankAccountClass.getMethod("getBalance");
            
            // getBalance is cast to Integer. Any other return type throws ClassCastException,
            // which ends in the generic catch as 0.
            Integer balance = (Integer) getBalanceMethod.invoke(playerAccount);

            return balance != null ? balance.longValue() : 0;
        } catch (ClassNotFoundException e) {
            // Each catch returns 0, so callers get the same value for a missing class, a missing
            // method and a real zero balance. Only the log tells them apart.
            LOGGER.error("Numismatics class not found: " + e.getMessage());
            return 0;
        } catch (NoSuchMethodException e) {
            LOGGER.error("Numismatics method not found: " + e.getMessage());
            return 0;
        } catch (Exception e) {
            LOGGER.error("Error accessing Numismatics bank data: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Attempts to find a player UUID by scanning NBT player data files.
     * This checks offline player data saved in the server's playerdata directory.
     */
    private static UUID getPlayerUUIDFromName(MinecraftServer server, String playerName) {
        // First walks the world's playerdata directory, reading each UUID-named .dat file (falling
        // back to its .dat_old backup) and comparing its stored name. Then it walks the
        // advancements directory. It returns the first UUID whose stored name matches, or null if
        // none does.
        try {
            // Try to find player data by checking NBT files
            java.nio.file.Path worldPath = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
            // LevelResource.ROOT gives the world directory, and playerdata is resolved directly
            // under it.
            java.nio.file.Path playerDataPath = worldPath.resolve("playerdata");
            
            LOGGER.info("[Flan Rent] Looking for player '" + playerName + "' in: " + playerDataPath);
            
            if (java.nio.file.Files.exists(playerDataPath)) {
                LOGGER.info("[Flan Rent] Playerdata directory exists");
                
                // Debug: List all files in the directory
                try {
                    // The directory is read fully into a list, and its stream is closed before any
                    // file is parsed. The NBT reads below therefore run with no directory handle
                    // open.
                    List<java.nio.file.Path> allFiles = new ArrayList<>();
                    try (java.nio.file.DirectoryStream<java.nio.file.Path> stream = 
                         java.nio.file.Files.newDirectoryStream(playerDataPath)) {
                        for (java.nio.file.Path file : stream) {
                            allFiles.add(file);
                        }
                    }
                    LOGGER.info("[Flan Rent] Total files in playerdata: " + allFiles.size());
                    
                    // Iterate through player data files
                    for (java.nio.file.Path file : allFiles) {
                        String fileName = file.getFileName().toString();
                        LOGGER.info("[Flan Rent] Found file: " + fileName);
                        
                        // Only names ending in .dat are parsed here. .dat_old backups are read
                        // only as a fallback when the matching .dat file fails.
                        if (!fileName.endsWith(".dat")) {
                            continue;
                        }
                        
                        // The file name without ".dat" must be a UUID string. Any other name
                        // throws IllegalArgumentException and is skipped by the catch below.
                        String uuidStr = fileName.replace(".dat", "");
                        try {
                            UUID uuid = UUID.fromString(uuidStr);
                            LOGGER.info("[Flan Rent] Processing UUID: " + uuid);
                            
                            // Try to read the NBT file using NbtIo
                            // If the main file is corrupted, try .dat_old as a backup
                            net.minecraft.nbt.CompoundTag tag = null;
                            
                            // First try the main .dat file
                            try {
                                // unlimitedHeap lifts the NBT size limit, so a large player file
                                // is read whole instead of being rejected.
                                tag = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                                LOGGER.debug("[Flan Rent] Successfully read main .dat file for " + uuidStr);
                            } catch (Exception e) {
                                // If main file is corrupted, try .dat_old
                                LOGGER.warn("[Flan Rent] Failed to read main .dat file (" + e.getClass().getSimpleName() + "), trying .dat_old backup");
                                
                                // The backup is tried only when the main file throws, and only if
                                // the backup exists. Otherwise tag stays null and this file is
                                // skipped.
                                java.nio.file.Path oldFile = playerDataPath.resolve(uuidStr + ".dat_old");
                                if (java.nio.file.Files.exists(oldFile)) {
                                    try {
                                        tag = net.minecraft.nbt.NbtIo.readCompressed(oldFile, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                                        LOGGER.info("[Flan Rent] Successfully read backup .dat_old file for " + uuidStr);
                                    } catch (Exception e2) {
                                        LOGGER.error("[Flan Rent] Also failed to read .dat_old backup for " + uuidStr + ": " + e2.getClass().getSimpleName());
                                        // Both files failed, skip this player
                                    }
                                }
                            }
                            
                            if (tag != null) {
                                // Log the entire NBT structure for debugging
                                LOGGER.info("[Flan Rent] NBT root keys for " + uuidStr + ": " + tag.getAllKeys());
                                
                                // Try to extract the Name field from the root level
                                String storedName = null;
                                
                                // Both the "Name" and the lowercase "name" root keys are checked,
                                // with the capitalised one first.
                                if (tag.contains("Name")) {
                                    storedName = tag.getString("Name");
                                    LOGGER.info("[Flan Rent] Found Name at root level: " + storedName);
                                } else if (tag.contains("name")) {
                                    storedName = tag.getString("name");
                                    LOGGER.info("[Flan Rent] Found name (lowercase) at root level: " + storedName);
                                } else {
                                    LOGGER.warn("[Flan Rent] No Name or name field found in NBT root for " + uuidStr);
                                    // Log what fields ARE present
                                    for (String key : tag.getAllKeys()) {
                                        try {
                                            Object value = tag.get(key);
                                            LOGGER.debug("[Flan Rent] NBT key '" + key + "' = " + value.getClass().getSimpleName());
                                        } catch (Exception e) {
                                            // Skip if we can't read this field
                                        }
                                    }
                                }
                                
                                // The comparison ignores case. The first file in directory order
                                // whose stored name matches wins, so duplicate stored names
                                // resolve to whichever file the directory lists first.
                                if (storedName != null && storedName.equalsIgnoreCase(playerName)) {
                                    LOGGER.info("[Flan Rent] MATCH! Found offline player UUID for " + playerName + ": " + uuid);
                                    return uuid;
                                }
                            } else {
                                LOGGER.warn("[Flan Rent] Could not read NBT data from either .dat or .dat_old for " + uuidStr);
                            }
                        } catch (IllegalArgumentException e) {
                            // Not a valid UUID format, skip
                            LOGGER.debug("[Flan Rent] Invalid UUID format: " + uuidStr);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("[Flan Rent] Error reading playerdata directory: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                LOGGER.error("[Flan Rent] Player data directory does not exist at: " + playerDataPath);
            }
            
            // Alternative: Try common advancement/stats locations as fallback
            java.nio.file.Path advancementsPath = worldPath.resolve("advancements");
            // This second pass takes UUIDs from the advancement file names. For each one it reads
            // the main playerdata .dat file, with no .dat_old fallback, and compares only the
            // capitalised Name key.
            if (java.nio.file.Files.exists(advancementsPath)) {
                LOGGER.info("[Flan Rent] Also checking advancements directory: " + advancementsPath);
                // Try to find player by their advancement file UUID
                try (java.nio.file.DirectoryStream<java.nio.file.Path> stream = 
                     java.nio.file.Files.newDirectoryStream(advancementsPath, "*.json")) {
                    for (java.nio.file.Path file : stream) {
                        String uuidStr = file.getFileName().toString().replace(".json", "");
                        try {
                            UUID uuid = UUID.fromString(uuidStr);
                            LOGGER.debug("[Flan Rent] Found advancement file for UUID: " + uuid);
                            // Can't extract names from advancements, but we can verify the UUID exists
                            // Check if this UUID has player data
                            java.nio.file.Path playerFile = playerDataPath.resolve(uuidStr + ".dat");
                            if (java.nio.file.Files.exists(playerFile)) {
                                try {
                                    net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(playerFile, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                                    if (tag != null && tag.contains("Name")) {
                                        String storedName = tag.getString("Name");
                                        if (storedName.equalsIgnoreCase(playerName)) {
                                            LOGGER.info("[Flan Rent] Found offline player UUID via advancements for " + playerName + ": " + uuid);
                                            return uuid;
                                        }
                                    }
                                } catch (Exception e) {
                                    LOGGER.debug("[Flan Rent] Could not read player data for advancement UUID " + uuidStr);
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            // Not a valid UUID format, skip
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("[Flan Rent] Error checking advancements: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Any unexpected failure, such as resolving the world path, ends the search with null,
            // the same result as no match.
            LOGGER.error("[Flan Rent] Error looking up player UUID from name: " + e.getMessage());
            e.printStackTrace();
        }
        
        // null means not found. executeDebugBank turns that into its "not found" message.
        return null;
    }

    /**
     * Admin command to set the target bank account for rent collection from a plot.
     * Usage: /flanrentadmin settarget <shopName> <playerName>
     */
    private static int executeSetTarget(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "shopName");
        String playerName = StringArgumentType.getString(context, "playerName");

        // Find the shop
        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No shop found with the name '" + shopName + "'!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // Find the target player and extract their UUID
        ServerPlayer targetPlayer = serverLevel.getServer().getPlayerList().getPlayerByName(playerName);
        // The name is resolved through the live player list, so only online players can be
        // targets. An offline name fails even if that player has a bank account.
        if (targetPlayer == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Player '" + playerName + "' not found or is not online!"));
            return 0;
        }

        // Set the target bank account UUID
        RentalShopData shop = rentalShops.get(shopName);
        // Setting a player target also clears the admin-claimed flag, so the two settings exclude
        // each other; executeClaimAsAdmin does the reverse. Both changes reach disk together in
        // the save that follows.
        shop.setTargetBankAccount(targetPlayer.getUUID());
        shop.setAdminClaimed(false);
        saveData(serverLevel);

        // The target's name is read from the player object for the message. Only the UUID is kept
        // on the shop.
        context.getSource().sendSuccess(() -> Component.literal(
                "§6[Flan Rent Admin] §aSet rent target for plot '" + shopName + "' to " + targetPlayer.getName().getString()
        ), false);
        context.getSource().sendSuccess(() -> Component.literal(
                "§6  §aRent collected from renters will now go to " + targetPlayer.getName().getString()
        ), false);

        return 1;
    }

    /**
     * Admin command to mark a plot as admin-claimed, so collected rent goes to no player account.
     * Usage: /flanrentadmin claimasadmin <name>
     */
    private static int executeClaimAsAdmin(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "name");

        // Find the shop
        if (!rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No plot found with the name '" + shopName + "'!"));
            return 0;
        }

        // The shop is fetched before the level check, but nothing on it changes until the level is
        // known. A missing level therefore leaves the shop as it was.
        RentalShopData shop = rentalShops.get(shopName);
        
        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // Mark as admin claimed and clear target bank account
        shop.setAdminClaimed(true);
        // With the target cleared, executeDebugCharge refuses to charge this plot, because that
        // command requires a target account.
        shop.setTargetBankAccount(null);
        saveData(serverLevel);

        context.getSource().sendSuccess(() -> Component.literal(
                "§6[Flan Rent Admin] §aMarked plot '" + shopName + "' as admin-claimed!"
        ), false);
        context.getSource().sendSuccess(() -> Component.literal(
                "§6  §aRent collected will not go to any player account (admin area)."
        ), false);

        return 1;
    }

    /**
     * Debug command to manually charge rent to a plot and transfer to target bank account.
     * Usage: /flanrentadmin debug charge <plot>
     *
     * This performs a rent payment, transferring money from the renter's bank to the
     * target bank account configured for the plot.
     */
    private static int executeDebugCharge(CommandContext<CommandSourceStack> context) {
        // Validation runs in order: plot exists, renter UUID set, rentCost above zero, target
        // account set, level present. The first failing check ends the command with nothing
        // changed.
        String plotName = StringArgumentType.getString(context, "plot");

        // Find the plot
        if (!rentalShops.containsKey(plotName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] No plot found with the name '" + plotName + "'!"));
            return 0;
        }

        RentalShopData shop = rentalShops.get(plotName);

        // Validate plot has a renter
        if (shop.getRenterUUID() == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Plot '" + plotName + "' has no renter!"));
            return 0;
        }

        // Validate plot has a rent cost
        if (shop.rentCost <= 0) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Plot '" + plotName + "' has no rent cost configured!"));
            return 0;
        }

        // Validate plot has a target bank account
        if (shop.getTargetBankAccountUUID() == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Plot '" + plotName + "' has no target bank account configured!"));
            return 0;
        }

        // Get the server instance
        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] This command can only be used on a server!"));
            return 0;
        }

        // The server is needed both for the bank helpers and for the overworld level that the
        // saves below go through.
        MinecraftServer server = serverLevel.getServer();

        try {
            // Get the renter UUID and target account UUID
            UUID renterUUID = shop.getRenterUUID();
            UUID targetAccountUUID = shop.getTargetBankAccountUUID();
            // rentCost is read once, so the withdrawn, deposited, recorded and queued amounts are
            // the same number. The money moves in two separate calls: withdraw from the renter,
            // then deposit to the target. A failed deposit leads to a refund attempt, and a failed
            // withdrawal queues the rent as a pending payment.
            long rentAmount = shop.rentCost;

            // Deduct rent from renter's bank account
            if (deductFromPlayerBank(server, renterUUID, rentAmount, shop.lightmansCoinType)) {
                // Transfer to target bank account
                if (addToPlayerBank(server, targetAccountUUID, rentAmount, shop.lightmansCoinType)) {
                    String displayPrice = formatShopPriceDisplay(rentAmount, shop);
                    context.getSource().sendSuccess(() -> Component.literal(
                            "§6[Flan Rent Admin] §aSuccessfully charged §e" + displayPrice + " §frent from " + shop.renterName + " for plot '" + plotName + "'"
                    ), false);

                    // Record transaction
                    String currency = getCurrencyType(shop.lightmansCoinType);
                    // getCurrencyType maps a null coin type to "spurs" and any other to "coins".
                    // The transaction is recorded only after both bank steps report success.
                    shop.recordTransaction(renterUUID, shop.renterName, rentAmount, "CHARGE", currency);

                    // Update rent tracking - mark rent as collected
                    shop.markRentCollected();
                    // Rent tracking is updated before the save below, which writes these changes
                    // and the transaction through the overworld level.
                    shop.resetMissedRents();

                    // Save the updated shop data
                    saveData(server.overworld());

                    return 1;
                } else {
                    // Reached when the withdrawal succeeded but the deposit failed, so the renter
                    // has already paid; rent tracking and the missed count stay as they were. The
                    // refund passes null as the coin type. In the bank helpers here that argument
                    // only appears in log text, so the refund picks its money value the same way
                    // the withdrawal did.
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Failed to add rent to target account, refunding renter..."));
                    // Refund the renter if we couldn't add to target
                    if (!addToPlayerBank(server, renterUUID, rentAmount, null)) {
                        LOGGER.error("Could not refund " + rentAmount + " to " + shop.renterName + " for plot '" + plotName + "'");
                        context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Refund failed: " + shop.renterName + " was not given back §e" + formatShopPriceDisplay(rentAmount, shop)));
                    }
                    return 0;
                }
            } else {
                // Every false from the withdrawal is handled the same way, whether the cause is
                // too little money, no account or a reflection error. The missed counter rises by
                // one, a pending entry for the full rent is queued, and both maps are saved.
                // Example: with missedRents at 1 and rent 500, another failure makes the counter 2
                // and adds a second 500 entry.
                String displayPrice = formatShopPriceDisplay(rentAmount, shop);
                
                // Queue as pending payment for later when bank is created
                shop.missedRents++;
                addPendingPayment(renterUUID, plotName, rentAmount);
                saveData(server.overworld());
                
                context.getSource().sendFailure(Component.literal(
                        "§c[Flan Rent Admin] Renter " + shop.renterName + " does not have §e" + displayPrice + " §f(or bank not created). Queued as missed payment #" + shop.missedRents
                ));
                return 0;
            }
        } catch (Exception e) {
            // The bank helpers catch their own exceptions, so an exception here comes from
            // formatting, recording or saving. By that point the transfer may already have
            // happened.
            context.getSource().sendFailure(Component.literal("§c[Flan Rent Admin] Error charging rent: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Helper method to deduct money from a player's bank account.
     */
    public static boolean deductFromPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        // Dispatches on the mod CurrencyModCompat reports at call time. With no supported mod it
        // returns false, which executeDebugCharge treats as a missed payment. The coin type is
        // passed only to the LIGHTMANS_CURRENCY path.
        CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        if (currencyMod == CurrencyMod.LIGHTMANS_CURRENCY) {
            return deductFromLightmansCurrency(server, playerUUID, amount, lightmansCoinType);
        } else if (currencyMod == CurrencyMod.CREATE_NUMISMATICS) {
            return deductFromNumismatics(server, playerUUID, amount);
        }

        return false;
    }

    /**
     * Helper method to add money to a player's bank account.
     */
    public static boolean addToPlayerBank(MinecraftServer server, UUID playerUUID, long amount, String lightmansCoinType) {
        // Same dispatch as deductFromPlayerBank, including false when no mod is loaded. The
        // CREATE_NUMISMATICS path takes no coin type.
        CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        if (currencyMod == CurrencyMod.LIGHTMANS_CURRENCY) {
            return addToLightmansCurrency(server, playerUUID, amount, lightmansCoinType);
        } else if (currencyMod == CurrencyMod.CREATE_NUMISMATICS) {
            return addToNumismatics(server, playerUUID, amount);
        }

        return false;
    }

    /**
     * Helper method to deduct from Lightman's Currency bank.
     */
    private static boolean deductFromLightmansCurrency(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        // Gets the player's bank account through the mod's player reference. It then picks the
        // first non-emerald money value that gives a non-empty result from fromNumber on its own
        // chain, and withdraws that amount. Success means the value returned by withdrawMoney is
        // non-empty.
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            Class<?> playerBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");
            Method playerOfMethod = playerBankRefClass.getMethod("of", UUID.class);
            Object playerRef = playerOfMethod.invoke(null, playerUUID);
            Method getMethod = playerRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(playerRef);

            if (bankAccount == null) {
                LOGGER.warn("Could not find bank account for player " + playerUUID);
                return false;
            }

            // Get the money view from the bank account
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

            if (moneyView == null) {
                LOGGER.warn("Could not get money view for player " + playerUUID);
                return false;
            }

            // Get all money values from the view
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            // Candidates come only from the money the player already holds. The chain used for the
            // withdrawal is always one the player has.
            List<?> valuesList = (List<?>) allValuesMethod.invoke(moneyView);

            LOGGER.info("Deducting via admin: Player " + playerUUID + " has " + valuesList.size() + " money types in bank");

            // Create a MoneyValue to deduct
            Object moneyValue = null;
            // With this flag false, typeMatches below reduces to "not an emerald entry".
            boolean useEmeralds = false; // Always use coins, never emeralds

            // With no held values there is no chain to build the amount on, so the withdrawal
            // fails here. The deposit helper instead uses the "main" chain for an empty bank.
            if (valuesList.isEmpty()) {
                LOGGER.error("Player " + playerUUID + " has no money types in bank, cannot deduct");
                return false;
            }

            for (Object existingMoney : valuesList) {
                try {
                    Method getUniqueNameMethod = existingMoney.getClass().getMethod("getUniqueName");
                    String uniqueName = (String) getUniqueNameMethod.invoke(existingMoney);

                    LOGGER.info("Checking money type: " + uniqueName + " (looking for coins)");

                    boolean isEmerald = uniqueName != null && uniqueName.toLowerCase().contains("emerald");
                    boolean typeMatches = useEmeralds ? isEmerald : !isEmerald;

                    if (!typeMatches) {
                        continue;
                    }

                    // Try to create MoneyValue using instance's chain
                    try {
                        Method getChainMethod = existingMoney.getClass().getMethod("getChain");
                        String chain = (String) getChainMethod.invoke(existingMoney);

                        if (chain == null) {
                            LOGGER.debug("Chain is null for money type: " + uniqueName);
                            continue;
                        }

                        LOGGER.info("Using chain: " + chain + " to create MoneyValue for amount " + amount);

                        // Try fromNumber(String, long) from this instance
                        try {
                            // fromNumber is looked up on the runtime class of the held value and
                            // invoked with a null target, so it must be static there. A missing or
                            // non-static method throws, and the loop moves on to the next value.
                            Method fromNumberMethod = existingMoney.getClass().getMethod("fromNumber", String.class, long.class);
                            moneyValue = fromNumberMethod.invoke(null, chain, amount);

                            // Example: the bank holds an emerald value and a coin value on some
                            // chain. The emerald is skipped, fromNumber(chain, 10500) on the coin
                            // value returns a non-empty value, and the loop stops there.
                            if (moneyValue != null) {
                                // Verify it's not empty
                                Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                                boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                                if (!isEmpty) {
                                    LOGGER.info("Successfully created MoneyValue for: " + uniqueName);
                                    break;
                                } else {
                                    LOGGER.debug("fromNumber(String, long) returned empty value");
                                    moneyValue = null;
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.debug("fromNumber(String, long) failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                        }
                    } catch (Exception createEx) {
                        LOGGER.debug("Failed to create MoneyValue for " + uniqueName + ": " + createEx.getMessage());
                    }
                } catch (Exception e) {
                    LOGGER.debug("Error checking currency type: " + e.getMessage());
                }
            }

            if (moneyValue == null) {
                LOGGER.error("Could not create MoneyValue for amount " + amount + " with coinType " + coinType + " (useEmeralds=" + useEmeralds + ")");
                return false;
            }

            // Verify the created MoneyValue is not empty
            Method isEmptyCheckMethod = moneyValue.getClass().getMethod("isEmpty");
            boolean isEmptyCheck = (Boolean) isEmptyCheckMethod.invoke(moneyValue);
            if (isEmptyCheck) {
                LOGGER.error("Created empty MoneyValue for amount " + amount + " with coinType " + coinType);
                return false;
            }

            // Now withdraw the MoneyValue from the bank account
            // We need to find the correct MoneyValue class from LightmansCurrency using the class loader
            Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
            
            // The withdrawMoney method should exist on BankAccount
            Method withdrawMethod = bankAccount.getClass().getMethod("withdrawMoney", moneyValueClass);
            // getMethod matches parameter types exactly, so withdrawMoney is looked up with the
            // MoneyValue API class. The runtime class of the built value would not match a method
            // declared with the API type.
            Object result = withdrawMethod.invoke(bankAccount, moneyValue);
            
            // Check if the result is not empty (meaning the withdrawal succeeded)
            Method resultIsEmptyMethod = result.getClass().getMethod("isEmpty");
            // Only a non-empty return counts as success. On false, executeDebugCharge queues a
            // pending payment.
            boolean resultIsEmpty = (Boolean) resultIsEmptyMethod.invoke(result);
            
            if (!resultIsEmpty) {
                return true;
            } else {
                LOGGER.warn("Could not withdraw " + amount + " from Lightman's Currency bank for player " + playerUUID);
                return false;
            }
        } catch (Exception e) {
            // Exceptions end as false, including a null list from allValues, which fails at the
            // size call above. The stack trace is printed as well as logged.
            LOGGER.error("Error deducting from Lightman's Currency bank for " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Helper method to add to Lightman's Currency bank.
     */
    private static boolean addToLightmansCurrency(MinecraftServer server, UUID playerUUID, long amount, String coinType) {
        // Deposits into the player's bank. If the bank already holds money values, the amount is
        // built on the chain of the first non-emerald value that gives a non-empty result. If it
        // holds none, the amount is built with CoinValue on the "main" chain. After depositMoney,
        // the account, or else the mod's bank saved data, is marked dirty so the change is saved.
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            Class<?> playerBankRefClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin.PlayerBankReference");
            Method playerOfMethod = playerBankRefClass.getMethod("of", UUID.class);
            Object playerRef = playerOfMethod.invoke(null, playerUUID);
            Method getMethod = playerRef.getClass().getMethod("get");
            Object bankAccount = getMethod.invoke(playerRef);

            if (bankAccount == null) {
                LOGGER.warn("Could not find bank account for player " + playerUUID);
                return false;
            }

            // Get the money view from the bank account
            Method getStoredMoneyMethod = bankAccount.getClass().getMethod("getStoredMoney");
            Object moneyView = getStoredMoneyMethod.invoke(bankAccount);

            if (moneyView == null) {
                LOGGER.warn("Could not get money view for player " + playerUUID);
                return false;
            }

            // Get all money types from the view
            Method allValuesMethod = moneyView.getClass().getMethod("allValues");
            List<?> valuesList = (List<?>) allValuesMethod.invoke(moneyView);

            LOGGER.info("Adding via admin: Player " + playerUUID + " has " + valuesList.size() + " money types in bank");

            // The two branches differ only in how the chain is chosen: held values supply their
            // own chain, and an empty bank gets "main".
            if (!valuesList.isEmpty()) {
                // Find the right currency type and create a MoneyValue dynamically
                boolean useEmeralds = false; // Always use coins, never emeralds

                LOGGER.info("Looking for coins (emeralds removed), coinType=" + coinType);

                Object moneyValue = null;
                Object fallbackMoney = null;

                for (Object existingMoney : valuesList) {
                    try {
                        Method getUniqueNameMethod = existingMoney.getClass().getMethod("getUniqueName");
                        String uniqueName = (String) getUniqueNameMethod.invoke(existingMoney);

                        LOGGER.info("Checking money type: " + uniqueName + " (looking for coins)");

                        boolean isEmerald = uniqueName != null && uniqueName.toLowerCase().contains("emerald");

                        // Skip emeralds - we're always using coins now
                        if (isEmerald) {
                            LOGGER.info("Skipping emerald money type (emeralds removed)");
                            continue;
                        }

                        // Track the first coin type as a fallback
                        if (fallbackMoney == null) {
                            fallbackMoney = existingMoney;
                        }

                        boolean typeMatches = !useEmeralds; // Always use coins

                        // If this is the right type, create a MoneyValue using the instance's chain
                        if (typeMatches) {
                            try {
                                // Get the chain from the money instance
                                Method getChainMethod = existingMoney.getClass().getMethod("getChain");
                                String chain = (String) getChainMethod.invoke(existingMoney);

                                if (chain == null) {
                                    LOGGER.debug("Chain is null for money type: " + uniqueName);
                                    continue;
                                }

                                LOGGER.info("Using chain: " + chain + " to create MoneyValue for amount " + amount);

                                // Try fromNumber(String, long) from this instance
                                try {
                                    Method fromNumberMethod = existingMoney.getClass().getMethod("fromNumber", String.class, long.class);
                                    // Uses the same static fromNumber lookup as the withdrawal
                                    // helper. A null or empty result leaves moneyValue null, and
                                    // the loop continues with the next value.
                                    moneyValue = fromNumberMethod.invoke(null, chain, amount);

                                    if (moneyValue != null) {
                                        // Verify it's not empty
                                        Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                                        boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                                        if (!isEmpty) {
                                            LOGGER.info("Successfully created MoneyValue for: " + uniqueName);
                                            break;
                                        } else {
                                            LOGGER.debug("fromNumber(String, long) returned empty value");
                                            moneyValue = null;
                                        }
                                    }
                                } catch (Exception ex) {
                                    LOGGER.debug("fromNumber(String, long) failed: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                                }
                            } catch (Exception createEx) {
                                LOGGER.debug("Failed to create MoneyValue for " + uniqueName + ": " + createEx.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error checking currency type: " + e.getMessage());
                    }
                }

                // On failure, the unique names of all held values are logged, which shows the
                // chains that were available.
                if (moneyValue == null) {
                    LOGGER.error("Could not create MoneyValue for amount " + amount + " with coinType " + coinType + " (useEmeralds=" + useEmeralds + ")");
                    LOGGER.error("Failed to find matching currency type in bank. Bank has: " + valuesList.size() + " money types");
                    for (Object m : valuesList) {
                        try {
                            Method getUniqueNameMethod = m.getClass().getMethod("getUniqueName");
                            String uniqueName = (String) getUniqueNameMethod.invoke(m);
                            LOGGER.error("  - " + uniqueName);
                        } catch (Exception ex) {
                            LOGGER.error("  - (could not get name)");
                        }
                    }
                    return false;
                }

                // Verify the created MoneyValue is not empty
                Method isEmptyCheckMethod = moneyValue.getClass().getMethod("isEmpty");
                boolean isEmptyCheck = (Boolean) isEmptyCheckMethod.invoke(moneyValue);
                if (isEmptyCheck) {
                    LOGGER.error("Created empty MoneyValue for amount " + amount + " with coinType " + coinType);
                    return false;
                }

                Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
                Method depositMethod = bankAccount.getClass().getMethod("depositMoney", moneyValueClass);
                // depositMoney's return value is not checked. Once the call returns without
                // throwing, the branch goes on to report success.
                depositMethod.invoke(bankAccount, moneyValue);
                
                // After depositing, try different methods to mark the data as dirty so it gets saved
                try {
                    // Method 1: Try bankAccount.setDirty()
                    Method setDirtyMethod = bankAccount.getClass().getMethod("setDirty");
                    // Only NoSuchMethodException leads to the BankAPI route. Any other exception
                    // from setDirty goes to the outer catch.
                    setDirtyMethod.invoke(bankAccount);
                    LOGGER.info("Marked bank account as dirty after deposit for player " + playerUUID);
                    return true;
                } catch (NoSuchMethodException e) {
                    LOGGER.debug("Could not find setDirty() method on bank account, attempting alternative save methods");
                    try {
                        // Method 2: Access BankAPI and get SavedData
                        Class<?> bankAPIClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.bank.BankAPI");
                        Method getApiMethod = bankAPIClass.getMethod("getApi");
                        // getApi is static. getBankSavedData is then called on the returned API
                        // object, and a null result is passed over without error.
                        Object bankAPI = getApiMethod.invoke(null);
                        
                        // Try to get bank saved data and set it dirty
                        Method getSavedDataMethod = bankAPIClass.getMethod("getBankSavedData");
                        Object savedData = getSavedDataMethod.invoke(bankAPI);
                        
                        if (savedData != null) {
                            Method setDirtyMethod2 = savedData.getClass().getMethod("setDirty");
                            setDirtyMethod2.invoke(savedData);
                            LOGGER.info("Marked SavedData as dirty via BankAPI for player " + playerUUID);
                        }
                        // After the deposit, every path in this branch returns true, whether or
                        // not a dirty flag was set.
                        return true;
                    } catch (Exception ex) {
                        LOGGER.debug("Could not mark SavedData dirty via BankAPI: " + ex.getMessage());
                        // Even if we can't mark dirty, the deposit was made in memory
                        return true;
                    }
                }
            } else {
                LOGGER.info("Bank is empty, creating initial MoneyValue for deposit");
                // For an empty bank, we need to create a MoneyValue to deposit
                try {
                    String chainName;
                    // Always use main chain for coins - emerald functionality removed
                    chainName = "main";
                    LOGGER.info("Using main chain for coins (emeralds removed)");
                    
                    // Try to create using CoinValue
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    // The amount is built directly with CoinValue on "main". For example, 500
                    // becomes one main-chain value of 500 base units, which is deposited as a
                    // whole.
                    Object moneyValue = fromNumberMethod.invoke(null, chainName, amount);
                    
                    if (moneyValue != null) {
                        // Verify the created MoneyValue is not empty
                        Method isEmptyMethod = moneyValue.getClass().getMethod("isEmpty");
                        boolean isEmpty = (Boolean) isEmptyMethod.invoke(moneyValue);
                        if (isEmpty) {
                            LOGGER.error("Created empty MoneyValue for deposit to empty bank for player " + playerUUID + " using chain: " + chainName);
                            return false;
                        }
                        
                        Class<?> moneyValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue");
                        Method depositMethod = bankAccount.getClass().getMethod("depositMoney", moneyValueClass);
                        depositMethod.invoke(bankAccount, moneyValue);
                        
                        // Mark as dirty after successful deposit to ensure persistence
                        try {
                            Method setDirtyMethod = bankAccount.getClass().getMethod("setDirty");
                            // A missing setDirty is tolerated here too, and success is returned
                            // after the deposit either way.
                            setDirtyMethod.invoke(bankAccount);
                            LOGGER.info("Marked bank account as dirty after empty bank deposit for player " + playerUUID);
                        } catch (NoSuchMethodException e) {
                            LOGGER.debug("Could not find setDirty() method on bank account for empty bank");
                        }
                        
                        LOGGER.info("Successfully deposited " + amount + " to empty bank for player " + playerUUID + " using chain: " + chainName + " (coinType: " + coinType + ")");
                        return true;
                    } else {
                        LOGGER.error("Could not create MoneyValue for deposit to empty bank for player " + playerUUID + " using chain: " + chainName);
                        return false;
                    }
                } catch (Exception ex) {
                    LOGGER.error("Failed to deposit to empty bank: " + ex.getMessage());
                    ex.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error adding to Lightman's Currency bank for " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Helper method to deduct from Numismatics bank.
     */
    private static boolean deductFromNumismatics(MinecraftServer server, UUID playerUUID, long amount) {
        // Loads the bank saved data from the server, finds the account by UUID and calls deduct. A
        // null saved data object, a missing account or any exception yields false, and
        // executeDebugCharge treats that as unpaid rent.
        try {
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");

            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, server);

            if (bankSavedDataInstance == null) {
                return false;
            }

            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);

            Object playerAccount = accountsMap.get(playerUUID);
            if (playerAccount == null) {
                return false;
            }

            Method deductMethod = bankAccountClass.getMethod("deduct", int.class);
            // The (int) cast keeps only the low 32 bits, so amounts must stay within int range to
            // reach the bank unchanged. The boolean from deduct is what the caller receives.
            boolean success = (Boolean) deductMethod.invoke(playerAccount, (int) amount);

            // If deduction succeeded, mark bank as dirty to persist
            if (success) {
                Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
                // The saved data is marked dirty only after a successful deduction, so it is
                // written at the next world save.
                setDirtyMethod.invoke(bankSavedDataInstance);
            }

            return success;
        } catch (Exception e) {
            LOGGER.error("Error deducting from Numismatics bank for " + playerUUID + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Helper method to add to Numismatics bank.
     */
    public static boolean addToNumismatics(MinecraftServer server, UUID playerUUID, long amount) {
        // Same lookup as deductFromNumismatics, but deposit returns nothing to check. Success
        // means only that the account existed and no exception was thrown, after which the saved
        // data is marked dirty. Because the method is public, code outside this class can credit
        // accounts the same way.
        try {
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");

            Method loadMethod = bankSavedDataClass.getMethod("load", MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, server);

            if (bankSavedDataInstance == null) {
                return false;
            }

            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);

            Object targetAccount = accountsMap.get(playerUUID);
            if (targetAccount == null) {
                return false;
            }

            Method depositMethod = bankAccountClass.getMethod("deposit", int.class);
            // As in the deduction, the amount is narrowed to int before the call.
            depositMethod.invoke(targetAccount, (int) amount);

            // Mark bank as dirty to persist changes
            Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
            setDirtyMethod.invoke(bankSavedDataInstance);

            return true;
        } catch (Exception e) {
            LOGGER.error("Error adding to Numismatics bank for " + playerUUID + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Admin command to display currency system information.
     */
    private static int executeCurrencyInfo(CommandContext<CommandSourceStack> context) {
        // Reports both the mod CurrencyModCompat has detected and the preference stored in
        // CurrencyConfig, which are read separately and can differ. The hint about changing the
        // preference appears only when both mods are present.
        CurrencyMod loadedMod = CurrencyModCompat.getLoadedCurrencyMod();
        CurrencyConfig.CurrencyPreference preference = CurrencyConfig.getCurrencyPreference();

        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aCurrency System Information:"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7  Loaded Mod: §f" + loadedMod.name()),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7  Current Preference: §f" + preference.getId()),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7  Config File: §f" + CurrencyConfig.getConfigFilePath()),
            false
        );

        if (CurrencyModCompat.isCurrencyModLoaded(CurrencyMod.LIGHTMANS_CURRENCY) &&
            CurrencyModCompat.isCurrencyModLoaded(CurrencyMod.CREATE_NUMISMATICS)) {
            context.getSource().sendSuccess(
                () -> Component.literal("§7  §6Both mods detected! Use §e/flanrentadmin currency set <system>§6 to change preference."),
                false
            );
        }

        return 1;
    }

    /**
     * Admin command to set the preferred currency system.
     */
    private static int executeSetCurrency(CommandContext<CommandSourceStack> context) {
        // fromString is wrapped in a catch-all, so any exception it throws for unknown text
        // becomes the usage message. Unless the preference is AUTO, the chosen mod must be loaded
        // before the preference is stored.
        String systemArg = StringArgumentType.getString(context, "system");

        CurrencyConfig.CurrencyPreference preference;
        try {
            preference = CurrencyConfig.CurrencyPreference.fromString(systemArg);
        } catch (Exception e) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent Admin] Invalid currency system! Use: numismatics, lightmanscurrency, or auto")
            );
            return 0;
        }

        // Check if the requested mod is actually loaded
        if (preference != CurrencyConfig.CurrencyPreference.AUTO) {
            // AUTO skips the loaded check. Each of the other two values requires its own mod.
            if (preference == CurrencyConfig.CurrencyPreference.NUMISMATICS) {
                if (!CurrencyModCompat.isCurrencyModLoaded(CurrencyMod.CREATE_NUMISMATICS)) {
                    context.getSource().sendFailure(
                        Component.literal("§c[Flan Rent Admin] Create Numismatics is not loaded!")
                    );
                    return 0;
                }
            } else if (preference == CurrencyConfig.CurrencyPreference.LIGHTMANS_CURRENCY) {
                if (!CurrencyModCompat.isCurrencyModLoaded(CurrencyMod.LIGHTMANS_CURRENCY)) {
                    context.getSource().sendFailure(
                        Component.literal("§c[Flan Rent Admin] Lightman's Currency is not loaded!")
                    );
                    return 0;
                }
            }
        }

        // Only the preference is stored; existing shops keep their prices and coin types.
        CurrencyConfig.setCurrencyPreference(preference);

        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent Admin] §aSet currency preference to: §f" + preference.getId()),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7  Config saved to: §f" + CurrencyConfig.getConfigFilePath()),
            false
        );

        return 1;
    }

    /**
     * Admin command to reload the currency detection.
     */
    private static int executeReloadCurrency(CommandContext<CommandSourceStack> context) {
        // Reset currency detection to force re-initialization
        CurrencyModCompat.resetDetection();

        // Trigger detection again
        CurrencyModCompat.detectCurrencyMod();
        // Read after detectCurrencyMod, so the reply shows the result of the fresh detection.
        CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent Admin] §aCurrency system reloaded!"),
            false
        );
        context.getSource().sendSuccess(
            () -> Component.literal("§7  Now using: §f" + currencyMod.name()),
            false
        );

        return 1;
    }

    /**
     * Helper method to format shop price display based on currency type
     */
    private static String formatShopPriceDisplay(long price, RentalShopData shop) {
        // The text depends on the mod loaded now, not on how the shop was created. Under
        // LIGHTMANS_CURRENCY the number is formatted as "main"-chain coins through the mod,
        // falling back to "<n> Coins". Under CREATE_NUMISMATICS it prints "<n> Spurs", and
        // otherwise "<n> Currency". Example: 500 with the Numismatics mod loaded gives "500
        // Spurs".
        CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        // Both inner branches run the same formatting. The coin-type test only changes which debug
        // message is logged when formatting fails.
        if (currencyMod == CurrencyMod.LIGHTMANS_CURRENCY) {
            // For coins, try to use CoinValue.fromNumber() to generate the proper denomination formatting
            if (shop.lightmansCoinType != null && shop.lightmansCoinType.contains("coin")) {
                try {
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);

                    // Try to format using the "main" chain
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);

                    if (formattedMoneyValue != null) {
                        // Get the formatted display string
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);

                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not format coin price: " + e.getMessage());
                }
                // Reached when formatting throws or yields null or empty text.
                return price + " Coins";
            } else {
                // For non-coin Lightman's Currency, still try to format it if possible
                try {
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);

                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);

                    if (formattedMoneyValue != null) {
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);

                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Could not format coin price for migrated shop: " + e.getMessage());
                }
                return price + " Coins";
            }
        } else if (currencyMod == CurrencyMod.CREATE_NUMISMATICS) {
            return price + " Spurs";
        }

        return price + " Currency";
    }

    /**
     * Admin command to check pending payments for a player
     */
    private static int executeCheckPayments(CommandContext<CommandSourceStack> context) {
        // Finds the player's UUID indirectly. A pending-payment key counts only when some current
        // shop's renter has that UUID and a renter name equal, ignoring case, to the argument. A
        // player whose queued payments belong to plots they no longer rent is therefore reported
        // as having none. Keys that are not valid UUID strings are skipped.
        String playerName = StringArgumentType.getString(context, "player");

        // Try to find the player's UUID
        UUID playerUUID = null;
        for (String uuidString : pendingPayments.keySet()) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                // Match this UUID to a renter with the given name
                for (RentalShopData shop : rentalShops.values()) {
                    if (shop.getRenterUUID() != null && shop.getRenterUUID().equals(uuid)) {
                        if (shop.renterName != null && shop.renterName.equalsIgnoreCase(playerName)) {
                            playerUUID = uuid;
                            break;
                        }
                    }
                }
                // Stops at the first matching key. If several keys match, HashMap order decides
                // which one is used.
                if (playerUUID != null) break;
            } catch (Exception e) {
                // Invalid UUID format, skip
            }
        }

        if (playerUUID == null) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent Admin] No pending payments found for player: " + playerName)
            );
            return 0;
        }

        List<PendingPaymentEntry> payments = pendingPayments.get(playerUUID.toString());
        // Guards against a missing or empty list, even though a key was matched above.
        if (payments == null || payments.isEmpty()) {
            context.getSource().sendFailure(
                Component.literal("§c[Flan Rent Admin] No pending payments for player: " + playerName)
            );
            return 0;
        }

        // Display pending payments
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aPending Payments for §e" + playerName + " §a(" + payments.size() + " payment" + (payments.size() == 1 ? "" : "s") + "):"),
            false
        );

        long totalAmount = 0;
        for (int i = 0; i < payments.size(); i++) {
            PendingPaymentEntry payment = payments.get(i);
            // Amounts print as plain numbers with a unit word, not in coin denominations, because
            // formatPaymentDisplay does no formatting through a mod.
            String displayPrice = formatPaymentDisplay(payment.amount);
            int index = i + 1;
            context.getSource().sendSuccess(
                () -> Component.literal("§7  [" + index + "] §fPlot: §e" + payment.plotName + " §f- Amount: §e" + displayPrice),
                false
            );
            // Example: entries of 500 and 250 give a total of 750, shown as "750 Coins" under
            // LIGHTMANS_CURRENCY.
            totalAmount += payment.amount;
        }

        String totalDisplay = formatPaymentDisplay(totalAmount);
        context.getSource().sendSuccess(
            () -> Component.literal("§6[Flan Rent] §aTotal pending: §e" + totalDisplay),
            false
        );

        return 1;
    }

    /**
     * Helper method to format payment amount display
     */
    private static String formatPaymentDisplay(long amount) {
        // Unlike formatShopPriceDisplay, this never calls into a currency mod; it only appends a
        // unit word chosen by the loaded mod.
        CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();

        if (currencyMod == CurrencyMod.LIGHTMANS_CURRENCY) {
            return amount + " Coins";
        } else if (currencyMod == CurrencyMod.CREATE_NUMISMATICS) {
            return amount + " Spurs";
        }

        return amount + " Currency";
    }

    public static void addPendingPayment(UUID playerUUID, String plotName, long amount) {
        // Appends without checking for an existing entry for the same plot, so repeated failures
        // on one plot build several entries. Only memory changes here; callers must run saveData,
        // as executeDebugCharge does right after.
        String uuidString = playerUUID.toString();
        pendingPayments.computeIfAbsent(uuidString, k -> new ArrayList<>())
            .add(new PendingPaymentEntry(uuidString, plotName, amount));
        LOGGER.info("Added pending payment for " + playerUUID + " from plot " + plotName + ": " + amount);
    }

    public static List<PendingPaymentEntry> getPendingPayments(UUID playerUUID) {
        // Returns the stored list itself when one exists, so changes made through it alter the
        // map. For a player with no entries it returns a new empty list that is not stored, so
        // adding to that list does not reach the map.
        return pendingPayments.getOrDefault(playerUUID.toString(), new ArrayList<>());
    }

    public static void clearPendingPayments(UUID playerUUID) {
        // Drops every entry for the player at once. Nothing is saved until saveData runs.
        pendingPayments.remove(playerUUID.toString());
    }

    public static void removePendingPayment(UUID playerUUID, String plotName) {
        // Removes every entry whose plot name equals the argument, case-sensitively, not just the
        // first. The key itself goes when its list empties, so no empty lists stay in the map.
        // Example: entries for plots A, B, A with plotName A leave only B.
        String uuidString = playerUUID.toString();
        List<PendingPaymentEntry> payments = pendingPayments.get(uuidString);
        if (payments != null) {
            payments.removeIf(p -> p.plotName.equals(plotName));
            if (payments.isEmpty()) {
                pendingPayments.remove(uuidString);
            }
        }
    }

    private static String getCurrencyType(String lightmansCoinType) {
        // Only null versus non-null matters. executeCreate stores a coin type only under
        // LIGHTMANS_CURRENCY, so shops created under Numismatics map to "spurs".
        if (lightmansCoinType == null) {
            return "spurs";
        } else {
            return "coins"; // All coin types are treated as coins
        }
    }
}
