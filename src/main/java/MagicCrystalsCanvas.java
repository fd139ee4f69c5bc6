/*
 * Runs a falling-crystal puzzle on a full-screen MIDP canvas: a background thread asks for a
 * repaint every frameDelay milliseconds, and paint both draws the frame and advances the game by
 * one step. The pair mode and screen decides what each frame does: mode 0 runs the playfield, and
 * mode 1 draws the splash, menus, level intro, results, high scores and name entry. keyPressed
 * only sets flags or changes screens, and the next paint acts on them. Crystals live in 60 slots
 * of parallel arrays that drawCrystal steps through a per-crystal state machine, and board records
 * the cells they occupy so moves, falls and matches can be tested. Level, score and three settings
 * persist in one record store, seven named high scores in another, and drawSplash's tile animation
 * holds back each screen's content until it has played.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runnable drives the frame thread started in the constructor. PlayerListener lets the menu music
 * player report its end back to playerUpdate.
 */
public final class MagicCrystalsCanvas extends Canvas implements Runnable, PlayerListener {
    // rs
    private String stateStoreName = "rec_state";
    /**
     * Record store with three records, each an int from stateValues followed by one setting flag;
     * saveState deletes and rewrites it, and loadSavedState reads record ids 1 to 3.
     */
    private RecordStore stateStore = null;
    /**
     * Record store with seven records in table order, each an int score followed by a UTF name;
     * saveHighScores rebuilds it, and loadHighScores reads record id i into row i - 1.
     */
    private String scoreStoreName = "rec_score";
    private RecordStore scoreStore = null;
    // app settings
    private int[] stateValues = {0, 0, 0}; // level, score, free
    /**
     * Seven-row table drawn on screen 11; highScores[i] and highNames[i] describe one entry, and
     * row 0 receives each newly entered result.
     */
    private int[] highScores = {1, 1, 1, 1, 1, 1, 1};
    private String[] highNames = {
	"aaaaa.....", "aaaaa.....", "aaaaa.....", "aaaaa.....",
	"aaaaa.....", "aaaaa.....", "aaaaa....."
    };
    /**
     * Scratch copies of rows 0 to 5, used by saveHighScores to move every row down one place; old
     * row 6 is not copied, so it drops out of the table.
     */
    private int[] savedScores = {0, 0, 0, 0, 0, 0}; // highscores limited to 5+1
    private String[] savedNames = new String[6]; // highnames limited to 5+1
    /**
     * Requests that menu music start; the main menu starts the player only when musicOn,
     * startMusic and menuReady are all true, and then clears this flag, so each request fires
     * once.
     */
    private boolean startMusic = true;
    /**
     * Cleared when a screen is entered and set after that screen's first fully drawn frame, so
     * music and sfx start no earlier than the second content frame of the menu, completed or
     * ending screen.
     */
    private boolean menuReady;
    private boolean levelIntroShown;
    /**
     * Enables "continue" on the main menu; while false, the menu covers that entry with
     * uiImages[3], and back navigation puts the cursor on "new game".
     */
    private boolean hasSavedGame;
    /**
     * True after play was left through key 0 or hideNotify; the level intro then returns straight
     * to the playfield instead of calling startLevel, so the board and crystals in memory resume
     * as they were.
     */
    private boolean gamePaused;
    /**
     * Points actually earned; drawCrystal adds to it when a crystal dissolves, and the playfield
     * shows shownScore, which climbs toward it.
     */
    private int score;
    /**
     * Displayed score, raised by 2 per playfield frame until it reaches score; scoreText is built
     * from it with zero padding.
     */
    private int shownScore;
    private String scoreText;
    /**
     * Loaded from highScores[0]; a game-over or ending score above it opens name entry and
     * replaces it, and saveHighScores then stores it in row 0.
     */
    private int bestScore;
    /**
     * Level last written by saveState; pause and level-completion saves happen only when the
     * current level is above it, so pausing at or below the stored level leaves the stored state
     * as it is.
     */
    private int savedLevel = 1;
    private String levelPath;
    /**
     * Crystals the player still has to drop this level, set by startLevel and drawn ending at x
     * 78; each drop lowers it, and the drop that brings it to zero flags its crystal in
     * levelClearFlag.
     */
    private int remainingCrystals;
    /**
     * Frames a controlled crystal waits before it drops by itself; matchDelay is the countdown
     * value at which it starts to blink. Level 1 uses 35 and 10, so the crystal blinks for the
     * last 10 frames before the automatic drop.
     */
    private int dropDelay;
    private int matchDelay;
    /**
     * Lets a crystal rising in column 0 become the sliding crystal once it reaches row 0; the
     * first crystal to take it clears it. It is set again when a dropped crystal starts to fall,
     * or when a fade ends after a blocked drop.
     */
    private boolean canSpawn = true;
    /**
     * Set when a dropped crystal finds its column filled right below row 0; the next fade to
     * finish clears it and reopens spawning, because no fall happened to do so.
     */
    private boolean chainPending;
    /**
     * Cleared when a crystal starts to dissolve and set again when a fade finishes; a controlled
     * crystal cannot drop while it is false.
     */
    private boolean crystalFree = true;
    /**
     * Set by a dissolving crystal and consumed by the next playfield frame, which vibrates for 250
     * ms if vibrateOn is set.
     */
    private boolean vibrate;
    /**
     * Input latches set by keyPressed and cleared by the controlled crystal after it moves or
     * drops; dropRequested is also set when the drop countdown reaches 0.
     */
    private boolean moveRight;
    private boolean moveLeft;
    private boolean dropRequested;
    /**
     * Set when a crystal finds no match while it sits in row 0; it stops spawning and switches
     * every crystal drawn afterwards to the game-over animation.
     */
    private boolean gameOver;
    private boolean levelComplete;
    /**
     * Set once all 60 slots count as settled after the level goal; it switches every crystal drawn
     * afterwards to the level-clear animation.
     */
    private boolean clearAll;
    /**
     * Set when the crystal carrying levelClearFlag settles or finishes fading; after that, drops
     * no longer restart spawning, and paint starts counting settled slots.
     */
    private boolean levelGoalReached;
    /**
     * Gates the drawing of points popups; it is set when a crystal dissolves and cleared when a
     * fade finishes.
     */
    private boolean flashActive;
    /**
     * Per-frame count of settled slots, recomputed in paint only while levelGoalReached is true.
     */
    private int filledCount;
    // preferences
    private boolean[] optionFlags = new boolean[3]; // music, sound, vibra
    /**
     * Working settings for music, sound effects and vibration. loadSavedState sets them from the
     * stored flags, the options screen toggles them, and saveState copies them into optionFlags so
     * record i pairs stateValues[i] with setting i.
     */
    private boolean musicOn = true;
    private boolean soundEffectsOn = true;
    private boolean vibrateOn = true;
    // sound
    private Player music;
    /**
     * Plays the short midi on the completed and ending screens; it is realized and prefetched only
     * when a game is started or continued while the menu music player exists. The music player
     * beside it is set to null when released, so paint knows to call loadMusic again.
     */
    private Player sfxPlayer;
    /**
     * Limits the sfx to one start per level; startLevel clears it.
     */
    private boolean sfxStarted;
    // ui
    private int gameAction;
    /**
     * Y of the main menu cursor, 22 + 12 × menuIndex, so index 1 ("continue") sits at 34; the two
     * values must change together.
     */
    private int cursorY = 22;
    private int optionsIndex = 0;
    /**
     * Y of the options cursor, 46 + 12 × optionsIndex, matching the rows drawn at 46, 58 and 70.
     */
    private int optionsCursorY = 46;
    private int menuIndex = 0;
    // other
    private static MagicCrystals midlet;
    /**
     * Sleep between repaint requests in run: 200 ms while the splash plays, lowered to 50 ms when
     * the main menu opens.
     */
    private long frameDelay = 200;
    private boolean running = true;
    private Thread gameThread;
    private int canvasWidth = 128;
    private int canvasHeight = 128;
    /**
     * 0 runs the playfield; 1 draws the screen chosen by screen.
     */
    private int mode = 1; // main mode
    /**
     * Screen numbers used by paint and keyPressed: 0 main menu, 1 options, 2 controls, 3 help, 4
     * about, 5 level intro, 7 splash, 8 game over, 9 level completed, 10 ending, 11 high scores,
     * 12 name entry.
     */
    private int screen = 7; // current screen
    /**
     * Frame counter shared by the splash and the level intro; each of those screens raises it once
     * per paint.
     */
    private int introTimer = 0;
    /**
     * Which effectImages frame drawSplash tiles; it runs from 0 up to 3 and back down to 0.
     */
    private int splashFrame = 0;
    private boolean splashIn = true;
    /**
     * While transitionActive is true, paint overlays drawSplash. transitioning is set when the
     * tiles reach their last frame and keeps the screen on its bare background until the tiles
     * have cleared; only then is the screen's content drawn.
     */
    private boolean transitionActive = true;
    private boolean transitioning = false;
    private static int anchorFlags = Graphics.TOP | Graphics.LEFT;
    /**
     * Splash logo images sliced from one resource; the array is released once the splash ends.
     */
    private Image[] logoImages = new Image[10];
    /**
     * Indices 0 to 4 come from one resource; index 5 is the current background, loaded during the
     * splash and replaced by the menu background when the splash ends.
     */
    private static Image[] uiImages = new Image[6];
    private static Image[] effectImages = new Image[4];
    private static Image[] digitImages = new Image[10];
    /**
     * Ten digits plus index 10, which is drawn in front of the two digits of a points popup.
     */
    private static Image[] smallDigitImages = new Image[11];
    private static Image[] fontImages = new Image[31];
    /**
     * Index 0 is the playfield background and 1 an image drawn at 17,76 each playfield frame. As
     * drawCrystal uses them, 2 to 13 are crystal sprites in normal/highlight pairs, 14 to 19 fade
     * frames, and 20 to 25 game-over frames.
     */
    private static Image[] gameImages = new Image[26];
    // name entry
    private char[] alphabet = {
	'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
	'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
	'u', 'v', 'w', 'x', 'y', 'z', '.', ':', '-', '*',
	'#', ' '
    };
    /**
     * Lookup table for digitImages; score drawing matches each character against it to pick the
     * image.
     */
    private char[] digits = {
	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };
    /**
     * Editable characters of the name; after each change, playerName is rebuilt from the first
     * five plus a fixed suffix.
     */
    private char[] nameChars;
    /**
     * Alphabet index of each of the five name characters, used to step a character up or down.
     */
    private int[] nameIndices = {0, 0, 0, 0, 0}; // pos: 0, 1, 2, 3, 4
    private String playerName = "aaaaa.....";
    /**
     * Edited name position, 0 to 4; nameX moves 6 px with it so the arrow stays over that letter.
     */
    private int nameCursor = 0;
    // playfield
    private int[][] board = new int[8][9]; // grid
    private Random random = new Random();
    private int level = 1;
    private int maxLevel = 5;
    private int crystalCount = 0;
    /**
     * Cell size in pixels; fallStep is the distance moved per frame, so a crystal crosses one cell
     * in 2 frames.
     */
    private int cellSize = 12;
    private int fallStep = 6;
    /**
     * Per-crystal slots: the same index in every array below describes one crystal, up to 60.
     * columns and rows give its board cell, and crystalScreenX and crystalScreenY its pixels, col
     * × 12 + 17 and row × 12 + 17.
     */
    private int[] columns = new int[60];
    private int[] rows = new int[60];
    private int[] crystalScreenX = new int[60];
    private int[] crystalScreenY = new int[60];
    /**
     * Sprite index into gameImages; it equals the board value while the crystal is plain, and
     * changes to highlight or animation frames as the state moves on.
     */
    private int[] crystalType = new int[60];
    /**
     * Step of the per-crystal state machine in drawCrystal: 0 rise, 1 slide, 2 player control, 3
     * dropped, 4 fall, 5 check, 6 dissolve, 7 fade, 8 game over, 9 level clear.
     */
    private int[] crystalState = new int[60];
    /**
     * Marks a slot in use; paint spawns into the highest free index and draws only active slots.
     */
    private boolean[] crystalActive = new boolean[60];
    private boolean[] crystalMark = new boolean[60];
    /**
     * Pixels moved inside the current cell; when it reaches cellSize, the move to the next row is
     * committed and it restarts at 0.
     */
    private int[] fallOffset = new int[60];
    /**
     * Countdown of the controlled crystal, started at dropDelay.
     */
    private int[] stateTimer = new int[60];
    /**
     * Marks the crystal whose drop brought remainingCrystals to zero; when it settles or fades,
     * the level goal is reached.
     */
    private boolean[] levelClearFlag = new boolean[60];
    /**
     * Frame index of the game-over and level-clear animations, reset by startLevel.
     */
    private int[] animStep = new int[60];
    /**
     * Match score from the last check; 2 or more dissolves the crystal.
     */
    private int[] matchCount = new int[60];
    /**
     * After the level goal, true for a crystal resting on an occupied cell or on the bottom row.
     */
    private boolean[] landed = new boolean[60];
    // effect
    private int[] pointsX = new int[60];
    private int[] pointsY = new int[60];
    /**
     * Points earned by the crystal's dissolve, drawn as two digits at pointsX and pointsY; pointsY
     * rises 1 px per fade frame.
     */
    private int[] crystalPoints = new int[60];
    private boolean[] flashing = new boolean[60];
    /**
     * Part of shownScore counted up since the last reset; saves store shownScore minus this value.
     */
    private int scoreDelta = 0;
    // game
    public MagicCrystalsCanvas(MagicCrystals midletApp) {
	// Loads every image group, the music and the sfx player, then starts the frame thread. Each
	// resource is read fully into a byte array and sliced with Image.createImage(data, offset,
	// length); within a group, each offset is the previous offset plus the previous length, for
	// example 360 + 119 = 479.
	midlet = midletApp;
	// Drawing positions throughout are fixed for a 128 × 128 area, the size held in canvasWidth
	// and canvasHeight.
	this.setFullScreenMode(true);
	try { // load images
	    InputStream input;
	    int b;
	    // game logo
	    input = this.getClass().getResourceAsStream("/logo.aga");
	    // Reads the resource a byte at a time until read returns -1, so the whole file is in
	    // memory before slicing.
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    while ((b = input.read()) != -1) {
		output.write(b);
	    }
	    input.close();
	    byte[] allbytes = output.toByteArray();
	    int logo_0 = 0; // max 360
	    int logo_1 = 360; // max 119
	    int logo_2 = 479; // max 120
	    int logo_3 = 599; // max 119
	    int logo_4 = 718; // max 112
	    int logo_5 = 830; // max 116
	    int logo_6 = 946; // max 119
	    int logo_7 = 1065; // max 119
	    int logo_8 = 1184; // max 117
	    int logo_9 = 1301; // max 133
	    logoImages[0] = Image.createImage(allbytes, logo_0, 360);
	    logoImages[1] = Image.createImage(allbytes, logo_1, 119);
	    logoImages[2] = Image.createImage(allbytes, logo_2, 120);
	    logoImages[3] = Image.createImage(allbytes, logo_3, 119);
	    logoImages[4] = Image.createImage(allbytes, logo_4, 112);
	    logoImages[5] = Image.createImage(allbytes, logo_5, 116);
	    logoImages[6] = Image.createImage(allbytes, logo_6, 119);
	    logoImages[7] = Image.createImage(allbytes, logo_7, 119);
	    logoImages[8] = Image.createImage(allbytes, logo_8, 117);
	    logoImages[9] = Image.createImage(allbytes, logo_9, 133);
	    System.gc();
	    // numbers
	    input = this.getClass().getResourceAsStream("/num.aga");
	    output = new ByteArrayOutputStream();
	    while ((b = input.read()) != -1) {
		output.write(b);
	    }
	    input.close();
	    allbytes = output.toByteArray();
	    int num_0 = 0; // max 154
	    int num_1 = 154; // max 145
	    int num_2 = 299; // max 151
	    int num_3 = 450; // max 147
	    int num_4 = 597; // max 150
	    int num_5 = 747; // max 150
	    int num_6 = 897; // max 152
	    int num_7 = 1049; // max 144
	    int num_8 = 1193; // max 152
	    int num_9 = 1345; // max 153
	    digitImages[0] = Image.createImage(allbytes, num_0, 154);
	    digitImages[1] = Image.createImage(allbytes, num_1, 145);
	    digitImages[2] = Image.createImage(allbytes, num_2, 151);
	    digitImages[3] = Image.createImage(allbytes, num_3, 147);
	    digitImages[4] = Image.createImage(allbytes, num_4, 150);
	    digitImages[5] = Image.createImage(allbytes, num_5, 150);
	    digitImages[6] = Image.createImage(allbytes, num_6, 152);
	    digitImages[7] = Image.createImage(allbytes, num_7, 144);
	    digitImages[8] = Image.createImage(allbytes, num_8, 152);
	    digitImages[9] = Image.createImage(allbytes, num_9, 153);
	    System.gc();
	    // alphabet
	    input = this.getClass().getResourceAsStream("/font.aga");
	    output = new ByteArrayOutputStream();
	    while ((b = input.read()) != -1) {
		output.write(b);
	    }
	    input.close();
	    allbytes = output.toByteArray();
	    int f_0 = 0; // max 152
	    int f_1 = 152; // max 152
	    int f_2 = 304; // max 151
	    int f_3 = 455; // max 152
	    int f_4 = 607; // max 153
	    int f_5 = 760; // max 147
	    int f_6 = 907; // max 152
	    int f_7 = 1059; // max 131
	    int f_8 = 1190; // max 150
	    int f_9 = 1340; // max 149
	    int f_10 = 1489; // max 153
	    int f_11 = 1642; // max 147
	    int f_12 = 1789; // max 151
	    int f_13 = 1940; // max 130
	    int f_14 = 2070; // max 154
	    int f_15 = 2224; // max 149
	    int f_16 = 2373; // max 153
	    int f_17 = 2526; // max 151
	    int f_18 = 2677; // max 153
	    int f_19 = 2830; // max 146
	    int f_20 = 2976; // max 153
	    int f_21 = 3129; // max 151
	    int f_22 = 3280; // max 150
	    int f_23 = 3430; // max 130
	    int f_24 = 3560; // max 152
	    int f_25 = 3712; // max 151
	    int f_26 = 3863; // max 132
	    int f_27 = 3995; // max 132
	    int f_28 = 4127; // max 139
	    int f_29 = 4266; // max 144
	    int f_30 = 4410; // max 145
	    fontImages[0] = Image.createImage(allbytes, f_0, 152);
	    fontImages[1] = Image.createImage(allbytes, f_1, 152);
	    fontImages[2] = Image.createImage(allbytes, f_2, 151);
	    fontImages[3] = Image.createImage(allbytes, f_3, 152);
	    fontImages[4] = Image.createImage(allbytes, f_4, 153);
	    fontImages[5] = Image.createImage(allbytes, f_5, 147);
	    fontImages[6] = Image.createImage(allbytes, f_6, 152);
	    fontImages[7] = Image.createImage(allbytes, f_7, 131);
	    fontImages[8] = Image.createImage(allbytes, f_8, 150);
	    fontImages[9] = Image.createImage(allbytes, f_9, 149);
	    fontImages[10] = Image.createImage(allbytes, f_10, 153);
	    fontImages[11] = Image.createImage(allbytes, f_11, 147);
	    fontImages[12] = Image.createImage(allbytes, f_12, 151);
	    fontImages[13] = Image.createImage(allbytes, f_13, 130);
	    fontImages[14] = Image.createImage(allbytes, f_14, 154);
	    fontImages[15] = Image.createImage(allbytes, f_15, 149);
	    fontImages[16] = Image.createImage(allbytes, f_16, 153);
	    fontImages[17] = Image.createImage(allbytes, f_17, 151);
	    fontImages[18] = Image.createImage(allbytes, f_18, 153);
	    fontImages[19] = Image.createImage(allbytes, f_19, 146);
	    fontImages[20] = Image.createImage(allbytes, f_20, 153);
	    fontImages[21] = Image.createImage(allbytes, f_21, 151);
	    fontImages[22] = Image.createImage(allbytes, f_22, 150);
	    fontImages[23] = Image.createImage(allbytes, f_23, 130);
	    fontImages[24] = Image.createImage(allbytes, f_24, 152);
	    fontImages[25] = Image.createImage(allbytes, f_25, 151);
	    fontImages[26] = Image.createImage(allbytes, f_26, 132);
	    fontImages[27] = Image.createImage(allbytes, f_27, 132);
	    fontImages[28] = Image.createImage(allbytes, f_28, 139);
	    fontImages[29] = Image.createImage(allbytes, f_29, 144);
	    fontImages[30] = Image.createImage(allbytes, f_30, 145);
	    System.gc();
	    // small numbers
	    input = this.getClass().getResourceAsStream("/sn.aga");
	    output = new ByteArrayOutputStream();
	    while ((b = input.read()) != -1) {
		output.write(b);
	    }
	    input.close();
	    allbytes = output.toByteArray();
	    // The same offset rule with literal values, for example 128 + 127 = 255.
	    smallDigitImages[0] = Image.createImage(allbytes, 0, 128);
	    smallDigitImages[1] = Image.createImage(allbytes, 128, 127);
	    smallDigitImages[2] = Image.createImage(allbytes, 255, 127);
	    smallDigitImages[3] = Image.createImage(allbytes, 382, 127);
	    smallDigitImages[4] = Image.createImage(allbytes, 509, 127);
	    smallDigitImages[5] = Image.createImage(allbytes, 636, 128);
	    smallDigitImages[6] = Image.createImage(allbytes, 764, 129);
	    smallDigitImages[7] = Image.createImage(allbytes, 893, 125);
	    smallDigitImages[8] = Image.createImage(allbytes, 1018, 127);
	    smallDigitImages[9] = Image.createImage(allbytes, 1145, 127);
	    smallDigitImages[10] = Image.createImage(allbytes, 1272, 123);
	    System.gc();
	    // menu
	    input = this.getClass().getResourceAsStream("/m.aga");
	    output = new ByteArrayOutputStream();
	    while ((b = input.read()) != -1) {
		output.write(b);
	    }
	    input.close();
	    allbytes = output.toByteArray();
	    int menu_0 = 90; // max 134 cursor
	    int menu_1 = 224; // max 168 on
	    int menu_2 = 392; // max 171 off
	    int menu_3 = 563; // max 221
	    int menu_4 = 784; // max 294 name_entry
	    uiImages[0] = Image.createImage(allbytes, menu_0, 134);
	    uiImages[1] = Image.createImage(allbytes, menu_1, 168);
	    uiImages[2] = Image.createImage(allbytes, menu_2, 171);
	    uiImages[3] = Image.createImage(allbytes, menu_3, 221);
	    uiImages[4] = Image.createImage(allbytes, menu_4, 294);
	    System.gc();
	    // effects
	    input = this.getClass().getResourceAsStream("/eff.aga");
	    output = new ByteArrayOutputStream();
	    while ((b = input.read()) != -1) {
		output.write(b);
	    }
	    input.close();
	    allbytes = output.toByteArray();
	    int effect_0 = 90; // max 121 splash
	    int effect_1 = 211; // max 130
	    int effect_2 = 341; // max 126 splash
	    int effect_3 = 467; // max 94
	    effectImages[0] = Image.createImage(allbytes, effect_0, 121);
	    effectImages[1] = Image.createImage(allbytes, effect_1, 130);
	    effectImages[2] = Image.createImage(allbytes, effect_2, 126);
	    effectImages[3] = Image.createImage(allbytes, effect_3, 94);
	    System.gc();
	    // game
	    input = this.getClass().getResourceAsStream("/g.aga");
	    output = new ByteArrayOutputStream();
	    while ((b = input.read()) != -1) {
		output.write(b);
	    }
	    input.close();
	    allbytes = output.toByteArray();
	    int g_1 = 90; // max 594 crystals
	    int g_2 = 684; // 0 172
	    int g_3 = 856; // 1 172
	    int g_4 = 1028; // 2 172
	    int g_5 = 1200; // 3 165
	    int g_6 = 1365; // 4 172
	    int g_7 = 1537; // 5 172
	    int g_8 = 1709; // 6 172
	    int g_9 = 1881; // 7 171
	    int g_10 = 2052; // 8 172
	    int g_11 = 2224; // 9 172
	    int g_12 = 2396; // 10 172
	    int g_13 = 2568; // 11 165
	    int g_14 = 2733; // 12 153
	    int g_15 = 2886; // 13 155
	    int g_16 = 3041; // 14 149
	    int g_17 = 3190; // 15 141
	    int g_18 = 3331; // 16 155
	    int g_19 = 3486; // 17 147
	    int g_20 = 3633; // effect 230
	    int g_21 = 3863; // effect_1 252
	    int g_22 = 4115; // effect_2 281
	    int g_23 = 4396; // effect_3 264
	    int g_24 = 4660; // effect_4 247
	    int g_25 = 4907; // effect_5 236
	    // The background is read from a resource of its own rather than sliced from the game
	    // group.
	    gameImages[0] = Image.createImage("/gr.aga");
	    gameImages[1] = Image.createImage(allbytes, g_1, 594);
	    gameImages[2] = Image.createImage(allbytes, g_2, 172);
	    gameImages[3] = Image.createImage(allbytes, g_3, 172);
	    gameImages[4] = Image.createImage(allbytes, g_4, 172);
	    gameImages[5] = Image.createImage(allbytes, g_5, 165);
	    gameImages[6] = Image.createImage(allbytes, g_6, 172);
	    gameImages[7] = Image.createImage(allbytes, g_7, 172);
	    gameImages[8] = Image.createImage(allbytes, g_8, 172);
	    gameImages[9] = Image.createImage(allbytes, g_9, 171);
	    gameImages[10] = Image.createImage(allbytes, g_10, 172);
	    gameImages[11] = Image.createImage(allbytes, g_11, 172);
	    gameImages[12] = Image.createImage(allbytes, g_12, 172);
	    gameImages[13] = Image.createImage(allbytes, g_13, 165);
	    gameImages[14] = Image.createImage(allbytes, g_14, 153);
	    gameImages[15] = Image.createImage(allbytes, g_15, 155);
	    gameImages[16] = Image.createImage(allbytes, g_16, 149);
	    gameImages[17] = Image.createImage(allbytes, g_17, 141);
	    gameImages[18] = Image.createImage(allbytes, g_18, 155);
	    gameImages[19] = Image.createImage(allbytes, g_19, 147);
	    gameImages[20] = Image.createImage(allbytes, g_20, 230);
	    gameImages[21] = Image.createImage(allbytes, g_21, 252);
	    gameImages[22] = Image.createImage(allbytes, g_22, 281);
	    gameImages[23] = Image.createImage(allbytes, g_23, 264);
	    gameImages[24] = Image.createImage(allbytes, g_24, 247);
	    gameImages[25] = Image.createImage(allbytes, g_25, 236);
	    System.gc();
	} catch (Exception e) {
	    // A failure stops loading at that point and only prints a message; images not yet reached
	    // stay null.
	    System.out.println("main images");
	}
	// Gives name entry a starting name when no scores are stored; loadHighScores replaces it with
	// row 0's name.
	nameChars = playerName.toCharArray(); // convert user name string to array
	loadMusic();
	// Only created here; it is realized and prefetched later, when a game starts.
	try { // load sfx
	    sfxPlayer =
		    Manager.createPlayer(
		    this.getClass().getResourceAsStream("/com.mid"),
		    "audio/midi");
	} catch (Exception e) {
	}
	// Started last, after the resources exist, since run begins requesting repaints at once.
	try {
	    gameThread = new Thread(this);
	    gameThread.start();
	} catch (Exception e) {
	}
    }

