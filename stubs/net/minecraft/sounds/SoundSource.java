// Stand-in of the game for calnevel: the volume channels of the client.
package net.minecraft.sounds;

public enum SoundSource {
    MUSIC
}
