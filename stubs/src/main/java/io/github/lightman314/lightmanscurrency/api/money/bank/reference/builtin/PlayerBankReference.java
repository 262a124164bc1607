// Stand-in for Lightman's Currency's PlayerBankReference
// (io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin), which cannot be had here:
// finds a player's bank account, opening it the first time; the accounts are kept in memory.
package io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerBankReference {
    private static final Map<UUID, BankAccount> ACCOUNTS = new HashMap<>();

    private final UUID player;

    private PlayerBankReference(UUID player) {
        this.player = player;
    }

    public static PlayerBankReference of(UUID player) {
        return new PlayerBankReference(player);
    }

    public BankAccount get() {
        return ACCOUNTS.computeIfAbsent(player, p -> new BankAccount());
    }
}
