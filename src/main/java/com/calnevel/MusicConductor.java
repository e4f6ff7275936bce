package com.calnevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.BackgroundMusic;
import net.minecraft.world.attribute.EnvironmentAttributes;

/**
 * The shared DJ. It picks one track at a time and cues it to every player who has music enabled,
 * so they all hear the same one at roughly the same moment.
 *
 * <h3>How it picks a track</h3>
 * With biome music on, {@link #chooseTrack} takes a vote of which biome track each listener's spot
 * would play and picks the most common one. With it off, or when there is no usable winner, the
 * conductor deals from a shuffled playlist instead.
 *
 * <h3>How it knows a track is over</h3>
 * The conductor waits for the clients to report that the track has finished, and uses a far longer
 * fuse ({@link #REPORT_TIMEOUT_TICKS}) only to survive a listener who never reports back.
 */
public final class MusicConductor {
    /** How long a cued track is given to reach the client and start, in server ticks. */
    private static final int START_LEAD_TICKS = 20; // 1 second

    /** Backstop for a listener who never reports that the track has finished. */
    private static final int REPORT_TIMEOUT_TICKS = 20 * 60 * 12; // 12 minutes

    private final MusicSettingsStore settings;
    private final Playlist playlist = new Playlist();

    /**
     * Converts seconds to server ticks, floored at 1 so a zero gap still waits one tick. For
     * example, 3 s gives 60 ticks and 0 s gives 1 tick.
     */
    private int gapTicks() {
        return Math.max(1, settings.gapSeconds() * 20);
    }

    /**
     * Raised on every cue and every skip. A finished report carrying any other number is ignored.
     */
    private int sequence = 0;
    private boolean playing = false;
    private int ticksSincePlay = 0;
    /**
     * With the pre-decrement in tick, the first track starts on the 20th tick that has at least
     * one player online.
     */
    private int gapRemaining = START_LEAD_TICKS;
    private Identifier currentTrack;

    /** Who we are still waiting to hear back from about the current track. */
    private final Set<UUID> stillPlaying = new HashSet<>();
    /** Who has asked to skip this track. Cleared the moment a new one starts. */
    private final Set<UUID> skipVotes = new HashSet<>();

    public MusicConductor(MusicSettingsStore settings) {
        this.settings = settings;
    }

    public void tick(MinecraftServer server) {
        if (server.getPlayerList().getPlayers().isEmpty()) {
            // Nobody to play to: don't start and don't count.
            return;
        }

        if (playing) {
            ticksSincePlay++;
            // The track ends once every listener has reported, or after 14,400 ticks (20 × 60 ×
            // 12) as a backstop.
            if (stillPlaying.isEmpty() || ticksSincePlay > REPORT_TIMEOUT_TICKS) {
                if (ticksSincePlay > REPORT_TIMEOUT_TICKS) {
                    CalneVelMod.LOGGER.warn(
                        "Track {} timed out after 12 minutes with {} listener(s) never reporting - moving on",
                        currentTrack, stillPlaying.size());
                }
                finishTrack();
            }
            return;
        }

        // Pre-decrement: a value of 1 starts the next track on the very next tick, and 60 starts
        // it on the 60th.
        if (--gapRemaining > 0) {
            return;
        }

        startNextTrack(server);
    }

    private void finishTrack() {
        playing = false;
        gapRemaining = gapTicks();
        skipVotes.clear();
    }

    private void startNextTrack(MinecraftServer server) {
        List<ServerPlayer> listeners = listeners(server);
        if (listeners.isEmpty()) {
            // Everyone who wanted music switched it off. Idle until somebody opts back in.
            finishTrack();
            // Resetting the gap means listeners are checked again only after a full gap.
            return;
        }

        Identifier track = chooseTrack(listeners);
        // Raised before the cue is built, so the cue and the reports that echo it carry the new
        // number.
        sequence++;
        playing = true;
        ticksSincePlay = 0;
        currentTrack = track;
        // Only the people cued now are waited on. A player who joins mid-track is never added.
        stillPlaying.clear();
        skipVotes.clear();
        for (ServerPlayer player : listeners) {
            stillPlaying.add(player.getUUID());
        }

        PlayTrackPayload cue = new PlayTrackPayload(track, START_LEAD_TICKS, sequence);
        for (ServerPlayer player : listeners) {
            ServerPlayNetworking.send(player, cue);
        }
        CalneVelMod.LOGGER.info("Cueing '{}' (#{}) to {} listener(s)", track, sequence, listeners.size());
    }

