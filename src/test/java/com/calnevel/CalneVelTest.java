/*
 * Drives the whole mod through Host: each test launches a fresh game, then feeds it lines such as
 * joins, leaves, ops, ticks, a player's position or slash command, or a client's finished report.
 * It then checks what players were told, the payloads each received or sent, the saved settings
 * file and the client's playing sounds. Server and local client tick in step, so tick counts
 * double as times: the first cue goes out 20 ticks after the first listener joins, carries a
 * 20-tick delay and sequence 1, and alice's own client reports it on the 80th tick. The last group
 * calls the conductor, playlist and settings store directly.
 */
package com.calnevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnevel.client.ClientMusicPlayer;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mod as the stand-in host loads it, driven by the host's input lines. Settings go under
 * target/game, and the local client's sounds last 5 ticks (both set in the pom).
 */
class CalneVelTest {
    /**
     * The file the settings store loads and saves, in the game's config folder.
     */
    private static final Path SETTINGS = FabricLoader.getInstance().getConfigDir().resolve("calnevel-players.properties");
    private static final Identifier END = Identifier.withDefaultNamespace("music.end");
    /**
     * Kept as text because the host's "at" line parses the music name from text, and cued tracks
     * are compared with it as text.
     */
    private static final String NETHER = "minecraft:music.nether.crimson_forest";
    private Host host;

    @BeforeEach
    void launch() throws Exception {
        // Deleted before launching so a file left by an earlier test can't change the defaults
        // this game loads.
        Files.deleteIfExists(SETTINGS);
        host = Host.launch();
        // The client's player is a single instance, which outlives one test's game.
        ClientMusicPlayer.INSTANCE.disconnect();
    }

