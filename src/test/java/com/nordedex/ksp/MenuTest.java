/*
 * Drives the main menu directly with the game loop stopped. It checks which screen each key leads
 * to, how the options cycle, how text scrolls, the pause menu, list wrapping and where the
 * soft-key bars sit. The class boots once. Before each test, Phone.restart gives a fresh GameMenu
 * and GameSimulation on the idle main menu. Phone.screen paints thirty frames before reading
 * screenState, so any slide has ended. The last test skips that painting on purpose, so its second
 * key arrives mid-slide.
 */
package com.nordedex.ksp;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import rms.OptionsStore;

public class MenuTest {
    private GameMenu menu;

    /**
     * Boots once per class and stops the loop, so that only the test's calls move the menu.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootWithoutLoop();
    }

    /**
     * Each test starts from new objects and must see screen 1 once the slide has ended.
     */
    @Before
    public void mainMenu() {
        Phone.restart();
        menu = GameState.menu;
        assertEquals(1, Phone.screen());
    }

    /** Job 3: each option cycles through its values; Music starts and stops the music. */
    @Test
    public void optionsCycleThroughTheirValues() {
        Phone.choose(2);
        assertEquals(3, Phone.screen());
        // Records the value before toggling, so the check holds whatever the stored option was.
        boolean sound = OptionsStore.soundEnabled;
        menu.select();
        assertEquals(!sound, OptionsStore.soundEnabled);
        menu.moveDown();
        boolean music = OptionsStore.musicEnabled;
        menu.adjustLeft();
        assertEquals(!music, OptionsStore.musicEnabled);
        menu.moveDown();
        // Fixed at 1 so the order is known: right steps 1, 3, 5 and wraps to 1, and one left from
        // 1 wraps to 5.
        OptionsStore.competitionFrames = 1;
        int[] frames = {3, 5, 1};
        for (int i = 0; i < frames.length; i++) {
            menu.adjustRight();
            assertEquals(frames[i], OptionsStore.competitionFrames);
        }
        menu.adjustLeft();
        assertEquals(5, OptionsStore.competitionFrames);
        menu.moveDown();
        // Likewise, right steps 25 through 50 and 75 back to 25, and left from 25 wraps to 75.
        OptionsStore.straightPoolTarget = 25;
        int[] targets = {50, 75, 25};
        for (int i = 0; i < targets.length; i++) {
            menu.adjustRight();
            assertEquals(targets[i], OptionsStore.straightPoolTarget);
        }
        menu.adjustLeft();
        assertEquals(75, OptionsStore.straightPoolTarget);
        menu.moveDown();
        boolean camera = OptionsStore.manualCamera;
        menu.adjustRight();
        assertEquals(!camera, OptionsStore.manualCamera);
        menu.back();
        assertEquals(1, Phone.screen());
    }

    /** Job 4: Credits and Instructions scroll with up/down; About shows its text. */
    @Test
    public void textScreensShowAndScrollTheirFiles() {
        Phone.choose(3);
        assertEquals(61, Phone.screen());
        assertEquals("Kickshot", menu.textLines[0]);
        menu.back();
        assertEquals(1, Phone.screen());
        Phone.choose(4);
        assertEquals(71, Phone.screen());
        assertTrue(menu.textLines.length > 12);
        // A hundred steps go far past the end, showing the offset stops at length minus 12, so the
        // last page still holds twelve lines.
        for (int i = 0; i < 100; i++)
            menu.moveDown();
        assertEquals("the last page is full", menu.textLines.length - 12, menu.scrollOffset);
        // One step up from the end moves back by exactly one line.
        menu.moveUp();
        assertEquals(menu.textLines.length - 13, menu.scrollOffset);
        menu.back();
        assertEquals(1, Phone.screen());
        Phone.choose(5);
        assertEquals(8, Phone.screen());
        assertEquals("Kickshot", menu.textLines[0]);
        menu.select();
        assertEquals(1, Phone.screen());
    }

    /** Job 9: Resume, Options handing the aim aids to the table, Instructions and Exit. */
    @Test
    public void pauseMenuResumesSetsAimAidsShowsInstructionsAndExits() {
        Phone.choose(0);
        assertEquals(4, Phone.screen());
        Phone.choose(0);
        assertEquals(5, Phone.screen());
        // Starting play puts the view in state 6. Calling startMenuMusic afterwards makes the menu
        // report screen 16, the pause menu.
        menu.select();
        assertEquals(6, GameState.view.state);
        assertEquals(1, GameState.simulation.getLevel());
        GameMenu.startMenuMusic();
        assertEquals(16, Phone.screen());
        menu.select();
        assertEquals(6, GameState.view.state);
        GameMenu.startMenuMusic();
        assertEquals(16, Phone.screen());
        Phone.choose(1);
        assertEquals(161, Phone.screen());
        // One step right on the aim aids row. After going back, the table holds 1, so the value
        // reaches it when Options is left.
        menu.adjustRight();
        menu.back();
        assertEquals(16, Phone.screen());
        assertEquals(1, GameState.simulation.state.aimAids);
        Phone.choose(2);
        assertEquals(1620, Phone.screen());
        menu.back();
        assertEquals(16, Phone.screen());
        Phone.choose(3);
        assertEquals(163, Phone.screen());
        // Exit returns to the main menu and puts the view back in state 5.
        menu.select();
        assertEquals(1, Phone.screen());
        assertEquals(5, GameState.view.state);
    }

    @Test
    public void listsWrapAndContinueIsARowOnlyWithASave() {
        // Up from row 0 wraps to 6 and down wraps back to 0, so the list has seven rows.
        menu.moveUp();
        assertEquals(6, Phone.get(menu, "cursor"));
        menu.moveDown();
        assertEquals(0, Phone.get(menu, "cursor"));
        Phone.choose(0);
        Phone.screen();
        Phone.choose(1);
        assertEquals(9, Phone.screen());
        // With no save, three downs wrap back to row 0. Once continuedFlags[0] is set, a fourth
        // row exists and three downs stop on it.
        for (int i = 0; i < 3; i++)
            menu.moveDown();
        assertEquals("no Continue row without a save", 0, Phone.get(menu, "cursor"));
        menu.continuedFlags[0] = true;
        for (int i = 0; i < 3; i++)
            menu.moveDown();
        assertEquals(3, Phone.get(menu, "cursor"));
    }

    @Test
    public void softKeyBarsSitInTheBottomCornersOfTheScreen() {
        // Pixels at x 2 and x 173 on row 217 of a 176 by 220 screen lie in the bottom corners and
        // must match the bar image's pixel.
        Image screen = Image.createImage(176, 220);
        menu.paint(screen.getGraphics());
        int[] bar = new int[1], left = new int[1], right = new int[1];
        menu.miniBar.getRGB(bar, 0, 1, 0, 0, 1, 1);
        screen.getRGB(left, 0, 1, 2, 217, 1, 1);
        screen.getRGB(right, 0, 1, 173, 217, 1, 1);
        assertEquals(bar[0], left[0]);
        assertEquals(bar[0], right[0]);
    }

    @Test
    public void keysAreIgnoredWhileAScreenSlides() {
        // No frames are painted between the two presses, so the second falls inside the first
        // one's slide and the screen stays on 2.
        menu.back();
        menu.back();
        assertEquals("the second back came during the slide", 2, Phone.screen());
    }
}
