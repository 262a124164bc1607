// Stand-in for Lightman's Currency's MoneyView (io.github.lightman314.lightmanscurrency.api.money.value),
// which cannot be had here: the values an account holds.
package io.github.lightman314.lightmanscurrency.api.money.value;

import java.util.List;

public class MoneyView {
    private final List<MoneyValue> values;

    public MoneyView(List<MoneyValue> values) {
        this.values = List.copyOf(values);
    }

    public List<MoneyValue> allValues() {
        return values;
    }
}
