// Stand-in of the game for calnevel: one playing of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier location();

    SoundSource source();
}
