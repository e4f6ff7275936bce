// Stand-in of the game for calnevel: the sound device. It prints what it plays and stops, and holds
// each sound as playing for trackTicks client ticks (system property sound.ticks, 200 by default).
package net.minecraft.client.sounds;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class SoundManager {
    public int trackTicks = Integer.getInteger("sound.ticks", 200);
    /** Each playing sound, with the ticks it has left. */
    public final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();

    public void play(SoundInstance sound) {
        playing.put(sound, trackTicks);
        System.out.println("[sound] plays " + sound.location() + " (" + sound.source() + ")");
    }

    public void stop(SoundInstance sound) {
        if (playing.remove(sound) != null) {
            System.out.println("[sound] stops " + sound.location());
        }
    }

    /** Stops every sound of the source with this id, or of any id for null. */
    public void stop(Identifier id, SoundSource source) {
        playing.keySet().removeIf(sound -> {
            boolean match = sound.source() == source && (id == null || id.equals(sound.location()));
            if (match) {
                System.out.println("[sound] stops " + sound.location());
            }
            return match;
        });
    }

    public boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    /** One client tick: a sound whose time is up ends. */
    public void tick() {
        playing.replaceAll((sound, left) -> left - 1);
        playing.entrySet().removeIf(entry -> {
            if (entry.getValue() <= 0) {
                System.out.println("[sound] ends " + entry.getKey().location());
            }
            return entry.getValue() <= 0;
        });
    }
}