    /**
     * Creates the menu music player and registers this canvas for its events, so playerUpdate can
     * restart it at its end. It realizes and prefetches the player so start has little work left.
     * A failure is ignored and can leave music null; paint calls this again when it finds music
     * null.
     */
    private void loadMusic() {
	try { // load music
	    music =
		    Manager.createPlayer(
		    this.getClass().getResourceAsStream("/m.mid"),
		    "audio/midi");
	    music.addPlayerListener(this);
	    music.realize();
	    music.prefetch();
	} catch (Exception e) {
	}
    }

    /**
     * Drops the splash logo images and the array itself; afterwards logoImages is null, so the
     * splash screen must not be drawn again.
     */
    private void releaseLogoImages() {
	logoImages[9] = null;
	logoImages[8] = null;
	logoImages[7] = null;
	logoImages[6] = null;
	logoImages[5] = null;
	logoImages[4] = null;
	logoImages[3] = null;
	logoImages[2] = null;
	logoImages[1] = null;
	logoImages[0] = null;
	logoImages = null;
	System.gc();
    }
    /**
     * Columns of 16 px tiles drawn by drawSplash; 8 × 16 covers the 128 px width.
     */
    private int splashTileCount = 8;

    /**
     * Covers the canvas with an 8 × 8 grid of one effectImages frame and advances one step per
     * call. Traced from frame 0: calls 1 to 4 draw frames 0, 1, 2, 3, and the fourth sets
     * transitioning. Calls 5 to 8 draw 3, 2, 1, 0, and the eighth clears transitionActive and
     * rearms splashIn, so a full transition lasts 8 frames.
     */
    private void drawSplash(Graphics g) { // anim
	int xTile = 0;
	int yTile = 0;
	for (int i = 0; i < splashTileCount; i++) {
	    g.drawImage(effectImages[splashFrame], xTile, 0, anchorFlags);
	    g.drawImage(effectImages[splashFrame], xTile, 16, anchorFlags);
	    g.drawImage(effectImages[splashFrame], xTile, 32, anchorFlags);
	    g.drawImage(effectImages[splashFrame], xTile, 48, anchorFlags);
	    g.drawImage(effectImages[splashFrame], xTile, 64, anchorFlags);
	    g.drawImage(effectImages[splashFrame], xTile, 80, anchorFlags);
	    g.drawImage(effectImages[splashFrame], xTile, 96, anchorFlags);
	    g.drawImage(effectImages[splashFrame], xTile, 112, anchorFlags);
	    xTile += 16;
	}
	// The frame changes after drawing, so the turning frame 3 is drawn twice: once on the way in
	// and once on the way out.
	if (splashIn) {
	    if (splashFrame < 3) {
		splashFrame++;
	    } else {
		splashIn = false;
		transitioning = true;
	    }
	} else {
	    if (splashFrame > 0) {
		splashFrame--;
	    } else {
		transitionActive = false;
		splashIn = true;
	    }
	}
    }

