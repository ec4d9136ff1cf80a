/*
 * Runs the game on its own thread: run loops over a state number that goes from a mute prompt,
 * through asset loading and a splash over an orbiting 3D scene, to the menu, and in play reads
 * keys, ticks the simulation and draws each frame. Key states are kept for two frames, so many
 * actions fire when a key is released, while soft keys arrive as flags set in keyReleased. Each 3D
 * frame calls updateCamera, then updateTransforms, which rebuilds every transform from the
 * simulation's positions and aim, then draws figures in a fixed order with the HUD on top. The
 * menu and simulation exist only after loadAssets, so the states that use them must come after
 * state 4.
 */
package com.nordedex.ksp;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import physics.GameSimulation;
import rms.OptionsStore;
import rms.ReplayStore;
import sound.SoundManager;

public final class GameView extends GameCanvas implements Runnable 
{
	/**
	 * run loops while this is true; volatile so the game thread sees a write made on another
	 * thread.
	 */
	private volatile boolean running = true;
	private Graphics graphics;
	private Graphics3D renderer3D;
	private Thread gameThread = null;
	private Image handImage = null;
	private Image whiteBallImage;
	private Image miniBarImage;
	private Image miniBar2Image;
	private Image[] ballImages;
	private Image englishImage;
	private Image spinImage;
	private Image splashImage;
	private Image logoImage;
	/**
	 * Chase camera height. Up and down move it in steps of 6 from 70 while it is below 150 or
	 * above 70, so it ranges from 70 to 154.
	 */
	public int cameraHeight = 70;
	private boolean muteSounds = false;
	private boolean englishMode = false;
	/**
	 * Key bitmasks from getKeyStates for the previous and current frame; a bit set before and
	 * clear now marks a release. updateOverhead reads them too, so it must run after
	 * handleGameInput in the same frame.
	 */
	public int previousKeys;
	public int currentKeys;
	GameSimulation physics = null;
	GameMenu menu = null;
	/**
	 * Set by keyReleased and polled by the game thread's input code.
	 */
	private boolean softKeyLeftPressed = false;
	private boolean softKeyRightPressed = false;
	/**
	 * Screen state run switches on: 0 start, 1 mute prompt, 4 loading, 2 and 3 splash, 5 menu, 6
	 * play, 7 3D only.
	 */
	public int state = 0;
	/**
	 * Cleared by pause and set by resume; while false, run sleeps and stops the music instead of
	 * running the state.
	 */
	public boolean active = true;

	/**
	 * cameraTrans follows the cue ball, topCameraTrans looks down from above, and currentView is
	 * whichever one updateTransforms picked this frame.
	 */
	AffineTrans cameraTrans = null;
	AffineTrans topCameraTrans = null;
	AffineTrans currentView = null;
	AffineTrans tableTrans = null;
	/**
	 * One transform per target, alt spot and ball, each rebuilt every frame as the current view
	 * times a translation to a position from the simulation.
	 */
	AffineTrans [] pocketTrans = new AffineTrans[5];
	AffineTrans [] spotTrans = new AffineTrans[5];
	AffineTrans [] ballTrans = new AffineTrans[16];
	AffineTrans baseTrans = new AffineTrans ();
	
	FigureLayout layout;
	
	Figure roomFigure = null;
	Figure topFigure = null;
	Figure cueFigure = null;
	Figure pocketTopFigure = null;
	Figure furnitureFigure = null;
	Figure lightFigure = null;
	Figure tableSideFigure = null;
	Figure[] ballFigures = new Figure[16];
	Figure poolTableFigure = null;	
	Figure markingFigure = null;
	
	Effect3D shadowEffect 	= null;
	Effect3D overlayEffect 	= null;	
	Texture mainTexture;
	
	private int camX = 420;
	private int camZ;
	/**
	 * Arguments for renderPrimitives in render; primitiveRange is static and rewritten there
	 * before each batch of markers.
	 */
	private static final int[] primitiveOffset = {0, 0, 0};
	private static final int[] primitiveScale = {4096, 0, 0};
	private static int[] primitiveRange = {8, 8, 0, 196, 196, 255, 255, 0};
	private int[] primitiveIndices = {0};
	/**
	 * Running rotation per ball, grown each frame by that ball's speed.
	 */
	int[] spinAngles = new int[16];
	/**
	 * overheadView is what gets drawn this frame; overheadToggled keeps the C key choice, which
	 * updateOverhead applies only while play is active or the camera is manual.
	 */
	boolean overheadView = false;
	private boolean overheadToggled = false;
	/**
	 * orbitAngle grows by 5 per frame on the splash screen; orbitDistance is the chase camera
	 * distance, cycled by the D key.
	 */
	int orbitAngle = 0;
	int orbitDistance = -40;	
	int offsetX;
	int offsetZ;

