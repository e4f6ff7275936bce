// Stand-in of the game for calnevel: who typed a command, a player or the console (player null).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record CommandSourceStack(MinecraftServer getServer, ServerPlayer player) {
    /** The console may do anything; a player has the level the server gave them. */
    public int permissionLevel() {
        return player == null ? 4 : player.permissionLevel;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        tell(message.get());
    }

    /** The player is sent the text; the console prints it. */
    public void tell(Component message) {
        if (player == null) {
            getServer.console.add(message.getString());
            System.out.println("[console] " + message.getString());
        } else {
            player.sendSystemMessage(message);
        }
    }
}
