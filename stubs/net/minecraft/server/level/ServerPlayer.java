// Stand-in of the game for calnevel: a player on the server and what their client was sent.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public final class ServerPlayer {
    public final String name;
    /** Whether the player's client has the mod. */
    public final boolean modded;
    private final ServerLevel level;
    private final Vec3 position;
    public int permissionLevel = 0;
    /** What the player was told, what their client received, and what it sent the server. */
    public final List<String> messages = new ArrayList<>();
    public final List<CustomPacketPayload> received = new ArrayList<>();
    public final List<CustomPacketPayload> sent = new ArrayList<>();

    public ServerPlayer(String name, boolean modded, ServerLevel level, Vec3 position) {
        this.name = name;
        this.modded = modded;
        this.level = level;
        this.position = position;
    }

    /** The same name gives the same UUID, as on a server in offline mode. */
    public UUID getUUID() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Component getName() {
        return Component.literal(name);
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[to " + name + "] " + message.getString().replaceAll("\u00A7.", ""));
    }

    /** A packet reaches this player's client: this machine's own, or a remote one that is printed. */
    public void deliver(CustomPacketPayload payload) {
        received.add(payload);
        if (Minecraft.getInstance().connection == this) {
            ClientPlayNetworking.receive(payload);
        } else {
            System.out.println("[" + name + "'s client receives] " + payload);
        }
    }
}
