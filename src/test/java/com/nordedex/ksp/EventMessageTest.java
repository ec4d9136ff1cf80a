package com.nordedex.ksp;

import static org.junit.Assert.*;

import org.junit.Test;

public class EventMessageTest {
    /**
     * White text in the band where the game screen shows the event's two lines, in one of ten reads 5 ms
     * apart: a read can fall between a frame's clearing and its text.
     */
    private static boolean messageShown() throws InterruptedException {
        int[] rgb = new int[130 * 28];
        for (int read = 0; read < 10; read++, Thread.sleep(5)) {
            Phone.display().getRGB(rgb, 0, 130, 10, 58, 130, 28);
            for (int i = 0; i < rgb.length; i++)
                if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF)
                    return true;
        }
        return false;
    }

    /** Job 13: the toss and the shot after it are told on the game screen. */
    @Test
    public void tossAndTheShotAfterItAreToldOnTheGameScreen() throws Exception {
        Phone.boot(true);
        Phone.pick(0);
        Phone.pick(1);
        Phone.pick(0);
        Phone.pick(0);
        Phone.await(() -> EventCodes.eventTime != 0); // the toss's time is written after its code and phase
        int toss = EventCodes.eventCode;
        long tossTime = EventCodes.eventTime;
        assertTrue(toss == EventCodes.aiBreaks || toss == EventCodes.aiPasses
                || toss == EventCodes.userWinsToss);
        Phone.await(EventMessageTest::messageShown);
        if (GameState.simulation.getPhase() == 1) {
            assertEquals("Player wins the toss.", EventCodes.messages[toss][0]);
            Phone.press(Phone.RIGHT_SOFT);
        } else if (GameState.simulation.getPhase() == 40) {
            GameState.simulation.beginPlay();
            Table.shoot(0);
        }
        Phone.await(() -> EventCodes.eventTime > tossTime);
        assertTrue("an after-shot message", EventCodes.eventCode >= 3 && EventCodes.eventCode <= 16);
        Phone.await(EventMessageTest::messageShown);
        long shotTime = EventCodes.eventTime;
        Phone.await(() -> System.currentTimeMillis() - shotTime > 3200);
        Phone.await(() -> !messageShown()); // gone after three seconds
    }
}