    /**
     * Called when the canvas is hidden. During play it acts as a pause: the game stays in memory
     * for "continue", the state is written if the level is above savedLevel, and mode 1 shows the
     * main menu, because startLevel left screen at 0. Music is not restarted; on other screens the
     * music is only stopped.
     */
    public final void hideNotify() {
	if (mode == 0) {
	    hasSavedGame = true;
	    gamePaused = true;
	    if (level > savedLevel) {
		stateValues[0] = level;
		// Stores the score without the part counted up since the last reset, clamped at 0; for
		// example, shownScore 110 with scoreDelta 10 saves 100.
		stateValues[1] = shownScore - scoreDelta;
		scoreDelta = 0;
		if (stateValues[1] < 0) {
		    stateValues[1] = 0;
		}
		saveState();
	    }
	    mode = 1;
	    startMusic = false;
	} else {
	    if (music != null) {
		try {
		    music.stop();
		} catch (Exception e) {
		}
	    }
	}
    }

    /**
     * Turns a key into flags or screen changes for the current mode and screen; the effects show
     * on the next paint. Codes -1 and -2 are handled like keys 2 and 8 as up and down, and -6 and
     * -7 alongside star and pound.
     */
    public final void keyPressed(int keyCode) {
	// getGameAction throws for a code with no mapping; the catch then keeps the previous
	// gameAction.
	try {
	    gameAction = getGameAction(keyCode);
	} catch (Exception e) {
	}
	switch (mode) {
	    case 0:
		// game
		if (gameAction == RIGHT || keyCode == KEY_NUM6) {
		    // These latches are read by the controlled crystal in drawCrystal on the next frame.
		    moveRight = true;
		}
		if (gameAction == LEFT || keyCode == KEY_NUM4) {
		    moveLeft = true;
		}
		if (gameAction == DOWN || keyCode == KEY_NUM8) {
		    dropRequested = true;
		}
		// Key 0 pauses: the state is saved when the level is above savedLevel, the menu opens
		// through a transition, and menu music is asked to restart.
		if (keyCode == KEY_NUM0) {
		    if (level > savedLevel) {
			stateValues[0] = level;
			stateValues[1] = shownScore - scoreDelta;
			if (stateValues[1] < 0) {
			    stateValues[1] = 0;
			}
			saveState();
		    }
		    menuReady = false;
		    gamePaused = true;
		    hasSavedGame = true;
		    startMusic = true;
		    transitionActive = true;
		    mode = 1;
		}
		break;
	    case 1:
		switch (screen) {
		    // The first menu visit asks whether to enable sound: star or -6 turns music and
		    // effects on, and pound or -7 turns both off. onSoundPrompt is not set again
		    // afterwards, so the question shows once per run.
		    case 0:
			// sound
			if (onSoundPrompt) {
			    if (keyCode == KEY_STAR || keyCode == -6) {
				musicOn = true;
				soundEffectsOn = true;
				onSoundPrompt = false;
			    }
			    if (keyCode == KEY_POUND || keyCode == -7) {
				musicOn = false;
				soundEffectsOn = false;
				onSoundPrompt = false;
			    }
			} else {
			    // main menu
			    if (keyCode == KEY_NUM2 || keyCode == -1) {
				// up
				if (menuIndex > 0) {
				    // move by 12px
				    cursorY -= 12;
				    // menuIndex stays within 0 to 6, one per entry, and cursorY moves 12 px with
				    // it.
				    menuIndex--;
				}
			    }
			    if (keyCode == KEY_NUM8 || keyCode == -2) {
				// down
				if (menuIndex < 6) {
				    // move by 12px
				    cursorY += 12;
				    menuIndex++;
				}
			    }
			    if (keyCode == KEY_NUM5 || keyCode == KEY_STAR
				    || keyCode == -6 || keyCode == -5) {
				switch (menuIndex) {
				    // New game resets level and score to 1 and 0 and saves them, then releases the
				    // menu music and prepares the sfx player. Because gamePaused is false, the
				    // level intro on screen 5 then calls startLevel.
				    case 0: // start new

					screen = 5;
					levelIntroShown = false;
					gamePaused = false;
					hasSavedGame = false;

					level = 1;
					shownScore = 0;
					stateValues[0] = level;
					stateValues[1] = shownScore;
					scoreDelta = 0;
					score = 0;
					saveState();

					try {
					    if (music != null) {
						music.stop();
						music.deallocate();
						music.close();
						music = null;
						sfxPlayer.realize();
						sfxPlayer.prefetch();
					    }
					} catch (Exception e) {
					}
					break;
				    // Continue does nothing without a saved game. After a pause, the game in
				    // memory resumes; otherwise level and score come from the state read at
				    // startup.
				    case 1: // continue
					if (hasSavedGame) {
					    if (!gamePaused) {
						level = stateValues[0];
						shownScore = stateValues[1];
					    }
					    screen = 5;
					    levelIntroShown = false;
					    try {
						if (music != null) {
						    music.stop();
						    music.deallocate();
						    music.close();
						    music = null;
						    sfxPlayer.realize();
						    sfxPlayer.prefetch();
						}
					    } catch (Exception e) {
					    }
					    transitionActive = true;
					}
					break;
				    case 2: // options
					screen = 1;
					break;
				    case 3: // scores
					screen = 11;
					break;
				    case 4: // controls
					screen = 2;
					break;
				    case 5: // help
					screen = 3;
					break;
				    case 6: // about
					screen = 4;
					break;
				}
			    }
			    // Pound or -7 on the main menu releases the music and exits through the midlet.
			    if (keyCode == KEY_POUND || keyCode == -7) {
				// quit
				try {
				    if (music != null) {
					music.stop();
					music.deallocate();
					music.close();
					music = null;
				    }
				} catch (Exception e) {
				}
				midlet.exit();
			    }
			}
			break;
		    case 1:
			// options
			if (keyCode == KEY_NUM2 || keyCode == -1) {
			    // up
			    if (optionsIndex > 0) {
				// move by 12px
				optionsCursorY -= 12;
				// optionsIndex stays within 0 to 2.
				optionsIndex--;
			    }
			}
			if (keyCode == KEY_NUM8 || keyCode == -2) {
			    // down
			    if (optionsIndex < 2) {
				// move by 12px
				optionsCursorY += 12;
				optionsIndex++;
			    }
			}
			if (keyCode == KEY_NUM5 || keyCode == KEY_STAR
				|| keyCode == -6 || keyCode == -5) {
			    switch (optionsIndex) {
				// Turning music off releases the player. Turning it on only requests a restart,
				// which happens when the main menu is drawn again, because only that screen starts
				// music.
				case 0: // music
				    if (musicOn) {
					musicOn = false;
					try {
					    if (music != null) {
						music.stop();
						music.deallocate();
						music.close();
						music = null;
					    }
					} catch (Exception e) {
					}
				    } else {
					musicOn = true;
					startMusic = true;
					menuReady = false;
				    }
				    break;
				case 1: // sound
				    if (soundEffectsOn) {
					soundEffectsOn = false;
				    } else {
					soundEffectsOn = true;
				    }
				    break;
				case 2: // vibra
				    if (vibrateOn) {
					vibrateOn = false;
				    } else {
					vibrateOn = true;
				    }
				    break;
			    }
			    // Any toggle rewrites the state store with the current settings and stateValues.
			    saveState();
			}
			break;
		    // Leaving game over: a score above bestScore opens name entry and becomes the new
		    // best; otherwise the main menu opens with "new game" selected. Either way, level and
		    // score return to 1 and 0 and are saved, and menu music is asked to restart.
		    case 8: // game over
			if (keyCode == KEY_POUND || keyCode == -7) {
			    if (score > bestScore) {
				screen = 12;
				bestScore = score;
			    } else {
				screen = 0;
				hasSavedGame = false;
				cursorY = 22;
				menuIndex = 0;
			    }

			    level = 1;
			    shownScore = 0;
			    stateValues[0] = level;
			    stateValues[1] = shownScore;
			    saveState();

			    startMusic = true;
			    menuReady = false;
			}
			break;
		    // Goes on to the next level's intro; paint has already raised level when the level
		    // ended.
		    case 9: // level completed
			if (keyCode == KEY_POUND || keyCode == -7) {
			    screen = 5;
			    levelIntroShown = false;
			    startMusic = true;
			    menuReady = false;
			}
			break;
		    // After the last level, the result goes to name entry or the menu, and the stored
		    // state is reset, as on game over.
		    case 10: // ending completed
			if (keyCode == KEY_POUND || keyCode == -7) {
			    if (score > bestScore) {
				screen = 12;
				bestScore = score;
			    } else {
				screen = 0;
				hasSavedGame = false;
				cursorY = 22;
				menuIndex = 0;
			    }

			    level = 1;
			    shownScore = 0;
			    stateValues[0] = level;
			    stateValues[1] = shownScore;
			    saveState();

			    startMusic = true;
			    menuReady = false;
			}
			break;
		    // Back from the table to the main menu, selecting "continue" when a saved game exists.
		    case 11: // highscores
			if (keyCode == KEY_POUND || keyCode == -7) {
			    screen = 0;
			    if (!hasSavedGame) {
				cursorY = 22;
				menuIndex = 0;
			    } else {
				cursorY = 34;
				menuIndex = 1;
			    }
			}
			break;
		    case 12: // entername
			// Pound saves the entered name with bestScore as row 0 and shows the updated table.
			if (keyCode == KEY_POUND || keyCode == -7) {
			    saveHighScores();
			    screen = 11;
			}
			// Left and right move the edited position within 0 to 4; the arrow moves 6 px, the
			// width of one letter.
			if ((gameAction == RIGHT
				|| gameAction == KEY_NUM6 || keyCode == KEY_NUM6)
				&& nameCursor < 4) {
			    nameCursor++;
			    nameX += 6;
			}
			if ((gameAction == LEFT || gameAction == KEY_NUM4
				|| keyCode == KEY_NUM4) && nameCursor > 0) {
			    nameCursor--;
			    nameX -= 6;
			}
			// Up and down step the character through alphabet indices 0 to 26 and wrap around, so
			// only a to z and '.' can be chosen; for example, 'a' (0) goes up to '.' (26).
			if (gameAction == UP || gameAction == KEY_NUM2
				|| keyCode == KEY_NUM2) {
			    if (nameIndices[nameCursor] > 0) {
				nameIndices[nameCursor]--;
			    } else {
				nameIndices[nameCursor] = 26;
			    }
			    nameChars[nameCursor] = alphabet[nameIndices[nameCursor]];
			    // Only five characters are editable; the stored name keeps a five-dot suffix, and
			    // name entry draws only the first five characters.
			    playerName =
				    "" + nameChars[0] + nameChars[1] + nameChars[2]
				    + nameChars[3] + nameChars[4] + ".....";
			}
			if (gameAction == DOWN || gameAction == KEY_NUM8
				|| keyCode == KEY_NUM8) {
			    if (nameIndices[nameCursor] < 26) {
				nameIndices[nameCursor]++;
			    } else {
				nameIndices[nameCursor] = 0;
			    }
			    nameChars[nameCursor] = alphabet[nameIndices[nameCursor]];
			    playerName =
				    "" + nameChars[0] + nameChars[1] + nameChars[2]
				    + nameChars[3] + nameChars[4] + ".....";
			}
			break;
		}
		// submenu
		if (screen > 0 && screen < 5) {
		    // options, controls, help, about
		    if (keyCode == KEY_POUND || keyCode == -7) {
			// Shared back key for options, controls, help and about, returning to the main menu
			// with the cursor on "continue" when a saved game exists.
			screen = 0;
			if (!hasSavedGame) {
			    cursorY = 22;
			    menuIndex = 0;
			} else {
			    cursorY = 34;
			    menuIndex = 1;
			}
		    }
		}
		break;
	}
    }
    /**
     * True until the sound question on the first menu visit is answered.
     */
    private boolean onSoundPrompt = true;

