package com.calnevel;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * "The track you just played is over." Client to server.
 *
 * The server moves on to the next track once every listener has reported the current sequence
 * as finished.
 */
public record TrackFinishedPayload(int sequence) implements CustomPacketPayload {
    /**
     * The client must send on this same channel id.
     */
    public static final CustomPacketPayload.Type<TrackFinishedPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("calnevel", "track_finished"));

    /**
     * Only the sequence crosses the wire. The server matches it against the current cue and drops
     * any mismatch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrackFinishedPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,             TrackFinishedPayload::sequence,
                    TrackFinishedPayload::new
            );

    @Override
    public CustomPacketPayload.Type<TrackFinishedPayload> type() {
        return TYPE;
    }
}
