/*
 * Starts the game as a MIDlet: startApp builds and shows a fresh view or resumes the current one,
 * and pauseApp and destroyApp only deactivate the view's loop.
 */
package com.nordedex.ksp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import sound.SoundManager;

public class Kickshot extends MIDlet 
{		
	public Kickshot()
	{  
		GameState.view = new GameView();
		GameState.game = this;
	}
	
	/* MIDlet Calls */
	
	public final void startApp()
	{
		// No current screen means a first start, so resetGame builds, starts and shows a new view.
		Displayable displayable = Display.getDisplay(this).getCurrent();
		
		if (displayable == null)
			resetGame();
		else
		{
			if (displayable == GameState.view)
			{
				GameState.view.resume();
				SoundManager.playMusic();
			}
			Display.getDisplay(this).setCurrent(displayable);
		}
	}
	
	public final void pauseApp()
	{
		GameState.view.pause();
		SoundManager.stopMusic();
	}
	
	public final void destroyApp(boolean unconditional)
	{
		GameState.view.pause();
	}
	
	/* Start over */
	
	final void resetGame()
	{	
		// The old view is only paused before a new one replaces it.
		GameState.view.pause();
		GameState.view = null;
		System.gc();
		GameState.view = new GameView();
		GameState.view.init();
		Display.getDisplay(this).setCurrent(GameState.view);
	}
	
	/* Terminate programme */
	
	public static void exitGame()
	{
		GameState.view.pause();
		GameState.game.notifyDestroyed();
	}
}