    /**
     * Draws one frame and advances the game. run's repaint calls reach this about every frameDelay
     * ms, so spawning, crystal steps, score count-up and screen switches each happen once per
     * frame. It is synchronized, as is drawCrystal, which it calls.
     */
    public final synchronized void paint(Graphics graphics) {
	switch (mode) {
	    case 0:
		// Gameplay runs only while no transition is showing, so the board stays frozen under the
		// tiles.
		if (!transitionActive && !transitioning) {
		    graphics.drawImage(gameImages[0], 0, 0, anchorFlags); // bg
		    // spawn when the spawn cell holds the marker
		    if (board[5][0] == 1 && !gameOver) {
			// pick a free crystal
			for (int i = 59; i >= 0; i--) {
			    // A crystal spawns when [5][0] holds marker 1: the highest free slot gets a random
			    // type from 2, 4, ..., 12 and starts rising in column 0 at row 5, pixels 17,77.
			    // Writing its type over the marker blocks further spawns until the cell empties.
			    if (!crystalActive[i]) {
				// abs of nextInt() % 6 gives 0 to 5, mapped below to the six even crystal types.
				int randomType =
					Math.abs(random.nextInt() % 6);
				switch (randomType) {
				    case 0:
					crystalType[i] = 2;
					break;
				    case 1:
					crystalType[i] = 4;
					break;
				    case 2:
					crystalType[i] = 6;
					break;
				    case 3:
					crystalType[i] = 8;
					break;
				    case 4:
					crystalType[i] = 10;
					break;
				    case 5:
					crystalType[i] = 12;
					break;
				}
				columns[i] = 0;
				rows[i] = 5;
				crystalScreenX[i] = 17;
				crystalScreenY[i] = 77;
				crystalActive[i] = true;
				board[5][0] = crystalType[i];
				fallOffset[i] = 0;
				crystalState[i] = 0;
				break;
			    }
			}
		    }
		    // reset spawn marker
		    if (board[5][0] == 0) {
			// The marker returns once the rising crystal has left the cell, so column 0 fills as a
			// queue of waiting crystals up to the spawn row.
			board[5][0] = 1;
		    }
		    // After the level goal, a slot counts as settled when it is landed, unused, or still
		    // in states 0 to 3; once all 60 count, clearAll is set. Crystals still falling,
		    // checking or fading keep the count below 60.
		    filledCount = 0;
		    for (int i = 59; i >= 0; i--) {
			if (crystalActive[i]) {
			    drawCrystal(graphics, i);
			}
			if (levelGoalReached
				&& (landed[i]
				|| !crystalActive[i]
				|| crystalState[i] < 4)) {
			    filledCount++;
			}
		    }
		    // vibra
		    if (vibrate) {
			// At most one vibration per frame, however many crystals dissolved; the flag is
			// consumed even when vibration is off.
			vibrate = false;
			if (vibrateOn) {
			    try {
				MagicCrystals.display.vibrate(250);
			    } catch (Exception e) {
			    }
			}
		    }
		    // checks
		    if (filledCount == 60) {
			clearAll = true;
		    }
		    // levelComplete is set by the last level-clear animation step. After level maxLevel
		    // the ending shows; otherwise "completed" shows and level goes up by one. The new
		    // level and full score are saved when they pass savedLevel.
		    if (levelComplete) {
			mode = 1;
			if (level == maxLevel) {
			    screen = 10;
			} else {
			    screen = 9;
			}
			if (level < maxLevel) {
			    level++;
			}
			if (level > savedLevel) {
			    // shownScore jumps to score so the saved value includes points not yet counted up.
			    shownScore = score;
			    stateValues[0] = level;
			    stateValues[1] = shownScore;
			    saveState();
			}
			menuReady = false;
			transitionActive = true;
		    }
		    // score
		    if (flashActive) {
			// Each popup draws smallDigitImages[10] and then the tens and units of crystalPoints,
			// 5 px apart; for example, 38 draws the digits 3 and 8.
			for (int i = 59; i >= 0; i--) {
			    if (flashing[i]) {
				graphics.drawImage(smallDigitImages[10], pointsX[i],
					pointsY[i], anchorFlags);
				graphics.drawImage(smallDigitImages[crystalPoints[i] / 10], pointsX[i] + 5,
					pointsY[i], anchorFlags);
				graphics.drawImage(smallDigitImages[crystalPoints[i] % 10], pointsX[i] + 10,
					pointsY[i], anchorFlags);
			    }
			}
		    }
		    // scoring
		    if (shownScore < score) {
			// Counts up 2 per frame and records each step in scoreDelta.
			shownScore += 2;
			scoreDelta += 2;
		    }
		    // Pads to five characters so the loop below can read indices 0 to 4; for example, 42
		    // becomes "00042".
		    if (shownScore < 10) {
			scoreText = "0000" + shownScore;
		    } else if (shownScore < 100 && shownScore > 9) {
			scoreText = "000" + shownScore;
		    } else if (shownScore >= 100 && shownScore < 1000) {
			scoreText = "00" + shownScore;
		    } else if (shownScore >= 1000 && shownScore < 10000) {
			scoreText = "0" + shownScore;
		    } else if (shownScore >= 10000) {
			scoreText = "" + shownScore;
		    }
		    // score output
		    int x = 46; // 46 - position on screen
		    int y = 4; // 4 - position on screen
		    // Draws from the last character leftwards, starting at x 46 and moving 7 px per digit.
		    for (int s = 4; s >= 0; s--) { // from right to left
			char ch = scoreText.charAt(s);
			int n = 9;
			for (; n >= 0; n--) {
			    if (ch == digits[n]) {
				graphics.drawImage(digitImages[n], x, y,
					anchorFlags);
				x -= 7;
			    }
			}
		    }
		    // remaining crystals
		    String rem = "" + remainingCrystals;
		    // The remaining count has no padding and is drawn right-aligned, with its last digit
		    // at x 78.
		    x = 78;
		    for (int d = rem.length() - 1; d >= 0; d--) {
			char ch = rem.charAt(d);
			for (int n = 9; n >= 0; n--) {
			    if (ch == digits[n]) {
				graphics.drawImage(digitImages[n], x, y,
					anchorFlags);
				x -= 7;
			    }
			}
		    }
		    // Level number at x 104; only levels 1 to 5 have a case.
		    switch (level) {
			case 1:
			    graphics.drawImage(digitImages[1], 104, 4,
				    anchorFlags);
			    break;
			case 2:
			    graphics.drawImage(digitImages[2], 104, 4,
				    anchorFlags);
			    break;
			case 3:
			    graphics.drawImage(digitImages[3], 104, 4,
				    anchorFlags);
			    break;
			case 4:
			    graphics.drawImage(digitImages[4], 104, 4,
				    anchorFlags);
			    break;
			case 5:
			    graphics.drawImage(digitImages[5], 104, 4,
				    anchorFlags);
			    break;
		    }
		    // Drawn after the crystals, so it stays on top of them.
		    graphics.drawImage(gameImages[1], 17, 76, anchorFlags);
		}
		// While the tiles clear, only the background and this image are drawn; the flag drops once
		// drawSplash has finished.
		if (transitioning) {
		    graphics.drawImage(gameImages[0], 0, 0, anchorFlags); // bg
		    graphics.drawImage(gameImages[1], 17, 76, anchorFlags);
		    if (!transitionActive) {
			transitioning = false;
		    }
		}
		if (transitionActive) {
		    drawSplash(graphics);
		}
		break;
	    case 1:
		switch (screen) {
		    case 0:
			int x = 0;
			int y = 0;
			int c = 0;
			String sen = "";
			char sl = ' ';
			// main menu
			if (!transitionActive && !transitioning) {
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			    if (onSoundPrompt) {
				sen = "enable sound";
				c = 0;
				x = 28;
				// Text drawing, repeated on every screen: each character is looked up in alphabet,
				// its index selects fontImages, and the pen moves 6 px. A space moves the pen
				// without drawing, and characters missing from alphabet are skipped without moving
				// it.
				for (; c < sen.length(); c++) {
				    sl = sen.charAt(c);
				    for (int i = 0; i < alphabet.length; i++) {
					if (sl == alphabet[i]) {
					    if (sl != ' ') {
						graphics.drawImage(fontImages[i], x, 60,
							anchorFlags);
					    }
					    x += 6;
					}
				    }
				}
				sen = "yes*";
				c = 0;
				x = 2;
				for (; c < sen.length(); c++) {
				    sl = sen.charAt(c);
				    for (int i = 0; i < alphabet.length; i++) {
					if (sl == alphabet[i]) {
					    if (sl != ' ') {
						graphics.drawImage(fontImages[i], x, 118,
							anchorFlags);
					    }
					    x += 6;
					}
				    }
				}
				sen = "no#";
				c = 0;
				x = 107;
				for (; c < sen.length(); c++) {
				    sl = sen.charAt(c);
				    for (int i = 0; i < alphabet.length; i++) {
					if (sl == alphabet[i]) {
					    if (sl != ' ') {
						graphics.drawImage(fontImages[i], x, 118,
							anchorFlags);
					    }
					    x += 6;
					}
				    }
				}
			    } else {
				x = 46; // 46 - text position on screen
				y = 22; // 22 - text position on screen
				// Rows start at y 22 and step 12 px, matching cursorY for each menuIndex.
				String[] options = {
				    "new game", "continue", "options", "scores",
				    "controls", "help", "about"
				};
				for (int i = 0; i < options.length; i++) {
				    c = 0;
				    for (; c < options[i].length();
					    c++) {
					char ch = options[i].charAt(c);
					for (int n = 0; n < alphabet.length;
						n++) {
					    if (ch == alphabet[n]) { // match letter
						if (ch != ' ') {
						    graphics.drawImage(fontImages[n],
							    x, y, anchorFlags);
						}
						x += 6; // 6px between letters
					    }
					}
				    }
				    y += 12; // 12px between lines
				    x = 46;
				}
				// Covers "continue" on its row, y 34, when there is no saved game.
				if (!hasSavedGame) {
				    graphics.drawImage(uiImages[3], 46, 34, anchorFlags);
				}
				graphics.drawImage(uiImages[0], 32, cursorY, anchorFlags);
				sen = "select*";
				c = 0;
				x = 2;
				for (; c < sen.length(); c++) {
				    sl = sen.charAt(c);
				    for (int i = 0; i < alphabet.length; i++) {
					if (sl == alphabet[i]) {
					    if (sl != ' ') {
						graphics.drawImage(fontImages[i], x, 118,
							anchorFlags);
					    }
					    x += 6;
					}
				    }
				}
				sen = "quit#";
				c = 0;
				x = 95;
				for (; c < sen.length(); c++) {
				    sl = sen.charAt(c);
				    for (int i = 0; i < alphabet.length; i++) {
					if (sl == alphabet[i]) {
					    if (sl != ' ') {
						graphics.drawImage(fontImages[i], x, 118,
							anchorFlags);
					    }
					    x += 6;
					}
				    }
				}
				// start menu music
				if (musicOn && startMusic && menuReady) {
				    // Music starts only here, on the main menu's second content frame at the
				    // earliest; a released player is created again first.
				    startMusic = false;
				    try {
					if (music == null) {
					    loadMusic();
					}
					music.start();
				    } catch (Exception e) {
				    }
				}
			    }
			    // Marks the first content frame as drawn; frames spent in the transition leave it
			    // unchanged.
			    menuReady = true;
			}
			if (transitioning) {
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			    if (!transitionActive) {
				transitioning = false;
			    }
			}
			if (transitionActive) {
			    drawSplash(graphics);
			}
			break;

		    // Options screen: labels at y 46, 58 and 70, each with an on or off image at x 80, and
		    // the cursor at optionsCursorY.
		    case 1:
			// settings
			graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			x = 46; // 46 - position on screen
			y = 46; // 46 - position on screen
			String opt[] = {
			    "music", "sound", "vibra"
			};
			for (int i = 0; i < opt.length; i++) {
			    c = 0;
			    for (; c < opt[i].length();
				    c++) {
				char ch = opt[i].charAt(c);
				for (int n = 0; n < alphabet.length;
					n++) {
				    if (ch == alphabet[n]) { // match letter
					if (ch != ' ') {
					    graphics.drawImage(fontImages[n],
						    x, y, anchorFlags);
					}
					x += 6; // 6px between letters
				    }
				}
			    }
			    y += 12; // 12px between lines
			    x = 46;
			}
			if (musicOn) {
			    graphics.drawImage(uiImages[1], 80, 46, anchorFlags);
			} else {
			    graphics.drawImage(uiImages[2], 80, 46, anchorFlags);
			}
			if (soundEffectsOn) {
			    graphics.drawImage(uiImages[1], 80, 58, anchorFlags);
			} else {
			    graphics.drawImage(uiImages[2], 80, 58, anchorFlags);
			}
			if (vibrateOn) {
			    graphics.drawImage(uiImages[1], 80, 70, anchorFlags);
			} else {
			    graphics.drawImage(uiImages[2], 80, 70, anchorFlags);
			}
			// cursor
			graphics.drawImage(uiImages[0], 32, optionsCursorY, anchorFlags);
			// buttons
			sen = "select*";
			c = 0;
			x = 2;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, 118,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			sen = "back#";
			c = 0;
			x = 95;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, 118,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			break;

		    case 2:
			// controls
			graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			// Labels start at x 30 on the first line and at x 45 on the rest; a second pass then
			// draws the key digits at x 30 on the same rows.
			x = 30; // 30 - position on screen
			y = 37;
			String ctrl[] = {
			    "joystick or:", "- right", "- left", "- drop", "- menu"
			};
			for (int i = 0; i < ctrl.length; i++) {
			    c = 0;
			    for (; c < ctrl[i].length();
				    c++) {
				char ch = ctrl[i].charAt(c);
				for (int n = 0; n < alphabet.length;
					n++) {
				    if (ch == alphabet[n]) { // match letter
					if (ch != ' ') {
					    graphics.drawImage(fontImages[n],
						    x, y, anchorFlags);
					}
					x += 6; // 6px between letters
				    }
				}
			    }
			    y += 12; // 12px between lines
			    x = 45;
			}
			// The leading space matches no digit, so the first row gets no key.
			String keys[] = {
			    " ", "6", "4", "8", "0"
			};
			x = 30; // 30 - position on screen
			y = 37;
			for (int k = 0; k < keys.length; k++) {
			    c = 0;
			    for (; c < keys[k].length(); c++) {
				char chr = keys[k].charAt(c);
				for (int n = 0; n < digits.length; n++) {
				    if (chr == digits[n]) {
					if (chr != ' ') {
					    graphics.drawImage(digitImages[n], x, y,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    y += 12; // 12px between lines
			    x = 30;
			}
			// buttons
			sen = "back#";
			c = 0;
			x = 95;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, 118,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			break;

		    case 3:
			// help
			graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			// Six help lines from y 24, one every 12 px.
			x = 27; // 27 - position on screen
			y = 24;
			String helpLines[] = {
			    "try to get", "great score.", "clear screen.",
			    "place similar", "crystals",
			    "together."
			};
			for (int i = 0; i < helpLines.length; i++) {
			    c = 0;
			    for (; c < helpLines[i].length();
				    c++) {
				char ch = helpLines[i].charAt(c);
				for (int n = 0; n < alphabet.length;
					n++) {
				    if (ch == alphabet[n]) { // match letter
					if (ch != ' ') {
					    graphics.drawImage(fontImages[n],
						    x, y, anchorFlags);
					}
					x += 6; // 6px between letters
				    }
				}
			    }
			    y += 12; // 12px between lines
			    x = 27;
			}
			// buttons
			sen = "back#";
			c = 0;
			x = 95;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, 118,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			break;

		    case 4:
			// credits
			graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			// Text lines run from y 29 in 12 px steps. Digits inside the strings have no font
			// image, so digit images are placed afterwards at fixed points: y 41 is the second row
			// and y 89 the sixth (29 + 5 × 12).
			x = 20; // 20 - position on screen
			y = 29;
			String creditLines[] = {
			    "magic crystals", "version 1.1", "j.doe",
			    "m.roe", "k.poe",
			    "example co."
			};
			for (int i = 0; i < creditLines.length; i++) {
			    c = 0;
			    for (; c < creditLines[i].length();
				    c++) {
				char ch = creditLines[i].charAt(c);
				for (int n = 0; n < alphabet.length;
					n++) {
				    if (ch == alphabet[n]) { // match letter
					if (ch != ' ') {
					    graphics.drawImage(fontImages[n],
						    x, y, anchorFlags);
					}
					x += 6; // 6px between letters
				    }
				}
			    }
			    y += 12; // 12px between lines
			    x = 20;
			}
			// 2005
			graphics.drawImage(digitImages[2], 82, 89, anchorFlags);
			graphics.drawImage(digitImages[0], 89, 89, anchorFlags);
			graphics.drawImage(digitImages[0], 96, 89, anchorFlags);
			graphics.drawImage(digitImages[5], 103, 89, anchorFlags);
			// v1.1
			graphics.drawImage(digitImages[1], 63, 41, anchorFlags);
			graphics.drawImage(digitImages[1], 73, 41, anchorFlags);
			// buttons
			sen = "back#";
			c = 0;
			x = 95;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, 118,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			break;
		    // The level intro is drawn once per visit; later frames draw nothing while introTimer
		    // counts.
		    case 5:
			// new level screen
			if (!levelIntroShown) {
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			    sen = "level";
			    x = 46;
			    y = 60;
			    c = 0;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, y,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    // Digit beside "level"; levels above 5 get none.
			    switch (level) {
				case 1:
				    graphics.drawImage(digitImages[1], 82, 60,
					    anchorFlags);
				    break;
				case 2:
				    graphics.drawImage(digitImages[2], 82, 60,
					    anchorFlags);
				    break;
				case 3:
				    graphics.drawImage(digitImages[3], 82, 60,
					    anchorFlags);
				    break;
				case 4:
				    graphics.drawImage(digitImages[4], 82, 60,
					    anchorFlags);
				    break;
				case 5:
				    graphics.drawImage(digitImages[5], 82, 60,
					    anchorFlags);
				    break;
			    }
			    introTimer = 0;
			    levelIntroShown = true;
			}
			// When introTimer reaches 20, about a second at the 50 ms frame delay, a new game
			// calls startLevel and a paused one goes straight back to the playfield. Either way,
			// the playfield appears through a transition.
			if (introTimer == 20) {
			    if (!gamePaused) {
				startLevel();
			    } else {
				// Screen 0 with the "continue" cursor is set now, so the menu is ready when play
				// is left again.
				mode = 0;
				screen = 0;
				cursorY = 34;
				menuIndex = 1;
			    }
			    transitionActive = true;
			}
			introTimer++;
			break;

		    case 7: // game splash
			// One logo piece per frame at 200 ms: frame 0 fills the background and draws the first
			// image, frames 1 to 12 add the rest, and frames without a case draw nothing.
			switch (introTimer) {
			    case 0:
				graphics.setColor(0x6ca6d1);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight);
				graphics.drawImage(logoImages[0], 11, 41, anchorFlags);
				break;
			    case 1:
				graphics.drawImage(logoImages[4], 11, 89, anchorFlags);
				break;
			    case 2:
				graphics.drawImage(logoImages[5], 19, 90, anchorFlags);
				break;
			    case 3:
				graphics.drawImage(logoImages[7], 30, 89, anchorFlags);
				break;
			    case 4:
				graphics.drawImage(logoImages[3], 40, 90, anchorFlags);
				break;
			    case 5:
				graphics.drawImage(logoImages[6], 51, 90, anchorFlags);
				break;
			    case 6:
				graphics.drawImage(logoImages[1], 62, 90, anchorFlags);
				break;
			    case 7:
				graphics.drawImage(logoImages[2], 73, 90, anchorFlags);
				break;
			    case 8:
				graphics.drawImage(logoImages[7], 84, 89, anchorFlags);
				break;
			    case 9:
				graphics.drawImage(logoImages[4], 94, 89, anchorFlags);
				break;
			    case 10:
				graphics.drawImage(logoImages[8], 102, 90, anchorFlags);
				break;
			    case 11:
				graphics.drawImage(logoImages[3], 113, 90, anchorFlags);
				break;
			    case 12:
				graphics.drawImage(logoImages[9], 41, 71, anchorFlags);
				break;

			    case 14:
				// Frame 14 draws the splash background and reads the stored scores and state.
				try { // splash screen background
				    uiImages[5] = Image.createImage("/s.aga");
				    graphics.drawImage(uiImages[5], 0, 0, anchorFlags);
				} catch (Exception e) {
				}
				loadHighScores();
				loadSavedState();
				break;
			    // Frame 18 releases the logo, loads the menu background, speeds frames up to 50 ms
			    // and opens the main menu, which appears through the transition armed at
			    // construction.
			    case 18: // start
				releaseLogoImages();
				try { // menu background
				    uiImages[5] = Image.createImage("/mbg.aga");
				} catch (Exception e) {
				}
				frameDelay = 50;
				screen = 0; // main menu
				break;
			}
			introTimer++;
			break;
		    // The game-over screen clears the paused and saved-game flags each frame, so
		    // "continue" is disabled after a loss.
		    case 8:
			// over
			if (!transitionActive && !transitioning) {
			    gamePaused = false;
			    hasSavedGame = false;
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // bg
			    sen = "game over";
			    c = 0;
			    x = 38;
			    y = 60;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, y,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    sen = "next#";
			    c = 0;
			    x = 95;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, 118,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			}
			if (transitioning) {
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			    if (!transitionActive) {
				transitioning = false;
			    }
			}
			if (transitionActive) {
			    drawSplash(graphics);
			}
			break;
		    // The completed screen shows scoreText as the playfield last built it.
		    case 9:
			// completed
			if (!transitionActive && !transitioning) {
			    gamePaused = false;
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // bg
			    sen = "completed";
			    c = 0;
			    x = 37;
			    y = 50;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, y,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    sen = "your score:";
			    c = 0;
			    x = 31;
			    y = 62;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, y,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    x = 73;
			    y = 76;
			    for (int l = 4; l >= 0; l--) {
				char ch = scoreText.charAt(l);
				int n = 9;
				for (; n >= 0; n--) {
				    if (ch == digits[n]) {
					graphics.drawImage(digitImages[n], x, y,
						anchorFlags);
					x -= 7;
				    }
				}
			    }
			    sen = "play#";
			    c = 0;
			    x = 95;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, 118,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    // start sfx
			    if (soundEffectsOn && !sfxStarted && menuReady) {
				// The completion sound starts once per level, on the second content frame at the
				// earliest; startLevel rearms it.
				sfxStarted = true;
				try {
				    sfxPlayer.start();
				} catch (Exception e) {
				}
			    }
			    menuReady = true;
			}
			if (transitioning) {
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			    if (!transitionActive) {
				transitioning = false;
			    }
			}
			if (transitionActive) {
			    drawSplash(graphics);
			}
			break;
		    // The ending also clears the saved game, since there is no later level to continue.
		    case 10:
			// ending
			if (!transitionActive && !transitioning) {
			    gamePaused = false;
			    hasSavedGame = false;
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			    sen = "congratulation";
			    c = 0;
			    x = 20;
			    y = 38;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, y,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    sen = "you win";
			    c = 0;
			    x = 43;
			    y = 50;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, y,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    sen = "your score:";
			    c = 0;
			    x = 31;
			    y = 62;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, y,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    x = 73;
			    y = 76;
			    for (int l = 4; l >= 0; l--) {
				char ch = scoreText.charAt(l);
				int n = 9;
				for (; n >= 0; n--) {
				    if (ch == digits[n]) {
					graphics.drawImage(digitImages[n], x, y,
						anchorFlags);
					x -= 7;
				    }
				}
			    }
			    sen = "next#";
			    c = 0;
			    x = 95;
			    for (; c < sen.length(); c++) {
				sl = sen.charAt(c);
				for (int i = 0; i < alphabet.length; i++) {
				    if (sl == alphabet[i]) {
					if (sl != ' ') {
					    graphics.drawImage(fontImages[i], x, 118,
						    anchorFlags);
					}
					x += 6;
				    }
				}
			    }
			    // start sfx
			    if (soundEffectsOn && !sfxStarted && menuReady) {
				sfxStarted = true;
				try {
				    sfxPlayer.start();
				} catch (Exception e) {
				}
			    }
			    menuReady = true;
			}
			if (transitioning) {
			    graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			    if (!transitionActive) {
				transitioning = false;
			    }
			}
			if (transitionActive) {
			    drawSplash(graphics);
			}
			break;
		    // High scores: names start at x 18, and scores are right-aligned ending at x 104 with
		    // 6 px per digit, one row every 12 px from y 28. scoreText is reused here; the
		    // playfield rebuilds it before drawing.
		    case 11:
			// high scores
			graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			sen = "best scores:";
			c = 0;
			x = 31;
			y = 12;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, y,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			x = 18;
			y = 28;
			for (int hp = 0; hp < highNames.length; hp++) {
			    c = 0;
			    for (; c < highNames[hp].length(); c++) {
				char ch = highNames[hp].charAt(c);
				for (int n = 0; n < alphabet.length;
					n++) {
				    if (ch == alphabet[n]) { // match letter
					if (ch != ' ') {
					    graphics.drawImage(fontImages[n], x,
						    y,
						    anchorFlags);
					}
					x += 6; // 6px between letters
				    }
				}
			    }
			    y += 12; // 12px between lines
			    x = 18;
			}
			// score
			x = 104; // rightmost digit position on screen
			y = 28; // 28 - position on screen
			for (int i = 0; i < highScores.length; i++) {
			    if (highScores[i] < 10) {
				scoreText =
					"0000" + highScores[i];
			    } else if (highScores[i] < 100
				    && highScores[i] > 9) {
				scoreText =
					"000" + highScores[i];
			    } else if (highScores[i] >= 100
				    && highScores[i] < 1000) {
				scoreText =
					"00" + highScores[i];
			    } else if (highScores[i] >= 1000
				    && highScores[i] < 10000) {
				scoreText =
					"0" + highScores[i];
			    } else if (highScores[i] >= 10000) {
				scoreText =
					"" + highScores[i];
			    }
			    for (int s = 4; s >= 0; s--) {
				char ch = scoreText.charAt(s);
				for (int n = 9; n
					>= 0; n--) {
				    if (ch == digits[n]) {
					graphics.drawImage(digitImages[n], x, y,
						anchorFlags);
					x -= 6;
				    }
				}
			    }
			    y += 12; // 12px between lines
			    x = 104;
			}
			// buttons
			sen = "menu#";
			c = 0;
			x = 95;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, 118,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			break;
		    // The arrow image sits at nameX,nameY above the edited letter; only the first five
		    // characters of playerName are drawn, starting at x 48.
		    case 12:
			// name entry
			graphics.drawImage(uiImages[5], 0, 0, anchorFlags); // mbg
			sen = "enter name";
			c = 0;
			x = 34;
			y = 52;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, y,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			graphics.drawImage(uiImages[4], nameX, nameY, anchorFlags); // arrow
			c = 0;
			x = 48;
			y = 75;
			for (; c < 5; c++) {
			    sl = playerName.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, y,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			sen = "ok#";
			c = 0;
			x = 107;
			for (; c < sen.length(); c++) {
			    sl = sen.charAt(c);
			    for (int i = 0; i < alphabet.length; i++) {
				if (sl == alphabet[i]) {
				    if (sl != ' ') {
					graphics.drawImage(fontImages[i], x, 118,
						anchorFlags);
				    }
				    x += 6;
				}
			    }
			}
			break;
		}
		break;
	}
    }
    /**
     * Starts over the first letter at x 48, the x where the name is drawn; nameY places the arrow
     * above the name row at y 75.
     */
    private int nameX = 48; // arrow position
    private int nameY = 68;

    /**
     * Restarts the music when it reaches its end, so it loops while musicOn is true.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
	// loop music
	if (musicOn && event == PlayerListener.END_OF_MEDIA) {
	    try {
		player.start();
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Prepares a fresh level: resets flags, picks settings by level, empties the slots, loads the
     * layout, turns layout cells into crystals and switches to the playfield. For example, level 3
     * drops on its own after 20 frames, starts blinking at 10, and needs 200 drops.
     */
    private void startLevel() {
	// reset flags
	crystalFree = true;
	vibrate = false;
	dropRequested = false;
	gameOver = false;
	levelComplete = false;
	clearAll = false;
	chainPending = false;
	sfxStarted = false;
	canSpawn = true;
	levelGoalReached = false;
	flashActive = false;
	filledCount = 0;
	scoreDelta = 0;
	// settings for current level
	switch (level) {
	    case 1:
		levelPath = "/l_1.aga";
		dropDelay = 35;
		matchDelay = 10;
		remainingCrystals = 50;
		break;
	    case 2:
		levelPath = "/l_2.aga";
		dropDelay = 25;
		matchDelay = 10;
		remainingCrystals = 100;
		break;
	    case 3:
		levelPath = "/l_3.aga";
		dropDelay = 20;
		matchDelay = 10;
		remainingCrystals = 200;
		break;
	    case 4:
		levelPath = "/l_4.aga";
		dropDelay = 15;
		matchDelay = 5;
		remainingCrystals = 300;
		break;
	    case 5:
		levelPath = "/l_5.aga";
		dropDelay = 10;
		matchDelay = 4;
		remainingCrystals = 500;
		break;
	}
	// clear crystals
	for (int i = 59; i >= 0; i--) {
	    // Only these per-slot flags are reset; position, type and state are rewritten when a slot
	    // is reused.
	    crystalActive[i] = false;
	    crystalMark[i] = false;
	    levelClearFlag[i] = false;
	    landed[i] = false;

	    animStep[i] = 0;
	    matchCount[i] = 0;
	    flashing[i] = false;
	}
	// load level
	try {
	    int b;
	    byte[] bytes;
	    InputStream input = this.getClass().getResourceAsStream(levelPath);
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    while ((b = input.read()) != -1) {
		output.write(b);
	    }
	    input.close();
	    bytes = output.toByteArray();
	    // The layout resource holds one byte per cell, 8 per row, row after row; a 72-byte
	    // resource gives 9 rows of 8.
	    int amount = bytes.length / 8;
	    board = new int[amount][8];
	    int j = 0;
	    for (int row = 0; row < amount; row++) {
		for (int col = 0; col < 8; col++) {
		    board[row][col] = bytes[j];
		    j++;
		}
	    }
	    // If reading fails, the previous board stays in place.
	    System.gc();
	} catch (Exception e) {
	}
	crystalCount = 0;
	// Scans rows 8 to 0 and columns 7 to 0, so slot numbers start at the bottom right; each cell
	// value above 1 becomes a crystal of that type.
	for (int row = 8; row >= 0; row--) {
	    for (int col = 7; col >= 0; col--) {
		if (board[row][col] > 1) {
		    crystalType[crystalCount] = board[row][col];
		    columns[crystalCount] = col;
		    rows[crystalCount] = row;
		    // For example, column 4 and row 8 give x 65 and y 113.
		    crystalScreenX[crystalCount] =
			    col * cellSize + 17; // 17 - offset
		    crystalScreenY[crystalCount] =
			    row * cellSize + 17;
		    crystalActive[crystalCount] = true;
		    fallOffset[crystalCount] = 0;
		    // Layout crystals start in the check state, so in their first frames they either
		    // dissolve on a match or fall into place.
		    crystalState[crystalCount] = 5;
		    crystalCount++;
		}
	    }
	}
	// set level
	canSpawn = true; // allow the first spawn
	mode = 0; // set game mode
	// Positions the menu for the next time play is left: screen 0 with "continue" selected.
	screen = 0; // initialize main menu screen
	cursorY = 34; // reset cursor position
	menuIndex = 1; // reset menu selection
    }

    /**
     * Reads the table: record id i fills row i - 1, each record holding an int score and a UTF
     * name, all through one 500-byte buffer. Row 0 then sets bestScore and the editable name. With
     * no records, the defaults stay and bestScore stays 0.
     */
    private void loadHighScores() {
	int recordCount = 0;
	try { // open rs
	    scoreStore =
		    RecordStore.openRecordStore(scoreStoreName, true);
	} catch (Exception e) {
	} // ignore
	try {
	    recordCount =
		    scoreStore.getNumRecords();
	} catch (Exception e) {
	} // ignore
	if (recordCount != 0) {
	    try {
		// records (500 byte buffer)
		byte[] data = new byte[500];
		// The stream wraps the buffer once; getRecord refills the same array, and reset rewinds
		// the stream to offset 0 for the next record.
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream dataInput = new DataInputStream(bytes);
		for (int i = 1; i <= scoreStore.getNumRecords();
			i++) {
		    // load byte[] tempdata
		    scoreStore.getRecord(i, data, 0);
		    // read values
		    highScores[i - 1] = dataInput.readInt();
		    highNames[i - 1] = dataInput.readUTF();
		    // reset
		    bytes.reset();
		}
		// clear streams
		bytes.close();
		dataInput.close();
	    } catch (Exception e) {
	    } // ignore
	    try { // close rs
		scoreStore.closeRecordStore();
	    } catch (Exception e) {
	    } // ignore
	    bestScore = highScores[0];
	    playerName = highNames[0];
	    nameChars = playerName.toCharArray(); // convert player name for editing
	    int nm = 0;
	    int a = 0;
	    // Maps the first five name characters to alphabet indices; a character missing from the
	    // alphabet keeps its previous index.
	    for (; nm < 5; nm++) { // map chars to alphabet indices
		char letter = nameChars[nm];
		for (a = 0; a < alphabet.length; a++) {
		    if (letter == alphabet[a]) {
			nameIndices[nm] = a;
		    }
		}
	    }
	}
    }

    /**
     * Reads record id i into stateValues[i - 1] and the matching setting: 1 music, 2 sound
     * effects, 3 vibration. A stored level above 1 then counts as a saved game and puts the menu
     * cursor on "continue".
     */
    private void loadSavedState() {
	int recordCount = 0;
	try { // open rs
	    stateStore =
		    RecordStore.openRecordStore(stateStoreName, true);
	} catch (Exception e) {
	} // ignore
	try {
	    recordCount =
		    stateStore.getNumRecords();
	} catch (Exception e) {
	} // ignore
	if (recordCount != 0) {
	    try {
		// records (500 byte buffer)
		byte[] data = new byte[500];
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream dataInput = new DataInputStream(bytes);
		for (int i = 1; i <= stateStore.getNumRecords();
			i++) {
		    // load byte[] tempdata
		    stateStore.getRecord(i, data, 0);
		    // read values
		    stateValues[i - 1] = dataInput.readInt();
		    boolean readBool = dataInput.readBoolean();
		    switch (i) {
			case 1: // music
			    if (readBool) {
				musicOn = true;
			    } else {
				musicOn = false;
			    }
			    break;
			case 2: // sound
			    if (readBool) {
				soundEffectsOn = true;
			    } else {
				soundEffectsOn = false;
			    }
			    break;
			case 3: // vibra
			    if (readBool) {
				vibrateOn = true;
			    } else {
				vibrateOn = false;
			    }
			    break;
		    }
		    // reset
		    bytes.reset();
		}
		// clear streams
		bytes.close();
		dataInput.close();
	    } catch (Exception e) {
	    } // ignore
	    try { // close rs
		stateStore.closeRecordStore();
	    } catch (Exception e) {
	    } // ignore
	}
	// set saved game
	if (stateValues[0] > 1) {
	    // Level 1 counts as no saved game, so a state stored at the start of a game does not
	    // enable "continue".
	    savedLevel = stateValues[0];
	    shownScore = stateValues[1];
	    score = stateValues[1];
	    hasSavedGame = true;
	    cursorY = 34; // show continue
	    menuIndex = 1; // select continue
	} else {
	    hasSavedGame = false;
	    cursorY = 22; // hide continue
	    menuIndex = 0; // select new
	}
    }

    /**
     * Frame loop: requests a full-canvas repaint, then sleeps frameDelay ms; exceptions are
     * swallowed, so the loop continues while running is true.
     */
    public final void run() {
	while (running) { // refreshable
	    try {
		this.repaint(0, 0, canvasWidth, canvasHeight);
		Thread.sleep(frameDelay);
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Advances one crystal by one state step, then draws it with its current sprite and pixels.
     * Game over or a cleared level overrides the state first, so each crystal drawn afterwards
     * joins that animation. Crystals in states 1 and 2 are not written to board; the cell is
     * written when the crystal stops.
     */
    private synchronized void drawCrystal(Graphics graphics, int i) {
	if (gameOver) {
	    crystalState[i] = 8; // game over animation
	}
	if (clearAll) {
	    crystalState[i] = 9; // complete level animation
	}
	switch (crystalState[i]) { // 0-based
	    // Rises 6 px per frame while the cell above is empty, clearing its own cell at each step
	    // and writing its type when a full cell is crossed; row 5 to row 4 takes 2 frames.
	    case 0: // rise in the spawn column
		// check the cell above, stop if occupied
		if (rows[i] > 0
			&& board[rows[i] - 1][columns[i]] == 0) {
		    board[rows[i]][columns[i]] = 0; // clear
		    crystalScreenY[i] -= fallStep; // rise speed
		    fallOffset[i] += fallStep;
		    if (fallOffset[i] == cellSize) {
			fallOffset[i] = 0;
			rows[i]--;
			board[rows[i]][columns[i]] = crystalType[i];
		    }
		}// top reached
		// Only the crystal that takes canSpawn leaves the queue; the rest wait below it in column
		// 0.
		if (rows[i] == 0 && canSpawn) {
		    crystalState[i] = 1; // change to slide
		    canSpawn = false; // disable for current crystal
		}
		break;
	    case 1: // slide state
		// Discards any drop key pressed during the slide.
		dropRequested = false;
		// Moves one column per frame from column 0 to 4, so the slide lasts 4 frames; then it
		// hands control to the player with the countdown at dropDelay.
		if (columns[i] < 4) {
		    board[rows[i]][columns[i]] = 0; // clear
		    crystalScreenX[i] += cellSize; // shift by 1
		    columns[i]++; // set column
		}
		if (columns[i] == 4) {
		    crystalState[i] = 2; // change to control
		    stateTimer[i] = dropDelay;
		}
		break;
	    case 2: // free control
		// Player moves stay within columns 1 to 7, leaving column 0 to the rising queue; each key
		// press moves one column.
		if (moveRight && columns[i] < 7) { // right bound
		    crystalScreenX[i] += cellSize;
		    columns[i]++;
		    moveRight = false;
		}
		if (moveLeft && columns[i] > 1) { // left bound
		    crystalScreenX[i] -= cellSize;
		    columns[i]--;
		    moveLeft = false;
		}
		if (stateTimer[i] > 0) {
		    stateTimer[i]--;
		}
		// With level 1's values of 35 and 10, blinking starts 25 frames after control begins, and
		// the automatic drop comes 10 frames later.
		if (stateTimer[i] == matchDelay) {
		    crystalMark[i] = true;
		}
		if (stateTimer[i] == 0) {
		    dropRequested = true;
		}
		// Each frame flips between an even type and its odd highlight, so the crystal blinks at
		// half the frame rate.
		if (crystalMark[i]) {
		    // blink between normal and highlighted sprite
		    switch (crystalType[i]) {
			case 2:
			    crystalType[i] = 3;
			    break;
			case 3:
			    crystalType[i] = 2;
			    break;
			case 4:
			    crystalType[i] = 5;
			    break;
			case 5:
			    crystalType[i] = 4;
			    break;
			case 6:
			    crystalType[i] = 7;
			    break;
			case 7:
			    crystalType[i] = 6;
			    break;
			case 8:
			    crystalType[i] = 9;
			    break;
			case 9:
			    crystalType[i] = 8;
			    break;
			case 10:
			    crystalType[i] = 11;
			    break;
			case 11:
			    crystalType[i] = 10;
			    break;
			case 12:
			    crystalType[i] = 13;
			    break;
			case 13:
			    crystalType[i] = 12;
			    break;
		    }
		}
		// A drop waits while crystalFree is false. It counts against remainingCrystals, and the
		// drop that reaches 0 flags this crystal as the last one.
		if (dropRequested && crystalFree) { // drop
		    crystalState[i] = 3;
		    remainingCrystals--;
		    if (remainingCrystals == 0) {
			levelClearFlag[i] = true;
		    }
		    stateTimer[i] = dropDelay;
		    crystalMark[i] = false;
		    // reset flags
		    moveRight = false;
		    moveLeft = false;
		    dropRequested = false;
		}
		break;
	    case 3: // dropped
		// Returns a highlighted sprite to its even type, so matching compares the plain type.
		switch (crystalType[i]) { // back to normal sprite
		    case 3:
			crystalType[i] = 2;
			break;
		    case 5:
			crystalType[i] = 4;
			break;
		    case 7:
			crystalType[i] = 6;
			break;
		    case 9:
			crystalType[i] = 8;
			break;
		    case 11:
			crystalType[i] = 10;
			break;
		    case 13:
			crystalType[i] = 12;
			break;
		}
		// spawn board marker
		if (board[rows[i] + 1][columns[i]] == 0) { // if below is not occupied
		    // An empty cell below starts the fall and re-enables spawning, unless this is the last
		    // crystal or the level goal is already reached.
		    if (!levelClearFlag[i]) {
			if (!levelGoalReached) {
			    canSpawn = true; // start spawn chain
			}
		    }
		    crystalState[i] = 4; // fall
		} else {
		    // A full column keeps the crystal in row 0, writes it there and checks it at once;
		    // chainPending lets the next finished fade restart spawning.
		    board[rows[i]][columns[i]] = crystalType[i]; // restore mark
		    crystalState[i] = 5; // yield to check
		    chainPending = true;
		}
		break;
	    case 4: // fall
		// Falls 6 px per frame while the cell below is empty and the crystal is above row 8; the
		// cell is written only when it stops, and then the crystal checks for matches.
		if (rows[i] < 8
			&& board[rows[i] + 1][columns[i]] == 0) { // below is not occupied
		    board[rows[i]][columns[i]] = 0; // clean current marker
		    crystalScreenY[i] += fallStep; // fall speed
		    fallOffset[i] += fallStep;
		    if (fallOffset[i] == cellSize) {
			fallOffset[i] = 0;
			rows[i]++;
		    }
		} else {
		    board[rows[i]][columns[i]] = crystalType[i]; // update marker
		    crystalState[i] = 5; // await check
		}
		break;
	    case 5: // check for matches
		// A line of three equal types through this cell, in any of the six positions, sets the
		// count to 3. Each equal orthogonal neighbour then adds 1, and each equal diagonal next to
		// such a neighbour adds 1 more. Two or more dissolves, so one equal crystal below plus one
		// below-right is enough.
		matchCount[i] = 0; // reset
		// two above
		if (rows[i] >= 2
			&& board[rows[i]][columns[i]] == crystalType[i]
			&& board[rows[i] - 1][columns[i]] == crystalType[i]
			&& board[rows[i] - 2][columns[i]] == crystalType[i]) {
		    matchCount[i] = 3;
		}
		// two below
		if (rows[i] <= 6
			&& board[rows[i]][columns[i]] == crystalType[i]
			&& board[rows[i] + 1][columns[i]] == crystalType[i]
			&& board[rows[i] + 2][columns[i]] == crystalType[i]) {
		    matchCount[i] = 3;
		}
		// center vertical
		if (rows[i] >= 1 && rows[i] <= 7
			&& board[rows[i] - 1][columns[i]] == crystalType[i]
			&& board[rows[i]][columns[i]] == crystalType[i]
			&& board[rows[i] + 1][columns[i]] == crystalType[i]) {
		    matchCount[i] = 3;
		}
		// two left
		if (columns[i] >= 3
			&& board[rows[i]][columns[i]] == crystalType[i]
			&& board[rows[i]][columns[i] - 1] == crystalType[i]
			&& board[rows[i]][columns[i] - 2] == crystalType[i]) {
		    matchCount[i] = 3;
		}
		// two right
		if (columns[i] <= 5
			&& board[rows[i]][columns[i]] == crystalType[i]
			&& board[rows[i]][columns[i] + 1] == crystalType[i]
			&& board[rows[i]][columns[i] + 2] == crystalType[i]) {
		    matchCount[i] = 3;
		}
		// center horizontal
		if (columns[i] >= 2 && columns[i] <= 6
			&& board[rows[i]][columns[i] - 1] == crystalType[i]
			&& board[rows[i]][columns[i]] == crystalType[i]
			&& board[rows[i]][columns[i] + 1] == crystalType[i]) {
		    matchCount[i] = 3;
		}
		// neighbors
		if (rows[i] >= 1
			&& board[rows[i] - 1][columns[i]] == crystalType[i]) {
		    // The column bounds in these checks keep column 0, the spawn queue, out of every
		    // comparison, as the straight-line checks above also do.
		    matchCount[i]++;
		    if (columns[i] <= 6
			    && board[rows[i] - 1][columns[i] + 1] == crystalType[i]) {
			matchCount[i]++;
		    }
		    if (columns[i] >= 2
			    && board[rows[i] - 1][columns[i] - 1] == crystalType[i]) {
			matchCount[i]++;
		    }
		}
		if (rows[i] <= 7
			&& board[rows[i] + 1][columns[i]] == crystalType[i]) {
		    matchCount[i]++;
		    if (columns[i] <= 6
			    && board[rows[i] + 1][columns[i] + 1] == crystalType[i]) {
			matchCount[i]++;
		    }
		    if (columns[i] >= 2
			    && board[rows[i] + 1][columns[i] - 1] == crystalType[i]) {
			matchCount[i]++;
		    }
		}
		if (columns[i] >= 2
			&& board[rows[i]][columns[i] - 1] == crystalType[i]) {
		    matchCount[i]++;
		    if (rows[i] <= 7
			    && board[rows[i] + 1][columns[i] - 1] == crystalType[i]) {
			matchCount[i]++;
		    }
		    if (rows[i] >= 1
			    && board[rows[i] - 1][columns[i] - 1] == crystalType[i]) {
			matchCount[i]++;
		    }
		}
		if (columns[i] <= 6
			&& board[rows[i]][columns[i] + 1] == crystalType[i]) {
		    matchCount[i]++;
		    if (rows[i] <= 7
			    && board[rows[i] + 1][columns[i] + 1] == crystalType[i]) {
			matchCount[i]++;
		    }
		    if (rows[i] >= 1
			    && board[rows[i] - 1][columns[i] + 1] == crystalType[i]) {
			matchCount[i]++;
		    }
		}
		// With no match, a crystal in row 0 ends the game. Any other crystal returns to falling,
		// so resting crystals alternate between fall and check each frame and pick up matches
		// formed later. The last crystal instead marks the level goal and stays.
		if (matchCount[i] >= 2) { // accumulated matches
		    crystalState[i] = 6;
		} else { // no match
		    // at the top row
		    if (rows[i] == 0) {
			gameOver = true; // -> gameover
		    }
		    else {
			// check for final crystal
			if (!levelClearFlag[i]) {
			    crystalState[i] = 4; // fall again
			} else {
			    levelGoalReached = true; // final crystal detected
			    levelClearFlag[i] = false;
			}
		    }
		    // checking for filled column
		    if (levelGoalReached) {
			// After the goal, a crystal counts as landed when the cell below is occupied or it
			// sits on row 8; otherwise it falls.
			if (rows[i] <= 7) { // else board bottom edge
			    if (board[rows[i] + 1][columns[i]] > 0) {
				landed[i] = true;
			    } else {
				landed[i] = false; // move down
				crystalState[i] = 4; // fall
			    }
			} else { // at the bottom of the board
			    landed[i] = true; // no fall
			}
		    }
		}
		break;
	    case 6: // dissolve
		// Points are level × 10 plus the crystal type, for example 38 for type 8 on level 3.
		// Score, popup and vibration are set here, and the crystal starts fading.
		crystalFree = false;
		crystalPoints[i] = level * 10 + crystalType[i];
		score += crystalPoints[i];
		crystalType[i] = 14;
		pointsX[i] = crystalScreenX[i];
		pointsY[i] = crystalScreenY[i];
		flashing[i] = true;
		flashActive = true;
		if (!vibrate) {
		    vibrate = true;
		}
		// fade
		crystalState[i] = 7;
		break;
	    case 7: // fade
		// Board cells hold 0 for empty, 1 for the spawn marker and 2 to 13 for crystals; 100 keeps
		// this cell occupied for falling crystals and unequal to every crystal type while it
		// fades.
		board[rows[i]][columns[i]] = 100; // 100- void
		pointsY[i]--;
		// Fade frames 14 to 19 advance one per frame; at 19 the cell is emptied and the slot
		// freed, so a fade takes 6 frames and the popup rises 6 px.
		switch (crystalType[i]) { // fade frames
		    case 14:
			crystalType[i] = 15;
			break;
		    case 15:
			crystalType[i] = 16;
			break;
		    case 16:
			crystalType[i] = 17;
			break;
		    case 17:
			crystalType[i] = 18;
			break;
		    case 18:
			crystalType[i] = 19;
			break;
		    case 19:
			// clear
			board[rows[i]][columns[i]] = 0;
			crystalActive[i] = false;
			flashing[i] = false;
			flashActive = false;
			// spawn reset
			if (chainPending) {
			    // After a blocked drop, this finishing fade restarts spawning, unless it is the
			    // last crystal or the goal is reached.
			    if (!levelClearFlag[i]) {
				if (!levelGoalReached) {
				    chainPending = false;
				    canSpawn = true;
				}
			    }
			}
			// set level clear
			if (levelClearFlag[i]) {
			    // A last crystal that dissolved reaches the level goal when its fade ends.
			    levelGoalReached = true;
			}
			crystalFree = true; // move on
			break;
		}
		break;
	    case 8: // game over animation
		// Steps through sprites 20 to 25, one per frame, then on step 6 opens the game-over screen
		// through a transition.
		switch (animStep[i]) {
		    case 0:
			crystalType[i] = 20;
			break;
		    case 1:
			crystalType[i] = 21;
			break;
		    case 2:
			crystalType[i] = 22;
			break;
		    case 3:
			crystalType[i] = 23;
			break;
		    case 4:
			crystalType[i] = 24;
			break;
		    case 5:
			crystalType[i] = 25;
			break;
		    case 6:
			mode = 1; // menu mode
			screen = 8; // game over
			transitionActive = true;
			break;
		}
		animStep[i]++;
		break;
	    case 9: // clear level animation
		// Flashes fade frames 14, 15 and 16 three times, then on step 9 sets levelComplete for
		// paint.
		switch (animStep[i]) {
		    case 0:
			crystalType[i] = 14;
			break;
		    case 1:
			crystalType[i] = 15;
			break;
		    case 2:
			crystalType[i] = 16;
			break;
		    case 3:
			crystalType[i] = 14;
			break;
		    case 4:
			crystalType[i] = 15;
			break;
		    case 5:
			crystalType[i] = 16;
			break;
		    case 6:
			crystalType[i] = 14;
			break;
		    case 7:
			crystalType[i] = 15;
			break;
		    case 8:
			crystalType[i] = 16;
			break;
		    case 9:
			levelComplete = true;
			break;
		}
		animStep[i]++;
		break;
	}
	// Drawn after the step, so the new sprite shows in this frame.
	graphics.drawImage(gameImages[crystalType[i]], crystalScreenX[i], crystalScreenY[i], anchorFlags);
    }

    /**
     * Puts the entered name with bestScore in row 0 and moves rows 0 to 5 down one place. It then
     * deletes the store and writes all seven rows again as records of one int and one UTF string
     * each. A new store gives them ids 1 to 7 in this order, which is the order loadHighScores
     * reads back.
     */
    private void saveHighScores() {
	try { // close rs
	    scoreStore.closeRecordStore();
	} catch (Exception e) {
	}
	// shift lower results
	savedNames[0] = highNames[0];
	savedNames[1] = highNames[1];
	savedNames[2] = highNames[2];
	savedNames[3] = highNames[3];
	savedNames[4] = highNames[4];
	savedNames[5] = highNames[5];
	savedScores[0] = highScores[0];
	savedScores[1] = highScores[1];
	savedScores[2] = highScores[2];
	savedScores[3] = highScores[3];
	savedScores[4] = highScores[4];
	savedScores[5] = highScores[5];
	// overwrite
	highNames[0] = playerName;
	highScores[0] = bestScore;
	// shift back with overwrite
	highNames[1] = savedNames[0];
	highNames[2] = savedNames[1];
	highNames[3] = savedNames[2];
	highNames[4] = savedNames[3];
	highNames[5] = savedNames[4];
	highNames[6] = savedNames[5];
	highScores[1] = savedScores[0];
	highScores[2] = savedScores[1];
	highScores[3] = savedScores[2];
	highScores[4] = savedScores[3];
	highScores[5] = savedScores[4];
	highScores[6] = savedScores[5];
	// reinit
	try {
	    // Deleting first means the store holds only the rows written below.
	    RecordStore.deleteRecordStore(scoreStoreName);
	} catch (Exception e) {
	}
	try { // open rs
	    scoreStore =
		    RecordStore.openRecordStore(scoreStoreName, true);
	} catch (Exception e) {
	}
	try {
	    // records
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);

	    for (int i = 0; i < highScores.length; i++) {
		dos.writeInt(highScores[i]); // save int
		dos.writeUTF(highNames[i]); // save string
		// The flush comes before toByteArray, so the record carries both fields; reset empties the
		// buffer, so each record holds a single row.
		dos.flush();
		byte[] record = bos.toByteArray();
		scoreStore.addRecord(record, 0, record.length);
		bos.reset();
	    }
	    bos.close();
	    dos.close();
	} catch (Exception e) {
	} // ignore
	try { // close rs
	    scoreStore.closeRecordStore();
	} catch (Exception e) {
	}
    }

    /**
     * Rewrites the state store from scratch as three records, record i holding stateValues[i] and
     * setting i (music, sound, vibration). stateValues holds the level at index 0 and the score at
     * index 1; index 2 is written as 0.
     */
    private void saveState() {
	try { // close rs
	    stateStore.closeRecordStore();
	} catch (Exception e) {
	}
	optionFlags[0] = musicOn; // music
	optionFlags[1] = soundEffectsOn; // sound
	optionFlags[2] = vibrateOn; // vibra
	stateValues[2] = 0; // slot 3 free
	// savedLevel follows every write, so later pause saves compare against what is stored.
	savedLevel = stateValues[0];
	// reinit
	try {
	    RecordStore.deleteRecordStore(stateStoreName);
	} catch (Exception e) {
	}
	try { // open rs
	    stateStore =
		    RecordStore.openRecordStore(stateStoreName, true);
	} catch (Exception e) {
	}
	try {
	    // records
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);

	    for (int i = 0; i < optionFlags.length; i++) {
		dos.writeInt(stateValues[i]); // save int
		dos.writeBoolean(optionFlags[i]); // save boolean
		dos.flush();
		byte[] record = bos.toByteArray();
		stateStore.addRecord(record, 0, record.length);
		bos.reset();
	    }
	    bos.close();
	    dos.close();
	} catch (Exception e) {
	} // ignore
	try { // close rs
	    stateStore.closeRecordStore();
	} catch (Exception e) {
	}
    }
}
