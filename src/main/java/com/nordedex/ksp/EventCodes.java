package com.nordedex.ksp;

/**
 * Event codes come from counter in the static block, so each constant equals its suffix: event0 is
 * 0, event3 is 3, event19 is 19.
 */
public final class EventCodes {

	public static int counter;
	/**
	 * The last event and when it came; GameView shows its row of messages for three seconds.
	 */
	public static int eventCode;
	public static long eventTime;
	public static String[][] messages;
	public static void seedClock(int frames) {
		eventCode = frames;
		eventTime = System.currentTimeMillis();
	}


	public static final int event0; // empty message
	
	public static final int event3; // no ball potted, user's turn
	public static final int event4; // no ball potted, AI's turn
	
	public static final int event5; // AI continues
	public static final int event6; // user continues
	
	public static final int event7; // no ball touched, user's turn
	public static final int event8; // no ball touched, AI's turn
	
	public static final int event9; // cue ball potted, user's turn
	public static final int event10; // cue ball potted, AI's turn
	
	public static final int event11; // wrong ball potted, user's turn
	public static final int event12; // wrong ball potted, AI's turn
	
	public static final int event13; // wrong ball touched, user's turn
	public static final int event14; // wrong ball touched, AI's turn

	
	public static final int event15; // 8 ball potted, AI wins
	public static final int event16; // 8 ball potted, user wins
	
	public static final int event17; // AI wins the toss and breaks
	public static final int event18; // AI wins the toss and passes
	
	public static final int event19; // player wins the toss, break or pass
	
	
	static {
		counter = 0;
		event0 = counter++;
		// codes 1 and 2 are skipped
		counter++;
		counter++;
		
		// Adding or removing a counter++ shifts every later code by one, and the message rows must
		// move with them.
		event3 = counter++;
		event4 = counter++;
		
		event5 = counter++;
		event6 = counter++;
		
		event7 = counter++;
		event8 = counter++;
		
		event9 = counter++;
		event10 = counter++;
		
		event11 = counter++;
		event12 = counter++;
		
		event13 = counter++;
		event14 = counter++;
		
		event15 = counter++;
		event16 = counter++;
		
		event17 = counter++;
		event18 = counter++;
		
		// After this counter is 20, one past the last code; the messages table has 20 rows so that
		// a code indexes its own row.
		event19 = counter++;

		// two-line messages, in event code order
		messages = new String[][] { 
			{"", ""},
			{"User breaks", ""},
			{"AI's turn", ""},

			{"No ball was potted.", "Users turn."},
			{"No ball was potted.", "AI's turn"},
			
			{"AI continues", ""},
			{"User continues", ""},

			{"No ball was touched.", "User's turn."},
			{"No ball was touched.", "AI's  turn."},

			{"Cue ball was potted.", "User's turn."},
			{"Cue ball was potted.", "AI's turn."},
			{"Wrong ball was potted.", "User's turn."},
			{"Wrong ball was potted.", "AI's turn."},
			{"Wrong ball was touched.", "User's turn."},
			{"Wrong ball was touched.", "AI's turn."},
			{"8 ball potted.", "AI wins."},
			{"8 ball potted.", "User wins."},
			
			{"AI wins the toss.", "Decides to Break."},
			{"AI wins the toss.", "Decides to Pass."},
			
			{"Player wins the toss.", "Break or Pass?"}
		};
	}
}
