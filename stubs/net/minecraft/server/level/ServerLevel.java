// Stand-in of the game for calnevel: a level that knows the background music placed at each position.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.attribute.BackgroundMusic;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

public final class ServerLevel {
    private final Map<Vec3, BackgroundMusic> music = new HashMap<>();

    public ServerLevel environmentAttributes() {
        return this;
    }

    /** The background music placed at this position, or null where none was. */
    public BackgroundMusic getValue(EnvironmentAttributes attribute, Vec3 position) {
        return music.get(position);
    }

    /** The host places a track at a position, or takes it away with null. */
    public void setMusic(Vec3 position, Identifier track) {
        if (track == null) {
            music.remove(position);
        } else {
            music.put(position, new BackgroundMusic(Optional.of(
                new BackgroundMusic.Music(new BackgroundMusic.Holder(SoundEvent.createVariableRangeEvent(track))))));
        }
    }
}