	GameView()
	{
		// Passing true suppresses key events for the game keys, so those are read only through
		// getKeyStates.
		super(true);
	}
	
	/* Soft key events and pause state */
	
	protected final void keyReleased(int keyCode)
	{
		// Only codes -6 and -7 are handled, each setting its soft key flag when the key is
		// released.
		if(keyCode == -6)
			softKeyLeftPressed = true;
		if(keyCode == -7)
			softKeyRightPressed = true;
	}
	
	/**
	 * These only flip active; run reacts on its next pass.
	 */
	final void resume()
	{
		active = true;
	}
	
	final void pause()
	{
		active = false;
	}
	
	/**
	 * graphics is set here before the thread starts, since run and every draw method use it.
	 */
	final void init()
	{
		setFullScreenMode(true);
		graphics = getGraphics();
		renderer3D = new Graphics3D();
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		System.gc();
		gameThread = new Thread(this);
		gameThread.start();
		running = true;
	}
	
	/* Prepare loading screen */		
	
	private void drawLoading(Graphics graphics, int step, String text)
	{
		// The cases fall through, so step n draws balls n down to 1, 16 pixels apart; step 3 draws
		// balls 3, 2 and 1 at x 64, 48 and 32. Anchor 20 is TOP|LEFT. Needs logoImage and
		// ballImages, which run loads before its loop.
		graphics.drawImage(logoImage, 0, 0, 20);
		graphics.setColor(0);
		
		switch(step)
		{
			case 7:
				graphics.drawImage(ballImages[7], 128, 176, 20);
			case 6:
				graphics.drawImage(ballImages[6], 112, 176, 20);
			case 5:
				graphics.drawImage(ballImages[5], 96, 176, 20);
			case 4:
				graphics.drawImage(ballImages[4], 80, 176, 20);
			case 3:
				graphics.drawImage(ballImages[3], 64, 176, 20);
			case 2:
				graphics.drawImage(ballImages[2], 48, 176, 20);
			case 1:
				graphics.drawImage(ballImages[1], 32, 176, 20);
			break;
			default:
			break;
		}
	
		TextRenderer.useShadowStyle();
		TextRenderer.drawCentered(text, graphics, 0, 192, GameState.screenWidth - 1);
		flushGraphics();
	}

	/* Load complete game */
	
	private void loadAssets(Graphics graphics)
	{
		// Runs on the game thread in state 4; each stage draws its progress step before doing the
		// blocking work.
		drawLoading(graphics, 1, "Loading Options...");
		OptionsStore.load();
		
		// Must follow OptionsStore.load(). The answer from the mute prompt overrides the stored
		// sound and music settings.
		if(muteSounds)
		{
			OptionsStore.musicEnabled = false;
			OptionsStore.soundEnabled = false;
		}
		else 
		{
			OptionsStore.musicEnabled = true;
			OptionsStore.soundEnabled = true;
		}
		
		drawLoading(graphics, 2, "Loading Sounds...");
		SoundManager.playMusic();
		drawLoading(graphics, 3, "Loading Replays...");
		new ReplayStore();
		drawLoading(graphics, 4, "Loading Physics...");
		physics = new GameSimulation();
		drawLoading(graphics, 5, "Loading Menu...");
		menu = new GameMenu();
		
		// Published only once both exist, because handleGameInput reads GameState.simulation.
		GameState.simulation = physics;
		GameState.menu = menu;
		
		drawLoading(graphics, 6, "Loading 3D World...");
		initWorld();
		drawLoading(graphics, 7, "Done");
	}

	/**
	 * render uses the effects, transforms, layout, figures and images made here, so no 3D frame
	 * can be drawn before this.
	 */
	private void initWorld()
	{
		initEffects();
		initTransforms();
		initLayout();
		loadModels();
		loadImages();
		System.gc();
	}
	
	private void initLayout()
	{
		layout = new FigureLayout();
	}
	
	private void initEffects()
	{
		// The third argument turns on transparency, which only overlayEffect uses, for the marker
		// primitives in render.
		shadowEffect = new Effect3D(null, 0, false, null);
		overlayEffect = new Effect3D(null, 0, true, null);
	}

