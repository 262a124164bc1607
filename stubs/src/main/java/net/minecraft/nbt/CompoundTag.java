// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt), which cannot be had here: named string values only.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /** The value, or "" when the key is absent, as in Minecraft. */
    public String getString(String key) {
        return values.getOrDefault(key, "");
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }
}
