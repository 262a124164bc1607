package com.example.flan_rent.commands;

import com.example.flan_rent.CurrencyModCompat;
import com.example.flan_rent.data.RentTransaction;
import com.example.flan_rent.data.RentalShopData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles /flanrent player subcommands
 */
public class PlayerCommands {
    private static final Logger LOGGER = LoggerFactory.getLogger("flan_rent");

    /**
     * Registers every subcommand under the one root literal "flanrent". The create branch has two
     * executes points, so the trailing currencyType argument is optional for Brigadier;
     * executeCreate itself decides whether it is required.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("flanrent")
            // CREATE a rental shop (non-op command)
            .then(Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.word())
                    .then(Commands.argument("purchasePrice", StringArgumentType.word())
                        .then(Commands.argument("rentCost", StringArgumentType.word())
                            .executes(PlayerCommands::executeCreate)
                            .then(Commands.argument("currencyType", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Suggest currency types based on loaded currency mod
                                    CurrencyModCompat.CurrencyMod mod = CurrencyModCompat.getLoadedCurrencyMod();
                                    if (mod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
                                        builder.suggest("coins");
                                        builder.suggest("emeralds");
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(PlayerCommands::executeCreate))
                        )
                    )
                )
            )
            // INFO - shows info about the property you're currently in
            .then(Commands.literal("info")
                .executes(PlayerCommands::executeInfo)
            )
            // CLAIM - claims the shop you're currently in
            .then(Commands.literal("claim")
                .executes(PlayerCommands::executeClaim)
            )
            // UNCLAIM - unclaims the shop you rent
            .then(Commands.literal("unclaim")
                .executes(PlayerCommands::executeUnclaim)
            )
            // MYPLOTS - shows all plots the player claims
            .then(Commands.literal("myplots")
                .executes(PlayerCommands::executeMyPlots)
            )
            // MYRENTALS - shows all plots the player owns
            .then(Commands.literal("myrentals")
                .executes(PlayerCommands::executeMyRentals)
            )
            // HISTORY - shows transaction history for the player
            .then(Commands.literal("history")
                .executes(PlayerCommands::executeHistory)
            )
        );
    }

    /**
     * Parses a currency value string in the format: numberLetter (e.g., "5d", "10i")
     * for Lightman's Currency, or plain number for Create Numismatics or Lightman's Emeralds.
     * 
     * For Lightman's Currency coins, the format is: numberLetter where letter represents a coin type:
     * - c = copper coin (1 base unit)
     * - i = iron coin (10 base units)
     * - g = gold coin (100 base units)
     * - e = emerald coin (1000 base units)
     * - d = diamond coin (10000 base units)
     * - n = netherite coin (100000 base units)
     * 
     * For Lightman's Emeralds or Create Numismatics, just pass the plain number (e.g., "1000")
     * 
     * @param input The currency string to parse
     * @param currencyType The type of currency (coins, emeralds, or null)
     * @return The equivalent value in base units
     * @throws NumberFormatException if the format is invalid
     */
    private static long parseCurrencyValue(String input, String currencyType) throws NumberFormatException {
        // Only null and "" are rejected here. Whitespace-only input such as "  " trims to "",
        // fails the plain-number parse and then fails the length check below.
        if (input == null || input.isEmpty()) {
            throw new NumberFormatException("Input cannot be null or empty");
        }

        // Lower-casing makes "5D" and "5d" the same. Trimming lets surrounding spaces through.
        input = input.trim().toLowerCase();
        
        // First, try to parse as a plain number (for Create Numismatics or Lightman's Emeralds)
        Long plainValue = null;
        try {
            // Plain numbers are tried first and are never scaled. "1000" means 1000 base units,
            // the same value as "1e", whatever the currency type.
            plainValue = Long.parseLong(input);
        } catch (NumberFormatException e) {
            // Not a plain number, try to parse as currency format (numberLetter)
        }
        if (plainValue != null) {
            // Long.parseLong accepts a leading sign, so "-5" reaches this check. "+5" is accepted
            // as 5.
            if (plainValue < 0) {
                throw new NumberFormatException("Currency amount cannot be negative");
            }
            return plainValue;
        }
        
        // For Emeralds, we don't support denominations - only plain numbers
        if ("emeralds".equalsIgnoreCase(currencyType)) {
            throw new NumberFormatException("Emeralds do not have denominations. Use plain numbers only (e.g., '1000' for 1000 emeralds)");
        }
        
        // A suffixed value needs at least one digit plus the coin letter, e.g. "5d".
        if (input.length() < 2) {
            throw new NumberFormatException("Invalid currency format. Use plain number or format like '5d' for 5 diamond coins");
        }

        // The last character should be a letter
        char coinType = input.charAt(input.length() - 1);
        // The inner trim lets "5 d" parse as 5 diamond coins.
        String numberPart = input.substring(0, input.length() - 1).trim();

        long amount;
        try {
            amount = Long.parseLong(numberPart);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Invalid number in currency value: " + numberPart);
        }

        // Catches suffixed negatives such as "-5d", which parse as amount -5.
        if (amount < 0) {
            throw new NumberFormatException("Currency amount cannot be negative");
        }

        // Each letter scales the amount into base units: "5d" gives 5 × 10000 = 50000, and "3g"
        // gives 300. Any other letter, including digits that were not part of a plain number, is
        // rejected.
        long coinValue = switch (coinType) {
            case 'c' -> 1;           // Copper coin
            case 'i' -> 10;          // Iron coin
            case 'g' -> 100;         // Gold coin
            case 'e' -> 1000;        // Emerald coin
            case 'd' -> 10000;       // Diamond coin
            case 'n' -> 100000;      // Netherite coin
            default -> throw new NumberFormatException("Unknown coin type '" + coinType + "'. Use: c, i, g, e, d, or n");
        };

        try {
            // multiplyExact turns overflow into an error instead of wrapping. For example,
            // "100000000000000n" is 1e14 × 1e5 = 1e19, which is above Long.MAX_VALUE (about
            // 9.22e18).
            return Math.multiplyExact(amount, coinValue);
        } catch (ArithmeticException e) {
            throw new NumberFormatException("Currency value is too large: " + input);
        }
    }

