/*
 * Keeps each player's on/off flag, which defaults to on, plus the server-wide gap in seconds and
 * the biome-music flag, and persists them to a properties file in the config directory. load reads
 * the file once at startup; save rewrites the whole file from memory under the keys gap.seconds,
 * biomeMusic and one per player of the form uuid.enabled.
 */
package com.calnevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-player on/off plus the server-wide gap and biome-music settings, persisted to the config
 * directory. Everyone starts ON.
 */
public final class MusicSettingsStore {
    private static final Path PATH =
        FabricLoader.getInstance().getConfigDir().resolve("calnevel-players.properties");

    public static final class Settings {
        public boolean enabled = true;
    }

    private final Map<UUID, Settings> byPlayer = new HashMap<>();

    private int gapSeconds = 0;
    private boolean biomeMusic = true;

    public Settings get(UUID player) {
        // Any lookup adds an entry, so save writes a line for every player ever looked up, not
        // only for those who changed their choice.
        return byPlayer.computeIfAbsent(player, id -> new Settings());
    }

    public int gapSeconds() {
        return gapSeconds;
    }

    public void setGapSeconds(int gapSeconds) {
        // A negative value is stored as 0.
        this.gapSeconds = Math.max(0, gapSeconds);
    }

    /** Whether the next track should follow where the listeners are standing. */
    public boolean biomeMusic() {
        return biomeMusic;
    }

    public void setBiomeMusic(boolean biomeMusic) {
        this.biomeMusic = biomeMusic;
    }

    public void load() {
        // With no file the defaults stay: gap 0 and biome music on.
        if (!Files.exists(PATH)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(PATH)) {
            props.load(in);
        } catch (IOException e) {
            CalneVelMod.LOGGER.warn("Couldn't read music settings, everyone starts enabled", e);
            return;
        }
        try {
            // A negative or unreadable value becomes 0; for example "-5" gives 0.
            gapSeconds = Math.max(0, Integer.parseInt(props.getProperty("gap.seconds", "0")));
        } catch (NumberFormatException e) {
            gapSeconds = 0;
        }
        // Any value other than true, in any letter case, gives false; only a missing key gives
        // true.
        biomeMusic = Boolean.parseBoolean(props.getProperty("biomeMusic", "true"));
        for (String key : props.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            // gap.seconds does not end in .enabled and is skipped; dot must be above 0 so a key
            // with nothing before the dot is skipped too.
            if (dot <= 0 || !key.endsWith(".enabled")) {
                continue;
            }
            try {
                // For "uuid.enabled" the text before the last dot is parsed; a malformed id throws
                // IllegalArgumentException and is caught below.
                UUID id = UUID.fromString(key.substring(0, dot));
                get(id).enabled = Boolean.parseBoolean(props.getProperty(key));
            } catch (IllegalArgumentException skip) {
                // A corrupt key should lose one line, not the whole file.
            }
        }
    }

    public void save() {
        Properties props = new Properties();
        props.setProperty("gap.seconds", Integer.toString(gapSeconds));
        props.setProperty("biomeMusic", Boolean.toString(biomeMusic));
        byPlayer.forEach((id, settings) ->
            props.setProperty(id + ".enabled", Boolean.toString(settings.enabled)));
        try {
            Files.createDirectories(PATH.getParent());
            // Overwrites any existing file, so the saved content is exactly what is in memory now.
            try (OutputStream out = Files.newOutputStream(PATH)) {
                props.store(out, "Synced Music - per-player preferences");
            }
        } catch (IOException e) {
            CalneVelMod.LOGGER.warn("Couldn't save music settings", e);
        }
    }
}