    private void run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
    }

    private ServerPlayer player(String name) {
        return host.player(name);
    }

    /**
     * The last message the player was told; a player told nothing makes get(-1) throw.
     */
    private String told(String name) {
        List<String> messages = player(name).messages;
        return messages.get(messages.size() - 1);
    }

    /**
     * Every payload the player received, cast to a cue; a payload of any other type would fail the
     * cast.
     */
    private List<PlayTrackPayload> cues(String name) {
        return player(name).received.stream().map(PlayTrackPayload.class::cast).toList();
    }

    /**
     * Each sound in the client's sound manager as "location source", e.g. a playing cue gives its
     * track id followed by MUSIC.
     */
    private List<String> playing() {
        return Minecraft.getInstance().getSoundManager().playing.keySet().stream()
            .map(sound -> sound.location() + " " + sound.source()).toList();
    }

    /**
     * Playlist tracks are the ones under music.overworld.; a biome track such as NETHER is not.
     */
    private boolean fromPlaylist(PlayTrackPayload cue) {
        return cue.track().path().startsWith("music.overworld.");
    }

    @Test
    void loadReadsTheSavedSettingsBeforeTheFirstTrack() throws Exception {
        Files.writeString(SETTINGS, "biomeMusic=false\n");
        // The setup already launched with no file, so the game is launched again to load this one.
        host = Host.launch();
        run("join alice", "alice at " + NETHER, "tick 20", "alice /music");
        // With biome music off, alice standing in the crimson forest still gets a playlist track.
        assertTrue(fromPlaylist(cues("alice").get(0)));
        assertTrue(told("alice").contains("On\u00A77. Playing"));
    }

    @Test
    void everyListenerIsCuedOneTrackAfterTheLead() {
        run("tick 40", "join alice", "join bob", "join carl vanilla", "join dave", "dave /music off", "tick 19");
        // tick 40 with nobody online cues nothing; the first cue comes 20 ticks after the joins,
        // so after 19 bob has none.
        assertTrue(cues("bob").isEmpty());
        run("tick");
        // Each listener gets exactly one cue: the track, a 20-tick delay and sequence 1.
        assertEquals(List.of(new PlayTrackPayload(cues("bob").get(0).track(), 20, 1)), cues("bob"));
        assertEquals(cues("bob"), cues("alice"));
        // carl joined with a vanilla client and receives nothing; dave, who turned music off, has
        // only the stop cue.
        assertTrue(player("carl").received.isEmpty());
        assertEquals(List.of(PlayTrackPayload.stop()), player("dave").received);
    }

    @Test
    void biomeVoteWinsAndBiomeOffDealsThePlaylist() {
        run("join alice", "join bob", "join dave", "alice at " + NETHER, "bob at " + NETHER, "dave at " + END, "tick 20");
        // Two listeners in the crimson forest outvote one in the End, so the first track is the
        // crimson forest's.
        assertEquals(NETHER, cues("bob").get(0).track().toString());
        run("op alice", "alice /music biome false", "alice at " + END, "bob at " + END);
        run("alice /music skip", "bob /music skip", "tick");
        // Two votes of three listeners skip the track; bob's third payload, after the first cue
        // and the skip's stop, is the new track, from the playlist since biome music is now off.
        assertTrue(fromPlaylist(cues("bob").get(2)));
    }

    @Test
    void trackEndsWhenEveryListenerReportedThenTheGapRuns() {
        run("join alice", "join bob", "op alice", "alice /music gap 1", "tick 20", "bob finished 1", "tick", "alice /music");
        // gap 1 is one second, 20 ticks; bob reported sequence 1, but the track holds while
        // alice's own report is outstanding.
        assertTrue(told("alice").contains("Playing"));
        // alice's own client reports on the 80th tick; the track ends on the next.
        run("tick 60", "alice /music");
        assertTrue(told("alice").contains("Waiting for the next track."));
        // The track ended on tick 81, so with a 20-tick gap the next cue comes on tick 101: after
        // 19 more ticks bob still has one cue, after 20 the second, numbered 2.
        run("tick 19");
        assertEquals(1, cues("bob").size());
        run("tick");
        assertEquals(2, cues("bob").get(1).sequence());
    }

    @Test
    void playerWhoJoinsMidTrackIsToldButNotCuedOrWaitedOn() {
        run("join alice", "tick 20", "join bob");
        assertTrue(told("bob").contains("A track is already playing"));
        run("tick 61", "bob /music");
        // The track ends on tick 81 once alice alone has reported; bob, who joined after the cue
        // went out, was neither waited on nor cued.
        assertTrue(told("bob").contains("Waiting for the next track."));
        assertTrue(cues("bob").isEmpty());
    }

    @Test
    void listenerWhoLeavesNoLongerHoldsTheTrack() {
        run("join alice", "join bob", "tick 20", "bob finished 1", "leave alice", "tick", "bob /music");
        // Only alice's report was outstanding; once she leaves, bob's report is enough and the
        // track ends on the next tick.
        assertTrue(told("bob").contains("Waiting for the next track."));
    }

    @Test
    void statusTellsOnOffAndTheTrack() {
        run("join alice", "alice /music");
        assertTrue(told("alice").contains("On\u00A77. Waiting for the next track."));
        run("tick 20", "alice /music status");
        assertTrue(told("alice").endsWith("Playing \u00A7f" + cues("alice").get(0).track() + "\u00A77."));
    }

    @Test
    void musicOffIsSavedStopsTheClientAndLeavesTheTrackOnTakesTheNextCue() throws Exception {
        run("join alice", "join bob", "tick 20", "alice /music off");
        // alice's second payload is the stop cue, and her choice is saved under her UUID.
        assertEquals(PlayTrackPayload.stop(), cues("alice").get(1));
        assertTrue(Files.readString(SETTINGS).contains(player("alice").getUUID() + ".enabled=false"));
        run("bob finished 1", "alice /music on", "alice /music status");
        assertTrue(told("alice").contains("On\u00A77. Playing"));
        assertTrue(Files.readString(SETTINGS).contains(player("alice").getUUID() + ".enabled=true"));
        run("tick");
        // With the default zero gap, bob's report ends the track on the next tick and the new cue
        // waits one more, so alice, back on, takes it as her third payload, sequence 2.
        assertEquals(2, cues("alice").size());
        run("tick");
        assertEquals(2, cues("alice").get(2).sequence());
    }

    @Test
    void skipVoteIsBroadcastAndEnoughVotesMoveEveryoneOn() {
        run("join alice", "join bob", "join carl vanilla", "op alice", "alice /music gap 5", "alice /music skip");
        // Replies to skip votes reach carl as well, though his vanilla client hears no music.
        assertTrue(told("carl").contains("Nothing is playing to skip."));
        run("tick 20", "alice /music skip");
        // Two listeners need both votes, so one vote shows (1/2).
        assertTrue(told("carl").contains("voted to skip \u00A78(1/2)"));
        run("carl /music skip");
        assertTrue(told("carl").contains("Only players who hear the music can vote to skip."));
        run("alice /music skip");
        assertTrue(told("carl").contains("You have already voted to skip."));
        run("bob /music skip");
        assertTrue(told("carl").contains("Skipped by vote."));
        // bob's vote makes 2/2: each listener gets the stop cue, carl still nothing.
        assertEquals(PlayTrackPayload.stop(), cues("bob").get(1));
        assertTrue(player("carl").received.isEmpty());
        run("tick");
        // The next track comes on the following tick despite the 5-second gap, numbered 3.
        assertEquals(3, cues("bob").get(2).sequence());
    }

    @Test
    void biomeSettingIsForGameMastersAndSaved() throws Exception {
        run("join alice", "join bob", "op alice", "bob /music biome false");
        // bob is not a game master, so the command is refused and he is told an error.
        assertTrue(told("bob").startsWith("Error"));
        run("alice /music biome false");
        assertTrue(told("alice").contains("shuffled playlist only"));
        assertTrue(Files.readString(SETTINGS).contains("biomeMusic=false"));
    }

    @Test
    void gapIsForGameMastersInRangeAndTheConsoleNeedsAPlayer() throws Exception {
        run("join alice", "join bob", "op alice", "bob /music gap 5", "alice /music gap 601", "console /music");
        assertTrue(told("bob").startsWith("Error"));
        // 601 seconds is outside the gap argument's range, so alice gets an error even as a game
        // master.
        assertTrue(told("alice").startsWith("Error"));
        // The console runs /music with no player, which is refused with an error in the console's
        // own messages.
        assertTrue(host.server.console.get(0).startsWith("Error"));
        run("alice /music gap 5");
        assertTrue(told("alice").contains("set to \u00A7f5s"));
        assertTrue(Files.readString(SETTINGS).contains("gap.seconds=5"));
    }

    @Test
    void settingsSurviveARestart() throws Exception {
        run("join alice", "op alice", "alice /music off", "alice /music gap 7", "alice /music biome false");
        // The relaunch keeps the settings file, since only the setup deletes it.
        host = Host.launch();
        run("join alice", "alice /music");
        assertTrue(told("alice").contains("Off"));
        String saved = Files.readString(SETTINGS);
        assertTrue(saved.contains("gap.seconds=7") && saved.contains("biomeMusic=false"));
    }

    @Test
    void payloadsCrossAsTrackDelaySequenceOnTheirChannels() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        PlayTrackPayload.CODEC.encode(buf, new PlayTrackPayload(END, 20, 300));
        TrackFinishedPayload.CODEC.encode(buf, new TrackFinishedPayload(7));
        // Both payloads sit in one buffer and are read back field by field: END, the delay 20, the
        // sequence 300, then the report's 7, each number as a VarInt.
        assertEquals(END, Identifier.STREAM_CODEC.decode(buf));
        assertEquals(List.of(20, 300, 7), List.of(
            ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));
        assertEquals("calnevel:play_track", PlayTrackPayload.TYPE.id().toString());
        assertEquals("calnevel:track_finished", TrackFinishedPayload.TYPE.id().toString());
    }

    @Test
    void cueStopsOtherMusicWaitsItsDelayThenPlaysAndAStopCueStopsIt() {
        run("join alice", "tick 19");
        // A music sound started on tick 19, one tick before the cue arrives.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forMusic(SoundEvent.createVariableRangeEvent(END)));
        run("tick");
        // The cue's arrival stops that sound, and its 20-tick delay keeps the track silent until
        // tick 40.
        assertTrue(playing().isEmpty());
        run("tick 19");
        assertTrue(playing().isEmpty());
        run("tick");
        assertEquals(List.of(cues("alice").get(0).track() + " MUSIC"), playing());
        run("alice /music off", "tick");
        assertTrue(playing().isEmpty());
    }

    @Test
    void clientReportsOnceAfterTheGrace() {
        run("join alice", "tick 79");
        // Cued on tick 20, playing from tick 40, the track is reported only on tick 80.
        assertTrue(player("alice").sent.isEmpty());
        run("tick");
        assertEquals(List.of(new TrackFinishedPayload(1)), player("alice").sent);
        run("tick 40");
        // 40 more ticks bring no second report.
        assertEquals(1, player("alice").sent.size());
    }

    @Test
    void disconnectForgetsThePendingCue() {
        run("join alice", "tick 20", "leave alice", "tick 21");
        // The cue arrived on tick 20 with a 20-tick delay; leaving before it plays drops it, so
        // nothing ever plays.
        assertTrue(playing().isEmpty());
        assertFalse(ClientMusicPlayer.INSTANCE.isConducted());
    }

    @Test
    void conductedFromThePlayCueOnTheClientThreadUntilTheStopCue() {
        run("join alice", "tick 19");
        // The server alone runs the 20th tick and sends the cue; the client acts on it only during
        // its own tick.
        host.server.tick();
        assertFalse(ClientMusicPlayer.INSTANCE.isConducted());
        Minecraft.getInstance().tick();
        assertTrue(ClientMusicPlayer.INSTANCE.isConducted());
        run("alice /music off", "tick");
        assertFalse(ClientMusicPlayer.INSTANCE.isConducted());
    }

    // Rules of the conductor, the playlist, the settings and the client.

    @Test
    void votesNeededGrowWithTheListeners() {
        // For example two listeners need both votes and seven need four, while zero still needs
        // one.
        assertEquals(List.of(1, 1, 2, 2, 3, 4), IntStream.of(0, 1, 2, 5, 6, 7).map(MusicConductor::votesNeeded).boxed().toList());
    }

    @Test
    void staleReportsAreIgnoredAndAZeroGapStillWaitsATick() {
        // With alice off, bob is the only listener; reports for sequences 0 and 2 don't match the
        // playing sequence 1 and leave the track on.
        run("join alice", "join bob", "alice /music off", "tick 20", "bob finished 0", "bob finished 2", "tick", "bob /music");
        assertTrue(told("bob").contains("Playing"));
        run("bob finished 1", "tick");
        // The matching report ends the track on the next tick, and even a zero gap holds the next
        // cue one tick more.
        assertEquals(1, cues("bob").size());
        run("tick");
        assertEquals(2, cues("bob").size());
    }

    @Test
    void silentListenerIsGivenUpOnAfterTwelveMinutes() {
        run("join alice", "join bob", "alice /music off", "tick 20", "tick 14401");
        // bob's client never reports: cued on tick 20, he still has one cue through tick 14421,
        // and the second comes on tick 14422, just past 14400 ticks, twelve minutes at 20 ticks a
        // second.
        assertEquals(1, cues("bob").size());
        run("tick");
        assertEquals(2, cues("bob").size());
    }

    @Test
    void biomeVoteFallsBackToThePlaylist() {
        run("join alice", "join bob", "alice at " + NETHER, "bob at " + NETHER, "tick 20");
        run("alice /music skip", "bob /music skip", "tick");
        // The crimson forest vote is unchanged, yet the track after the biome's comes from the
        // playlist.
        assertTrue(fromPlaylist(cues("bob").get(2)));
        run("alice at none", "bob at none", "alice /music skip", "bob /music skip", "tick");
        // With nobody in a music area, the fifth payload also comes from the playlist.
        assertTrue(fromPlaylist(cues("bob").get(4)));
    }

    @Test
    void playlistDealsAllEighteenBeforeAnyRepeats() {
        Playlist playlist = new Playlist();
        for (int pass = 0; pass < 2; pass++) {
            Set<Identifier> dealt = new HashSet<>();
            for (int i = 0; i < 18; i++) {
                dealt.add(playlist.next());
            }
            // Each pass of 18 deals holds 18 distinct tracks, so the second round also deals every
            // track before any repeats.
            assertEquals(18, dealt.size());
        }
    }

    @Test
    void loadSkipsBadValuesAndKeepsTheRest() throws Exception {
        UUID bob = UUID.randomUUID();
        Files.writeString(SETTINGS, "gap.seconds=-5\nbiomeMusic=yes\nnot-a-uuid.enabled=false\n" + bob + ".enabled=false\n");
        MusicSettingsStore store = new MusicSettingsStore();
        store.load();
        // A gap of -5 leaves 0, and the unparseable UUID line is skipped while bob's line is still
        // read.
        assertEquals(0, store.gapSeconds());
        assertFalse(store.biomeMusic());
        assertFalse(store.get(bob).enabled);
        Files.writeString(SETTINGS, "gap.seconds=abc\n");
        store.setGapSeconds(9);
        // load starts again from the defaults, so the 9 set in memory is dropped when the file's
        // gap can't be read.
        store.load();
        assertEquals(0, store.gapSeconds());
    }

    @Test
    void clientNeverReportsAStoppedOrReplacedTrack() {
        // With music off the server cues alice nothing, so the cues come from the test alone.
        run("join alice", "alice /music off");
        ServerPlayNetworking.send(player("alice"), new PlayTrackPayload(END, 0, 1));
        run("tick 2");
        ServerPlayNetworking.send(player("alice"), PlayTrackPayload.stop());
        run("tick 60");
        ServerPlayNetworking.send(player("alice"), new PlayTrackPayload(END, 0, 2));
        run("tick 2");
        ServerPlayNetworking.send(player("alice"), new PlayTrackPayload(END, 10, 3));
        run("tick 60");
        // Sequence 1 was stopped before its report, and sequence 2, cued with no delay, was
        // replaced by 3 after two ticks; only 3 is reported.
        assertEquals(List.of(new TrackFinishedPayload(3)), player("alice").sent);
    }
}
