// Stand-in for FML's ModContainer (net.neoforged.fml), which cannot be had here: the loaded mod, as handed
// to its constructor.
package net.neoforged.fml;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}
