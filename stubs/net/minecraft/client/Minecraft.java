// Stand-in of the game for calnevel: this machine's one client.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class Minecraft {
    private static Minecraft instance = new Minecraft();

    public final Options options = new Options();
    /** The player this client plays as, while it is connected to the server. */
    public ServerPlayer connection;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() {
        return instance;
    }

    /** A new game: a new client. */
    public static Minecraft start() {
        return instance = new Minecraft();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Queues the task onto the client thread; it runs at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(this));
    }

    public static final class Options {
        public final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

        public float getSoundSourceVolume(SoundSource source) {
            return volumes.getOrDefault(source, 1.0f);
        }
    }
}
