// Stand-in for Lightman's Currency's CoinValue (io.github.lightman314.lightmanscurrency.api.money.value.builtin),
// which cannot be had here: an amount of one coin chain, in copper, written in coin letters
// (n=100000, d=10000, e=1000, g=100, i=10, c=1), largest first: 10500 is "1d5g".
package io.github.lightman314.lightmanscurrency.api.money.value.builtin;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;

public class CoinValue extends MoneyValue {
    private static final long[] COIN_VALUES = {100_000, 10_000, 1_000, 100, 10, 1};
    private static final char[] COIN_LETTERS = {'n', 'd', 'e', 'g', 'i', 'c'};

    private final String chain;
    private final long coreValue;

    private CoinValue(String chain, long coreValue) {
        this.chain = chain;
        this.coreValue = coreValue;
    }

    public static CoinValue fromNumber(String chain, long value) {
        return new CoinValue(chain, Math.max(value, 0));
    }

    public String getChain() {
        return chain;
    }

    @Override
    public String getUniqueName() {
        return "coins!" + chain;
    }

    @Override
    public long getCoreValue() {
        return coreValue;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder();
        long rest = coreValue;
        for (int i = 0; i < COIN_VALUES.length; i++) {
            long count = rest / COIN_VALUES[i];
            if (count > 0) {
                text.append(count).append(COIN_LETTERS[i]);
                rest -= count * COIN_VALUES[i];
            }
        }
        return text.toString();
    }
}
