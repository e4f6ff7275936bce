// Stand-in of the game for calnevel: what a level can tell about a position.
package net.minecraft.world.attribute;

public enum EnvironmentAttributes {
    BACKGROUND_MUSIC
}
