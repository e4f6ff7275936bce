/*
 * Plays server-chosen music tracks on the client and tells the server when each one finishes. A
 * cue either stops everything or stores a pending track with a delay. Each tick counts that delay
 * down and starts the track. After a grace period, tick polls the sound manager and sends one
 * finished packet carrying the cue's sequence number. One shared instance holds all the state,
 * driven by the packet receiver, the tick event and disconnect.
 */
package com.calnevel.client;

import com.calnevel.PlayTrackPayload;
import com.calnevel.CalneVelMod;
import com.calnevel.TrackFinishedPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class ClientMusicPlayer {
    public static final ClientMusicPlayer INSTANCE = new ClientMusicPlayer();

    /** Wait this many ticks before deciding a sound that isn't active has finished. */
    private static final int START_GRACE_TICKS = 40;

    private SoundInstance current;
    private int sequence;
    /**
     * Starts true so nothing is reported before a track plays; stopCurrent sets it again, so a
     * track halted by a cue or disconnect is never reported as finished.
     */
    private boolean reported = true;
    private int ticksSinceStart;

    /**
     * Non-null while a cue waits out its delay; during that time tick does nothing else.
     */
    private Identifier pendingTrack;
    private int pendingSequence;
    private int pendingDelay;
    private boolean conducted;

    private ClientMusicPlayer() {
    }

    /** True while the server is conducting the music for this session. */
    public boolean isConducted() {
        return this.conducted;
    }

    /** Queues a Play cue to start after its delay, or halts everything on a Stop cue. */
    public void cue(PlayTrackPayload payload) {
        stopCurrent();
        if (payload.isStop()) {
            this.conducted = false;
            this.pendingTrack = null;
            CalneVelMod.LOGGER.info("Music stopped by server");
            return;
        }

        this.conducted = true;
        this.pendingTrack = payload.track();
        this.pendingSequence = payload.sequence();
        // A negative delay is clamped to zero, so the track starts on the next tick.
        this.pendingDelay = Math.max(0, payload.delayTicks());
        CalneVelMod.LOGGER.info("Cued '{}' (#{}) starting in {} ticks",
                this.pendingTrack, this.pendingSequence, this.pendingDelay);
    }

    /** Stops playback and forgets any pending cue when leaving the server. */
    public void disconnect() {
        stopCurrent();
        this.conducted = false;
        this.pendingTrack = null;
    }

    public void tick(Minecraft client) {
        if (this.pendingTrack != null) {
            // Post-decrement: with a delay of 2, two ticks return and the third starts the track,
            // so a delay of N starts on tick N+1.
            if (this.pendingDelay-- > 0) {
                return;
            }
            start(client, this.pendingTrack, this.pendingSequence);
            this.pendingTrack = null;
            return;
        }

        // Only the sound instance we created ourselves can report completion.
        if (this.current == null || this.reported) {
            return;
        }

        // Pre-increment: the activity check first runs on the 40th tick after start.
        if (++this.ticksSinceStart < START_GRACE_TICKS) {
            return;
        }

        if (!client.getSoundManager().isActive(this.current)) {
            // Clearing current along with setting reported makes the send happen only once per
            // started track.
            this.reported = true;
            this.current = null;
            CalneVelMod.LOGGER.info("Track #{} finished, reporting to server", this.sequence);
            ClientPlayNetworking.send(new TrackFinishedPayload(this.sequence));
        }
    }

    /**
     * Records the sequence and resets the report flag and grace counter before playing. Other
     * music is silenced first, so only this track uses the music channel.
     */
    private void start(Minecraft client, Identifier track, int sequenceNumber) {
        SoundEvent event = SoundEvent.createVariableRangeEvent(track);
        this.current = SimpleSoundInstance.forMusic(event);
        this.sequence = sequenceNumber;
        this.reported = false;
        this.ticksSinceStart = 0;

        client.getSoundManager().stop(null, SoundSource.MUSIC);
        client.getSoundManager().play(this.current);
        CalneVelMod.LOGGER.info("Playing '{}' (#{}), music volume {}",
                track, sequenceNumber, client.options.getSoundSourceVolume(SoundSource.MUSIC));
    }

    private void stopCurrent() {
        // Callers cue and disconnect pass no client, so the global instance is fetched here.
        Minecraft client = Minecraft.getInstance();
        if (this.current != null) {
            client.getSoundManager().stop(this.current);
            this.current = null;
        }
        // Stop any vanilla/other mod music that might be interfering.
        client.getSoundManager().stop(null, SoundSource.MUSIC);
        this.reported = true;
    }
}
