// Stand-in for Minecraft's chat Style (net.minecraft.network.chat), which cannot be had here.
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = new Style(null, null);

    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(clickEvent, event);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
