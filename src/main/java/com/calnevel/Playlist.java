/*
 * Deals vanilla overworld music track ids from a shuffled deck of 18, so each track plays once per
 * round before any repeats. Each instance keeps its own shuffled copy and a cursor; next hands out
 * the track under the cursor and reshuffles when the deck is spent. The last track of one round
 * can come up again first in the next.
 */
package com.calnevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * The fallback soundtrack, dealt from a shuffled deck of vanilla overworld music tracks.
 * The deck reshuffles once every track has been dealt.
 */
public final class Playlist {
    private static final List<Identifier> DEFAULT_TRACKS = List.of(
        Identifier.withDefaultNamespace("music.overworld.forest"),
        Identifier.withDefaultNamespace("music.overworld.meadow"),
        Identifier.withDefaultNamespace("music.overworld.grove"),
        Identifier.withDefaultNamespace("music.overworld.jungle"),
        Identifier.withDefaultNamespace("music.overworld.cherry_grove"),
        Identifier.withDefaultNamespace("music.overworld.desert"),
        Identifier.withDefaultNamespace("music.overworld.badlands"),
        Identifier.withDefaultNamespace("music.overworld.swamp"),
        Identifier.withDefaultNamespace("music.overworld.old_growth_taiga"),
        Identifier.withDefaultNamespace("music.overworld.snowy_slopes"),
        Identifier.withDefaultNamespace("music.overworld.frozen_peaks"),
        Identifier.withDefaultNamespace("music.overworld.jagged_peaks"),
        Identifier.withDefaultNamespace("music.overworld.stony_peaks"),
        Identifier.withDefaultNamespace("music.overworld.lush_caves"),
        Identifier.withDefaultNamespace("music.overworld.dripstone_caves"),
        Identifier.withDefaultNamespace("music.overworld.flower_forest"),
        Identifier.withDefaultNamespace("music.overworld.sparse_jungle"),
        Identifier.withDefaultNamespace("music.overworld.bamboo_jungle")
    );

    /**
     * A mutable copy is needed because List.of returns an immutable list that Collections.shuffle
     * cannot reorder.
     */
    private final List<Identifier> order = new ArrayList<>(DEFAULT_TRACKS);
    private int position = 0;

    public Playlist() {
        Collections.shuffle(order);
    }

    /** Next track. Never returns null, never runs out. */
    public Identifier next() {
        // After 18 deals position is 18, so the deck is reshuffled and dealing restarts from index
        // 0.
        if (position >= order.size()) {
            position = 0;
            Collections.shuffle(order);
        }
        // Returns the track at the current position, then advances the cursor for the next call.
        return order.get(position++);
    }
}
