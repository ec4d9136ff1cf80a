/*
 * Drives the game's menus as a state machine. screenState names the screen being drawn, nextState
 * holds the screen to switch to, and the static phase runs a sliding animation. The key handlers
 * (moveDown, moveUp, adjustLeft, adjustRight, select and back) act only while phase is 2. select
 * and back store the requested screen and call updateState, which starts the slide-out. Each call
 * to paint advances the animation, swaps in nextState once the slide ends, and then draws the
 * current screen. The choices made in the menus are written to OptionsStore, SaveGame,
 * GameState.replays and GameState.simulation. The public showWin, showCup, showLost, showReplays
 * and advanceRound methods jump straight to a result or tournament screen.
 */
package com.nordedex.ksp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import rms.OptionsStore;
import rms.SaveGame;
import sound.SoundManager;

public final class GameMenu {
    /**
     * Row order matters. select maps rows 0 to 5 to Play through About by their index, and it
     * treats the last row, whatever the array's length, as Exit.
     */
    String[] mainMenuItems = {"Play", "View Replays", "Options", "Credits", "Instructions", "About", "Exit"};
    /**
     * Rows 0 to 4 match the cursor cases for screen 3 in adjustLeft and adjustRight, and the
     * values array built in drawOptions.
     */
    String[] optionLabels = {"Sound: ", "Music: ", "Competitions: ", "Straight Pool: ", "Camera: "};
    String[] playModes = {"Practice", "Exhibition", "Tournament", "Sharks"};
    /**
     * Row i becomes selectedMode i, which getGameType turns into type i + 1. When a save exists,
     * the list screens add a fourth row, Continue, at index 3.
     */
    String[] gameTypes = {"8: Ball", "9: Ball", "Straight"};
    String[] pauseItems = {"Resume", "Options", "Instructions", "Exit"};
    /**
     * Labels for the in-game options screen 161. Row 0 is the aim-aid setting, and the other rows
     * mirror the main options screen.
     */
    String[] settingLabels = {"Aim Aids: ", "Sound: ", "Music: ", "Camera: "};
    /**
     * Filled from GameState.replays.listReplays before screens 171 and 172 are shown. The cursor
     * indexes it directly, and select on 171 ignores an entry equal to "Empty".
     */
    String[] replayNames = null;
    /**
     * Tells whether a saved game exists for Exhibition [0], Tournament [1] and Sharks [2]. Each
     * flag is read in select on screen 4. When a flag is set, that list gets a Continue row and
     * the cursor ranges over 0 to 3 instead of 0 to 2.
     */
    boolean[] continuedFlags = new boolean[3];
    /**
     * Lines of the text most recently read by loadText.
     */
    String[] textLines = null;
    /**
     * Screen ids: 1 main, 2 exit confirm, 3 options, 4 play, 5 practice, 8 about, 9/10 exhibition
     * list and setup, 11/12/13 tournament list, field and aim aids, 14/15 sharks list and setup,
     * 16 paused, 18 tournament round, 61 credits, 71 instructions, 161 in-game options, 163
     * in-game exit, 171 replay list, 172 replay save, 1620 in-game instructions, 200 win, 201 cup,
     * 202 lost. paint draws nothing for 0.
     */
    private int screenState = 1;
    /**
     * While the menu is idle, this holds the screen being shown. updateState swaps it with the
     * requested screen, so it holds the target during the slide-out. paint copies it back into
     * screenState at phase 4.
     */
    private int nextState = 1;
    /**
     * Selected row on the current screen. Phase 0 of paint resets it to 0 whenever a new screen
     * slides in.
     */
    private int cursor = 0;
    /**
     * Index into aimAidNames, kept within 0 to 2 by nextAimAid and prevAimAid. It is shared by
     * every screen that shows Aim Aids, including the in-game options.
     */
    int aimAidIndex = 0;
    String[] aimAidNames = {"Off", "Partial", "Full"};
    /**
     * Game-type row (0 to 2) picked on the Exhibition, Tournament or Sharks list. getGameType
     * reads it when the match is configured.
     */
    int selectedMode = 0;
    String playerName = "Player";
    /**
     * Seven indices into PlayerNames.names that form the tournament field. Slot 0 is also the
     * opponent for Exhibition and Sharks. The screens show each index plus one as the player's
     * rating.
     */
    public int[] opponentIndices = {14, 13, 12, 11, 10, 9, 8};
    /**
     * Round-two opponents, filled by advanceRound with one entry drawn from each pair of field
     * slots: 1 and 2, 3 and 4, 5 and 6.
     */
    public int[] roundOpponents = {14, 13, 12};
    /**
     * Round-three opponent, drawn by advanceRound from roundOpponents[1] or roundOpponents[2].
     */
    public int finalOpponent = 14;
    /**
     * Goes from 1 to 3 during a tournament. When advanceRound raises it to 4, the cup screen is
     * shown.
     */
    public int roundNumber = 1;
    /**
     * Static, so it is shared by every instance; the constructor resets it. Phase values are
     * described in paint. Input is accepted only at 2.
     */
    private static int phase = 0;
    /**
     * X position of the sliding title and list rows. paint moves it in steps of 20.
     */
    private int slideX = -50;
    public Image menuBackground;
    public Image menuBackground2;
    public Image miniBar;
    public Image wideBar;
    public Image miniBar2;
    public Image wideBar2;
    private Image youImage;
    private Image winImage;
    private Image lostImage;
    private Image cupImage;
    /**
     * Layout of the scrolling text screens: visibleRows lines of 12 px each, starting at y
     * listTop. scrollOffset is the index of the first line shown.
     */
    int visibleRows;
    int listTop;
    int scrollOffset;

