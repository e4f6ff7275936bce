// Stand-in of the game for calnevel: the server's side of the mod's packets.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type, handler);
    }

    /** True only for a player whose client has the mod. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.modded;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.deliver(PayloadTypeRegistry.clientboundPlay().transfer(payload));
    }

    /** A packet from {@code player}'s client reaches the server. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload read = PayloadTypeRegistry.serverboundPlay().transfer(payload);
        player.sent.add(read);
        System.out.println("[from " + player.name + "] " + read);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(read.type());
        if (handler != null) {
            handler.receive(read, new Context(player));
        }
    }
}
