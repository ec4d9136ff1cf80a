package com.nordedex.ksp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import sound.SoundManager;

public class Kickshot extends MIDlet 
{		
	public Kickshot()
	{  
		GameState.match = new GameView();
		GameState.game = this;
	}
	
	/* MIDlet Calls */
	
	public final void startApp()
	{
		Displayable displayable = null;
		
		// If nothing is on screen yet, this is the first start and the whole game is built.
		// Otherwise the app is coming back from a pause.
		if ((displayable = Display.getDisplay(this).getCurrent()) == null)
			resetGame();
		else
		{
			// Only the game canvas gets its active flag and music back. Any other screen is just
			// shown again.
			if (displayable == GameState.match)
			{
				GameState.match.resume();
				SoundManager.playMusic();
			}
			Display.getDisplay(this).setCurrent(displayable);
		}
	}
	
	public final void pauseApp()
	{
		GameState.match.pause();
		SoundManager.stopMusic();
	}
	
	public final void destroyApp(boolean unconditional)
	{
		GameState.match.pause();
	}
	
	/* Start over */
	
	final void resetGame()
	{	
		GameState.match.pause();
		GameState.match = null;
		System.gc();
		GameState.match = new GameView();
		GameState.match.init();
		Display.getDisplay(this).setCurrent(GameState.match);
	}
	
	/* Terminate programme */
	
	public static void exitGame()
	{
		GameState.match.pause();
		GameState.game.notifyDestroyed();
	}
}
