// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level), which cannot be had here:
// a player online on the stand-in server, with a name, a UUID and a block position.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
    private final MinecraftServer server;
    private final UUID uuid;
    private final String name;
    private BlockPos position;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name, BlockPos position) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.position = position;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public BlockPos blockPosition() {
        return position;
    }

    public void teleportTo(BlockPos position) {
        this.position = position;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