    /**
     * Registers this menu as GameState.menu and resets the static phase to 0, so the first paint
     * starts a slide-in. If an image fails to load, the IOException skips the remaining images and
     * the opponent draw, and opponentIndices keeps its initial values of 14 down to 8.
     */
    public GameMenu() {
        this.visibleRows = 12;
        this.listTop = 40;
        this.scrollOffset = 0;
        GameState.menu = this;
        phase = 0;
        try {
            this.menuBackground = Image.createImage("/menu/menubg.png");
            this.menuBackground2 = Image.createImage("/menu/menubg2.png");
            this.miniBar = Image.createImage("/menu/MINIBAR.png");
            this.wideBar = Image.createImage("/menu/WIDEBAR.png");
            this.miniBar2 = Image.createImage("/menu/MINIBAR2.png");
            this.wideBar2 = Image.createImage("/menu/WIDEBAR2.png");
            this.youImage = Image.createImage("/menu/you.png");
            this.winImage = Image.createImage("/menu/win.png");
            this.lostImage = Image.createImage("/menu/lost.png");
            this.cupImage = Image.createImage("/menu/cup_crop.png");
            // Pick distinct random opponents
            Random random = new Random();
            // Draws each slot from 0 to 13 and draws it again if it matches an earlier slot; the
            // i-- undoes the loop's i++. Seven slots drawn from fourteen values always leave a
            // free value, so the loop ends.
            for (int i = 0; i < this.opponentIndices.length; i++) {
                this.opponentIndices[i] = random.nextInt(14);
                for (int j = 0; j < i; j++) {
                    if (this.opponentIndices[i] == this.opponentIndices[j]) {
                        i--;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void showWin() {
        startMenuMusic();
        screenState = 200;
        phase = 2;
        updateState();
    }

    /**
     * The save for the current level is deleted before the cup is shown.
     */
    public final void showCup() {
        SaveGame.delete(GameState.simulation.getLevel());
        startMenuMusic();
        screenState = 201;
        phase = 2;
        updateState();
    }

    public final void showLost() {
        startMenuMusic();
        screenState = 202;
        phase = 2;
        updateState();
    }

    /**
     * Sets GameView's state to 5 and starts the menu music. startGameMusic sets state 6 and stops
     * the music.
     */
    public static void startMenuMusic() {
        GameView.sleepBriefly();
        GameState.view.state = 5;
        SoundManager.playMusic();
    }

    private static void startGameMusic() {
        GameState.view.state = 6;
        SoundManager.stopMusic();
        GameView.sleepBriefly();
    }

    /**
     * The list is read again on each call; both fields are set to 172 before updateState, which
     * then leaves the list idle on its first row.
     */
    public final void showReplays() {
        startMenuMusic();
        replayNames = GameState.replays.listReplays();
        cursor = 0;
        screenState = 172;
        nextState = 172;
        phase = 2;
        updateState();
    }

    /**
     * Moves the cursor down one row and wraps past the last row to 0. For example, on screen 9
     * with a save, cursor 3 becomes 4, which exceeds maxItems 3, so it returns to 0. On the text
     * screens the cursor still changes but the text scrolls instead, and back resets the cursor to
     * 0 there.
     */
    public final void moveDown() {
        if (phase != 2) {
            return;
        }
        cursor++;
        switch (screenState) {
            case 1:
                if (cursor <= mainMenuItems.length - 1)
                    break;
                cursor = 0;
                break;
            case 3:
                if (cursor <= optionLabels.length - 1)
                    break;
                cursor = 0;
                break;
            case 4:
                if (cursor <= playModes.length - 1)
                    break;
                cursor = 0;
                break;
            case 9:
                // gameTypes.length (3) is the index of the Continue row, which can be reached only
                // when an exhibition save exists.
                int maxItems = continuedFlags[0] ? gameTypes.length : gameTypes.length - 1;
                if (cursor <= maxItems)
                    break;
                cursor = 0;
                break;
            case 10:
                // Screen 10 has three focus rows: player name, opponent and aim aids.
                if (cursor <= 2)
                    break;
                cursor = 0;
                break;
            case 11:
                int maxItems2 = continuedFlags[1] ? gameTypes.length : gameTypes.length - 1;
                if (cursor <= maxItems2)
                    break;
                cursor = 0;
                break;
            case 12:
                // Screen 12 has one row per field slot, 0 to 6, matching the seven entries of
                // opponentIndices.
                if (cursor <= 6)
                    break;
                cursor = 0;
                break;
            case 14:
                int maxItems3 = continuedFlags[2] ? gameTypes.length : gameTypes.length - 1;
                if (cursor <= maxItems3)
                    break;
                cursor = 0;
                break;
            case 16:
                if (cursor <= pauseItems.length - 1)
                    break;
                cursor = 0;
                break;
            case 61:
            case 71:
            case 1620:
                scrollDown();
                break;
            case 161:
                if (cursor <= settingLabels.length - 1)
                    break;
                cursor = 0;
                break;
            case 171:
            case 172:
                if (cursor <= replayNames.length - 1)
                    break;
                cursor = 0;
                break;
        }
    }

    /**
     * Moves the cursor up one row and wraps from -1 to the last row. For example, on the main
     * menu, cursor 0 becomes -1 and then 6 (Exit).
     */
    public final void moveUp() {
        if (phase != 2) {
            return;
        }
        cursor--;
        switch (screenState) {
            case 1:
                if (cursor < 0)
                    cursor = mainMenuItems.length - 1;
                break;
            case 3:
                if (cursor < 0)
                    cursor = optionLabels.length - 1;
                break;
            case 4:
                if (cursor < 0)
                    cursor = playModes.length - 1;
                break;
            case 9:
                if (cursor < 0)
                    cursor = continuedFlags[0] ? gameTypes.length : gameTypes.length - 1;
                break;
            case 10:
                if (cursor < 0)
                    cursor = 2;
                break;
            case 11:
                if (cursor < 0)
                    cursor = continuedFlags[1] ? gameTypes.length : gameTypes.length - 1;
                break;
            case 12:
                if (cursor < 0)
                    cursor = 6;
                break;
            case 14:
                if (cursor < 0)
                    cursor = continuedFlags[2] ? gameTypes.length : gameTypes.length - 1;
                break;
            case 16:
                if (cursor < 0)
                    cursor = pauseItems.length - 1;
                break;
            case 61:
            case 71:
            case 1620:
                scrollUp();
                break;
            case 161:
                if (cursor < 0)
                    cursor = settingLabels.length - 1;
                break;
            case 171:
            case 172:
                if (cursor < 0)
                    cursor = replayNames.length - 1;
                break;
        }
    }

    /**
     * Steps the value in the focused row backward. Toggles are flipped, and cycled values wrap at
     * their lower end.
     */
    public final void adjustLeft() {
        if (phase != 2) {
            return;
        }
        String[] playerNames = PlayerNames.names;
        switch (screenState) {
            case 3:
                switch (cursor) {
                    case 0:
                        OptionsStore.soundEnabled = !OptionsStore.soundEnabled;
                        return;
                    case 1:
                        // Toggling musicEnabled is followed by SoundManager.playMusic, on both
                        // arrows and on both option screens.
                        OptionsStore.musicEnabled = !OptionsStore.musicEnabled;
                        SoundManager.playMusic();
                        return;
                    case 2:
                        // competitionFrames cycles 5, 3, 1, then 1 - 2 = -1 wraps to 5. The wrap
                        // test matches only odd values, so the value must stay odd.
                        OptionsStore.competitionFrames -= 2;
                        if (OptionsStore.competitionFrames == -1)
                            OptionsStore.competitionFrames = 5;
                        return;
                    case 3:
                        // straightPoolTarget cycles 75, 50, 25, then 25 - 25 = 0 wraps to 75. The
                        // value must stay a multiple of 25 from 25 to 75.
                        OptionsStore.straightPoolTarget -= 25;
                        if (OptionsStore.straightPoolTarget == 0)
                            OptionsStore.straightPoolTarget = 75;
                        return;
                    case 4:
                        OptionsStore.manualCamera = !OptionsStore.manualCamera;
                        return;
                    default:
                        return;
                }

            case 5:
                prevAimAid();
                return;

            case 10:
                // Only row 1 (opponent) and row 2 (aim aids) react. The opponent index cycles
                // backward through every name, so 0 wraps to 14.
                if (cursor == 1) {
                    opponentIndices[0] -= 1;
                    if (opponentIndices[0] < 0)
                        opponentIndices[0] = playerNames.length - 1;
                } else if (cursor == 2) {
                    prevAimAid();
                }
                return;

            case 12:
                // The focused row is the field slot being edited, so cursor 0 to 6 selects that
                // slot in opponentIndices.
                opponentIndices[cursor] -= 1;
                if (opponentIndices[cursor] < 0)
                    opponentIndices[cursor] = playerNames.length - 1;
                return;

            case 13:
                prevAimAid();
                return;

            case 15:
                prevAimAid();
                return;

            case 161:
                switch (cursor) {
                    case 0:
                        prevAimAid();
                        return;
                    case 1:
                        OptionsStore.soundEnabled = !OptionsStore.soundEnabled;
                        return;
                    case 2:
                        OptionsStore.musicEnabled = !OptionsStore.musicEnabled;
                        SoundManager.playMusic();
                        return;
                    case 3:
                        OptionsStore.manualCamera = !OptionsStore.manualCamera;
                        return;
                    default:
                        return;
                }

            default:
                return;
        }
    }

    /**
     * Steps the value in the focused row forward. It mirrors adjustLeft, with wraps at the upper
     * end.
     */
    public final void adjustRight() {
        if (phase != 2) {
            return;
        }
        String[] playerNames = PlayerNames.names;
        switch (screenState) {
            case 3:
                switch (cursor) {
                    case 0:
                        OptionsStore.soundEnabled = !OptionsStore.soundEnabled;
                        return;
                    case 1:
                        OptionsStore.musicEnabled = !OptionsStore.musicEnabled;
                        SoundManager.playMusic();
                        return;
                    case 2:
                        // competitionFrames cycles 1, 3, 5; then 5 + 2 = 7 wraps to 1.
                        OptionsStore.competitionFrames += 2;
                        if (OptionsStore.competitionFrames == 7)
                            OptionsStore.competitionFrames = 1;
                        return;
                    case 3:
                        // straightPoolTarget cycles 25, 50, 75; then 75 + 25 = 100 wraps to 25.
                        OptionsStore.straightPoolTarget += 25;
                        if (OptionsStore.straightPoolTarget == 100)
                            OptionsStore.straightPoolTarget = 25;
                        return;
                    case 4:
                        OptionsStore.manualCamera = !OptionsStore.manualCamera;
                        return;
                    default:
                        return;
                }

            case 5:
                nextAimAid();
                return;

            case 10:
                if (cursor == 1) {
                    opponentIndices[0] += 1;
                    if (opponentIndices[0] > playerNames.length - 1)
                        opponentIndices[0] = 0;
                } else if (cursor == 2) {
                    nextAimAid();
                }
                return;

            case 12:
                // An index past the last name wraps to 0. With 15 names, 14 + 1 = 15 becomes 0.
                opponentIndices[cursor] += 1;
                if (opponentIndices[cursor] > playerNames.length - 1)
                    opponentIndices[cursor] = 0;
                return;

            case 13:
                nextAimAid();
                return;

            case 15:
                nextAimAid();
                return;

            case 161:
                switch (cursor) {
                    case 0:
                        nextAimAid();
                        return;
                    case 1:
                        OptionsStore.soundEnabled = !OptionsStore.soundEnabled;
                        return;
                    case 2:
                        OptionsStore.musicEnabled = !OptionsStore.musicEnabled;
                        SoundManager.playMusic();
                        return;
                    case 3:
                        OptionsStore.manualCamera = !OptionsStore.manualCamera;
                        return;
                    default:
                        return;
                }

            default:
                return;
        }
    }

    /**
     * Acts on the focused row of the current screen. Most branches store a new screenState and
     * fall through to updateState at the end, which starts the transition.
     */
    public final void select() {
        if (phase != 2) {
            return;
        }
        String[] playerNames = PlayerNames.names;
        switch (screenState) {
            case 1:
                // The last row is tested first, so Exit stays tied to the final entry whatever the
                // length of the list.
                if (cursor == mainMenuItems.length - 1) {
                    screenState = 2;
                } else if (cursor == 0) {
                    screenState = 4;
                } else if (cursor == 1) {
                    screenState = 171;
                    replayNames = GameState.replays.listReplays();
                } else if (cursor == 2) {
                    screenState = 3;
                } else if (cursor == 3) {
                    loadText("/text/credits.txt");
                    screenState = 61;
                } else if (cursor == 4) {
                    loadText("/text/ins.txt");
                    screenState = 71;
                } else if (cursor == 5) {
                    loadText("/text/about.txt");
                    screenState = 8;
                }
                break;

            case 2:
                // Options are saved before the application exits from the exit confirmation.
                OptionsStore.save();
                Kickshot.exitGame();
                break;

            case 3:
            case 161:
                // On an options screen, select works like the right arrow and returns before
                // updateState, so the screen stays in place with no transition.
                adjustRight();
                return;

            case 4:
                switch (cursor) {
                    case 0:
                        screenState = 5;
                        break;
                    case 1:
                        // Save presence is read here, before the list is shown, so the Continue
                        // row matches it.
                        continuedFlags[0] = SaveGame.hasExhibitionSave();
                        screenState = 9;
                        break;
                    case 2:
                        continuedFlags[1] = SaveGame.hasTournamentSave();
                        screenState = 11;
                        break;
                    case 3:
                        continuedFlags[2] = SaveGame.hasSharksSave();
                        screenState = 14;
                        break;
                }
                break;

            case 5:
                startGameMusic();
                // Practice is configured with mode 1, type 1 and no names. Queuing screen 16 makes
                // the pause menu the screen behind the game.
                GameState.simulation.configure(1, 1, getAimAidValue(), null, null);
                screenState = 16;
                break;

            case 8:
                screenState = 1;
                break;

            case 9:
                // Cursor 3 is the Continue row. It loads the saved exhibition instead of going on
                // to setup.
                if (cursor == 3) {
                    SaveGame.load(2);
                    startGameMusic();
                    screenState = 16;
                } else {
                    selectedMode = cursor;
                    screenState = 10;
                }
                break;

            case 10:
                startGameMusic();
                // Exhibition uses mode 2 against field slot 0.
                GameState.simulation.configure(2, getGameType(), getAimAidValue(),
                        playerName, playerNames[opponentIndices[0]]);
                screenState = 16;
                break;

            case 11:
                if (cursor == 3) {
                    SaveGame.load(3);
                    startGameMusic();
                    screenState = 16;
                } else {
                    selectedMode = cursor;
                    screenState = 12;
                }
                break;

            case 12:
                screenState = 13;
                break;

            case 13:
                startGameMusic();
                // The tournament opens against opponentIndices[0] in round 1; later rounds start
                // from screen 18.
                roundNumber = 1;
                GameState.simulation.configure(3, getGameType(), getAimAidValue(),
                        playerName, playerNames[opponentIndices[0]]);
                screenState = 16;
                break;

            case 14:
                if (cursor == 3) {
                    SaveGame.load(4);
                    startGameMusic();
                    screenState = 16;
                } else {
                    selectedMode = cursor;
                    screenState = 15;
                }
                break;

            case 15:
                startGameMusic();
                // Sharks uses mode 4, also against field slot 0.
                GameState.simulation.configure(4, getGameType(), getAimAidValue(),
                        playerName, playerNames[opponentIndices[0]]);
                screenState = 16;
                break;

            case 16:
                switch (cursor) {
                    case 0:
                        startGameMusic();
                        updateState();
                        return;
                    case 1:
                        screenState = 161;
                        break;
                    case 2:
                        loadText("/text/ins.txt");
                        screenState = 1620;
                        break;
                    case 3:
                        screenState = 163;
                        break;
                }
                break;

            case 18:
                startGameMusic();
                // advanceRound has already incremented roundNumber. Round 2 plays
                // roundOpponents[0], and any later round plays finalOpponent.
                if (roundNumber == 2) {
                    GameState.simulation.configure(3, getGameType(), getAimAidValue(),
                            playerName, playerNames[roundOpponents[0]]);
                } else {
                    GameState.simulation.configure(3, getGameType(), getAimAidValue(),
                            playerName, playerNames[finalOpponent]);
                }
                screenState = 16;
                break;

            case 163:
                // The game is saved before returning to the main menu from the in-game exit
                // confirmation.
                SaveGame.save();
                screenState = 1;
                break;

            case 171:
                // A filled slot loads that replay and configures the table with mode 5. The menu
                // screen stays 171.
                if (!replayNames[cursor].equals("Empty")) {
                    startGameMusic();
                    GameState.replays.loadReplay(cursor);
                    GameState.simulation.configure(5, 0, 0, "Replay", null);
                }
                break;

            case 172:
                startGameMusic();
                // Stores the current replay in the selected slot, overwriting whatever that slot
                // held, then goes back to the pause menu.
                GameState.replays.saveReplay(cursor);
                screenState = 16;
                break;

            case 200:
            case 201:
            case 202:
                // Clearing nextState makes the swap in updateState run the slide-out over blank
                // screen 0, and the main menu follows.
                screenState = 1;
                nextState = 0;
                cursor = 0;
                break;
        }
        updateState();
    }

    /**
     * Returns to each screen's parent. On the main menu, back opens the exit confirmation. On the
     * pause menu it resumes play the same way as Resume.
     */
    public final void back() {
        if (phase != 2) {
            return;
        }
        switch (screenState) {
            case 1:
                screenState = 2;
                break;
            case 2:
                screenState = 1;
                break;
            case 3:
                SoundManager.playMusic();
                screenState = 1;
                break;
            case 4:
                screenState = 1;
                break;
            case 5:
                screenState = 4;
                break;
            case 8:
                screenState = 1;
                break;
            case 9:
                screenState = 4;
                break;
            case 10:
                screenState = 9;
                break;
            case 11:
                screenState = 4;
                break;
            case 12:
                screenState = 11;
                break;
            case 13:
                screenState = 12;
                break;
            case 14:
                screenState = 4;
                break;
            case 15:
                screenState = 14;
                break;
            case 16:
                startGameMusic();
                break;
            case 61:
                screenState = 1;
                cursor = 0;
                break;
            case 71:
                screenState = 1;
                cursor = 0;
                break;
            case 161:
                // Leaving the in-game options passes the current aim-aid value to the table
                // through setAimAids, then returns to the pause screen.
                GameState.simulation.setAimAids(getAimAidValue());
                SoundManager.playMusic();
                screenState = 16;
                break;
            case 163:
                screenState = 16;
                break;
            case 171:
                screenState = 1;
                break;
            case 172:
                startGameMusic();
                screenState = 16;
                break;
            case 1620:
                screenState = 16;
                cursor = 0;
                break;
        }
        updateState();
    }

    // Swaps the requested screen into nextState and starts the slide-out transition
    private void updateState() {
        // Screen 16 swaps in 0, so the slide-out runs over blank screen 0 and the pause menu
        // becomes current when the slide ends.
        if (screenState == 16) {
            nextState = 0;
        }
        // Screen 163 skips both the swap and the slide. It shows at once, with phase left
        // unchanged and nextState cleared below.
        if (screenState != 163) {
            phase = 3;
            int temp = screenState;
            screenState = nextState;
            nextState = temp;
        }
        if (screenState == 163 || screenState == 200 || screenState == 201 || screenState == 202) {
            nextState = 0;
        }
        // Requesting the screen already shown swaps equal values, for example choosing an "Empty"
        // replay slot or showReplays. Phase returns to 2 and no slide-out starts.
        if (screenState == nextState) {
            phase = 2;
        }
    }

    public final void paint(Graphics g) {
        // Phases: 0 reset, 1 slide in, 2 idle, 3 slide out, 4 switch screen
        switch (phase) {
            // slideX starts at -150 and moves 20 per frame. It reaches exactly 10 after 8 frames,
            // then 190 after 9 more. The slide-in's == test depends on those exact steps; the
            // slide-out ends at 190 or past it, since a result screen is left with slideX at 190.
            // Phase 0 also puts the cursor on row 0 of each new screen.
            case 0:
                slideX = -150;
                phase = 1;
                cursor = 0;
                break;
            case 1:
                slideX += 20;
                if (slideX == 10)
                    phase = 2;
                break;
            case 3:
                slideX += 20;
                if (slideX >= 190)
                    phase = 4;
                break;
            case 4:
                phase = 0;
                // The new screen is drawn on this same frame with slideX still at the end of the
                // slide-out. Phase 0 on the next frame resets slideX.
                screenState = nextState;
                break;
        }
        switch (screenState) {
            case 1:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y give the top-left
                // corner of the image.
                g.drawImage(menuBackground, 0, 0, 20);
                drawMainMenu(g);
                break;
            case 2:
                g.drawImage(menuBackground, 0, 0, 20);
                drawExitConfirm(g);
                break;
            case 3:
                g.drawImage(menuBackground, 0, 0, 20);
                drawOptions(g);
                break;
            case 4:
                g.drawImage(menuBackground, 0, 0, 20);
                drawPlayMenu(g);
                break;
            case 5:
                g.drawImage(menuBackground, 0, 0, 20);
                drawPractice(g);
                break;
            case 8:
                g.drawImage(menuBackground2, 0, 0, 20);
                drawAbout(g);
                break;
            case 9:
                g.drawImage(menuBackground, 0, 0, 20);
                drawExhibition(g);
                break;
            case 10:
                g.drawImage(menuBackground, 0, 0, 20);
                drawExhibitionSetup(g);
                break;
            case 11:
                g.drawImage(menuBackground, 0, 0, 20);
                drawTournament(g);
                break;
            case 12:
                g.drawImage(menuBackground, 0, 0, 20);
                drawTournamentSetup(g);
                break;
            case 13:
                g.drawImage(menuBackground, 0, 0, 20);
                drawTournamentPlay(g);
                break;
            case 14:
                g.drawImage(menuBackground, 0, 0, 20);
                drawSharks(g);
                break;
            case 15:
                g.drawImage(menuBackground, 0, 0, 20);
                drawSharksSetup(g);
                break;
            case 16:
                g.drawImage(menuBackground, 0, 0, 20);
                drawPaused(g);
                break;
            case 18:
                g.drawImage(menuBackground, 0, 0, 20);
                drawContinue(g);
                break;
            case 61:
                g.drawImage(menuBackground2, 0, 0, 20);
                // The headers of the text screens sit at the fixed x 30 and do not slide.
                g.drawImage(wideBar2, 30, 10, 20);
                TextRenderer.setNormal();
                TextRenderer.drawText("Credits", g, 30, 13, 140);
                drawRightButton("Back", g);
                drawScrollList(g);
                break;
            case 71:
            case 1620:
                g.drawImage(menuBackground2, 0, 0, 20);
                g.drawImage(wideBar2, 30, 10, 20);
                TextRenderer.setNormal();
                TextRenderer.drawText("Instructions", g, 30, 13, 140);
                drawRightButton("Back", g);
                drawScrollList(g);
                break;
            case 161:
                g.drawImage(menuBackground, 0, 0, 20);
                drawSettings(g);
                break;
            case 163:
                g.drawImage(menuBackground, 0, 0, 20);
                drawExitConfirm(g);
                break;
            case 171:
                g.drawImage(menuBackground, 0, 0, 20);
                drawReplayList(g);
                break;
            case 172:
                g.drawImage(menuBackground, 0, 0, 20);
                drawReplaySave(g);
                break;
            case 200:
                g.drawImage(menuBackground2, 0, 0, 20);
                drawLeftButton("Menu", g);
                g.drawImage(youImage, 30, 50, 20);
                g.drawImage(winImage, 30, 90, 20);
                // Setting phase 2 on every frame cuts the slide-in short, so a result screen
                // accepts input as soon as it appears.
                phase = 2;
                break;
            case 201:
                g.drawImage(menuBackground2, 0, 0, 20);
                drawLeftButton("Menu", g);
                g.drawImage(cupImage, 40, 20, 20);
                g.drawImage(youImage, 30, 50, 20);
                g.drawImage(winImage, 30, 90, 20);
                phase = 2;
                break;
            case 202:
                g.drawImage(menuBackground2, 0, 0, 20);
                drawLeftButton("Menu", g);
                g.drawImage(youImage, 30, 50, 20);
                g.drawImage(lostImage, 10, 90, 20);
                phase = 2;
                break;
        }
    }

    /**
     * Cycles the index 0, 1, 2 and back to 0. Any value outside 0 to 2 is left unchanged.
     */
    private void nextAimAid() {
        switch (aimAidIndex) {
            case 0:
                aimAidIndex = 1;
                break;
            case 1:
                aimAidIndex = 2;
                break;
            case 2:
                aimAidIndex = 0;
                break;
        }
    }

    private void prevAimAid() {
        switch (aimAidIndex) {
            case 0:
                aimAidIndex = 2;
                break;
            case 1:
                aimAidIndex = 0;
                break;
            case 2:
                aimAidIndex = 1;
                break;
        }
    }

    /**
     * Returns the same number for indices 0 to 2, and 0 for any other index.
     */
    private int getAimAidValue() {
        switch (aimAidIndex) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
        }
        return 0;
    }

    /**
     * Maps rows 0 to 2 to game types 1 to 3, in the order of gameTypes. Any other selectedMode
     * gives 0.
     */
    private int getGameType() {
        switch (selectedMode) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
        }
        return 0;
    }

    /**
     * The screen is screenWidth (176) wide and screenHeight (220) tall, as GameView draws it.
     */
    private void drawLeftButton(String label, Graphics g) {
        g.drawImage(miniBar, 0, GameState.screenHeight - 15, 20);
        TextRenderer.setNormal();
        TextRenderer.drawText(label, g, 0, GameState.screenHeight - 13, 60);
    }

    /**
     * The bar starts 60 px from the right edge, and its text is clipped at the screen width.
     */
    private void drawRightButton(String label, Graphics g) {
        g.drawImage(miniBar, GameState.screenWidth - 60, GameState.screenHeight - 15, 20);
        TextRenderer.setNormal();
        TextRenderer.drawText(label, g, GameState.screenWidth - 60, GameState.screenHeight - 13, GameState.screenWidth);
    }

    /**
     * Also sets the normal text style, which the row loops in drawPlayMenu, drawExhibition and
     * drawPaused rely on.
     */
    private void drawTitle(String label, Graphics g) {
        g.drawImage(wideBar2, slideX, 20, 20);
        TextRenderer.setNormal();
        TextRenderer.drawText(label, g, slideX, 23, slideX + 110);
    }

    /**
     * Row i is stepped 5 px right and 20 px down per row. For example, with slideX 10, row 2 draws
     * at x 25, y 80, with text at y 83 clipped at x 135.
     */
    private void drawListItem(String label, Graphics g, int index) {
        g.drawImage(wideBar, slideX + (index + 1) * 5, 20 + (index + 1) * 20, 20);
        TextRenderer.drawText(label, g, slideX + (index + 1) * 5, 23 + (index + 1) * 20, slideX + 110 + (index + 1) * 5);
    }

    private void drawMainMenu(Graphics g) {
        drawLeftButton("Select", g);
        drawRightButton("Exit", g);
        drawTitle("Main Menu", g);
        TextRenderer.setNormal();
        // Unselected rows are drawn first and the focused row last. The text style is shared
        // state, so setSelected must come after the loop.
        for (int i = 0; i < mainMenuItems.length; i++) {
            if (i != cursor)
                drawListItem(mainMenuItems[i], g, i);
        }
        TextRenderer.setSelected();
        drawListItem(mainMenuItems[cursor], g, cursor);
    }

    private void drawExitConfirm(Graphics g) {
        g.drawImage(wideBar2, 30, 90, 20);
        TextRenderer.setNormal();
        TextRenderer.drawText("Exit Game?", g, 30, 93, 140);
        drawLeftButton("Yes", g);
        drawRightButton("No", g);
    }

    private void drawOptions(Graphics g) {
        drawLeftButton("Select", g);
        drawRightButton("Back", g);
        drawTitle("Options", g);
        TextRenderer.setNormal();
        // values[i] pairs with optionLabels[i]. The numeric options are shown as plain numbers.
        String[] values = new String[5];
        values[0] = OptionsStore.soundEnabled ? "On" : "Off";
        values[1] = OptionsStore.musicEnabled ? "On" : "Off";
        values[2] = String.valueOf(OptionsStore.competitionFrames);
        values[3] = String.valueOf(OptionsStore.straightPoolTarget);
        values[4] = OptionsStore.manualCamera ? "Manual" : "Auto";
        for (int i = 0; i < optionLabels.length; i++) {
            if (i != cursor)
                drawListItem(optionLabels[i] + values[i], g, i);
        }
        TextRenderer.setSelected();
        drawListItem(optionLabels[cursor] + values[cursor], g, cursor);
    }

    private void drawPlayMenu(Graphics g) {
        drawLeftButton("Select", g);
        drawRightButton("Back", g);
        drawTitle("Play", g);
        for (int i = 0; i < playModes.length; i++) {
            if (i != cursor)
                drawListItem(playModes[i], g, i);
        }
        TextRenderer.setSelected();
        drawListItem(playModes[cursor], g, cursor);
    }

    private void drawPractice(Graphics g) {
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        drawTitle("Practice", g);
        TextRenderer.setSelected();
        drawListItem("Aim Aids: " + aimAidNames[aimAidIndex], g, 0);
    }

    private void drawAbout(Graphics g) {
        g.drawImage(wideBar2, 30, 30, 20);
        TextRenderer.setNormal();
        TextRenderer.drawText("About", g, 30, 33, 140);
        drawRightButton("Menu", g);
        // Lines are spaced 10 px apart from y 50, with no scrolling.
        for (int i = 0; i < textLines.length; i++) {
            TextRenderer.drawText(textLines[i], g, 0, 50 + i * 10, GameState.screenWidth);
        }
    }

    private void drawExhibition(Graphics g) {
        drawTitle("Exhibition", g);
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        for (int i = 0; i < gameTypes.length; i++) {
            if (i != cursor)
                drawListItem(gameTypes[i], g, i);
        }
        // When the Continue row is focused, it is drawn twice, the second time in the selected
        // style.
        if (continuedFlags[0])
            drawListItem("Continue", g, 3);
        TextRenderer.setSelected();
        if (cursor < gameTypes.length) {
            drawListItem(gameTypes[cursor], g, cursor);
        } else {
            drawListItem("Continue", g, 3);
        }
    }

    private void drawTournament(Graphics g) {
        drawTitle("Tournament", g);
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        for (int i = 0; i < gameTypes.length; i++) {
            if (i != cursor)
                drawListItem(gameTypes[i], g, i);
        }
        if (continuedFlags[1])
            drawListItem("Continue", g, 3);
        TextRenderer.setSelected();
        if (cursor < gameTypes.length) {
            drawListItem(gameTypes[cursor], g, cursor);
        } else {
            drawListItem("Continue", g, 3);
        }
    }

    private void drawMiniBar(int x, int y, String label, Graphics g) {
        g.drawImage(miniBar, x, y, 20);
        TextRenderer.drawText(label, g, x, y + 2, x + 60);
    }

    private void drawWideBar(int x, int y, String label, Graphics g) {
        g.drawImage(wideBar, x, y, 20);
        TextRenderer.drawText(label, g, x, y + 2, x + 110);
    }

    private void drawMiniBar2(int x, int y, String label, Graphics g) {
        g.drawImage(miniBar2, x, y, 20);
        TextRenderer.drawText(label, g, x, y + 2, x + 60);
    }

    private void drawWideBar2(int x, int y, String label, Graphics g) {
        g.drawImage(wideBar2, x, y, 20);
        TextRenderer.drawText(label, g, x, y + 2, x + 110);
    }

    private void drawExhibitionSetup(Graphics g) {
        String[] playerNames = PlayerNames.names;
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        g.drawImage(wideBar2, 30, 30, 20);
        TextRenderer.setNormal();
        TextRenderer.drawText("Exhibition", g, 30, 33, 140);
        // Three focus targets: cursor 0 is the player, 1 the opponent and 2 the aim aids.
        if (cursor == 0) {
            TextRenderer.setSelected();
        } else {
            TextRenderer.setNormal();
        }
        drawMiniBar(20, 60, playerName, g);
        if (cursor == 1) {
            TextRenderer.setSelected();
        } else {
            TextRenderer.setNormal();
        }
        drawMiniBar(100, 60, "< " + playerNames[opponentIndices[0]] + " >", g);
        TextRenderer.setNormal();
        // The rating is the index plus one, so index 13 shows as Rating-14.
        drawMiniBar(100, 80, "Rating-" + (opponentIndices[0] + 1), g);
        if (cursor == 2) {
            TextRenderer.setSelected();
        } else {
            TextRenderer.setNormal();
        }
        drawWideBar(40, 140, "Aim Aids: " + aimAidNames[aimAidIndex], g);
    }

    private void drawTournamentSetup(Graphics g) {
        String[] playerNames = PlayerNames.names;
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        drawWideBar2(30, 10, "Tournament", g);
        drawMiniBar(10, 30, playerName, g);
        // All seven slots are drawn from y 50 to y 170, then the focused slot is drawn again in
        // the selected style.
        for (int i = 0; i < 7; i++) {
            drawMiniBar(10, 50 + i * 20, "< " + playerNames[opponentIndices[i]] + " >", g);
            drawMiniBar(80, 50 + i * 20, "Rating-" + (opponentIndices[i] + 1), g);
        }
        TextRenderer.setSelected();
        drawMiniBar(10, 50 + cursor * 20, "< " + playerNames[opponentIndices[cursor]] + " >", g);
        drawMiniBar(80, 50 + cursor * 20, "Rating-" + (opponentIndices[cursor] + 1), g);
    }

    private void drawTournamentPlay(Graphics g) {
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        drawWideBar2(30, 10, "Tournament", g);
        TextRenderer.setSelected();
        drawWideBar(40, 140, "Aim Aids: " + aimAidNames[aimAidIndex], g);
    }

    private void drawSharks(Graphics g) {
        drawTitle("Sharks", g);
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        for (int i = 0; i < gameTypes.length; i++) {
            if (i != cursor)
                drawListItem(gameTypes[i], g, i);
        }
        if (continuedFlags[2])
            drawListItem("Continue", g, 3);
        TextRenderer.setSelected();
        if (cursor < gameTypes.length) {
            drawListItem(gameTypes[cursor], g, cursor);
        } else {
            drawListItem("Continue", g, 3);
        }
    }

    private void drawSharksSetup(Graphics g) {
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        drawWideBar2(30, 10, "Sharks", g);
        TextRenderer.setSelected();
        drawWideBar(40, 140, "Aim Aids: " + aimAidNames[aimAidIndex], g);
    }

    private void drawPaused(Graphics g) {
        drawLeftButton("Select", g);
        drawRightButton("Back", g);
        drawTitle("Paused", g);
        for (int i = 0; i < pauseItems.length; i++) {
            if (i != cursor)
                drawListItem(pauseItems[i], g, i);
        }
        TextRenderer.setSelected();
        drawListItem(pauseItems[cursor], g, cursor);
    }

    private void drawSettings(Graphics g) {
        drawLeftButton("Select", g);
        drawRightButton("Back", g);
        drawTitle("Options", g);
        String[] values = new String[5];
        values[0] = aimAidNames[aimAidIndex];
        values[1] = OptionsStore.soundEnabled ? "On" : "Off";
        values[2] = OptionsStore.musicEnabled ? "On" : "Off";
        values[3] = OptionsStore.manualCamera ? "Manual" : "Auto";
        TextRenderer.setNormal();
        for (int i = 0; i < settingLabels.length; i++) {
            // Every row is drawn first, then the focused row is drawn over it in the selected
            // style.
            drawListItem(settingLabels[i] + values[i], g, i);
        }
        TextRenderer.setSelected();
        drawListItem(settingLabels[cursor] + values[cursor], g, cursor);
    }

    private void drawReplayList(Graphics g) {
        drawLeftButton("Play", g);
        drawRightButton("Back", g);
        drawTitle("Replay", g);
        TextRenderer.setNormal();
        for (int i = 0; i < replayNames.length; i++) {
            if (i != cursor)
                drawListItem(replayNames[i], g, i);
        }
        TextRenderer.setSelected();
        drawListItem(replayNames[cursor], g, cursor);
    }

    private void drawReplaySave(Graphics g) {
        // Screen 172 is entered with no slide-in (showReplays leaves phase at 2), so slideX is
        // pinned at the rest position of 10.
        slideX = 10;
        drawLeftButton("Save", g);
        drawRightButton("Back", g);
        drawTitle("Replay", g);
        TextRenderer.setNormal();
        for (int i = 0; i < replayNames.length; i++) {
            if (i != cursor)
                drawListItem(replayNames[i], g, i);
        }
        TextRenderer.setSelected();
        drawListItem(replayNames[cursor], g, cursor);
    }

    /**
     * Draws the tournament bracket: the whole field on the left, the round-two opponents in the
     * middle and, in round 3, the final opponent on the right.
     */
    private void drawContinue(Graphics g) {
        drawLeftButton("Continue", g);
        drawWideBar2(30, 10, "Tournament", g);
        drawLeftPlayers(g);
        drawRightPlayers(g);
        if (roundNumber == 3)
            drawFinalOpponent(g);
    }

    private void drawLeftPlayers(Graphics g) {
        String[] playerNames = PlayerNames.names;
        drawMiniBar2(5, 30, playerName, g);
        for (int i = 0; i < opponentIndices.length; i++) {
            drawMiniBar(5, 50 + i * 20, playerNames[opponentIndices[i]], g);
        }
    }

    private void drawRightPlayers(Graphics g) {
        String[] playerNames = PlayerNames.names;
        drawMiniBar2(70, 40, playerName, g);
        for (int i = 0; i < roundOpponents.length; i++) {
            drawMiniBar(70, 80 + i * 40, playerNames[roundOpponents[i]], g);
        }
    }

    private void drawFinalOpponent(Graphics g) {
        String[] playerNames = PlayerNames.names;
        drawMiniBar2(120, 60, playerName, g);
        drawMiniBar(120, 140, playerNames[finalOpponent], g);
    }

    /**
     * Moves the tournament to its next round. Round 2 draws the round-two opponents, round 3 draws
     * the final opponent, and round 4 shows the cup.
     */
    public final void advanceRound() {
        startMenuMusic();
        roundNumber++;
        if (roundNumber == 4) {
            showCup();
        } else {
            Random random = new Random();
            if (roundNumber == 2) {
                // nextInt(2) returns 0 or 1, so these lines take one slot from each of the pairs 1
                // and 2, 3 and 4, and 5 and 6.
                roundOpponents[0] = opponentIndices[1 + random.nextInt(2)];
                roundOpponents[1] = opponentIndices[3 + random.nextInt(2)];
                roundOpponents[2] = opponentIndices[5 + random.nextInt(2)];
            } else {
                finalOpponent = roundOpponents[1 + random.nextInt(2)];
            }
            // The screen is set straight to 18 with phase 2, bypassing updateState. It shows
            // without a slide, and nextState is left as it was.
            screenState = 18;
            phase = 2;
        }
    }

    /**
     * Reads the resource in 32-byte chunks, appends each chunk and clears the buffer before the
     * next read, then splits the text into lines.
     */
    private void loadText(String resourceName) {
        InputStream input = Kickshot.class.getResourceAsStream(resourceName);
        byte[] buffer = new byte[32];
        StringBuffer content = new StringBuffer();
        try {
            while (input.read(buffer) > 0) {
                content.append(new String(buffer));
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = 0;
                }
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String text = content.toString();
        Vector lines = new Vector();
        int lineStart = 0;
        int lineEnd;
        // Each line ends at a "\n", and the newline itself is not kept.
        while ((lineEnd = text.indexOf("\n", lineStart)) != -1) {
            lines.addElement(text.substring(lineStart, lineEnd));
            lineStart = lineEnd + 1;
        }
        // The text goes into textLines, shared by the About and scrolling screens, and the scroll
        // returns to the top.
        textLines = new String[lines.size()];
        for (int i = 0; i < textLines.length; i++) {
            textLines[i] = (String) lines.elementAt(i);
        }
        scrollOffset = 0;
    }

    /**
     * Draws up to visibleRows lines from scrollOffset, then a white track at x 166 and a 6 px
     * square thumb.
     */
    private void drawScrollList(Graphics g) {
        TextRenderer.setNormal();
        for (int row = 0; row < visibleRows && row + scrollOffset < textLines.length; row++) {
            TextRenderer.drawText(textLines[scrollOffset + row], g, 0, row * 12 + listTop, GameState.screenWidth);
        }
        g.setColor(0xFFFFFF);
        g.drawLine(166, listTop, 166, listTop + visibleRows * 12);
        // The thumb maps the offset over the scrollable range onto a 144 px track (12 rows of 12
        // px). Example: 30 lines give a range of 18, so offset 9 puts the thumb 9 * 144 / 18 = 72
        // px below listTop. A text of 12 lines or fewer has no range and keeps the thumb at the top.
        int cursorY = textLines.length <= visibleRows ? 0 : scrollOffset * (visibleRows * 12) / (textLines.length - visibleRows);
        g.fillRect(163, listTop + cursorY, 6, 6);
    }

    /**
     * Stops once the last line reaches the bottom row, so 30 lines allow offsets 0 to 18. With 12
     * lines or fewer the bound is zero or negative, and the text never scrolls.
     */
    private void scrollDown() {
        if (scrollOffset < textLines.length - visibleRows) {
            scrollOffset++;
        }
    }

    /**
     * Stops at offset 0, the first line.
     */
    private void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
    }
}