	private void initTransforms()
	{
		cameraTrans = new AffineTrans ();
		cameraTrans.setIdentity();
		// camZ is still 0 here, so the start camera sits at x 420, height 110, on the z = 0 line.
		cameraTrans.lookAt(new Vector3D(camX, 110 , camZ), new Vector3D(-15, -10, -15), new Vector3D(0, 1, 0));		
		topCameraTrans = new AffineTrans();
		topCameraTrans.setIdentity();
		topCameraTrans.lookAt(new Vector3D(0, 500, -25), new Vector3D(0, -10, 0), new Vector3D(0, 1, 0));
		AffineTrans aAffineTrans = new AffineTrans();
		aAffineTrans.setIdentity();
		// 2048 is half of this library's 4096-unit turn, so the overhead view is turned 180
		// degrees about Y.
		aAffineTrans.setRotationY(2048);
		topCameraTrans.mul(aAffineTrans);
		baseTrans.setIdentity();
		baseTrans.mul(cameraTrans);
		tableTrans = new AffineTrans();
	
		// Each entry must exist, because updateTransforms calls setIdentity on all of them every
		// frame.
		for (int i = 0; i < pocketTrans.length; i++)
			pocketTrans[i] = new AffineTrans();
	
		for (int i = 0; i < spotTrans.length; i++)
			spotTrans[i] = new AffineTrans();
	
		for (int i = 0; i < ballTrans.length; i++)
			ballTrans[i] = new AffineTrans ();
	}

	/**
	 * Any failure ends the game through Kickshot.exitGame. Ball figures are read from /ball0.mbac
	 * through /ball15.mbac and all share the main texture, which render also uses for the marker
	 * primitives.
	 */
	private void loadModels()
	{
		try
		{
			roomFigure = new Figure("/room.mbac");
			topFigure = new Figure("/top.mbac");
			cueFigure = new Figure("/stick.mbac");
			pocketTopFigure = new Figure("/ptop.mbac");
			furnitureFigure = new Figure("/dartFurniturePoolTable.mbac");
			lightFigure = new Figure("/poolLight.mbac");
			poolTableFigure = new Figure("/poolTable.mbac");
			tableSideFigure = new Figure("/tableSide.mbac");
			markingFigure = new Figure("/tableMarking.mbac");
	
			for (int i = 0; i < ballFigures.length; i++)
				ballFigures[i] = new Figure("/ball" + i + ".mbac");
	
			Texture texture1 = new Texture("/room.bmp", true);
			Texture texture2 = new Texture("/PolTble1.bmp", true);
			Texture texture3 = new Texture("/door.bmp", true);
			Texture texture4 = new Texture("/maintexture.bmp", true);
	
			mainTexture = texture4;
			roomFigure.setTexture(texture1);
			topFigure.setTexture(texture2);
			cueFigure.setTexture(texture2);
			pocketTopFigure.setTexture(texture1);
			furnitureFigure.setTexture(texture3);
			lightFigure.setTexture(texture2);
			poolTableFigure.setTexture(texture2);
			tableSideFigure.setTexture(texture2);
	
			for (int i = 0; i < ballFigures.length; i++)
				ballFigures[i].setTexture(texture4);
		}catch(Exception e)
		{
			System.out.println("Exception:" + e);
			Kickshot.exitGame();
		}
	}

