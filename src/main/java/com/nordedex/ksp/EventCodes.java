package com.nordedex.ksp;

/**
 * Event codes come from counter in the static block, so each constant equals its row in messages:
 * noEvent is 0, noPotUsersTurn is 3, userWinsToss is 19.
 */
public final class EventCodes {

	public static int counter;
	/**
	 * The last event and when it came; GameView shows its row of messages for three seconds.
	 */
	public static int eventCode;
	public static long eventTime;
	public static String[][] messages;
	public static void showEvent(int code) {
		eventCode = code;
		eventTime = System.currentTimeMillis();
	}


	public static final int noEvent; // empty message
	
	public static final int noPotUsersTurn; // no ball potted, user's turn
	public static final int noPotAisTurn; // no ball potted, AI's turn
	
	public static final int aiContinues; // AI continues
	public static final int userContinues; // user continues
	
	public static final int noTouchUsersTurn; // no ball touched, user's turn
	public static final int noTouchAisTurn; // no ball touched, AI's turn
	
	public static final int cuePottedUsersTurn; // cue ball potted, user's turn
	public static final int cuePottedAisTurn; // cue ball potted, AI's turn
	
	public static final int wrongPotUsersTurn; // wrong ball potted, user's turn
	public static final int wrongPotAisTurn; // wrong ball potted, AI's turn
	
	public static final int wrongTouchUsersTurn; // wrong ball touched, user's turn
	public static final int wrongTouchAisTurn; // wrong ball touched, AI's turn

	
	public static final int eightPottedAiWins; // 8 ball potted, AI wins
	public static final int eightPottedUserWins; // 8 ball potted, user wins
	
	public static final int aiBreaks; // AI wins the toss and breaks
	public static final int aiPasses; // AI wins the toss and passes
	
	public static final int userWinsToss; // player wins the toss, break or pass
	
	
	static {
		counter = 0;
		noEvent = counter++;
		// codes 1 and 2 are skipped
		counter++;
		counter++;
		
		// Adding or removing a counter++ shifts every later code by one, and the message rows must
		// move with them.
		noPotUsersTurn = counter++;
		noPotAisTurn = counter++;
		
		aiContinues = counter++;
		userContinues = counter++;
		
		noTouchUsersTurn = counter++;
		noTouchAisTurn = counter++;
		
		cuePottedUsersTurn = counter++;
		cuePottedAisTurn = counter++;
		
		wrongPotUsersTurn = counter++;
		wrongPotAisTurn = counter++;
		
		wrongTouchUsersTurn = counter++;
		wrongTouchAisTurn = counter++;
		
		eightPottedAiWins = counter++;
		eightPottedUserWins = counter++;
		
		aiBreaks = counter++;
		aiPasses = counter++;
		
		// After this counter is 20, one past the last code; the messages table has 20 rows so that
		// a code indexes its own row.
		userWinsToss = counter++;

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
