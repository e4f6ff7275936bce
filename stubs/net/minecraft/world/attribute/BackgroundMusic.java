// Stand-in of the game for calnevel: the music a place plays, as the sound event that names the track.
package net.minecraft.world.attribute;

import java.util.Optional;
import net.minecraft.sounds.SoundEvent;

public record BackgroundMusic(Optional<Music> defaultMusic) {
    public record Music(Holder sound) {
    }

    public record Holder(SoundEvent value) {
    }
}
