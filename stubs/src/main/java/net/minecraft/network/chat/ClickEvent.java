// Stand-in for Minecraft's ClickEvent (net.minecraft.network.chat), which cannot be had here.
package net.minecraft.network.chat;

public class ClickEvent {
    public enum Action {
        RUN_COMMAND
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
