// Stand-in of the game for calnevel: a player's connection to the server opening and closing.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    /** The server's end of one player's connection. */
    public record Handler(ServerPlayer player) {
        public ServerPlayer getPlayer() {
            return player;
        }
    }

    public interface Join {
        void onPlayReady(Handler handler, Object sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(Handler handler, MinecraftServer server);
    }
}
