// Stand-in of the game for calnevel: the loader, which knows the game folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** config/ under the game folder: the working directory, or the system property game.dir. */
    public Path getConfigDir() {
        return Path.of(System.getProperty("game.dir", ".")).resolve("config");
    }
}
