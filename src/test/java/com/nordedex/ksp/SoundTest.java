/*
 * Boots with sound on, stops the loop and follows the music through the menu. Starting play drops
 * the music player, a shot builds the cue sound's player, and startMenuMusic starts the music only
 * while the Music option is on.
 */
package com.nordedex.ksp;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import rms.OptionsStore;
import sound.SoundManager;

public class SoundTest {
    /** Job 14: the menu music loops when Music is on and stops in play; the cue sounds when Sound is on. */
    @Test
    public void menuMusicLoopsAndStopsInPlayAndTheCueSounds() throws Exception {
        Phone.boot(false);
        Phone.stopLoop();
        assertEquals(Player.STARTED, Phone.music().getState());
        Phone.choose(0);
        Phone.screen();
        Phone.choose(0);
        Phone.screen();
        GameState.menu.select();
        // Starting play discards the music player rather than only pausing it.
        assertNull(Phone.music());
        GameState.simulation.tick();
        GameState.simulation.tick();
        GameState.simulation.beginPlay();
        Table.shoot(0);
        Player[] sounds = (Player[]) Phone.get(SoundManager.class, "players");
        assertNotNull(sounds[SoundManager.CUE_SOUND]);
        OptionsStore.musicEnabled = false;
        GameMenu.startMenuMusic();
        // With Music off a player may exist but must not be started.
        assertTrue(Phone.music().getState() != Player.STARTED);
        OptionsStore.musicEnabled = true;
        GameMenu.startMenuMusic();
        assertEquals(Player.STARTED, Phone.music().getState());
    }
}
