// Stand-in for a Lightman's Currency bank account (io.github.lightman314.lightmanscurrency), which cannot be
// had here: the coins held, as a core value in copper for each coin chain.
package io.github.lightman314.lightmanscurrency.api.money.bank;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyView;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BankAccount {
    private final Map<String, Long> coins = new LinkedHashMap<>(); // chain -> core value

    public MoneyView getStoredMoney() {
        List<MoneyValue> values = new ArrayList<>();
        coins.forEach((chain, value) -> {
            if (value > 0) {
                values.add(CoinValue.fromNumber(chain, value));
            }
        });
        return new MoneyView(values);
    }

    /** Takes the amount and gives it back; an empty value, and nothing taken, when the account is short. */
    public MoneyValue withdrawMoney(MoneyValue amount) {
        CoinValue value = (CoinValue) amount;
        long held = coins.getOrDefault(value.getChain(), 0L);
        if (value.isEmpty() || value.getCoreValue() > held) {
            return CoinValue.fromNumber(value.getChain(), 0);
        }
        coins.put(value.getChain(), held - value.getCoreValue());
        return value;
    }

    public void depositMoney(MoneyValue amount) {
        CoinValue value = (CoinValue) amount;
        coins.merge(value.getChain(), value.getCoreValue(), Long::sum);
    }

    /** Marks the bank data to be written with the world; this stand-in keeps it in memory only. */
    public void setDirty() {
    }
}
