// Stand-in for Lightman's Currency's MoneyValue (io.github.lightman314.lightmanscurrency.api.money.value),
// which cannot be had here.
package io.github.lightman314.lightmanscurrency.api.money.value;

public abstract class MoneyValue {

    public abstract String getUniqueName();

    /** The value in the smallest unit of its kind. */
    public abstract long getCoreValue();

    public boolean isEmpty() {
        return getCoreValue() <= 0;
    }

    public abstract String getString();
}
