/*
 * Connects the shared client music player to Fabric client events: play-track packets cue it, the
 * end of each client tick advances it, and disconnecting clears it.
 */
package com.calnevel.client;

import com.calnevel.PlayTrackPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class CalneVelClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The cue goes through the client executor, so it runs on the client thread, like the tick
        // callback that shares its state.
        ClientPlayNetworking.registerGlobalReceiver(PlayTrackPayload.TYPE,
                (packet, context) -> context.client().execute(() -> ClientMusicPlayer.INSTANCE.cue(packet)));

        ClientTickEvents.END_CLIENT_TICK.register(ClientMusicPlayer.INSTANCE::tick);

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientMusicPlayer.INSTANCE.disconnect());
    }
}
