/*
 * Boots with Yes on the mute prompt and checks that loading built the simulation, the replay store
 * and one menu shared by view and GameState, with screen 1 shown.
 */
package com.nordedex.ksp;

import static org.junit.Assert.*;

import org.junit.Test;

import rms.OptionsStore;

public class StartTest {
    /** Job 1: mute prompt, loading, title and main menu. */
    @Test
    public void startReachesTheMainMenuThroughMutePromptLoadingAndTitle() {
        Phone.boot(true);
        assertNotNull(GameState.simulation);
        assertNotNull(GameState.replays);
        assertSame(GameState.view.menu, GameState.menu);
        assertFalse("Yes on the mute prompt turns sound off", OptionsStore.soundEnabled);
        assertEquals(1, Phone.screen());
    }
}
