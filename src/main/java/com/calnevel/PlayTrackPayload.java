package com.calnevel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * "Every listener: put this track on NOW."
 *
 * @param track      the music to play, or {@link #STOP} to stop playing.
 * @param delayTicks lead time before the client should start, so the packet still arrives in
 *                   time.
 * @param sequence   the server's counter for this cue. The client echoes it back so the server
 *                   can ignore a "finished" report that is really about an old track - see
 *                   {@link TrackFinishedPayload}.
 */
public record PlayTrackPayload(Identifier track, int delayTicks, int sequence) implements CustomPacketPayload {
    /** Track id that tells the client to stop playing. */
    public static final Identifier STOP = Identifier.fromNamespaceAndPath("calnevel", "stop");

    /**
     * Sequence 0 matches no cue, because the conductor raises its counter to 1 before the first
     * cue.
     */
    public static PlayTrackPayload stop() {
        return new PlayTrackPayload(STOP, 0, 0);
    }

    public boolean isStop() {
        return STOP.equals(track);
    }

    /**
     * The client must register this same channel id.
     */
    public static final CustomPacketPayload.Type<PlayTrackPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("calnevel", "play_track"));

    /**
     * Wire order is track, delay, sequence. The client must decode the fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayTrackPayload> CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC,   PlayTrackPayload::track,
                    ByteBufCodecs.VAR_INT,     PlayTrackPayload::delayTicks,
                    ByteBufCodecs.VAR_INT,     PlayTrackPayload::sequence,
                    PlayTrackPayload::new
            );

    @Override
    public CustomPacketPayload.Type<PlayTrackPayload> type() {
        return TYPE;
    }
}
