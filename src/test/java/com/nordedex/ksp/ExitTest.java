package com.nordedex.ksp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import rms.OptionsStore;

public class ExitTest {
    /** Job 2: back and the last row ask "Exit Game?"; Yes saves the options and ends the MIDlet. */
    @Test
    public void exitAsksThenSavesTheOptionsAndEndsTheMidlet() throws Exception {
        Phone.bootWithoutLoop();
        GameMenu menu = GameState.menu;
        menu.back();
        assertEquals(2, Phone.screen());
        menu.back();
        assertEquals(1, Phone.screen());
        menu.moveUp();
        menu.select();
        assertEquals(2, Phone.screen());
        OptionsStore.straightPoolTarget = 75;
        menu.select();
        assertNotSame(GameState.game, MIDletBridge.getCurrentMIDlet());
        OptionsStore.straightPoolTarget = 25;
        OptionsStore.load();
        assertEquals(75, OptionsStore.straightPoolTarget);
    }
}
