package com.example.flan_rent;

import com.example.flan_rent.commands.AdminCommands;
import com.example.flan_rent.data.CurrencyConfig;
import com.example.flan_rent.data.RentalShopData;

import dev.ithundxr.createnumismatics.content.backend.BankAccount;
import dev.ithundxr.createnumismatics.content.backend.BankSavedData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.Main;

/**
 * Starts the stand-in server (net.minecraft.server.Main) in-process with this mod, as the README's start
 * command does, in a clean working folder. The mod's state is static: each test class runs in a JVM of its own.
 */
public abstract class ServerTestBase {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    protected static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /**
     * Everything the server prints lands here; run clears it first, so each call returns only what
     * its own lines printed.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected static Main server;

    /** Starts the server; a preference given is saved in the currency config file first. */
    protected static void startServer(CurrencyConfig.CurrencyPreference savedPreference) throws Exception {
        // Cleaning comes first because it deletes the config folder, which would wipe a preference
        // saved before it.
        cleanWorkingFolders();
        if (savedPreference != null) {
            CurrencyConfig.setCurrencyPreference(savedPreference);
        }
        // The constructor loads the mod, posts the command registration and starts the server
        // before returning.
        server = new Main(FlanRentMod.class.getName(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Runs console lines as typed on the server's console; returns what they printed. */
    protected static String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** The owner's claim at x..x+15, the owner joining at x+5, 64, x+5 and making a plot there (price 100, rent 10). */
    protected static String ownPlot(String name, String owner, int x) {
        // With x = 0: a claim from 0, 0 to 15, 15, and the owner standing at 5 64 5, inside it.
        return run("claim " + owner + " " + x + " " + x + " " + (x + 15) + " " + (x + 15),
                "join " + owner + " " + (x + 5) + " 64 " + (x + 5), owner + ": /flanrent create " + name + " 100 10");
    }

    /** The owner's plot rented by the renter, who is left with the money given beyond the price. */
    protected static void rentedPlot(String name, String owner, String renter, int x, int moneyLeft) {
        ownPlot(name, owner, x);
        // The deposit covers the price of 100 set by ownPlot plus moneyLeft: moneyLeft 20 deposits
        // 120 spurs.
        run("join " + renter + " " + (x + 5) + " 64 " + (x + 5), "deposit spurs " + renter + " " + (100 + moneyLeft),
                renter + ": /flanrent claim");
    }

    protected static int spurs(String player) {
        // A player who never joined and got no deposit has no account, which counts as 0.
        BankAccount account = BankSavedData.load(server.getServer()).getAccounts().get(Main.offlineUUID(player));
        return account == null ? 0 : account.getBalance();
    }

    protected static RentalShopData plot(String name) {
        return AdminCommands.rentalShops.get(name);
    }

    /** Calls a commands class's private parseCurrencyValue, throwing what it throws. */
    protected static long parseCurrencyValue(Class<?> commands, String input, String currencyType) throws Exception {
        // The method is static, so it is invoked with no instance; it takes the input and the
        // currency type.
        Method parse = commands.getDeclaredMethod("parseCurrencyValue", String.class, String.class);
        parse.setAccessible(true);
        try {
            return (long) parse.invoke(null, input, currencyType);
        } catch (InvocationTargetException e) {
            // Rethrows the method's own exception rather than the reflection wrapper, so tests can
            // check its type.
            throw (Exception) e.getCause();
        }
    }

    /** Deletes what an earlier run of the server left in the working folder. */
    static void cleanWorkingFolders() throws IOException {
        for (String folder : new String[] {"config", "flan_rent_data", "world"}) {
            deleteTree(Paths.get(folder));
        }
    }

    private static void deleteTree(Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                // Reverse order puts every file before the folder holding it, so each folder is
                // empty when it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }
}