    /** Everyone who has opted in AND can actually receive the packet. */
    private List<ServerPlayer> listeners(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!settings.get(player.getUUID()).enabled) {
                continue;
            }
            if (!ServerPlayNetworking.canSend(player, PlayTrackPayload.TYPE)) {
                // The client cannot receive the cue, e.g. because it lacks the mod.
                continue;
            }
            out.add(player);
        }
        return out;
    }

    /**
     * Decide whose music this is.
     *
     * Vote on biome when biome music is on and there is something to vote about. Otherwise - and
     * deliberately, rather than erroring - fall through to the shuffled playlist.
     */
    private Identifier chooseTrack(List<ServerPlayer> listeners) {
        if (!settings.biomeMusic()) {
            return playlist.next();
        }

        Map<Identifier, Integer> votes = new HashMap<>();
        for (ServerPlayer player : listeners) {
            biomeTrackFor(player).ifPresent(track -> votes.merge(track, 1, Integer::sum));
        }

        Identifier winner = null;
        int best = 0;
        // Strict > keeps the first entry reached among equal counts. HashMap order decides which
        // one that is, so a tie has no fixed winner.
        for (Map.Entry<Identifier, Integer> vote : votes.entrySet()) {
            if (vote.getValue() > best) {
                best = vote.getValue();
                winner = vote.getKey();
            }
        }

        // No vote, or the winner is the track that just played: take the playlist instead.
        if (winner == null || winner.equals(currentTrack)) {
            return playlist.next();
        }
        return winner;
    }

    /** The default background music track at this player's position, or empty. */
    private Optional<Identifier> biomeTrackFor(ServerPlayer player) {
        try {
            ServerLevel level = player.level();
            BackgroundMusic music = level.environmentAttributes()
                .getValue(EnvironmentAttributes.BACKGROUND_MUSIC, player.position());
            if (music == null) {
                return Optional.empty();
            }
            return music.defaultMusic().map(defaultMusic -> defaultMusic.sound().value().location());
        } catch (RuntimeException e) {
            // A datapack that breaks this must not break the whole server's music.
            return Optional.empty();
        }
    }

    /** A client reporting in. Ignore anything that isn't about the track we are waiting for. */
    public void onTrackFinished(ServerPlayer player, int finishedSequence) {
        if (finishedSequence != sequence) {
            return;
        }
        // Once the set is empty, the next tick ends the track. Removing someone who is not in the
        // set does nothing.
        stillPlaying.remove(player.getUUID());
    }

    public void onPlayerLeave(ServerPlayer player) {
        // Without this, a departed listener would hold the track open until the timeout.
        stillPlaying.remove(player.getUUID());
        skipVotes.remove(player.getUUID());
    }

    public void onPlayerJoin(ServerPlayer player) {
        // Only a message is sent. The joining player is not cued and is not waited on.
        if (playing && settings.get(player.getUUID()).enabled) {
            player.sendSystemMessage(Component.literal(
                "\u00A78[Music] \u00A77A track is already playing. \u00A7f/music skip\u00A77 to move everyone to the next one."
            ));
        }
    }

    /** When a player switches music off, undo their part of this track immediately. */
    public void onSettingChanged(ServerPlayer player) {
        // Only switching off acts here. Switching on takes effect at the next cue.
        if (!settings.get(player.getUUID()).enabled) {
            stillPlaying.remove(player.getUUID());
            skipVotes.remove(player.getUUID());
            if (ServerPlayNetworking.canSend(player, PlayTrackPayload.TYPE)) {
                ServerPlayNetworking.send(player, PlayTrackPayload.stop());
            }
        }
    }

    /** Votes that ending the track early needs, among the people who would hear it stop. */
    public static int votesNeeded(int listeners) {
        // One listener decides alone; up to five need two votes; larger groups need half, rounded up.
        if (listeners <= 1) {
            // Zero listeners also needs one vote. Examples: 3 → 2, 5 → 2, 6 → 3, 7 → 4.
            return 1;
        }
        if (listeners <= 5) {
            return 2;
        }
        return (listeners + 1) / 2;
    }

    /** Record a vote to skip, and move on if enough have accumulated. */
    public Component voteToSkip(ServerPlayer player, MinecraftServer server) {
        if (!playing) {
            return Component.literal("\u00A78[Music] \u00A77Nothing is playing to skip.");
        }
        List<ServerPlayer> listeners = listeners(server);
        if (!listeners.contains(player)) {
            return Component.literal("\u00A78[Music] \u00A77Only players who hear the music can vote to skip.");
        }
        if (!skipVotes.add(player.getUUID())) {
            return Component.literal("\u00A78[Music] \u00A77You have already voted to skip.");
        }

        // The threshold is recomputed from the current listeners on every vote.
        int needed = votesNeeded(listeners.size());
        if (skipVotes.size() >= needed) {
            skipTrack(server);
            return Component.literal("\u00A78[Music] \u00A77Skipped by vote. Next track coming up.");
        }
        return Component.literal("\u00A78[Music] \u00A7f" + player.getName().getString()
            + "\u00A77 voted to skip \u00A78(" + skipVotes.size() + "/" + needed + ")\u00A77. "
            + "\u00A7f/music skip\u00A77 to agree.");
    }

    /** End the current track for everyone and deal the next one almost immediately. */
    public void skipTrack(MinecraftServer server) {
        // Stop goes to every player whose client can receive it, not only to listeners.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, PlayTrackPayload.TYPE)) {
                ServerPlayNetworking.send(player, PlayTrackPayload.stop());
            }
        }
        sequence++; // anything still ringing will now be ignored as stale
        playing = false;
        stillPlaying.clear();
        skipVotes.clear();
        // The next tick deals a new track, ignoring the configured gap.
        gapRemaining = 1;
    }

    public boolean isPlaying() {
        return playing;
    }

    public Identifier currentTrack() {
        return currentTrack;
    }
}
