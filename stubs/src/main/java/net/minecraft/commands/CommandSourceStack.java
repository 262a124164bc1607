// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands), which cannot be had here:
// who runs a command (a player or the console), at which operator level; what the mod sends back
// is printed as "[to <name>] <text>", colour codes left out, a click command after it in braces.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final String name;
    private final int permissionLevel;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final PrintStream out;

    public CommandSourceStack(String name, int permissionLevel, ServerLevel level, ServerPlayer player, PrintStream out) {
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.level = level;
        this.player = player;
        this.out = out;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        ClickEvent click = message.getStyle().getClickEvent();
        String text = message.getString().replaceAll("§.", "");
        out.println("[to " + name + "] " + text + (click != null ? " {click: " + click.getValue() + "}" : ""));
    }
}