    // CREATE a rental shop
    private static int executeCreate(CommandContext<CommandSourceStack> context) {
        String shopName = StringArgumentType.getString(context, "name");
        String purchasePriceStr = StringArgumentType.getString(context, "purchasePrice");
        String rentCostStr = StringArgumentType.getString(context, "rentCost");

        // getPlayer() is null when the source is not a player, such as the console or a command
        // block.
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Determine currency type based on loaded currency mod
        String currencyType = null;
        String coinType = null;
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        // The currencyType argument is read only when Lightman's Currency is loaded. Otherwise any
        // value typed is ignored, currencyType and coinType stay null, and the shop is created
        // without a coin type.
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // For Lightman's Currency, currency type is required
            try {
                // When the command was run through the three-argument executes, the argument does
                // not exist and getString throws IllegalArgumentException, which is handled below.
                String currencyChoice = StringArgumentType.getString(context, "currencyType");
                if (currencyChoice == null || currencyChoice.isEmpty()) {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent] Currency type is required when using Lightman's Currency! Use: coins or emeralds"));
                    return 0;
                }
                
                // Validate currency choice and set coin type accordingly
                if (currencyChoice.equalsIgnoreCase("coins")) {
                    currencyType = "coins";
                    // The stored coin id later decides labels. Anything containing "emerald" is
                    // treated as emeralds, and everything else as coins (see getCurrencyType).
                    coinType = "lightmanscurrency:gold_coin"; // Use gold coins as representative
                } else if (currencyChoice.equalsIgnoreCase("emeralds")) {
                    currencyType = "emeralds";
                    coinType = "lightmanscurrency:emerald_coin"; // Use emerald coins
                } else {
                    context.getSource().sendFailure(Component.literal("§c[Flan Rent] Invalid currency type! Use: coins or emeralds"));
                    return 0;
                }
            } catch (IllegalArgumentException e) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent] Currency type is required when using Lightman's Currency! Use: coins or emeralds"));
                return 0;
            }
        }

        // Use the custom parser supporting both currency formats (number with letter suffix)
        // and plain numbers, with appropriate validation based on currency type
        long purchasePrice;
        long rentCost;
        try {
            // Parsing comes after the currency type is settled, because "emeralds" forbids
            // suffixed values. If either price fails, nothing has been changed yet.
            purchasePrice = parseCurrencyValue(purchasePriceStr, currencyType);
            rentCost = parseCurrencyValue(rentCostStr, currencyType);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Invalid price format: " + e.getMessage()));
            return 0;
        }

        BlockPos pos = player.blockPosition();
        
        // Check if player is in a Flan plot they own
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        Claim claim = claimStorage.getClaimAt(pos);
        
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You must be in a Flan plot to create a rental plot!"));
            return 0;
        }
        
        UUID playerUUID = player.getUUID();
        // Only the Flan claim owner may turn the claim into a rental plot.
        if (!claim.getOwner().equals(playerUUID)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You must own this Flan plot to create a rental plot!"));
            return 0;
        }

        // Check if name already exists
        if (AdminCommands.rentalShops.containsKey(shopName)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] A plot with the name '" + shopName + "' already exists!"));
            return 0;
        }
        
        // Check if this Flan plot already has a rental shop
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            Claim shopClaim = claimStorage.getClaimAt(shop.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                context.getSource().sendFailure(Component.literal("§c[Flan Rent] This Flan plot already has a rental plot!"));
                return 0;
            }
        }

        // Create the new shop with player-owned flag
        RentalShopData shop;
        // The coin id is passed only when a Lightman's currency was chosen. A null id is what
        // later makes a shop count as Spurs.
        if (coinType != null) {
            // Using Lightman's Currency with coin type
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost, null, coinType);
        } else {
            // No Lightman's coin type
            shop = new RentalShopData(shopName, pos, System.currentTimeMillis(), purchasePrice, rentCost);
        }
        shop.setAdminClaimed(false); // This is a player-owned plot
        shop.setShopCreator(playerUUID); // Track creator
        // Claim payments in executeClaim are sent to this account, so the creator receives
        // purchase prices.
        shop.setTargetBankAccount(playerUUID); // Set the player's UUID as the target bank account for rent collection
        
        AdminCommands.rentalShops.put(shopName, shop);
        // Saved right after insertion so the new shop persists even if the server stops before the
        // next save.
        AdminCommands.saveData(serverLevel);

        // The label comes from the coin id alone. Numismatics shops (null id) show the raw value
        // as "base units".
        String displayCurrency = coinType != null ? (coinType.contains("emerald") ? "Emerald Coins" : "Gold Coins") : "base units";

        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §aSuccessfully created rental plot '" + shopName + "'!"), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §aRent will be collected to your account."), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §7Location: §f" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §7Purchase Price: §e" + purchasePrice + " §f(" + displayCurrency + ")"), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §7Rent Cost: §e" + rentCost + " §f(" + displayCurrency + ")"), false);

        return 1;
    }

    // INFO - shows info about the rental plot the player is currently in
    private static int executeInfo(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Get player's current location
        BlockPos playerPos = player.blockPosition();
        
        // Check if player is in a Flan claim
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        Claim claim = claimStorage.getClaimAt(playerPos);
        
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }

        // Check if this Flan plot has a rental shop
        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = claimStorage.getClaimAt(s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // Get plot info
        String plotOwnerName = claim.getOwner().toString();
        String formattedDate = shop.getFormattedCreatedDate();

        // Display plot information
        final RentalShopData finalShop = shop;
        // isAdminClaimed is false for every shop made by executeCreate. Only shops flagged
        // elsewhere show as admin-claimed.
        String shopType = finalShop.isAdminClaimed ? "§cAdmin-Claimed" : "§aPlayer-Owned";
        
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §6--- Rental Plot Info ---"), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Name: §f" + finalShop.name), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Type: " + shopType), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Location: §f" + finalShop.posX + ", " + finalShop.posY + ", " + finalShop.posZ), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Owner: §f" + plotOwnerName), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Renter: §f" + (finalShop.renterName != null ? finalShop.renterName : "None")), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Purchase Price: §e" + formatShopPriceDisplay(finalShop.purchasePrice, finalShop) + " §f"), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Rent Cost: §e" + formatShopPriceDisplay(finalShop.rentCost, finalShop) + " §f"), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Created: §f" + formattedDate), false);
        
        // Show rent payment and debt status if plot is rented
        if (finalShop.renterName != null) {
            context.getSource().sendSuccess(() -> 
                Component.literal("§6--- Rent Payment Info ---"), false);
            
            // Display current rent due - always show the rentCost field value
            context.getSource().sendSuccess(() -> {
                // This always shows the configured rentCost, not the amount of any missed
                // payments.
                String rentDueText = formatShopPriceDisplay(finalShop.rentCost, finalShop);
                return Component.literal("§7Rent Due Amount: §e" + rentDueText + " §f");
            }, false);
            
            // Show last rent payment date
            context.getSource().sendSuccess(() -> 
                Component.literal("§7Last Payment: §f" + finalShop.getFormattedLastRentPaymentDate()), false);
            
            // Show next rent due date
            context.getSource().sendSuccess(() -> 
                Component.literal("§7Next Due Date: §f" + finalShop.getFormattedNextRentDueDate()), false);
            
            // Show debt/missed payments status
            if (finalShop.isBehindOnPayments()) {
                context.getSource().sendSuccess(() -> 
                    Component.literal("§c§lBehind on Payments: Yes - " + finalShop.getMissedRentCount() + " missed rent(s)"), false);
            } else {
                context.getSource().sendSuccess(() -> 
                    Component.literal("§a§lBehind on Payments: No"), false);
            }
        }
        
        return 1;
    }

    // CLAIM - claims the rental plot the player is currently in
    private static int executeClaim(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Get player's current location
        BlockPos playerPos = player.blockPosition();
        
        // Check if player is in a Flan claim
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        Claim claim = claimStorage.getClaimAt(playerPos);
        
        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }

        // Check if this Flan plot has a rental shop
        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = claimStorage.getClaimAt(s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }
        
        if (shop == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // Check if shop is already claimed
        if (shop.renterUUID != null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This plot has already been claimed by " + shop.renterName + "!"));
            return 0;
        }

        // Check if player is the plot owner (shouldn't be able to claim own plot)
        UUID playerUUID = player.getUUID();
        // The Flan owner already has full rights, so renting their own plot is refused.
        if (claim.getOwner().equals(playerUUID)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You cannot claim your own plot!"));
            return 0;
        }

        // Check if player has enough Numismatics
        long playerBalance = getNumismaticBalance(player);
        if (playerBalance < shop.purchasePrice) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You don't have enough Spurs! Required: " + shop.purchasePrice + ", You have: " + playerBalance));
            return 0;
        }

        // Deduct the purchase price from the player's bank
        if (!deductFromPlayerBank(player, shop.purchasePrice)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Failed to deduct purchase price from your bank. Please try again."));
            return 0;
        }

        // Pay the purchase price into the plot's target account, in the Spurs it was taken in
        UUID targetUUID = shop.getTargetBankAccountUUID();
        // A null target account skips the payment. Only a failed payment to a non-null target
        // triggers the refund below.
        if (targetUUID != null && !AdminCommands.addToNumismatics(serverLevel.getServer(), targetUUID, shop.purchasePrice)) {
            // Gives the deducted Spurs back to the payer. Returning before setRenter leaves the
            // plot claimable.
            AdminCommands.addToNumismatics(serverLevel.getServer(), playerUUID, shop.purchasePrice);
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] Could not pay the plot's owner; your Spurs were given back."));
            return 0;
        }

        // Set the renter
        shop.setRenter(playerUUID, player.getName().getString());

        // Record the purchase transaction
        String currency = getCurrencyType(shop.lightmansCoinType);
        // The currency label comes from the shop's coin id: null gives "spurs", an id containing
        // "emerald" gives "emeralds", and anything else gives "coins".
        shop.recordTransaction(playerUUID, player.getName().getString(), shop.purchasePrice, "PURCHASE", currency);

        // Grant co-owner status in the Flan claim
        claim.setPlayerGroup(playerUUID, "Co-Owner", false);

        // A single save covers the renter, the transaction record and the co-owner group change
        // made above.
        AdminCommands.saveData(serverLevel);

        // shop is reassigned in the lookup loop, so it is not effectively final. This copy is what
        // the message lambdas capture.
        final RentalShopData finalShop = shop;
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §aSuccessfully claimed rental plot '" + finalShop.name + "'!"), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §aDeducted §e" + finalShop.purchasePrice + " §fSpurs from your account."), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §aYou have been added as a co-owner of this plot."), false);

        return 1;
    }

    // UNCLAIM - releases the rental plot the player is currently in and rents
    private static int executeUnclaim(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        // Get player's current location
        BlockPos playerPos = player.blockPosition();

        // Check if player is in a Flan claim
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);
        Claim claim = claimStorage.getClaimAt(playerPos);

        if (claim == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You are not in a Flan plot!"));
            return 0;
        }

        // Check if this Flan plot has a rental shop
        RentalShopData shop = null;
        for (RentalShopData s : AdminCommands.rentalShops.values()) {
            Claim shopClaim = claimStorage.getClaimAt(s.getPosition());
            if (shopClaim != null && shopClaim.equals(claim)) {
                shop = s;
                break;
            }
        }

        if (shop == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] There is no rental plot in this location!"));
            return 0;
        }

        // Check if shop is claimed at all
        if (shop.renterUUID == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This plot is not claimed!"));
            return 0;
        }

        // Only the current renter may unclaim
        UUID playerUUID = player.getUUID();
        // The renterUUID check above guarantees there is a renter to compare against.
        if (!shop.getRenterUUID().equals(playerUUID)) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You are not the renter of this plot!"));
            return 0;
        }

        // Remove co-owner status in the Flan claim
        claim.setPlayerGroup(playerUUID, null, false);
        // The Flan group is removed before the renter is cleared, and both happen before the save.
        shop.clearRenter();

        AdminCommands.saveData(serverLevel);

        // This is an effectively final copy of shop, needed for the lambdas below.
        final RentalShopData finalShop = shop;
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §aSuccessfully unclaimed rental plot '" + finalShop.name + "'!"), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §aYou have been removed as a co-owner of this plot."), false);

        return 1;
    }

    // MYPLOTS - shows all plots the player claims
    private static int executeMyPlots(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        UUID playerUUID = player.getUUID();
        List<RentalShopData> playerShops = new ArrayList<>();

        // Find all shops where this player is the renter
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Vacant shops have a null renter, so the null test must come before equals.
            if (shop.getRenterUUID() != null && shop.getRenterUUID().equals(playerUUID)) {
                playerShops.add(shop);
            }
        }

        // Having no rentals still counts as success (returns 1), unlike history, which fails on
        // empty.
        if (playerShops.isEmpty()) {
            context.getSource().sendSuccess(() -> 
                Component.literal("§6[Flan Rent] You have not claimed any rental shops."), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §6--- Your Claimed Plots ---"), false);

        for (RentalShopData shop : playerShops) {
            BlockPos pos = shop.getPosition();
            String statusShort = "§a[RENTING]";
            String hoverStatus = "§aRenting this shop";
            
            // Show hover box with purchase price and rent cost
            String hoverDetails = "§7Purchase Price: §e" + shop.purchasePrice + " §fSpurs" +
                                "\n§7Rent Cost: §e" + shop.rentCost + " §fSpurs/day";
            
            // Clicking the line runs /teleport to the shop's stored position as if the player had
            // typed it, so the player's own permission for /teleport applies.
            Component shopComponent = Component.literal("§b  • " + shop.name + " " + statusShort + " §7at (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, 
                        "/teleport @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ()))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                        Component.literal("§eClick to teleport\n" + hoverStatus + "\n" + hoverDetails))));
            context.getSource().sendSuccess(() -> shopComponent, false);
        }

        return 1;
    }

    // MYRENTALS - shows all rental plots the player currently owns
    private static int executeMyRentals(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        ServerLevel serverLevel = context.getSource().getLevel();
        if (serverLevel == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be used on a server!"));
            return 0;
        }

        UUID playerUUID = player.getUUID();
        List<RentalShopData> ownedShops = new ArrayList<>();
        
        ClaimStorage claimStorage = ClaimStorage.get(serverLevel);

        // Find all shops located in Flan plots owned by this player
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            Claim shopClaim = claimStorage.getClaimAt(shop.getPosition());
            // Ownership is taken from the Flan claim at the shop's position, not from the recorded
            // shop creator.
            if (shopClaim != null && shopClaim.getOwner().equals(playerUUID)) {
                ownedShops.add(shop);
            }
        }

        if (ownedShops.isEmpty()) {
            context.getSource().sendSuccess(() -> 
                Component.literal("§6[Flan Rent] You do not own any rental plots."), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §6--- Your Rental Plots ---"), false);

        for (RentalShopData shop : ownedShops) {
            BlockPos pos = shop.getPosition();
            // The long form goes in the hover text and the short tag goes in the visible line.
            String rentalStatus = shop.getRenterUUID() != null ? "§a✓ Rented by " + shop.renterName : "§cVacant";
            String rentalStatusShort = shop.getRenterUUID() != null ? "§a[RENTED]" : "§c[VACANT]";
            
            Component propertyComponent = Component.literal("§7  • " + shop.name + " " + rentalStatusShort + " §7at (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, 
                        "/teleport @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ()))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                        Component.literal("§eClick to teleport\n" + rentalStatus + "\n§7Rent: §e" + shop.rentCost + " §fSpurs/day"))));
            context.getSource().sendSuccess(() -> propertyComponent, false);
        }

        return 1;
    }

    /**
     * Get the Numismatic balance for a player
     * Uses reflection to access Create Numismatics API
     */
    private static long getNumismaticBalance(ServerPlayer player) {
        try {
            // The Numismatics classes are looked up by name on every call, so this file has no
            // compile-time dependency on that mod.
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");

            Method loadMethod = bankSavedDataClass.getMethod("load", net.minecraft.server.MinecraftServer.class);
            // load is static, hence the null receiver.
            Object bankSavedDataInstance = loadMethod.invoke(null, player.getServer());

            if (bankSavedDataInstance == null) {
                return 0;
            }

            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);

            Object playerAccount = accountsMap.get(player.getUUID());
            if (playerAccount == null) {
                return 0;
            }

            Method getBalanceMethod = bankAccountClass.getMethod("getBalance");
            // The balance comes back as an Integer and is widened so it can be compared with the
            // long purchase price.
            Integer balance = (Integer) getBalanceMethod.invoke(playerAccount);

            return balance != null ? balance.longValue() : 0;
        } catch (ClassNotFoundException e) {
            // A missing mod is thrown as an unchecked exception out of the command, not reported
            // as a 0 balance.
            throw new RuntimeException("Create: Numismatics is not installed or not available in the classpath.");
        } catch (Exception e) {
            throw new RuntimeException("Error accessing Numismatics bank data: " + e.getMessage());
        }
    }

    /**
     * Deduct a Numismatic amount from a player's bank
     * Uses reflection to access Create Numismatics API:
     * - BankSavedData.load(MinecraftServer) returns the bank data
     * - BankSavedData.getAccounts() returns Map<UUID, BankAccount>
     * - BankAccount.deduct(int amount) returns boolean
     * - BankSavedData.setDirty() marks the data for saving
     * 
     * @return true if deduction was successful, false otherwise
     */
    private static boolean deductFromPlayerBank(ServerPlayer player, long amount) {
        // BankAccount.deduct takes an int, so amounts above Integer.MAX_VALUE (2147483647) cannot
        // be passed. For example, 3000000000 is refused here rather than being truncated by the
        // cast below. Negative amounts are refused too.
        if (amount < 0 || amount > Integer.MAX_VALUE) {
            LOGGER.warn("Cannot deduct amount {} from player {}'s bank: out of range", amount, player.getUUID());
            return false;
        }
        try {
            Class<?> bankSavedDataClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankSavedData");
            Class<?> bankAccountClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount");

            // Load the bank saved data
            Method loadMethod = bankSavedDataClass.getMethod("load", net.minecraft.server.MinecraftServer.class);
            Object bankSavedDataInstance = loadMethod.invoke(null, player.getServer());

            if (bankSavedDataInstance == null) {
                LOGGER.warn("Bank data not yet initialized for player {}", player.getUUID());
                return false;
            }

            // Get the accounts map (Map<UUID, BankAccount>)
            Method getAccountsMethod = bankSavedDataClass.getMethod("getAccounts");
            @SuppressWarnings("unchecked")
            Map<UUID, Object> accountsMap = (Map<UUID, Object>) getAccountsMethod.invoke(bankSavedDataInstance);
            
            Object playerAccount = accountsMap.get(player.getUUID());
            if (playerAccount == null) {
                LOGGER.warn("Player {} has no bank account", player.getUUID());
                return false;
            }

            // Deduct the amount - BankAccount.deduct() returns boolean
            Method deductMethod = bankAccountClass.getMethod("deduct", int.class);
            // The range check above makes this narrowing cast lossless.
            boolean success = (boolean) deductMethod.invoke(playerAccount, (int) amount);
            
            // The bank data is marked dirty only when the balance actually changed.
            if (success) {
                // Mark the saved data as dirty so it gets saved
                Method setDirtyMethod = bankSavedDataClass.getMethod("setDirty");
                setDirtyMethod.invoke(bankSavedDataInstance);
                
                LOGGER.info("Successfully deducted {} from player {}'s bank", amount, player.getUUID());
            }

            return success;
        } catch (ClassNotFoundException e) {
            LOGGER.error("Numismatics is not installed: {}", e.getMessage());
            // Unlike other reflection failures, a missing mod propagates as an exception instead
            // of returning false.
            throw new RuntimeException("Create: Numismatics is not installed or not available in the classpath.");
        } catch (Exception e) {
            // Any other reflection or invocation error is logged with its stack trace and reported
            // to the caller as an ordinary failed deduction.
            LOGGER.error("Error deducting from bank for player {}: {}", player.getUUID(), e.getMessage(), e);
            return false;
        }
    }

    // HISTORY - shows transaction history for the player
    private static int executeHistory(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] This command can only be run by a player!"));
            return 0;
        }

        UUID playerUUID = player.getUUID();
        List<RentTransaction> allTransactions = new ArrayList<>();

        // Collect all transactions for this player from all shops
        for (RentalShopData shop : AdminCommands.rentalShops.values()) {
            // Transactions are gathered from every shop, so history spans all plots the player
            // ever dealt with.
            allTransactions.addAll(shop.getPlayerTransactions(playerUUID));
        }

        // An empty history is reported as a failure (returns 0).
        if (allTransactions.isEmpty()) {
            context.getSource().sendFailure(Component.literal("§c[Flan Rent] You have no transaction history!"));
            return 0;
        }

        // Sort by timestamp (most recent first)
        allTransactions.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));

        // Display header
        context.getSource().sendSuccess(() -> 
            Component.literal("§6[Flan Rent] §6--- Your Rent History ---"), false);
        context.getSource().sendSuccess(() -> 
            Component.literal("§7Most recent first:"), false);

        // Display transactions
        for (RentTransaction transaction : allTransactions) {
            // Only "CHARGE" is shown in red. Every other type, including "PURCHASE", is shown in
            // green.
            String typeColor = "CHARGE".equals(transaction.type) ? "§c" : "§a";
            String typeSymbol = "CHARGE".equals(transaction.type) ? "💸" : "💰";
            
            String shopName = transaction.shopName;
            long amount = transaction.amount;
            String time = transaction.getFormattedTimestamp();
            // Records with no currency are shown as Spurs.
            String currency = transaction.currency != null ? transaction.currency : "spurs";
            
            String line = "  " + typeColor + typeSymbol + " " + transaction.type + 
                         " §7| §f" + shopName + 
                         " §7| §e" + amount + " §f" + formatCurrencyDisplay(currency) +
                         " §7| §8" + time;
            
            context.getSource().sendSuccess(() -> Component.literal(line), false);
        }

        context.getSource().sendSuccess(() -> 
            Component.literal("§6--- End of History ---"), false);

        return 1;
    }

    /**
     * Format price for display, handling different currency types
     * @param price The price value
     * @param shop The rental shop (to determine currency type)
     * @return Formatted price string for display
     */
    private static String formatShopPriceDisplay(long price, RentalShopData shop) {
        // The format follows the currency mod loaded now, not the one that was active when the
        // shop was created.
        CurrencyModCompat.CurrencyMod currencyMod = CurrencyModCompat.getLoadedCurrencyMod();
        
        if (currencyMod == CurrencyModCompat.CurrencyMod.LIGHTMANS_CURRENCY) {
            // For Lightman's Currency, try to format using their CoinValue API
            if (shop.lightmansCoinType != null && shop.lightmansCoinType.contains("coin")) {
                try {
                    // Try to use CoinValue.fromNumber() for formatted display
                    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
                    // The class is loaded reflectively, so this works only when Lightman's
                    // Currency is present at runtime.
                    Class<?> coinValueClass = contextLoader.loadClass("io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue");
                    
                    // Try to get the fromNumber method
                    Method fromNumberMethod = coinValueClass.getMethod("fromNumber", String.class, long.class);
                    // The price is passed as a raw base-unit count with the "main" argument.
                    Object formattedMoneyValue = fromNumberMethod.invoke(null, "main", price);
                    
                    if (formattedMoneyValue != null) {
                        // Try to call getString() on the returned MoneyValue
                        Method getStringMethod = formattedMoneyValue.getClass().getMethod("getString");
                        Object stringResult = getStringMethod.invoke(formattedMoneyValue);
                        if (stringResult != null && !stringResult.toString().isEmpty()) {
                            return stringResult.toString();
                        }
                    }
                } catch (Exception e) {
                    // Fall back to simple coin display
                }
                // Fallback: show as coins if API formatting fails
                return price + " Coins";
            } else {
                // Lightman's Emeralds
                return price + " Emeralds";
            }
        } else if (currencyMod == CurrencyModCompat.CurrencyMod.CREATE_NUMISMATICS) {
            // For Create Numismatics (Spurs)
            return price + " Spurs";
        } else {
            // Fallback - generic currency
            return price + " Currency";
        }
    }

    /**
     * Determine currency type from coin type string
     */
    private static String getCurrencyType(String lightmansCoinType) {
        // A null coin id is how Numismatics shops are recognised.
        if (lightmansCoinType == null) {
            return "spurs"; // Create Numismatics
        }
        if (lightmansCoinType.contains("emerald")) {
            return "emeralds";
        }
        return "coins"; // Lightman's Coins (gold)
    }

    /**
     * Format currency type for display
     */
    private static String formatCurrencyDisplay(String currency) {
        if (currency == null) {
            return "Spurs";
        }
        // Known labels are capitalised. Unknown currency strings are shown exactly as stored.
        return switch (currency.toLowerCase()) {
            case "coins" -> "Coins";
            case "emeralds" -> "Emeralds";
            case "spurs" -> "Spurs";
            default -> currency;
        };
    }
}
