/*
 * Wires the mod into the server at startup: it loads saved settings, registers both custom payload
 * types, routes finished-track reports, end-of-tick, join and disconnect events into one
 * MusicConductor, and registers the /music command tree. The conductor is built on the same
 * MusicSettingsStore the commands write to, so a change made by a command is seen on the
 * conductor's next tick. Every command that changes a setting saves the whole store at once, and
 * /music on and off also tell the conductor so it can stop that player's track.
 */
package com.calnevel;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server half of Synced Music: a DJ that cues one shared soundtrack for the whole party.
 */
public class CalneVelMod implements ModInitializer {
    public static final String MOD_ID = "calnevel";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * One store shared by the commands below and by the conductor; the conductor reads it rather
     * than keeping its own copy.
     */
    private final MusicSettingsStore settings = new MusicSettingsStore();
    private final MusicConductor conductor = new MusicConductor(settings);

    @Override
    public void onInitialize() {
        // Loads first so the saved gap, biome flag and per-player choices are already in place
        // when the first tick or command reads them.
        settings.load();

        // Register the payload types for both directions.
        PayloadTypeRegistry.clientboundPlay().register(PlayTrackPayload.TYPE, PlayTrackPayload.CODEC);
        // The receiver below uses this type, so it is registered first.
        PayloadTypeRegistry.serverboundPlay().register(TrackFinishedPayload.TYPE, TrackFinishedPayload.CODEC);

        // The client echoes the cue's sequence; the conductor drops any report whose sequence is
        // not the current one.
        ServerPlayNetworking.registerGlobalReceiver(TrackFinishedPayload.TYPE,
            (payload, context) -> conductor.onTrackFinished(context.player(), payload.sequence()));

        // Each server tick drives the gap countdown, the start of the next track and the check for
        // a finished or timed-out one.
        ServerTickEvents.END_SERVER_TICK.register(conductor::tick);

        // A join only sends a notice; the new player is not cued until the next track starts.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            conductor.onPlayerJoin(handler.getPlayer()));

        // A leaver is removed from the waiting set and the skip votes, so they cannot hold the
        // current track open.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            conductor.onPlayerLeave(handler.getPlayer()));

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            registerCommands(dispatcher));

        LOGGER.info("Synced Music loaded - everyone hears the same track at the same time.");
    }

    private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /music behaves like /music status; getPlayerOrException makes every branch fail
        // when the source is not a player, such as the console.
        dispatcher.register(Commands.literal("music")
            .executes(ctx -> status(ctx.getSource().getPlayerOrException()))
            .then(Commands.literal("status").executes(ctx -> status(ctx.getSource().getPlayerOrException())))
            .then(Commands.literal("on").executes(ctx -> setEnabled(ctx.getSource().getPlayerOrException(), true)))
            .then(Commands.literal("off").executes(ctx -> setEnabled(ctx.getSource().getPlayerOrException(), false)))
            .then(Commands.literal("skip").executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                // Broadcast the result so everyone sees the vote and can join in.
                Component result = conductor.voteToSkip(player, ctx.getSource().getServer());
                // The result goes to every player online, including those with music off.
                ctx.getSource().getServer().getPlayerList().broadcastSystemMessage(result, false);
                return 1;
            }))
            .then(Commands.literal("biome").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("enabled", BoolArgumentType.bool()).executes(ctx -> {
                    boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                    // Takes effect the next time a track is chosen; the track now playing is not
                    // changed.
                    settings.setBiomeMusic(enabled);
                    settings.save();
                    ctx.getSource().sendSuccess(() -> Component.literal(enabled
                        ? "\u00A78[Music] \u00A77Tracks now follow where people are."
                        : "\u00A78[Music] \u00A77Tracks now come from the shuffled playlist only."), true);
                    return 1;
                })))
            .then(Commands.literal("gap").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 600)).executes(ctx -> {
                    int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                    settings.setGapSeconds(seconds);
                    settings.save();
                    ctx.getSource().sendSuccess(() -> Component.literal(seconds == 0
                        ? "\u00A78[Music] \u00A77Gap set to \u00A7fcontinuous\u00A77 - the next track starts as one ends."
                        : "\u00A78[Music] \u00A77Gap between tracks set to \u00A7f" + seconds + "s\u00A77."), true);
                    return 1;
                }))));
    }

    private int status(ServerPlayer player) {
        // get creates a default entry if none exists, so a player never seen before reports On.
        boolean enabled = settings.get(player.getUUID()).enabled;
        String detail = conductor.isPlaying()
            ? "Playing \u00A7f" + conductor.currentTrack() + "\u00A77."
            : "Waiting for the next track.";
        player.sendSystemMessage(Component.literal(enabled
            ? "\u00A78[Music] \u00A7aOn\u00A77. " + detail
            : "\u00A78[Music] \u00A7cOff\u00A77. Use \u00A7f/music on\u00A77 to join the shared soundtrack."));
        return 1;
    }

    private int setEnabled(ServerPlayer player, boolean enabled) {
        // Writes straight into the stored Settings object; a player who switches on is picked up
        // when the next track is cued, while switching off makes the conductor stop their playback
        // now.
        settings.get(player.getUUID()).enabled = enabled;
        settings.save();
        conductor.onSettingChanged(player);
        player.sendSystemMessage(Component.literal(enabled
            ? "\u00A78[Music] \u00A7aOn\u00A77 - you will join in on the next track."
            : "\u00A78[Music] \u00A7cOff\u00A77 - your own music is your own business again."));
        return 1;
    }
}
