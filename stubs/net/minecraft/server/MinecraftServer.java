// Stand-in of the game for calnevel: a server with one level, its players, its commands and its events.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec3;

public final class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerLevel level = new ServerLevel();
    private int joins = 0;
    /** What the console was told. */
    public final List<String> console = new ArrayList<>();

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Builds the command tree, with what each mod registers. */
    public void start() {
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, null, null));
    }

    public void tick() {
        ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(this));
    }

    /** Each player stands on a spot of their own; the first modded client is this machine's. */
    public ServerPlayer join(String name, boolean modded) {
        ServerPlayer player = new ServerPlayer(name, modded, level, new Vec3(joins++ * 100, 64, 0));
        if (modded && Minecraft.getInstance().connection == null) {
            Minecraft.getInstance().connection = player;
        }
        playerList.getPlayers().add(player);
        var handler = new ServerPlayConnectionEvents.Handler(player);
        ServerPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(handler, null, this));
        return player;
    }

    public void leave(ServerPlayer player) {
        var handler = new ServerPlayConnectionEvents.Handler(player);
        ServerPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(handler, this));
        playerList.getPlayers().remove(player);
        Minecraft client = Minecraft.getInstance();
        if (client.connection == player) {
            client.connection = null;
            ClientPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(null, client));
        }
    }

    /** A player (or the console, for null) types a command; a refusal is told to them. */
    public void command(ServerPlayer player, String line) {
        CommandSourceStack source = new CommandSourceStack(this, player);
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.tell(Component.literal("Error: " + e.getMessage()));
        }
    }
}