	/**
	 * A failure only prints the stack trace, so the image that failed and those after it stay
	 * null.
	 */
	private void loadImages()
	{
		try
		{
			handImage = Image.createImage("/hud/HAND.PNG");
			whiteBallImage = Image.createImage("/hud/WHITEBALL.PNG");
			miniBarImage = Image.createImage("/menu/MINIBAR.png");
			miniBar2Image = Image.createImage("/menu/MINIBAR2.png");
			englishImage = Image.createImage("/hud/ENGLISH.PNG");
			spinImage = Image.createImage("/hud/SPINSHOT.PNG");
			splashImage = Image.createImage("/splash/only_ksp.png");
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/* Handle key states */

	private void handleMenuInput()
	{
		// At most one input acts per frame, in the order left, right, up, down, fire (each on
		// release), then the left and right soft keys; each return keeps later checks from firing
		// in the same frame.
		previousKeys = currentKeys;
		currentKeys = getKeyStates();
		
		if((previousKeys & GameCanvas.LEFT_PRESSED) != 0 && (currentKeys & GameCanvas.LEFT_PRESSED) == 0)
		{
			menu.adjustLeft();
			return;
		}
		
		if((previousKeys & GameCanvas.RIGHT_PRESSED) != 0 && (currentKeys & GameCanvas.RIGHT_PRESSED) == 0)
		{
			menu.adjustRight();
			return;
		}
		
		if((previousKeys & GameCanvas.UP_PRESSED) != 0 && (currentKeys & GameCanvas.UP_PRESSED) == 0)
		{
			menu.moveUp();
			return;
		}
	
		if((previousKeys & GameCanvas.DOWN_PRESSED) != 0 && (currentKeys & GameCanvas.DOWN_PRESSED) == 0)
		{
			menu.moveDown();
			return;
		}
		
		if((previousKeys & GameCanvas.FIRE_PRESSED) != 0 && (currentKeys & GameCanvas.FIRE_PRESSED) == 0)
		{
			menu.select();
			return;
		}
		
		if(softKeyLeftPressed)
		{
			menu.select();
			softKeyLeftPressed = false;
			return;
		}
		
		if(softKeyRightPressed)
		{
			menu.back();
			softKeyRightPressed = false;
		}
	}

	private void handleGameInput()
	{
		previousKeys = currentKeys;
		currentKeys = getKeyStates();
		
		// Phase 1 is the Break or Pass choice shown by drawHud: a fire release or left soft key
		// picks setPlaying(true), the right soft key setPlaying(false). Both flags are cleared and
		// nothing else is handled that frame.
		if (physics.getPhase() == 1)
		{
			if ((previousKeys & GameCanvas.FIRE_PRESSED) != 0 && (currentKeys & GameCanvas.FIRE_PRESSED) == 0 || softKeyLeftPressed)
			{
				softKeyLeftPressed = false;
				softKeyRightPressed = false;
				physics.setPlaying(true);
				return;
			}
			
			if (softKeyRightPressed)
			{
				softKeyLeftPressed = false;
				softKeyRightPressed = false;
				physics.setPlaying(false);
			}
			return;
		}
		
		// Release of left or right resets the aim step before the held-key handling below.
		if((previousKeys & GameCanvas.LEFT_PRESSED) != 0 && (currentKeys & GameCanvas.LEFT_PRESSED) == 0)
			physics.resetAimStepRight();	
		else if((previousKeys & GameCanvas.RIGHT_PRESSED) != 0 && (currentKeys & GameCanvas.RIGHT_PRESSED) == 0)
			physics.resetAimStepLeft();
		
		// Read by drawHud to show the spin indicator; needs GAME_A held during aiming and not at
		// turn end.
		englishMode = (currentKeys & GameCanvas.GAME_A_PRESSED) != 0 && physics.isAimPhase() && !physics.isTurnEnd();
		
		// Held left or right nudges at turn end; while aiming it tilts if GAME_A is held and
		// rotates the aim otherwise.
		if((currentKeys & GameCanvas.LEFT_PRESSED) != 0)
		{
			if(physics.isTurnEnd())
				physics.nudgeUp();
			else if(physics.isAimPhase())
			{
				if((currentKeys & GameCanvas.GAME_A_PRESSED) != 0)
					physics.tiltLeft();
				else
					physics.rotateAimRight();
			}
		}
		else if ((currentKeys & GameCanvas.RIGHT_PRESSED) != 0)
		{
			if (physics.isTurnEnd())
				physics.nudgeDown();
			else if(physics.isAimPhase())
			{
				if ((currentKeys & GameCanvas.GAME_A_PRESSED) != 0)
					physics.tiltRight();
				else
					physics.rotateAimLeft();
			}
		}
		
		// Without turn end or GAME_A, up and down move the camera; from 70, fourteen frames of up
		// reach 154, after which it stops growing.
		if((currentKeys & GameCanvas.UP_PRESSED) != 0)
		{
			if (physics.isTurnEnd())
				physics.nudgeLeft();
			else if ((currentKeys & GameCanvas.GAME_A_PRESSED) != 0)
				physics.pitchUp();
			else if (cameraHeight < 150)
				cameraHeight += 6;
		}
		else if((currentKeys & GameCanvas.DOWN_PRESSED) != 0)
		{
			if (physics.isTurnEnd())
				physics.nudgeRight();
			else if ((currentKeys & GameCanvas.GAME_A_PRESSED) != 0)
				physics.pitchDown();
			else if (cameraHeight > 70)
				cameraHeight -= 6;
		}
		
		if ((previousKeys & GameCanvas.FIRE_PRESSED) != 0 && (currentKeys & GameCanvas.FIRE_PRESSED) == 0)
		{
			if(physics.isTurnEnd())
				physics.beginPlay();
			else
				physics.launchBall();
		}
		
		// Called on every frame fire is held while aiming, not only once.
		if ((currentKeys & GameCanvas.FIRE_PRESSED) != 0 && physics.isAimPhase() && !physics.isTurnEnd())
			physics.advancePhase();
		
		// A GAME_B release cycles aimAids 0, 1, 2, 0; any other value stays unchanged.
		if ((previousKeys & GameCanvas.GAME_B_PRESSED) != 0 && (currentKeys & GameCanvas.GAME_B_PRESSED) == 0)
		{
			switch(GameState.simulation.state.aimAids)
			{
				case 0:
					GameState.simulation.state.aimAids = 1;
				break;
				case 1:
					GameState.simulation.state.aimAids = 2;
				break;
				case 2:
					GameState.simulation.state.aimAids = 0;
				break;
			}
		}
		
		// Each soft key action waits 100 ms through sleepBriefly first.
		if (softKeyLeftPressed)
		{
			sleepBriefly();
			GameState.simulation.onActionPressed();
			softKeyLeftPressed = false;
		}
		
		if (softKeyRightPressed)
		{
			sleepBriefly();
			GameMenu.startMenuMusic();
			softKeyRightPressed = false;
		}
	}

	/* Draw HUD */
	
	private void drawHud()
	{
		// Code 0 is the empty message, so it shows nothing.
		if (EventCodes.eventCode != 0 && System.currentTimeMillis() - EventCodes.eventTime < 3000L)
		{
			// Shows both rows of the current event for 3000 ms after eventTime, at y 60 and 72.
			TextRenderer.useDefaultStyle();
			TextRenderer.drawCentered(EventCodes.messages[EventCodes.eventCode][0], graphics, 0, 60, GameState.screenWidth);
			TextRenderer.drawCentered(EventCodes.messages[EventCodes.eventCode][1], graphics, 0, 72, GameState.screenWidth);
		}
		
		// Two early exits: when paused outside level 5 only the Save bar is drawn, and in phase 1
		// only the Break and Pass bars. Past those, level 5 and the overhead view show only the
		// hand and spin markers.
		if (physics.isPaused() && physics.getLevel() != 5)
		{
			graphics.drawImage(miniBarImage, 5, 200, 20);
			TextRenderer.drawCentered("Save", graphics, 5, 202, 65);
			return;
		}
		
		if (physics.getPhase() == 1)
		{
			graphics.drawImage(miniBar2Image, 5, 200, 20);
			graphics.drawImage(miniBar2Image, 115, 200, 20);
			TextRenderer.useDefaultStyle();
			TextRenderer.drawCentered("Break", graphics, 5, 202, 65);
			TextRenderer.drawCentered("Pass", graphics, 115, 202, 175);
			return;
		}		
		
		if (physics.isTurnEnd())
			graphics.drawImage(handImage, 144, 50, 20);
		
		if(englishMode)
		{
			graphics.drawImage(englishImage, 0, 0, 20);
			// The spin marker sits at 14,14 moved by tilt and by negated pitch; tilt 10 and pitch
			// 5 give 24,9.
			graphics.drawImage(spinImage, physics.getTiltDegrees() + 14, -physics.getPitchDegrees() + 14, 20);
		}
		
		if(overheadView || physics.getLevel() == 5)
			return;
	
		// The white ball marks whose turn it is: owner 1 on the left at x 5, anyone else on the
		// right at x 160.
		graphics.drawImage(whiteBallImage, physics.getTurnOwner() == 1 ? 5 : 160, 180, 20);
		
		if (physics.getLeftName() != null)
		{
			graphics.drawImage(miniBarImage, 5, 200, 20);
			TextRenderer.drawCentered(physics.getLeftName(), graphics, 5, 202, 65);
		}
		
		if (physics.getRightName() != null)
		{
			graphics.drawImage(miniBar2Image, 115, 200, 20);
			TextRenderer.drawCentered(physics.getRightName(), graphics, 115, 202, GameState.screenWidth);
		}
		
		if (physics.getMode() == 3 && !overheadView)
		{
			TextRenderer.useShadowStyle();
			// Each score is drawn twice, shadow style 2 pixels right, then default style on top.
			TextRenderer.drawText(String.valueOf(physics.getLeftScore()), graphics, 7, 170);
			TextRenderer.useDefaultStyle();
			TextRenderer.drawText(String.valueOf(physics.getLeftScore()), graphics, 5, 170);
			TextRenderer.useShadowStyle();
			TextRenderer.drawText(String.valueOf(physics.getRightScore()), graphics, 168, 170);
			TextRenderer.useDefaultStyle();
			TextRenderer.drawText(String.valueOf(physics.getRightScore()), graphics, 166, 170);
		}
		
		// A group of -1 draws nothing; any other value indexes ballImages, which holds 10 images.
		if (physics.getOwnerGroup(0) != -1)
			graphics.drawImage(ballImages[physics.getOwnerGroup(0)], 25, 180, 20);
		
		if (physics.getOwnerGroup(1) != -1)
			graphics.drawImage(ballImages[physics.getOwnerGroup(1)], 140, 180, 20);	
	}
	
	/**
	 * A D release cycles orbitDistance -40, -55, -70, then back to -40.
	 */
	private void updateOverhead()
	{
		if(physics.isActive() || OptionsStore.manualCamera)
		{
			if ((previousKeys & GameCanvas.GAME_C_PRESSED) != 0 && (currentKeys & GameCanvas.GAME_C_PRESSED) == 0)
				overheadToggled = !overheadToggled;
			
			overheadView = overheadToggled;
			
			if ((previousKeys & GameCanvas.GAME_D_PRESSED) != 0 && (currentKeys & GameCanvas.GAME_D_PRESSED) == 0)
			{
				if (orbitDistance > -70)
					orbitDistance -= 15;
				else
					orbitDistance = -40;
			}
		}
		else
		{
			// Reached only when play is inactive and the camera is Auto, so the overhead view is
			// forced on.
			overheadView = !OptionsStore.manualCamera;
		}
	}

	/* Handle camera */
	
	private void updateCamera()
	{
		// On the splash screen the camera orbits at distance 50; otherwise it sits behind the cue
		// ball at the aim angle less 90. Only one turn is folded back into 0 to 359.
		int deg = state == 3 ? (orbitAngle += 5) : (physics.getAimAngle() - 90);
		int distance = state == 3 ? -50 : orbitDistance;
		
		if (deg < 0)
			deg += 360;
		else if (deg > 359)
			deg -= 360;
	
		// Degrees become the library's 4096-unit turn: 90 degrees gives (90 << 12) / 360 = 1024.
		int fixedAngle = (deg << 12) / 360;
		// sin and cos are scaled so 4096 is 1.0, so dividing by 1024 gives four times the
		// distance; at 90 degrees and distance -40, offsetX is -160 and offsetZ is 0.
		offsetX = distance * Util3D.sin(fixedAngle) / 1024;
		offsetZ = distance * Util3D.cos(fixedAngle) / 1024;
		camX = physics.getBallX(0) + offsetX;
		camZ = physics.getBallZ(0) + offsetZ;
		
		// The look vector is the negated offset and height, pointing from the camera back toward
		// the cue ball.
		cameraTrans.lookAt(new Vector3D(camX, cameraHeight, camZ), 
						   new Vector3D(-offsetX, -cameraHeight, -offsetZ), new Vector3D(0, 1, 0));
	}

	/**
	 * Picks the view, then rebuilds the cue, target, spot and ball transforms on top of it; render
	 * reads all of them, so this must run first in each frame.
	 */
	private void updateTransforms()
	{
		if (overheadView)
		{
			currentView = topCameraTrans;
			// The overhead view uses the larger angle setting, 700 against 550 for the chase view.
			layout.setPerspective(50, 5000, 700);
		}
		else
		{
			currentView = cameraTrans;
			layout.setPerspective(50, 5000, 550);
		}
		
		layout.setAffineTrans(currentView);
		tableTrans.setIdentity();
		tableTrans.mul(currentView);
		AffineTrans scratch = new AffineTrans();
		
		// While play is active, the cue is rotated to the aim angle, moved to the cue ball and
		// shifted back by up to 40 units times half the power.
		if (physics.isActive())
		{
			AffineTrans orbitTrans = new AffineTrans();
			orbitTrans.setIdentity();
			int aimDeg = physics.getAimAngle();
			
			if (aimDeg < 0)
				aimDeg += 360;
			
			int fixedAngle = (aimDeg << 12) / 360;
			int offsetY, offsetX;
			scratch.setIdentity();
			offsetX = -40 * Util3D.sin(fixedAngle) / 4096;
			offsetY = -40 * Util3D.cos(fixedAngle) / 4096;
			scratch.m03 = -(offsetY * physics.getPower() / 2);
			scratch.m23 = offsetX * physics.getPower() / 2;
			orbitTrans.mul(scratch);
			scratch.setIdentity();
			scratch.m03 = physics.getBallX(0);
			scratch.m23 = physics.getBallZ(0);
			orbitTrans.mul(scratch);
			scratch.setIdentity();
			scratch.setRotationY(fixedAngle);
			orbitTrans.mul(scratch);
			tableTrans.mul(orbitTrans);
		}
		
		AffineTrans offset = new AffineTrans();
	
		// Targets and alt spots share one offset transform, reset before each use.
		for (int i = 0; i < pocketTrans.length; i++)
		{
			pocketTrans[i].setIdentity();
			pocketTrans[i].mul(currentView);
			offset.setIdentity();
			offset.m03 = physics.getTargetX(i);
			offset.m23 = physics.getTargetZ(i);
			pocketTrans[i].mul(offset);
		}
	
		for (int i = 0; i < spotTrans.length; i++)
		{
			spotTrans[i].setIdentity();
			spotTrans[i].mul(currentView);
			offset.setIdentity();
			offset.m03 = physics.getAltX(i);
			offset.m23 = physics.getAltZ(i);
			spotTrans[i].mul(offset);
		}
		
		AffineTrans rot = new AffineTrans();
		AffineTrans roll = new AffineTrans();
		AffineTrans pos = new AffineTrans();
	
		// A ball rolls about X by its spin times its x velocity and about Z by its spin times its
		// z velocity; the translation is copied into rot so one multiply places and turns it.
		for (int index = 0; index < ballTrans.length; index++)
		{
			pos.setIdentity();
			pos.m03 = physics.getBallX(index);
			pos.m13 = physics.getBallY(index);
			pos.m23 = physics.getBallZ(index);
			rot.setIdentity();
			spinAngles[index] += physics.getBallSpeed(index);
			rot.setRotationX(spinAngles[index] * physics.getBallVelX(index));
			rot.m03 = pos.m03;
			rot.m13 = pos.m13;
			rot.m23 = pos.m23;
			// setRotationZ replaces the whole rotation, so the roll about Z is multiplied in.
			roll.setRotationZ(spinAngles[index] * physics.getBallVelZ(index));
			rot.mul(roll);
			ballTrans[index].setIdentity();
			ballTrans[index].mul(currentView);
			ballTrans[index].multiply(rot);
		}
	}
	
	/* Draw 3D Graphics */

	private void render()
	{
		// Draws in a fixed order: room, then furniture, table and sides (chase view only),
		// markings, top, light, active balls, pocket tops and cue, then markers. flush is called
		// between groups.
		renderer3D.bind(graphics);
	
		if (!overheadView)
			updateCamera();
	
		updateTransforms();
		renderer3D.renderFigure(roomFigure, 80, 110, layout, shadowEffect);
		renderer3D.flush();
	
		if (!overheadView)
		{
			renderer3D.renderFigure(furnitureFigure, 80, 110, layout, shadowEffect);
			renderer3D.renderFigure(poolTableFigure, 80, 110, layout, shadowEffect);
			renderer3D.flush();
			renderer3D.renderFigure(tableSideFigure, 80, 110, layout, shadowEffect);
			renderer3D.flush();
		}
		
		renderer3D.renderFigure(markingFigure, 80, 110, layout, shadowEffect);
		renderer3D.flush();
		renderer3D.renderFigure(topFigure, 80, 110, layout, shadowEffect);
		renderer3D.flush();
	
		if (!overheadView)
		{
			renderer3D.renderFigure(lightFigure, 80, 110, layout, shadowEffect);
			renderer3D.flush();
		}
		
		for (int index = 0; index < ballFigures.length; index++)
		{
			if (physics.isBallActive(index))
			{
				layout.setAffineTrans(ballTrans[index]);
				renderer3D.renderFigure(ballFigures[index], 80, 110, layout, shadowEffect);
			}
		}
	
		layout.setAffineTrans(currentView);
		renderer3D.renderFigure(pocketTopFigure, 80, 110, layout, shadowEffect);
		renderer3D.flush();
		layout.setAffineTrans(tableTrans);
		
		// The cue is drawn only when play is active or the camera is Auto. In the overhead view it
		// is also limited to the aim phase.
		if ((physics.isActive() || !OptionsStore.manualCamera) && (overheadView && physics.isAimPhase() || !overheadView))
			renderer3D.renderFigure(cueFigure, 80, 110, layout, shadowEffect);
		
		renderer3D.flush();
	
		// The last hit index picks a 64-wide band of the texture: index 2 gives 64, 128 and 127.
		if (physics.canShoot() && physics.getLastHitIndex() != 0)
		{
			int start = (physics.getLastHitIndex() - 1) * 64;
			int end = physics.getLastHitIndex() * 64;
			primitiveRange[3] = start;
			primitiveRange[4] = end;
			primitiveRange[5] = start + 63;
			primitiveRange[5] = start + 63;
			
			for (int i = 0; i < spotTrans.length; i++)
			{
				layout.setAffineTrans(spotTrans[i]);
				renderer3D.renderPrimitives(mainTexture, 80, 110, layout, overlayEffect, 83898448, 1, primitiveOffset, primitiveScale, primitiveRange, primitiveIndices);
			}	
		}
		
		// Restores the band values the array started with, since the hit markers above may have
		// changed them.
		if (physics.canAim())
		{
			primitiveRange[3] = 196;
			primitiveRange[4] = 196;
			primitiveRange[5] = 255;
			primitiveRange[5] = 255;
			
			for(int i = 0; i < pocketTrans.length; i++)
			{
				layout.setAffineTrans(pocketTrans[i]);
				renderer3D.renderPrimitives(mainTexture, 80, 110, layout, overlayEffect, 83898448, 1, primitiveOffset, primitiveScale, primitiveRange, primitiveIndices);
			}
			renderer3D.flush();
		}
		
		renderer3D.release(graphics);
	}
	
	/* Main loop */
	
	public final void run()
	{
		// The logo and ball images are loaded before the loop because drawLoading uses them.
		long timeNow = System.currentTimeMillis();
		boolean wasInactive = false;
		int yOffset = -100;
		
		try
		{
			logoImage = Image.createImage("/splash/logo.png");
			ballImages = new Image[10];
			ballImages[0] = Image.createImage("/hud/STRIPEBALL.PNG");
		
			for (int ballIndex = 1; ballIndex <= 9; ballIndex++)
			{
				String ballPath = "/hud/B" + ballIndex + ".PNG";
				ballImages[ballIndex] = Image.createImage(ballPath);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		while (running)
		{
			System.gc();
			
			// While inactive, the loop keeps running. It sleeps, stops the music and falls back to
			// the menu once loadAssets has made one; music restarts on resume because state is then 5.
			if (active)
			{
				// Music restarts on the first active pass after a pause, once past the mute
				// prompt.
				if (wasInactive && state > 1)
				{
					wasInactive = false;
					SoundManager.playMusic();
				}
				
				long timeNow2;
				
				switch (state)
				{
					case 0:
						state = 1;
						wasInactive = false;
					break;
					case 1:
						graphics.setColor(0);
						graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
						TextRenderer.drawCentered("Mute Music and Sounds?", graphics, 0, 115, GameState.screenWidth);
						TextRenderer.useDefaultStyle();
						TextRenderer.drawCentered("Yes", graphics, 0, GameState.screenHeight - 13, 30);
						TextRenderer.drawCentered("No", graphics, GameState.screenWidth - 30, GameState.screenHeight - 13, GameState.screenWidth);
						
						// The left soft key or held fire mutes, the right soft key does not; both
						// move on to loading.
						if (softKeyLeftPressed || (getKeyStates() & GameCanvas.FIRE_PRESSED) != 0)
						{
							softKeyLeftPressed = false;
							muteSounds = true;
							state = 4;
						}

						if(softKeyRightPressed)
						{
							softKeyRightPressed = false;
							muteSounds = false;
							state = 4;
						}
					break;
					case 2:
						state = 3;
						overheadView = false;
					break;
					case 3:
						render();
						// The splash slides down 12 pixels a frame from -100; after 12 frames it
						// reaches 44, and the check below then holds it at 44.
						graphics.drawImage(splashImage, 20, yOffset += 12, 20);
						TextRenderer.useDefaultStyle();
						TextRenderer.drawCentered("Press ''5'' to continue", graphics, 0, 180, GameState.screenWidth);
						
						if (yOffset > 40)
							yOffset -= 12;
						
						if (softKeyLeftPressed || (getKeyStates() & GameCanvas.FIRE_PRESSED) != 0)
							state = 5;
					break;	
					case 4:
						loadAssets(graphics);
						state = 2;
					break;								
					case 5:
						handleMenuInput();
						menu.paint(graphics);
					break;
					case 6: 
						// Input, tick and updateOverhead run in that order so the overhead check
						// sees this frame's keys.
						timeNow2 = System.currentTimeMillis();
						handleGameInput();
						physics.tick();
						updateOverhead();

						// Level 5 skips 3D and HUD drawing except in phase 1003, while the replay rolls.
						if (physics.state.level != 5 || physics.state.phase == 1003)
						{
							render();
							drawHud();
						}

						if (GameState.running && timeNow2 - timeNow > 1000L)
							timeNow = timeNow2;
					break;
					case 7:
						timeNow2 = System.currentTimeMillis();
						render();
						
						if (timeNow2 - timeNow > 1000L)
							timeNow = timeNow2;
					break;		
					default:
					break;
				}
			}
			else
			{
				// The menu is checked for null because it exists only after loadAssets.
				sleepBriefly();
				SoundManager.stopMusic();
				wasInactive = true;
				if (menu != null)
					state = 5;
			}

			// Runs on every pass, so each state's drawing reaches the screen.
			flushGraphics();
			Thread.yield();
		}
	}

	/**
	 * Sleeps 100 ms; an interrupt or any other exception is ignored.
	 */
	public static void sleepBriefly()
	{
		try
		{
			System.gc();
			Thread.sleep(100L);
		}catch(Exception e)
		{
			
		}
	}
}
