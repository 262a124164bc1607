// Stand-in for Create Numismatics' BankSavedData (dev.ithundxr.createnumismatics.content.backend), which
// cannot be had here: the server's bank accounts in spurs, kept in memory while the program runs.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class BankSavedData {
    private static final Map<MinecraftServer, BankSavedData> BANKS = new HashMap<>();

    private final Map<UUID, BankAccount> accounts = new HashMap<>();

    public static BankSavedData load(MinecraftServer server) {
        return BANKS.computeIfAbsent(server, s -> new BankSavedData());
    }

    public Map<UUID, BankAccount> getAccounts() {
        return accounts;
    }

    public BankAccount getOrCreateAccount(UUID owner) {
        return accounts.computeIfAbsent(owner, o -> new BankAccount());
    }

    /** Marks the data to be written with the world; this stand-in keeps it in memory only. */
    public void setDirty() {
    }
}
