// Stand-in of the game for calnevel: a sound played once; each is its own instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class SimpleSoundInstance implements SoundInstance {
    private final Identifier location;
    private final SoundSource source;

    private SimpleSoundInstance(Identifier location, SoundSource source) {
        this.location = location;
        this.source = source;
    }

    public static SimpleSoundInstance forMusic(SoundEvent event) {
        return new SimpleSoundInstance(event.location(), SoundSource.MUSIC);
    }

    public Identifier location() {
        return location;
    }

    public SoundSource source() {
        return source;
    }
}
