import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.engine.GameCanvas;
import app.game.engine.ResourceReader;
import app.game.engine.Sprite;
import app.game.engine.TextBox;

/**
 * Holds all game state in fields rather than separate objects, so handlers communicate by setting
 * `screen` and flags such as playing, pauseMenuShown and levelSolved that other handlers read on
 * later frames.
 */
public class GameScreen extends GameCanvas {

	/**
	 * These screen codes are dispatched by tick alongside the bit-valued codes 0, 4, 8, 16, 32,
	 * 128, 256, 1024, 2048, 16384, 32768 and 524288 assigned elsewhere in this class.
	 */
	public final int SCREEN_MORE_GAMES = 1555;
	public final int SCREEN_GO_URL = 1556;
	public final int SCREEN_CONNECT = 1557;

	/**
	 * When true, run leaves its frame loop at the next pass.
	 */
	boolean stopped;
	/**
	 * While true, run keeps looping but skips the sleep and repaint, so no tick happens.
	 */
	boolean paused;
	/**
	 * Read and set only by showMoreGames to choose between opening the URL and just recording the
	 * visit.
	 */
	boolean moreGamesSeen;
	Image menuImage;

	/**
	 * Selects which half of aboutLines drawAbout shows; only the values 1 and 2 are drawn.
	 */
	int aboutPage = 1;

	/**
	 * Twenty lines split in two: drawAbout draws indexes 0 to 9 on page 1 and 10 to 19 on page 2,
	 * each 20 pixels below the previous from y = 50.
	 */
	String[] aboutLines = {
			"代理发行商：海川",
			"数码娱乐",
			"工作室",
			"开发商：云帆",
			"版本：1.0",
			"客服电话：",
			"4000000000",
			"客服邮箱：",
			"service@",
			"publisher.example",
			"",
			"云帆为超能怪娃",
			"的软件著作权人",
			"云帆授权海川数码",
			"在中国大陆从事",
			"本游戏的商业运营",
			"海川数码同时负责",
			"处理本游戏运营的",
			"相关客户服务",
			"及技术支持"
	};

	/**
	 * Set from pause menu item 5; while true updatePlay draws only a yes/no prompt and skips the
	 * game update.
	 */
	boolean confirmingReturn;
	/**
	 * Set by hideNotify; tick then draws only a resume prompt until the 16416 key clears it.
	 */
	boolean hidden;
	/**
	 * Guards readPanelRects in loadGameSprites so the panel rectangles and viewBottom are computed
	 * only on the first load.
	 */
	private boolean panelRectsLoaded;
	/**
	 * Per-cell transform for rotating tiles; loadLevel stores -1 for every other tile, and
	 * drawTiles treats a negative value as "animate with tileFrames" instead of drawing a fixed
	 * rotated frame.
	 */
	private byte[][] tileTransform;
	// per cell: bits 1/2/4/8 are links to left/up/right/down, higher bits mark slopes, ladders and portals
	private int[][] tileFlags;
	// groups of 5 bytes: row, col, tile, y offset, x offset
	private byte[] liftedTiles;

	/**
	 * Link bits describe which sides of a cell are open for walking; combinations below are sums
	 * of these four.
	 */
	private static final int TILE_LEFT = 1;
	private static final int TILE_UP = 2;
	private static final int TILE_RIGHT = 4;
	private static final int TILE_DOWN = 8;
	/**
	 * UP plus DOWN, the exact flags of a plain vertical cell; searchPlayerPath and
	 * searchMonsterPath refuse such cells when the level has no boxes.
	 */
	private static final int TILE_VERTICAL = 10;
	/**
	 * LEFT plus RIGHT, used to strip the horizontal links from ladder and lift end cells in
	 * searchDoor.
	 */
	private static final int TILE_HORIZONTAL = 5;
	/**
	 * Compared by equality: rebuildTileFlags sets it as the whole flag value for portal tiles, and
	 * searchPlayerPath also stores it in enterDir to mark a node reached through a portal.
	 */
	private static final int TILE_PORTAL = 21;
	/**
	 * Slope bits sit above the link bits, so masking flags with 0xfff0 leaves only slope, lift and
	 * ladder bits.
	 */
	private static final int TILE_SLOPE_DOWN_LEFT = 32;
	private static final int TILE_SLOPE_DOWN_RIGHT = 64;
	private static final int TILE_SLOPE_UP_LEFT = 128;
	private static final int TILE_SLOPE_UP_RIGHT = 256;
	private static final int TILE_LIFT = 512;
	private static final int TILE_LEFT_UP = 3;
	private static final int TILE_LEFT_DOWN = 9;
	private static final int TILE_UP_RIGHT = 6;
	private static final int TILE_RIGHT_DOWN = 12;
	/**
	 * LADDER_TOP is 1024 + 7 (left, up, right) and LADDER_BOTTOM is 1024 + 13 (left, right, down);
	 * the LIFT variants add 512 to those.
	 */
	private static final int TILE_LADDER = 1024;
	private static final int TILE_LADDER_TOP = 1031;
	private static final int TILE_LADDER_BOTTOM = 1037;
	private static final int TILE_LIFT_TOP = 1543;
	private static final int TILE_LIFT_BOTTOM = 1549;
	/**
	 * Same bit layout as the direction codes taken by setWalkDirection and stored in Cell enterDir
	 * and leaveDir, where 3, 6, 9 and 12 are the four diagonals.
	 */
	private static final byte MOVE_LEFT = 1;
	private static final byte MOVE_UP = 2;
	private static final byte MOVE_UP_LEFT = 3;
	private static final byte MOVE_RIGHT = 4;
	private static final byte MOVE_LEFT_RIGHT = 5;
	private static final byte MOVE_UP_RIGHT = 6;
	private static final byte MOVE_LEFT_UP_RIGHT = 7;
	private static final byte MOVE_DOWN = 8;
	private static final byte MOVE_DOWN_LEFT = 9;
	private static final byte MOVE_UP_DOWN = 10;
	private static final byte MOVE_LEFT_UP_DOWN = 11;
	private static final byte MOVE_DOWN_RIGHT = 12;
	private static final byte MOVE_LEFT_RIGHT_DOWN = 13;
	private static final byte MOVE_UP_RIGHT_DOWN = 14;

	/**
	 * Tile ids filled in by findSpecialTiles from the tile sprite's type codes.
	 */
	private int monsterTile;
	private int boxTile;
	private int emptyTile;
	private int markerTile;
	private int doorTile;
	/**
	 * playerAction picks the animation through actionAnims; playerFacing picks the transform
	 * through facingTransforms, so the two can differ.
	 */
	private int playerAction;
	private int playerFacing;
	private int playerAnim;
	private int playerFrame;
	private int playerTransform;
	private int monsterAnim;
	/**
	 * Menu item 0 to 6 plus 7, an extra item reachable only from the rank item in updateMenu.
	 */
	private int menuIndex;
	/**
	 * Column and row of currentLevel on the level board, recomputed from config[26] levels per
	 * row.
	 */
	private int focusCol;
	private int focusRow;
	private final Random rng = new Random();
	/**
	 * Gates every playSound call; toggled from the start screen, the menu sound items and pause
	 * item 4.
	 */
	private boolean musicOn = false;
	private Sprite playerSprite;
	private Sprite boxSprite;
	private Sprite monsterSprite;
	private Sprite doorSprite;
	private Sprite flagSprite;
	private Sprite cursorSprite;
	private Sprite tileSprite;
	private Sprite hudSprite;
	private Sprite panelSprite;
	private Sprite lettersSprite;
	private Sprite frameSprite;
	Sprite[] menuSprites;
	private String tileHelpText;
	private String aboutText;
	private String helpText;
	private String hintOne;
	private String hintTwo;
	private String hintThree;
	private Sprite[] helpSprites;
	private TextBox tileHelpBox;
	private TextBox aboutBox;
	private TextBox helpBox;
	private TextBox hintBox;
	private Sprite digitSprite;
	private boolean fadeCompleted;
	/**
	 * Map scroll in pixels added to map coordinates when drawing; updateWorld clamps offsetX to
	 * [width - mapWidth, 0].
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Size of a map cell in pixels, from config[4]; pointer steps of 10 pixels and walk steps of 5
	 * pixels must add up to it exactly for the whole-cell checks to fire.
	 */
	private int cellSize;
	/**
	 * Pixels by which lifted tiles and the cursor are drawn up and left, giving the raised look
	 * while lifting.
	 */
	private int liftOffset = 4;
	private int halfCell;
	/**
	 * Base tile ids per row and column; loadLevel strips object tiles out of it, so boxes,
	 * monsters and doors live only in their vectors.
	 */
	private byte[][] tiles;
	/**
	 * Per-cell animation counters, advanced by drawTiles for animated tiles and by drawLevel for a
	 * rotating tile.
	 */
	private byte[][] tileFrames;
	private int cols;
	private int rows;
	/**
	 * Bottom band colour of the sky gradient; later bands are darkened from it by buildBackground.
	 */
	private int gradientStart;
	private int skyColor;
	private int gradientRows;
	/**
	 * Pointer centre in map pixels; dividing by cellSize gives its cell, as updateWorld does each
	 * frame.
	 */
	private int pointerX;
	private int pointerY;
	/**
	 * Player position in map pixels, with playerX at the column centre and playerY at cellSize - 4
	 * within the row when standing.
	 */
	private int playerX;
	private int playerY;
	private int flagX;
	private int flagY;
	private int currentLevel;
	/**
	 * Kind of the tile under the pointer from tileKind (0 to 4), forced to 0 when the cell is
	 * blocked and to 5 over the flag; it also selects the cursor animation and how moveLifted may
	 * move a lifted group.
	 */
	private int pointerMode;
	/**
	 * Vectors of Cell; each stays null when the level has none of that object, and callers test
	 * for null before use.
	 */
	private Vector boxes;
	private Vector monsters;
	private Vector portals;
	private Vector doors;
	private Vector lifts;
	/**
	 * Per-frame pointer movement in pixels (±10 or 0); shiftStep adds 10 each moving frame until
	 * it is a multiple of cellSize, when the step is complete.
	 */
	private int shiftX;
	private int shiftY;
	private int shiftStep;
	/**
	 * Five rows of per-star data indexed by screen row: 0 x, 1 colour, 2 colour index, 3 diameter,
	 * 4 twinkle counter; star i is drawn on row y = i.
	 */
	private int[][] stars;
	/**
	 * Counts lifts, rotations, shifts and flag pick-ups in the current level; it lowers the level
	 * score and fills the best-move record.
	 */
	private int moveCount;
	private final int menuStart = 0;
	private final int menuHelp = 1;
	private final int menuRank = 2;
	private final int menuSoundOn = 3;
	private final int menuSoundOff = 4;
	private final int menuAbout = 5;
	/**
	 * Set by markPathDirty after tiles or the flag change; updateWalk rebuilds the player path at
	 * the next whole-cell step and clears it.
	 */
	private boolean pathDirty;
	/**
	 * True while a tile group is held off the map in liftedTiles or while a rotation animation
	 * plays.
	 */
	private boolean lifting;
	private final byte shiftSpeed = 10;
	/**
	 * flagCarried makes the flag follow the pointer; flagFalling makes updateWorld drop it 5
	 * pixels per frame until it lands.
	 */
	private boolean flagCarried;
	private boolean flagFalling;
	private final int walkSpeed = 5;
	/**
	 * Map size in pixels, cols or rows times cellSize, used to clamp scrolling.
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * Start and exit cells, taken from cells whose flags are exactly TILE_RIGHT and TILE_LEFT.
	 */
	private int startCol;
	private int startRow;
	private int exitCol;
	private int exitRow;
	private final int cornerInset = 4;
	/**
	 * True while the portal marker under a lifted group has been removed from portals; placing the
	 * group re-adds a portal at the pointer cell.
	 */
	private boolean markerHidden;
	private boolean flagVisible;
	/**
	 * Index into playerPath of the node the player is on; it counts down because the path is
	 * stored from the target back to the start.
	 */
	private int pathIndex;
	/**
	 * walkStep counts pixels walked in the current cell; walkDx and walkDy are the per-frame step
	 * of ±5 or 0.
	 */
	private int walkStep;
	private int walkDx;
	private int walkDy;
	/**
	 * Per-frame vertical step of a pushed box beyond the player's own, set to ±5 by moveBox.
	 */
	private int boxDy;
	private int boxIndex;
	private boolean pushingBox;
	private Cell pushedBox;
	private boolean inPortal;
	/**
	 * Both paths are filled from the best node back to the search root, so element 0 is nearest
	 * the target and the last element is the start cell.
	 */
	private Vector playerPath = new Vector();
	private Vector monsterPath = new Vector();
	private Cell bestPlayerNode;
	private Cell bestDoorNode;
	private Cell bestMonsterNode;
	/**
	 * Scratch Cell shared by many methods and loops, so its value depends on whichever method
	 * assigned it last.
	 */
	private Cell current = null;
	/**
	 * Frames of waiting before updatePlayerAction switches the player to the sleep action.
	 */
	private final int waitLimit = 100;
	private boolean levelSolved;
	/**
	 * Result of checkPathBlock: 0 walk on, 1 to 4 push a box in one of the moveBox modes, 5 a
	 * closed door ahead.
	 */
	private int blockedState;
	/**
	 * Lowest map pixel visible on screen, the height minus the bottom tool bar; set once in
	 * loadGameSprites.
	 */
	private int viewBottom;
	/**
	 * Next transform after a rotation finishes, giving the cycle 0 → 5 → 3 → 6 → 0 for four
	 * quarter steps.
	 */
	private final byte[] nextTransform = { 5, 0, 0, 6, 0, 3, 0, 0 };
	/**
	 * Action ids index both actionAnims and facingTransforms.
	 */
	private final int actionStand = 0;
	private final int actionIdle = 1;
	private final int actionWait = 2;
	private final int actionWalkLeft = 3;
	private final int actionWalkRight = 4;
	private final int actionClimbUpLeft = 5;
	private final int actionClimbDownLeft = 6;
	private final int actionClimbUpRight = 7;
	private final int actionClimbDownRight = 8;
	private final int actionWin = 9;
	private final int actionCaught = 10;
	private final int actionLook = 11;
	private final int actionSlopeUpRight = 12;
	private final int actionSlopeUpRightStop = 13;
	private final int actionSlopeUpLeft = 14;
	private final int actionSlopeUpLeftStop = 15;
	private final int actionSlopeDownRight = 16;
	private final int actionSlopeDownRightStop = 17;
	private final int actionSlopeDownLeft = 18;
	private final int actionSlopeDownLeftStop = 19;
	private final int actionSleep = 20;
	private final int actionLand = 21;
	private int idleTicks;
	/**
	 * Player sprite animation id for each action id; several actions share one animation.
	 */
	private final int[] actionAnims = { 0, 12, 1, 8, 8, 9, 10, 9, 10, 13, 15, 11, 2, 3, 2, 3, 4, 5, 4, 5, 7, 16 };
	/**
	 * Transform per facing value; index 22, the last, is used when the flag is left of the player
	 * and gives transform 2.
	 */
	private final int[] facingTransforms = { 0, 0, 0, 2, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 2, 2, 0, 0, 2 };
	/**
	 * Five grey levels from white down; drawStars picks one at random for twinkling stars.
	 */
	private final int[] starColors = { 16777215, 14540253, 12303291, 10066329, 7829367 };
	private final int colorCount = 5;
	/**
	 * A char so the total fits the 16-bit unsigned slot format that saveScore writes as two bytes.
	 */
	private char totalScore;
	/**
	 * Four letter codes 1 to 26 for the active player name; letters are drawn as lettersSprite
	 * frame code - 1.
	 */
	private byte[] nameChars;
	/**
	 * Up to five saved names of four letter codes each, null where no name is stored.
	 */
	private byte[][] records;
	/**
	 * One-element array so it can be passed straight to readWriteRecord for slot 1.
	 */
	private byte[] unlockedLevel;
	/**
	 * Best move count per level, one byte each, 0 meaning none recorded.
	 */
	private byte[] bestMoves;
	private char[] scores;
	private byte[][] nameCodes;
	private int levelScore;
	private final String recordName = "record";
	/**
	 * Current size of every black fade square; updateFade grows and shrinks both by 2 per frame.
	 */
	private int fadeW;
	private int fadeH;
	private boolean fadeOpening;
	private final int levelCount = 40;
	/**
	 * Grid spacing of the fade squares; a square of this size covers its whole grid cell.
	 */
	private final int fadeSize = 16;
	/**
	 * Row selected on the name screen: 0 to 4 are saved names, 5 is the editable new name.
	 */
	private int nameRow;
	public final Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final Font fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public final Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private int[] arrowX;
	private int[] arrowY;
	private int[] arrowFlip;
	private int[] arrowAnim;
	private int[] arrowTimer;
	private int cursorX;
	private int cursorY;
	/**
	 * Scroll speed, x offset, tile size and y offset of the three parallax layers behind the menu.
	 */
	private int[] layerSpeed;
	private int[] layerX;
	private int[] tileW;
	private int[] layerY;
	private int[] tileH;
	private boolean menuAnimating;
	private int menuFrame;
	private boolean cursorAnimating;
	private int cursorAnim;
	private int cursorDir;
	private int cursorFrame;
	private int cursorTarget;
	private Image babyImage;
	/**
	 * Layout values for the high-score table, recomputed every frame by drawHighScores.
	 */
	private int scrollOffset;
	private int scoreRows;
	private int scoreColX;
	private int scoreRowH;
	private final int rowsPerPage = 10;
	private int marginX;
	private int marginY;
	private final int colsPerPage = 10;
	/**
	 * Digit arrays are lowest digit first, as toDigits returns them.
	 */
	private int[] bestDigits = new int[3];
	private int[] introTotalDigits = new int[6];
	private int[] scoreDigits = new int[6];
	/**
	 * Width in pixels of the level number shown so far; grows 4 per frame until the number is
	 * fully revealed.
	 */
	private int levelRevealWidth;
	/**
	 * Each rectangle is read from a sprite frame as left, top, right, bottom offsets, so width is
	 * [2] - [0] and height [3] - [1].
	 */
	private int[] popupRect = new int[4];
	private int[] nameRect = new int[4];
	private int[] pauseRect = new int[4];
	private int[] pauseCursorRect = new int[4];
	private int[] boardRect = new int[4];
	private int[] menuRect = new int[4];
	private int[] digitRectA = new int[4];
	private int[] digitRectB = new int[4];
	private int[] letterRect = new int[4];
	private int[] toolRect = new int[4];
	/**
	 * Frame ids passed to readPanelRects and readDigitRects and used to draw those same panels.
	 */
	private final int popupFrame = 0;
	private final int pauseFrame = 1;
	private final int pauseCursorFrame = 4;
	private final int boardFrame = 36;
	private final int hudMenuFrame = 4;
	private final int digitFrame = 13;
	private final int levelFrame = 33;
	private final int letterFrame = 5;
	private final int toolFrame = 0;
	private int[] bestMoveDigits;
	/**
	 * Selected pause menu item, wrapping over 0 to 5.
	 */
	private int pauseIndex;
	private boolean levelShown;
	private boolean playing;
	/**
	 * Level intro state: 0 shows level info and waits for confirm, 1 plays digitSprite animation
	 * 1, 2 finished.
	 */
	private int introState = 0;
	private int introFrame = 0;
	private boolean pauseMenuShown;
	private int[] moveDigits;
	private int[] totalDigits;
	private int[] levelScoreDigits;
	/**
	 * Each result animation holds animation ids in row 0 and frame indexes in row 1, one column
	 * per digit.
	 */
	private int[][] moveAnim;
	private int[][] totalAnim;
	private int[][] levelScoreAnim;
	private int[][] bestAnim;
	/**
	 * Set while the restart prompt panel is shown; the second press of the 32768 key restarts the
	 * level.
	 */
	private boolean restartPrompt;
	/**
	 * Briefly shows the blocked cursor frame after an invalid drop; cleared after 10 frames or
	 * when the pointer moves.
	 */
	private boolean blockedFlash;
	private int blockedTicks;
	/**
	 * One player per sound; playSound maps ids 1 to 4 onto them.
	 */
	private SoundPlayer sndOk = new SoundPlayer();
	private SoundPlayer sndDog = new SoundPlayer();
	private SoundPlayer sndMove = new SoundPlayer();
	private SoundPlayer sndMid = new SoundPlayer();
	private Image[] logoImages;
	/**
	 * Frame counter for showSplash, reset to 0 when the splash ends at splashLength.
	 */
	private int splashTick;
	private final int splashLength = 80;
	private int hintW;
	private int hintH;
	private int hintX;
	private int hintY;
	/**
	 * Pairs per level for levels 1 to 3: x and y in hintPositions, width and height in hintSizes.
	 */
	private int[] hintPositions;
	private int[] hintSizes;
	Image[] viewImages;
	/**
	 * Drawn twice per frame by drawParticles, once normally and once with inverted set.
	 */
	private ParticleSystem particles;
	private boolean menuLayoutDone;
	private int cursorTick;
	/**
	 * Per-digit flags set once a result digit has finished its rolling phase and starts counting
	 * up.
	 */
	private boolean[] totalDone;
	private boolean[] levelScoreDone;
	private boolean[] moveDone;
	private boolean[] bestDone;
	private boolean resultAnimating;
	/**
	 * Shorts from record 0 of "/data"; each index is a layout or rule value named only by its use
	 * in this class.
	 */
	private short[] config;
	private final int arrowIdle = 23;
	private final int arrowActive = 24;
	private final int recordCount = 5;
	private final int menuLayers = 3;
	private final int nameLength = 4;
	private int helpPage;
	private int helpRow;
	/**
	 * Letter codes of the new name being edited; handleNameInput changes its entries in place, so
	 * edits persist while the game runs.
	 */
	private final byte[] defaultName = { 2, 1, 2, 25 };
	private int nameCursor;
	boolean started;
	/**
	 * Holds the sky gradient and stars, built once by buildBackground and copied to the screen by
	 * drawBackdrop.
	 */
	private Image backBuffer;
	private int resultFrame;
	private int resultStep = 0;
	/**
	 * Frame counter and current line of the hint box scroll in drawHint.
	 */
	private int hintTicks;
	private final int hintDelay = 100;
	private int hintLine;
	private int waitTicks;
	private int portalRow;
	private int portalCol;
	private boolean levelLoaded;
	/**
	 * Tile image for fill, which steps 16 pixels per copy.
	 */
	private Image patternImage;

	public GameScreen() {
		// Must run first because loadResources reads config, which sizes the view and every layout
		// value used by later screens.
		loadResources();
		try {
			babyImage = Image.createImage("/babyImg1.png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// 16 dispatches to showStartScreen on the first tick.
		screen = 16;
	}

	protected void tick() {
		GameCanvas.resetKeys(-1);
		graphics.setFont(fontSmall);
		// While hidden, only the resume prompt is drawn and the rest of the frame is skipped.
		if (hidden) {
			GameCanvas.resetKeys(0);
			graphics.setColor(0xffffff);
			graphics.drawString("按5键继续", GameCanvas.width / 2, GameCanvas.height / 2, Graphics.TOP | Graphics.HCENTER);
			if (GameCanvas.keyHit(16416)) {
				hidden = false;
			}
			return;
		}

		// Each handler draws its own screen and reads its own keys; a handler that changes
		// `screen` takes effect on the next tick.
		switch (screen) {
		case 0:
			showSplash();
			break;

		case 4:
			handleNameInput();
			break;

		case 8:
			showHelp();
			break;

		case 16:
			showStartScreen();
			break;

		case 32:
			drawAbout();
			break;

		case 128:
			updateMenu();
			break;

		case 256:
			updatePlay();
			break;

		case 1024:
			showExitConfirm();
			break;

		case SCREEN_MORE_GAMES:
			showMoreGames();
			break;

		case SCREEN_GO_URL:
			openUrl();
			break;

		case SCREEN_CONNECT:
			// Confirmation before leaving for the network: the 32768 key goes back to the menu and
			// the 65536 key opens the URL and exits.
			graphics.setClip(0, 0, width, height);
			graphics.setColor(0x000000);// 背景
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(0xffffff);
			graphics.drawString("连接网络", GameCanvas.width / 2, GameCanvas.height / 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("并退出游戏？", GameCanvas.width / 2, GameCanvas.height / 2+20, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("否", 0, GameCanvas.height, Graphics.BOTTOM	| Graphics.LEFT);
			graphics.drawString("是", GameCanvas.width, GameCanvas.height, Graphics.BOTTOM	| Graphics.RIGHT);

			if (GameCanvas.keyHit(32768)) {
				screen = 128;
				break;
			}
			if (GameCanvas.keyHit(65536)) {
				openUrl();
				exitGame();
			}
			break;

		case 2048:
			exitGame();
			break;

		case 16384:
			updateTransition();
			break;

		case 32768:
			drawLevelBoard();
			break;

		case 524288:
			drawHighScores();
			break;

		default:
			break;
		}
	}

	private void loadResources() {
		// The reader is closed before any other resource is opened because each loader below opens
		// its own reader.
		ResourceReader reader = new ResourceReader();
		reader.openResource("/data");
		config = reader.readFirstShorts(0);
		reader.close();
		reader = null;
		// The view size comes from config[0] and config[1], so width and height are only valid
		// after this call.
		setViewSize(config[0], config[1]);
		Sprite.setClip(0, 0, width, height);
		cellSize = config[4];
		// Packs config[6], config[7] and config[8] as red, green and blue; for example 10, 20, 30
		// gives 0x0A141E.
		skyColor = ((config[6] & 0xff) << 16) | ((config[7] & 0xff) << 8) | config[8] & 0xff;
		hintPositions = new int[] { config[61], config[62], config[63], config[64],config[65], config[66] };
		hintSizes = new int[] { config[55], config[56], config[57], config[58],config[59], config[60] };
		// Tile and sprite centres are placed at halfCell inside a cell.
		halfCell = cellSize / 2;
		// The back buffer needs the final view size, so it is created after setViewSize.
		backBuffer = Image.createImage(width, height);
		loadLogos();
		loadViews();
		initParticles();
		loadSoundFiles();
		// Runs last because it uses config, the logos, particles and the view size set up above.
		initGame();
	}

	private void showSplash() {
		// Ticks 1 to 26 show the still logo, 27 to 53 animate it, 54 to 80 show the title text,
		// and the next tick moves on to the transition screen.
		splashTick++;
		int[] seq = { 8, 7, 6 };
		// Cycles 0, 1, 2 every frame, so seq[idx] flips among logo images 8, 7 and 6.
		int idx = splashTick % 3;
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		if (0 < splashTick && splashTick <= 26) {
			graphics.drawImage(logoImages[0], width / 2, height / 2, 3);
			graphics.drawImage(logoImages[4], width / 2 - 53, height / 2, 3);
			graphics.drawImage(logoImages[2], width / 2, height / 2, 3);
			graphics.drawImage(logoImages[3], width / 2 + 53, height / 2, 3);
		} else if (26 < splashTick && splashTick <= 53) {
			graphics.drawImage(logoImages[0], width / 2, height / 2, 3);
			// Inside this branch the else-if chain splits the ticks into 27 to 32, 33 to 36, 37 to
			// 41, 42 to 43, 44 to 45 and 46 to 53; for example tick 40 draws the flickering image
			// in all three positions.
			if (26 < splashTick && splashTick <= 32) {
				graphics.drawImage(logoImages[seq[idx]], width / 2, height / 2,3);
			} else if (26 < splashTick + 6 && splashTick <= 36) {
				// The left-hand tests in this chain are always true here, so only the upper bounds
				// select the stage.
				graphics.drawImage(logoImages[seq[idx]], width / 2 - 53, height / 2, 3);
				graphics.drawImage(logoImages[seq[idx]], width / 2, height / 2,3);
			} else if (26 < splashTick + 10 && splashTick <= 41) {
				graphics.drawImage(logoImages[seq[idx]], width / 2 + 53, height / 2, 3);
				graphics.drawImage(logoImages[seq[idx]], width / 2 - 53, height / 2, 3);
				graphics.drawImage(logoImages[seq[idx]], width / 2, height / 2,3);
			} else if (26 < splashTick + 15 && splashTick <= 43) {
				graphics.drawImage(logoImages[4], width / 2, height / 2, 3);
				graphics.drawImage(logoImages[seq[idx]], width / 2 - 53, height / 2, 3);
				graphics.drawImage(logoImages[seq[idx]], width / 2 + 53, height / 2, 3);
			} else if (26 < splashTick + 17 && splashTick <= 45) {
				graphics.drawImage(logoImages[4], width / 2, height / 2, 3);
				graphics.drawImage(logoImages[5], width / 2 - 53, height / 2, 3);
				graphics.drawImage(logoImages[seq[idx]], width / 2 + 53, height / 2, 3);
			} else if (26 < splashTick + 19 && splashTick <= 67) {
				graphics.drawImage(logoImages[4], width / 2, height / 2, 3);
				graphics.drawImage(logoImages[5], width / 2 - 53, height / 2, 3);
				graphics.drawImage(logoImages[12], width / 2 + 53, height / 2, 3);
			}
		} else if (53 < splashTick && splashTick <= splashLength) {
			graphics.setClip(0, 0, width, height);
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(0xffffff);
			graphics.drawString("超能怪娃", width / 2, height / 2,
					Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			// 16384 dispatches to updateTransition, which loads the menu because fadeCompleted is
			// still false.
			splashTick = 0;
			screen = 16384;
		}
	}

	private void loadLogos() {
		// Slots 0 to 9 come from the "/logo" pack; slot 5 is then replaced from a file and slot 12
		// is loaded from a file, while 10 and 11 stay null.
		logoImages = new Image[13];
		ResourceReader reader = new ResourceReader();
		reader.openResource("/logo");
		for (int i = 0; i < 10; i++) {
			logoImages[i] = Image.createImage(reader.readImage(i));
		}
		try {
			logoImages[12] = Image.createImage("/LogoCp.png");
			logoImages[5] = Image.createImage("/sp.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		reader.close();
		reader = null;
	}
	
	private void loadViews() {
		// Images 48, 49 and 50 of the "/view" pack are the three particle images.
		int viewIndex = 48;
		ResourceReader reader = new ResourceReader();
		reader.openResource("/view");
		viewImages = new Image[3];
		viewImages[0] =  reader.readImage(viewIndex++);
		viewImages[1] =  reader.readImage(viewIndex++);
		viewImages[2] =  reader.readImage(viewIndex++);
		reader.close();
		reader = null;
	}

	private void initParticles() {
		// The three view images are handed to the particle system, so loadViews must run before
		// this.
		particles = new ParticleSystem(2, 50, 0, 0, viewImages[0],
				viewImages[1], viewImages[2], 0xffffff, 0, 0, Graphics.TOP
						| Graphics.HCENTER);
		particles.setBounds(0, 0, GameCanvas.width, GameCanvas.height);
		particles.start(1);
	}

	private void drawParticles(Graphics g) {
		// The second pass with inverted set draws a mirrored copy; the flag is reset so later
		// paints start normal.
		particles.paint(g);
		particles.inverted = true;
		particles.paint(g);
		particles.inverted = false;
	}

	private void playSound(int id) {
		// Ids: 1 confirm, 2 move, 3 dog, 4 background music; other ids and a disabled musicOn do
		// nothing.
		if (musicOn) {
			switch (id) {
			case 1:
				sndOk.play();
				break;

			case 2:
				sndMove.play();
				break;

			case 3:
				sndDog.play();
				break;

			case 4:
				sndMid.play();
				break;

			default:
				break;
			}
		}
	}

	// tiles the background pattern over the given area
	private void fill(int x, int y, int w, int h) {
		// One extra copy per axis covers the remainder, e.g. w = 40 draws 3 columns; the clip
		// trims the overflow, and callers must reset the clip after.
		graphics.setClip(x, y, w, h);
		int tilesX = w / 16 + 1;
		int tilesY = h / 16 + 1;
		for (int i = 0; i < tilesX; i++) {
			for (int j = 0; j < tilesY; j++) {
				graphics.drawImage(patternImage, 16 * i + x, 16 * j + y, 0);
			}
		}
	}

	public void run() {
		try {
			long startMillis = System.currentTimeMillis();
			do {
				if (stopped) {
					break;
				}
				if (!paused) {
					long elapsed;
					if ((elapsed = System.currentTimeMillis() - startMillis) < frameMillis) {
						// Sleeps four fifths of the time left in the frame, e.g. frameMillis 100
						// and elapsed 30 sleep (70 << 2) / 5 = 56 ms.
						long sleepMillis = ((frameMillis - elapsed) << 2) / 5L;
						Thread.sleep(sleepMillis);
					}
					startMillis = System.currentTimeMillis();
					repaint();
				}
			} while (!running);
		} catch (Exception e) {

		}
		// Exceptions end the loop silently; the game exits only when running is set.
		if (running) {
			exitGame();
		}
	}

	// 确认是否退出
	public void showExitConfirm() {
		// The 32768 key returns to the menu; the 81952 key moves on to the more-games screen
		// rather than exiting at once.
		GameCanvas.graphics.setClip(0, 0, width, height);
		GameCanvas.graphics.setColor(0x000000);
		GameCanvas.graphics.fillRect(0, 0, width, height);
		GameCanvas.graphics.setColor(0xFFFFFF);
		GameCanvas.graphics.drawString("确认退出",width / 2,height / 2,Graphics.BOTTOM | Graphics.HCENTER);
		GameCanvas.graphics.drawString("是",width - 4,height - 4,Graphics.BOTTOM|Graphics.RIGHT);
		GameCanvas.graphics.drawString("否",0,height - 4,Graphics.BOTTOM|Graphics.LEFT);

		if (GameCanvas.keyHit(32768)){
			screen = 128;
		}else if (GameCanvas.keyHit(81952)) { 
			screen = SCREEN_MORE_GAMES;
		}

	}

	public void showMoreGames() {

		GameCanvas.graphics.setClip(0, 0, width, height);
		GameCanvas.graphics.setColor(0x000000);// 背景
		GameCanvas.graphics.fillRect(0, 0, width, height);

		// Logo image 1 is drawn behind the text.
		GameCanvas.graphics.drawImage(logoImages[1], GameCanvas.width / 2,
				GameCanvas.height / 2, Graphics.HCENTER | Graphics.VCENTER);
		GameCanvas.graphics.setColor(0xFFFFFF);
		GameCanvas.graphics.drawString("更多精彩游戏", GameCanvas.width / 2,
				GameCanvas.height / 2 - 30, Graphics.BOTTOM | Graphics.HCENTER);
		GameCanvas.graphics.drawString("尽在游戏频道", GameCanvas.width / 2,
				GameCanvas.height / 2, Graphics.BOTTOM | Graphics.HCENTER);
		GameCanvas.graphics.drawString("wap.games.example", GameCanvas.width / 2,
				GameCanvas.height / 2 + 30, Graphics.BOTTOM | Graphics.HCENTER);
		GameCanvas.graphics.drawString("确认", 0, GameCanvas.height,
				Graphics.BOTTOM | Graphics.LEFT);
		GameCanvas.graphics.drawString("退出", GameCanvas.width, GameCanvas.height,
				Graphics.BOTTOM | Graphics.RIGHT);

		// On the first press with moreGamesSeen false this opens the URL and exits; otherwise it
		// only sets the flag.
		if (GameCanvas.keyHit(32768)) {
			if (moreGamesSeen == false) {
				openUrl();
				exitGame();
			} else {
				moreGamesSeen = true;
			}
			return;
		}

		// The 81952 key exits without opening the URL.
		if (GameCanvas.keyHit(81952)) {
			exitGame();
			return;
		}
	}

	public void openUrl() {
		try {
			// A ConnectionNotFoundException is printed and ignored, so callers go on to exit
			// either way.
			DMIDlet.instance.platformRequest("http://portal.games.example/gamecms/go/jpgd");
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 名字输入
	private void drawNameEntry(int x, int y, int w, int h) {
		// Lays out seven rows of height (height - config[19]) / 8 below the title, drawing a
		// separator line under each of the first five name rows.
		graphics.setColor(0xffff00);
		graphics.setFont(fontLarge);
		drawShadowText(GameCanvas.width / 2, config[19], "选择游戏中姓名");
		graphics.setColor(0xffffff);
		for (int i = 0; i < 5; i++) {
			graphics.drawLine(x, (GameCanvas.height - config[19]) / 8
					* (i + 1) + config[19] - 2 + h, x + w, (GameCanvas.height - config[19]) / 8 * (i + 1)
					+ config[19] - 2 + h);
		}

		// The white right and bottom edges with black top and left edges give the selected box a
		// sunken look.
		graphics.drawLine(x + w, y, x + w, y + h);
		graphics.drawLine(x, y + h, x + w, y + h);

		graphics.setFont(fontSmall);
		graphics.drawString("返回", GameCanvas.width, GameCanvas.height,Graphics.BOTTOM | Graphics.RIGHT);
		graphics.drawString("确定", 0, GameCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setColor(0);
		graphics.drawLine(x, y, x + w, y);
		graphics.drawLine(x, y, x, y + h);
		// A saved row is selected, so the editor row at index 6 shows the "enter name" label
		// instead of letters.
		if (nameRow < records.length) {
			graphics.setColor(0xff);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,Font.SIZE_LARGE);
			graphics.setFont(font);
			graphics.drawString("输入姓名", x + (w / 2), (GameCanvas.height - config[19])
					/ 8 * 6 + config[19] + (h / 2) + 9, 33);
			fill(x, y, w, h);
			fill(x, (GameCanvas.height - config[19]) / 8 * 6
					+ config[19] - 2, w, h);
		} else {
			fill(x, y, w, h);
			// The editor row shows defaultName letter by letter, config[20] pixels apart, with
			// frames 26 and 27 marking the cursor letter above and below.
			for (int i = 0, l = defaultName.length; i < l; i++) {
				lettersSprite.drawFrameAt(x + config[20] * i + 2, y + 2, 
						defaultName[i] - 1, 0, graphics);
			}
			lettersSprite.drawFrameAt(x + config[20]
					* nameCursor + 2, y - h + 18, 26, 0, graphics);
			lettersSprite.drawFrameAt(
					x + config[20] * nameCursor + 2, y + h, 27, 0, graphics);
		}
		// Saved names are centred: the first letter starts two letter widths left of the screen
		// centre, in row i + 1.
		for (int i = 0, l = records.length, yLen = (GameCanvas.height - config[19])
				/ 8; i < l; i++) {
			if (records[i] != null) {
				for (int j = 0; j < records[i].length; j++) {
					lettersSprite.drawFrameAt(
							GameCanvas.width
									/ 2
									- 2
									* config[20]
									+ config[20] * j, yLen * (i + 1)
									+ config[19], records[i][j] - 1, 0,
							graphics);
				}
			}
		}
	}

	private void handleNameInput() {

		drawBackdrop();
		// The selection box width fits four letters plus padding, and its row follows nameRow.
		drawNameEntry(GameCanvas.width / 2 - 2 * config[20] - 2, (GameCanvas.height - config[19])
				/ 8 * (nameRow + 1) + config[19] - 2, 4 * config[20] + 4,
				config[21] + 4);

		// The 65536 key returns to the menu and resets the editor cursor.
		if (GameCanvas.keyHit(65536)) {
			screen = 128;
			nameCursor = 0;
		} else if (GameCanvas.keyHit(1028)) {
			// Moving up from row 0 wraps to the editor row 5; on other rows empty record slots
			// push the selection further up.
			nameRow--;
			if (nameRow < 0) {
				nameRow = 5;
			} else {
				for (int i = 0; i < records.length; i++) {
					if (records[nameRow] == null) {
						nameRow--;
					}
				}
				if (nameRow < 0) {
					nameRow = 5;
				}
			}

		} else if (GameCanvas.keyHit(2304)) {
			// Moving down past 5 wraps to row 0, or stays on the editor when no name is saved; an
			// empty saved row also jumps to the editor.
			nameRow++;
			if (nameRow > 5) {
				nameRow = 0;
				if (records[nameRow] == null) {
					nameRow = 5;
				}
			} else if (nameRow < 5 && records[nameRow] == null) {
				nameRow = 5;
			}

		} else if (GameCanvas.keyHit(4112)) {
			// Left and right move the letter cursor only on the editor row, wrapping over
			// positions 0 to 3.
			if (nameRow == 5) {
				nameCursor--;
				if (nameCursor < 0) {
					nameCursor = 3;
				}
			}
		} else if (GameCanvas.keyHit(8256)) {
			if (nameRow == 5) {
				nameCursor++;
				if (nameCursor > 3) {
					nameCursor = 0;
				}
			}

		} else if (nameRow < 5) {
			// Confirming a saved name copies it into nameChars and opens the level board.
			if (GameCanvas.keyHit(GameCanvas.confirmKeys)) {
				playSound(1);
				nameChars = new byte[4];
				System.arraycopy(records[nameRow], 0, nameChars, 0, 4);
				screen = 32768;
			}
		} else {
			// Saving a new name: saveNameToRecord stores it in the first free slot or accepts an
			// identical saved name; when it returns false all five slots hold other names.
			if (GameCanvas.keyHit(49152)) {
				playSound(1);
				nameChars = new byte[4];
				System.arraycopy(defaultName, 0, nameChars, 0, 4);
				if (!saveNameToRecord(nameChars)) {
					byte index = 0;
					byte[] buf = new byte[1];
					// Record 10 holds the next slot to overwrite, cycling 0 to 4; for example 4
					// becomes 5 and wraps to 0.
					ResourceReader.readWriteRecord(recordName, 10, buf, true);
					index = buf[0];
					byte[] nameBufs = new byte[4];
					System.arraycopy(nameChars, 0, nameBufs, 0, 4);
					records[index] = nameBufs;
					ResourceReader.readWriteRecord(recordName, 5 + index,
							records[index], false);
					buf[0] += 1;
					if (buf[0] > 4) {
						buf[0] = 0;
					}
					ResourceReader.readWriteRecord(recordName, 10, buf, false);
				}
				screen = 32768;
				nameCursor = 0;
			} else if (GameCanvas.keyHit(32)) {
				// Each 32 key press advances the letter code, wrapping from 26 back to 1.
				defaultName[nameCursor] += 1;
				if (defaultName[nameCursor] > 26) {
					defaultName[nameCursor] = 1;
				}
			}
		}
	}

	private boolean saveNameToRecord(byte[] name) {
		// Returns true after storing the name in the first null slot, or as soon as a saved name
		// matches in all four positions; each earlier non-matching slot is written back to its
		// record as it is passed.
		int len = name.length;
		int recLen = records.length;
		for (int i = 0; i < recLen; i++) {
			if (records[i] == null) {
				byte[] nameBufs = new byte[4];
				System.arraycopy(name, 0, nameBufs, 0, 4);
				records[i] = nameBufs;
				ResourceReader.readWriteRecord(recordName, 5 + i, records[i], false);
				return true;
			}
			int samePos = 0;
			for (int j = 0; j < len; j++) {
				if (records[i][j] == name[j]) {
					samePos++;
					// samePos counts matching letters, so only four out of four counts as the same
					// name.
					if (samePos > 3) {
						return true;
					}
				}
			}
			ResourceReader.readWriteRecord(recordName, 5 + i, records[i], false);
		}
		// False means all five slots hold other names and the caller must overwrite one.
		return false;
	}

	private void showStartScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0xffffff);
		// Both keys lead to the splash screen; they differ only in whether music is turned on and
		// started.
		graphics.drawImage(babyImage, width / 2, height / 3, Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawImage(logoImages[4], width / 2, height - 28 - 50, Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawImage(logoImages[9], width / 2, height - 28, Graphics.HCENTER | Graphics.VCENTER);

		if (GameCanvas.keyHit(32768)) {
			screen = 0;
			musicOn = true;
			playSound(4);
		} else if (GameCanvas.keyHit(65536)) {
			screen = 0;
			musicOn = false;
		}

	}

	private void loadMenu() {
		// Menu records 0 and 6 with images 5 and 11: mIndex goes 0, then += 5 to 5, ++ to 6, += 5
		// to 11.
		ResourceReader reader = new ResourceReader();
		reader.openResource("/menu");
		menuSprites = new Sprite[3];
		int mIndex = 0;
		menuSprites[0] = new Sprite(reader, mIndex);
		menuSprites[0].setImage(reader.readImage(mIndex += 5));
		menuSprites[1] = new Sprite(reader, ++mIndex);
		menuSprites[1].setImage(reader.readImage(mIndex += 5));
		try {
			menuImage = Image.createImage("/menu1.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			babyImage = Image.createImage("/babyImg1.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		reader.close();
		reader = null;
	}

	private void initMenuLayout() {
		// Frames 0, 1 and 2 of the first menu sprite are the three background layers; their rect
		// widths and heights become the tiling steps.
		tileW = new int[3];
		tileH = new int[3];
		int[] lineBounds = new int[4];
		menuSprites[0].readTransform(lineBounds, 0, 0, 0);
		tileW[0] = lineBounds[2] - lineBounds[0];
		tileH[0] = lineBounds[3] - lineBounds[1];
		menuSprites[0].readTransform(lineBounds, 1, 0, 0);
		tileW[1] = lineBounds[2] - lineBounds[0];
		tileH[1] = lineBounds[3] - lineBounds[1];
		menuSprites[0].readTransform(lineBounds, 2, 0, 0);
		tileW[2] = lineBounds[2] - lineBounds[0];
		tileH[2] = lineBounds[3] - lineBounds[1];
		layerX = new int[3];
		layerY = new int[3];

		layerSpeed = new int[] { config[11], config[12], config[13] };
		// The cursor sits config[14] pixels from the bottom edge; both arrows are placed
		// config[15] pixels either side of it and config[16] above.
		cursorX = GameCanvas.width / 2;
		cursorY = GameCanvas.height + config[14];
		arrowX = new int[2];
		arrowY = new int[2];
		// The second arrow is drawn with transform 2 while the first uses 0.
		arrowFlip = new int[] { 0, 2 };
		int ax = config[15];
		short ay = config[16];
		for (int i = 0; i < 2; i++) {
			arrowX[i] = cursorX - ax;
			arrowY[i] = cursorY - ay;
			ax = -ax;
		}
		arrowAnim = new int[] { arrowIdle, arrowIdle };
		arrowTimer = new int[2];
	}

	private void startMenuCursor() {
		menuAnimating = true;
		cursorAnimating = true;
		// Frames are three per item; updateMenu draws cursorFrame + 2 while animating and
		// subtracts 2 when the animation ends, e.g. item 1 animates with 7 and settles at 3.
		cursorFrame = menuIndex * 3 + 2;
	}

	private void loadHelpText() {
		// Ids in "/xml" go 0 string, 1 sprite, 6 image, then 7 to 11 as about, help and three hint
		// strings.
		int id = 0;
		helpSprites = new Sprite[1];
		ResourceReader reader = new ResourceReader();
		reader.openResource("/xml");
		tileHelpText = reader.readString(id);
		helpSprites[0] = new Sprite(reader, ++id);
		helpSprites[0].setImage(reader.readImage(id += 5));
		id++;
		aboutText = reader.readString(id);
		// The string read from id 7 is replaced by this literal, which holds the box markup codes
		// used by TextBox.
		aboutText = "^c(16777215)^f(0,0,16)^m(90,8421504)^d(1)关于^l^l^l^f(0,0,8)开发商：Lumen^l^l发行商：蓝桥互动^l^l客服电话：010-00000000^l^lE-mail：service@support.example";
		id++;
		helpText = reader.readString(id);
		id++;
		hintOne = reader.readString(id);
		id++;
		hintTwo = reader.readString(id);
		id++;
		hintThree = reader.readString(id);
		reader.close();
		reader = null;
		tileHelpBox = new TextBox();
		marginX = config[17];
		marginY = config[18];
		// Each text box fills the screen inside margins config[17] and config[18] on every side.
		int padX = 2 * marginX;
		int padY = 2 * marginY;
		tileHelpBox.setText(tileHelpText, width - padX, height - padY);
		tileHelpBox.setSprites(helpSprites);
		aboutBox = new TextBox();
		aboutBox.setText(aboutText, width - padX, height - padY);
		helpBox = new TextBox();
		helpBox.setText(helpText, width - padX, height - padY);
		helpBox.setSprites(helpSprites);
		// The boxes keep the sprites, so the array reference is no longer needed here.
		helpSprites = null;
	}

	private void updateMenu() {
		System.out.println(cursorFrame);

		// Draws the far layer first so nearer layers cover it; each layer is tiled from its
		// scrolled offset to the screen edge.
		for (int i = 2; i >= 0; i--) {
			for (int j = layerY[i]; j < GameCanvas.height; j += tileH[i]) {
				for (int k = layerX[i]; k < GameCanvas.width; k += tileW[i]) {
					menuSprites[0].drawFrameAt(k, j, i, 0, GameCanvas.graphics);
				}
			}
		}
		menuSprites[1].drawFrame(cursorX, cursorY, 0, 0, 0,GameCanvas.graphics);
		// 21 is the settled frame for item 7, which shows menuImage instead of a cursor frame.
		if (cursorFrame != 21) {
			menuSprites[1].drawFrame(cursorX, cursorY, cursorFrame + 2,menuFrame, 0, GameCanvas.graphics);
		}

		if (menuIndex == 7) {
			GameCanvas.graphics.setClip(0, 0, width, height);
			GameCanvas.graphics.drawImage(menuImage,GameCanvas.width / 2,GameCanvas.height/2+(GameCanvas.height / 3)+1,Graphics.HCENTER | Graphics.VCENTER);
		}

		if (menuAnimating && cursorAnimating) {
			menuSprites[1].drawFrame(cursorX, cursorY, 1, cursorAnim,cursorDir, GameCanvas.graphics);
		}

		// An arrow pressed in this frame shows the active frame, then returns to idle after 10
		// frames.
		for (int i = 0; i < 2; i++) {
			menuSprites[1].drawFrame(arrowX[i], arrowY[i], arrowAnim[i], 0,arrowFlip[i], GameCanvas.graphics);
			if (arrowAnim[i] != arrowIdle) {
				arrowTimer[i]++;
				if (arrowTimer[i] > 10) {
					arrowAnim[i] = arrowIdle;
					arrowTimer[i] = 0;
				}
			}
		}
		graphics.setClip(0, 0, width, height);
		graphics.drawImage(babyImage, GameCanvas.width/2,GameCanvas.height/2+ config[23],Graphics.HCENTER | Graphics.VCENTER);
		
		if (GameCanvas.keyHit(4112)) {
			// Input is ignored while the cursor animation runs, which keeps menuIndex and the
			// animation in step.
			if (cursorAnim == 0) {
				cursorTarget = (menuIndex * 3 + 1);
				if (cursorTarget < 0) {
					cursorTarget = 16;
				}
				// Sound items jump to item 7 and item 7 goes to rank; otherwise the index
				// decreases, showing sound on or off to match musicOn and wrapping below 0 to 6;
				// e.g. about (5) goes to 4 and becomes 3 when music is on.
				if (menuIndex == menuSoundOn || menuIndex == menuSoundOff) {
					menuIndex = 7;
				}else if (menuIndex == 7) {// 第7项按上回到2
					menuIndex = menuRank;
				}else {
					menuIndex--;
					if (menuIndex == menuSoundOff) {// 音乐开着停在开，关着停在关
						if (musicOn) {
							menuIndex = menuSoundOn;
						} else {
							menuIndex = menuSoundOff;
						}
					} else if (menuIndex < 0) {
						menuIndex = 6;
					}
				}
				startMenuCursor();
				arrowAnim[0] = arrowActive;
				arrowTimer[0] = 0;
				cursorDir = 0;
			}
			
		} else if (GameCanvas.keyHit(8256)) {
			if (cursorAnim == 0) {
				// Rank goes to item 7 and 7 to the sound item matching musicOn; otherwise the
				// index increases, skipping from 4 to about and wrapping past 6 to 0; e.g. 3 goes
				// to 4 and then 5.
				cursorTarget = menuIndex * 3 + 1;
				if (menuIndex == menuRank) {
					menuIndex = 7;
				} else if (menuIndex == 7) {
					if (musicOn) {
						menuIndex = menuSoundOn;
					} else {
						menuIndex = menuSoundOff;
					}
				} else if (++menuIndex != menuSoundOn) {
					if (menuIndex == menuSoundOff) {
						menuIndex = menuAbout;
					} else if (menuIndex > 6) {
						menuIndex = menuStart;
					}
				}
				startMenuCursor();
				arrowAnim[1] = arrowActive;
				arrowTimer[1] = 0;
				cursorDir = 2;
			}
		} else if (GameCanvas.keyHit(GameCanvas.confirmKeys)) {
			playSound(1);
			// Start positions the board focus on currentLevel and opens name entry, selecting the
			// editor row when no name is saved yet.
			if (menuIndex == menuStart) {
				focusCol = (currentLevel - 1) % config[26];
				focusRow = (currentLevel - 1) / config[26];
				screen = 4;
				if (records[0] == null) {
					nameRow = 5;
				} else {
					nameRow = 0;
				}
			} else if (menuIndex == menuHelp) {
				screen = 8;
			} else if (menuIndex == menuRank) {
				screen = 524288;
			} else if (menuIndex == menuSoundOn) {
				cursorTarget = menuIndex * 3 + 1;
				menuIndex = menuSoundOff;
				musicOn = false;
				startMenuCursor();
				arrowAnim[0] = arrowActive;
				arrowAnim[1] = arrowActive;
				arrowTimer[1] = 0;
				arrowTimer[0] = 0;
			} else if (menuIndex == menuSoundOff) {
				cursorTarget = menuIndex * 3 + 1;
				menuIndex = menuSoundOn;
				musicOn = true;
				startMenuCursor();
				arrowAnim[0] = arrowActive;
				arrowAnim[1] = arrowActive;
			} else if (menuIndex == menuAbout) {
				screen = 32;
			} else if (menuIndex == 6) {
				screen = 1024;
			} else if (menuIndex == 7) {
				openUrl();
				exitGame();
			}
		}

		for (int i = 0; i < 3; i++) {
			// Each layer moves left by its own speed and jumps back one tile width, so the tiled
			// drawing above always covers the screen.
			layerX[i] -= layerSpeed[i];
			if (layerX[i] < -tileW[i]) {
				layerX[i] += tileW[i];
			}
		}
		if (menuAnimating) {
			// The menu animation lasts as many frames as animation 4 of the second menu sprite.
			if (++menuFrame >= menuSprites[1].frameIndices[4].length) {
				menuAnimating = false;
				cursorFrame -= 2;
				menuFrame = 0;
			}
		}
		if (cursorAnimating) {
			if (++cursorAnim >= menuSprites[1].frameIndices[1].length) {
				cursorAnim = 0;
				cursorAnimating = false;
			}
		}
	}

	private void loadRecords() {
		int total = 5;
		// Record layout: 1 unlocked level, 2 best moves per level, 3 scores as big-endian pairs, 4
		// name codes of the score table, 5 to 9 saved names.
		unlockedLevel = new byte[1];
		ResourceReader.readWriteRecord(recordName, 1, unlockedLevel, true);
		// A zero value means nothing has been stored yet, so level 1 is unlocked.
		if (unlockedLevel[0] == 0) {
			unlockedLevel[0] = 1;
		}
		currentLevel = unlockedLevel[0];
		bestMoves = new byte[levelCount];
		ResourceReader.readWriteRecord(recordName, 2, bestMoves, true);
		scores = new char[total];
		byte[] scoreBufs = new byte[total << 1];
		ResourceReader.readWriteRecord(recordName, 3, scoreBufs, true);
		for (int i = 0; i < total; i++) {
			// Two bytes per score, high first; e.g. 0x01 and 0x2C give 300.
			scores[i] = (char) (((scoreBufs[i * 2] & 0x0ff) << 8) | (scoreBufs[i * 2 + 1] & 0x0ff));
		}
		nameCodes = new byte[total][4];
		byte[] alphaBufs = new byte[total * 4];
		ResourceReader.readWriteRecord(recordName, 4, alphaBufs, true);
		for (int i = 0; i < total; i++) {
			for (int j = 0; j < 4; j++) {
				nameCodes[i][j] = alphaBufs[i * 4 + j];
			}
		}
		records = new byte[total][];
		for (int i = 0; i < total; i++) {
			byte[] bufs = new byte[4];
			ResourceReader.readWriteRecord(recordName, 5 + i, bufs, true);
			int nol = 0;
			for (int j = 0; j < bufs.length; j++) {
				// A name of four zero bytes ends loading, so that slot and every later one stay
				// null.
				if (bufs[j] == 0 && ++nol == 4) {
					return;
				}
			}
			records[i] = bufs;
		}
	}

	private void drawShadowText(int x, int y, String s) {
		// Three copies offset one pixel right and one down give the text a bolder look.
		graphics.drawString(s, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString(s, x + 1, y, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString(s, x, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void drawHighScores() {
		drawBackdrop();
		fill(marginX, marginY, width - 2 * marginX, height - 2
				* marginY);
		graphics.setColor(0xffffff);
		graphics.drawLine(GameCanvas.width - marginX, marginY, GameCanvas.width - marginX,
				GameCanvas.height - marginY);
		graphics.drawLine(marginX, GameCanvas.height - marginY, GameCanvas.width - marginX,
				GameCanvas.height - marginY);
		graphics.setColor(0);
		graphics.drawLine(marginX, marginY, GameCanvas.width - marginX, marginY);
		graphics.drawLine(marginX, marginY, marginX, GameCanvas.height - marginY);

		graphics.setColor(0xffff00);
		// Seven rows in all: the heading sits on row 1 and the five scores on rows 2 to 6.
		scoreRows = scores.length + 2;
		scoreColX = (width / 2 - marginX) / 2;
		scoreRowH = (GameCanvas.height - 2 * marginY) / scoreRows;
		graphics.setFont(fontLarge);
		drawShadowText(GameCanvas.width / 2 - scoreColX, marginY + (scoreRowH), "姓名");
		drawShadowText(GameCanvas.width / 2 + scoreColX, marginY + (scoreRowH), "积分");
		graphics.setFont(fontPlain);
		for (int i = 0; i < 5; i++) {
			int wy = marginY + scoreRowH * (i + 2);
			// A zero score is treated as an empty entry and shown as dashes.
			if (scores[i] != 0) {
				graphics.drawString("" + (int) scores[i], GameCanvas.width / 2 + scoreColX,
						wy, Graphics.BOTTOM | Graphics.HCENTER);
				for (int j = 0; j < 4; j++) {
					lettersSprite.drawFrameAt(GameCanvas.width / 2
							- scoreColX + (j - 2) * config[20], wy - 20,
							nameCodes[i][j] - 1, 0, graphics);
					graphics.setClip(0, 0, width, height);
				}
			} else {
				graphics.drawString("-", GameCanvas.width / 2 - scoreColX, wy,
						Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("-", GameCanvas.width / 2 + scoreColX, wy,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			
		}

		if (GameCanvas.keyHit(65536)) {
			// After the last level is solved, leaving goes to the transition with fadeCompleted
			// false, which loads the menu, and the total is saved.
			if (currentLevel == levelCount && levelSolved) {
				screen = 16384;
				fadeCompleted = false;
				saveScore(totalScore);
			} else {
				// menuSprites is null during play, so this returns to the pause menu; otherwise
				// the screen was opened from the main menu.
				if (menuSprites == null) {
					screen = 256;
					pauseMenuShown = true;
					playing = false;
				} else {
					screen = 128;
				}
			}
			Sprite.setClip(0, 0, width, height);
		}
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0xffff00);
		graphics.drawString("返回", width - 4, height - 4, Graphics.BOTTOM|Graphics.RIGHT);
	}

	private void drawLevelBoard() {
		drawBackdrop();
		graphics.setFont(fontSmall);
		graphics.setColor(0xffffff);
		graphics.drawString("返回", width, height, Graphics.BOTTOM | Graphics.RIGHT);
		for (int i = 0; i < nameChars.length; i++) {
			lettersSprite.drawFrameAt(GameCanvas.width / 2 - 2
					* config[20] + config[20] * i, 10, nameChars[i] - 1, 0,
					graphics);
		}
		// Levels are laid out config[26] per row; each cell shows the frame variant 1 for the
		// focused level, 0 for unlocked levels and 2 with lock digits for locked ones.
		for (int i = 0; i < levelCount; i++) {
			int row = i / config[26];
			int col = i % config[26];
			int num = row * config[26] + col + 1;
			int tens = num / 10;
			int ones = num % 10;
			if (i == currentLevel - 1) {
				digitSprite.drawFrame(focusCol * config[24] + config[35], focusRow
						* config[25] + config[27], 8, 1, 0, GameCanvas.graphics);
				digitSprite.drawFrame(col * config[24] + config[35], row * config[25]
						+ config[27], 5, tens, 0, GameCanvas.graphics);
				digitSprite.drawFrame(col * config[24] + 2 * config[35], row
						* config[25] + config[27], 5, ones, 0, GameCanvas.graphics);
			} else if (i < unlockedLevel[0]) {
				digitSprite.drawFrame(col * config[24] + config[35], row * config[25]
						+ config[27], 8, 0, 0, GameCanvas.graphics);
				digitSprite.drawFrame(col * config[24] + config[35], row * config[25]
						+ config[27], 5, tens, 0, GameCanvas.graphics);
				digitSprite.drawFrame(col * config[24] + 2 * config[35], row
						* config[25] + config[27], 5, ones, 0, GameCanvas.graphics);
			} else {
				digitSprite.drawFrame(col * config[24] + config[35], row * config[25]
						+ config[27], 8, 2, 0, GameCanvas.graphics);
				digitSprite.drawFrame(col * config[24] + config[35], row * config[25]
						+ config[27], 6, 0, 0, GameCanvas.graphics);
				digitSprite.drawFrame(col * config[24] + 2 * config[35], row
						* config[25] + config[27], 6, 0, 0, GameCanvas.graphics);
			}
		}
		if (GameCanvas.keyHit(1028)) {
			// Moving up a row is allowed only while the result stays at least 1; with 5 per row,
			// level 3 stays put.
			if ((currentLevel - config[26]) > 0) {
				currentLevel -= config[26];
			}

		} else if (GameCanvas.keyHit(4112)) {
			if (currentLevel > 1) {
				currentLevel--;
			}
		} else if (GameCanvas.keyHit(8256)) {
			// Right and down moves never pass unlockedLevel[0], so locked levels cannot be chosen.
			if (currentLevel < unlockedLevel[0]) {
				currentLevel++;
			}
		} else if (GameCanvas.keyHit(2304)) {
			if (currentLevel + config[26] <= unlockedLevel[0]) {
				if (config[26] <= levelCount) {
					currentLevel += config[26];
				}
			}

		} else if (GameCanvas.keyHit(16416)) {
			// Starting play: menuSprites null marks being in game, and the transition, with
			// fadeCompleted already true, loads the level behind the fade.
			playSound(1);
			screen = 16384;
			totalScore = 0;
			totalDigits = new int[6];
			menuSprites = null;
		} else if (GameCanvas.keyHit(65536)) {
			screen = 4;
		}
		// Recomputed every frame so the highlight follows any change of currentLevel above.
		focusCol = (currentLevel - 1) % config[26];
		focusRow = (currentLevel - 1) / config[26];

	}

	private void showHelp() {
		drawBackdrop();
		fill(marginX, marginY, GameCanvas.width - 2 * marginX, GameCanvas.height
				- 2 * marginY);
		graphics.setColor(0xffffff);
		graphics.drawLine(GameCanvas.width - marginX, marginY, GameCanvas.width - marginX,
				GameCanvas.height - marginY);
		graphics.drawLine(marginX, GameCanvas.height - marginY, GameCanvas.width - marginX,
				GameCanvas.height - marginY);
		graphics.setColor(0);
		graphics.drawLine(marginX, marginY, GameCanvas.width - marginX, marginY);
		graphics.drawLine(marginX, marginY, marginX, GameCanvas.height - marginY);
		switch (helpPage) {
		case 0:
			graphics.setColor(0xffff00);
			graphics.setFont(fontLarge);
			drawShadowText(GameCanvas.width / 2, GameCanvas.height / 2 - 30, "光标图解");
			drawShadowText(GameCanvas.width / 2, GameCanvas.height / 2 + 30, "地图块图解");
			// Page 0 lists two entries and underlines the one selected by helpRow.
			switch (helpRow) {
			case 0:
				graphics.drawLine(width / 2 - 50, GameCanvas.height / 2 - 30,
						GameCanvas.width / 2 + 50, GameCanvas.height / 2 - 30);
				break;

			case 1:
				graphics.drawLine(width / 2 - 50, GameCanvas.height / 2 + 30,
						GameCanvas.width / 2 + 50, GameCanvas.height / 2 + 30);
				break;

			default:
				break;
			}
			if (GameCanvas.keyHit(1028)) {
				helpRow--;
				if (helpRow < 0) {
					helpRow = 1;
				}

			} else if (GameCanvas.keyHit(2304)) {
				helpRow++;
				if (helpRow > 1) {
					helpRow = 0;
				}
			} else if (GameCanvas.keyHit(16416)) {
				// Row 0 opens help text page 1 and row 1 the tile help page 2.
				helpPage = helpRow + 1;
			} else if (GameCanvas.keyHit(65536)) {
				if (menuSprites == null) {
					screen = 256;
					pauseMenuShown = true;
					playing = false;
				} else {
					screen = 128;
				}
				Sprite.setClip(0, 0, width, height);
			}
			break;

		case 1:
			helpBox.draw(graphics, marginX, marginY);
			helpBox.drawFramed(graphics, GameCanvas.fullWidth, GameCanvas.height,
					Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, GameCanvas.fullHeight);
			// The scroll call passes false when the 1028 key is among the hit keys and true
			// otherwise.
			if (GameCanvas.keyHit(3332)) {
				helpBox.setScrolling(!GameCanvas.keyHit(1028));
			} else if (GameCanvas.keyHit(65536)) {
				helpPage = 0;
			}
			break;

		case 2:
			tileHelpBox.draw(graphics, marginX, marginY);
			tileHelpBox.drawFramed(graphics, GameCanvas.fullWidth, GameCanvas.height,
					Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, GameCanvas.fullHeight);
			if (GameCanvas.keyHit(3332)) {
				tileHelpBox.setScrolling(!GameCanvas.keyHit(1028));
			} else if (GameCanvas.keyHit(65536)) {
				helpPage = 0;
			}
			break;

		default:
			break;
		}
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0xffff00);
		graphics.drawString("返回", width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void drawAbout() {
		drawBackdrop();
		fill(marginX, marginY, width - 2 * marginX, height - 2
				* marginY);
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0xffff00);
		graphics.drawString("返回", width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);

		if (aboutPage == 1) {
			for (int i = 0; i < aboutLines.length / 2; i++) {
				graphics.drawString(aboutLines[i], width / 2, 50 + (i * 20),
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (aboutPage == 2) {
			for (int i = aboutLines.length / 2; i < aboutLines.length; i++) {
				graphics.drawString(aboutLines[i], width / 2, 50
						+ (i - (aboutLines.length / 2)) * 20, Graphics.TOP
						| Graphics.HCENTER);
			}
		}

		// About has two pages, each showing half of aboutLines.
		if (GameCanvas.keyHit(1024) || GameCanvas.keyHit(4)) {
			aboutPage = 1;
		} else if (GameCanvas.keyHit(2048) || GameCanvas.keyHit(256)) {
			aboutPage = 2;
		}
		else if (GameCanvas.keyHit(65536) || GameCanvas.keyHit(32)) {
			screen = 128;
		}
	}

	// fills the back buffer with the sky gradient and the stars
	private void buildBackground() {
		Graphics graphics = backBuffer.getGraphics();
		// gradientRows bands split the height, with the remainder given one extra pixel each; for
		// height 320 and 7 bands, bands 0 and 1 are 45 pixels and bands 2 to 6 are 46.
		int sectionHeight = gradientRows;
		int currentColor = gradientStart;
		int nextColor = 0;
		int remainderHeight = GameCanvas.height % sectionHeight;
		int sectionY = GameCanvas.height / sectionHeight;
		for (int i = 0; i < sectionHeight; i++) {
			int h = i < sectionHeight - remainderHeight ? sectionY
					: sectionY + 1;
			// Each band is one darkening step from the band before, since step and target passed
			// to gradientColor differ by one.
			if (i != 0) {
				currentColor = gradientColor(config[2] - i, config[2] - i
						- 1, nextColor);
			}
			graphics.setColor(currentColor);
			nextColor = currentColor;
			// Bands are stacked from the bottom up; in the example above band 0 fills y 275 to 320
			// and band 6 fills y 0 to 46.
			if (h == sectionY) {
				graphics.fillRect(0, h
						* (sectionHeight - remainderHeight - 1 - i)
						+ (h + 1) * remainderHeight, GameCanvas.width, h);
			} else {
				graphics.fillRect(0, h * (sectionHeight - 1 - i),
						GameCanvas.width, h);
			}
		}
		drawStars(graphics);
	}

	private void drawBackdrop() {
		// The stored sky replaces the whole screen, so nothing drawn in earlier frames survives.
		graphics.drawImage(backBuffer, 0, 0, 0);
		drawParticles(graphics);
		if (particles != null) {
			particles.update();
		}
	}

	private void drawStars(Graphics g) {
		int i = 0;
		// One star per screen row; the length of row 0 is the screen height from initStars.
		int length = stars[i].length;
		int count = starColors.length;
		for (; i < length; i++) {
			// Only stars with colour index 0 twinkle; because of the && the counter advances only
			// for them, and after config[10] frames a random grey is chosen.
			if (stars[2][i] == 0 && ++stars[4][i] > config[10]) {
				int pick = Math.abs(rng.nextInt() % count);
				stars[1][i] = starColors[pick];
				stars[4][i] = 0;
			}
			g.setColor(stars[1][i]);
			g.fillArc(stars[0][i], i, stars[3][i], stars[3][i], 0, 360);
		}
	}

	private void drawLevel() {
		// Drawing order gives the layering: tiles, doors, lifted tiles, player in a portal, portal
		// markers, monsters, player, boxes, hint, flag, cursor, then the HUD.
		drawTiles();
		if (doors != null) {
			int size = doors.size();
			for (int i = 0; i < size; i++) {
				current = (Cell) doors.elementAt(i);
				int x = current.x + offsetX;
				int y = current.y + offsetY;
				doorSprite.drawFrame(x, y, 1, current.frame, 0, graphics);
			}
		}
		if (lifting) {
			graphics.setClip(0, 0, width, height);
			// The first pass adds this frame's shift to each group's pixel offsets and paints
			// background over where the tile will be drawn.
			for (int i = 0; i < liftedTiles.length; i += 5) {
				liftedTiles[i + 4] += shiftX;
				liftedTiles[i + 3] += shiftY;
				byte col = liftedTiles[i + 1];
				byte row = liftedTiles[i + 0];
				int x = col * cellSize + liftedTiles[i + 4] + offsetX + halfCell - liftOffset;
				int y = row * cellSize + liftedTiles[i + 3] + offsetY + halfCell - liftOffset;
				fill(x + 2 * liftOffset - halfCell, y + 2 * liftOffset - halfCell, cellSize, cellSize);
			}
			for (int i = 0; i < liftedTiles.length; i += 5) {
				byte col = liftedTiles[i + 1];
				byte row = liftedTiles[i + 0];
				int x = col * cellSize + liftedTiles[i + 4] + offsetX + halfCell - liftOffset;
				int y = row * cellSize + liftedTiles[i + 3] + offsetY + halfCell - liftOffset;
				// A rotating tile plays its rotation animation; on the last frame the tile is put
				// back with the next transform from nextTransform and the flags and path are
				// refreshed.
				if (pointerMode == 4) {
					tileSprite.drawFrame(x, y, liftedTiles[i + 2], tileFrames[row][col], tileTransform[row][col], graphics);
					if (++tileFrames[row][col] >= tileSprite.frameIndices[liftedTiles[i + 2]].length) {
						tileFrames[row][col] = 0;
						lifting = false;
						tileTransform[row][col] = nextTransform[tileTransform[row][col]];
						tiles[row][col] = liftedTiles[i + 2];
						rebuildTileFlags();
						markPathDirty();
						liftedTiles = null;
						// Leaving the loop is required because liftedTiles was just set to null.
						break;
					}
				} else {
					tileSprite.drawFrame(x, y, liftedTiles[i + 2], 0, 0, graphics);
					if (markerHidden) {
						tileSprite.drawFrame(x, y, markerTile, 0, 0, graphics);
					}
				}
			}
		}
		if (inPortal) {
			// The clip shows only half a cell to the right of the portal centre, so the player
			// appears to enter it.
			Sprite.setClip(portalCol * cellSize + offsetX + halfCell + 5, portalRow * cellSize + offsetY, cellSize / 2, cellSize);
			playerSprite.drawFrame(playerX + offsetX, playerY + offsetY + 2, playerAnim, playerFrame, playerTransform, graphics);
			Sprite.setClip(0, 0, width, height);
		}
		if (portals != null) {
			int size = portals.size();
			for (int i = 0; i < size; i++) {
				current = (Cell) portals.elementAt(i);
				int x = current.col * cellSize + offsetX + halfCell;
				int y = current.row * cellSize + offsetY + halfCell;
				tileSprite.drawFrame(x, y, markerTile, 0, 0, graphics);
			}
		}
		if (monsters != null) {
			int size = monsters.size();
			for (int i = 0; i < size; i++) {
				current = (Cell) monsters.elementAt(i);
				int x = current.x + offsetX;
				int y = current.y + offsetY;
				monsterSprite.drawFrame(x, y, current.anim, current.frame, current.transform, graphics);
			}
		}
		if (!inPortal) {
			playerSprite.drawFrame(playerX + offsetX, playerY + offsetY + 2, playerAnim, playerFrame, playerTransform, graphics);
		}
		if (boxes != null) {
			int size = boxes.size();
			for (int i = 0; i < size; i++) {
				current = (Cell) boxes.elementAt(i);
				int x = current.x + offsetX;
				int y = current.y + offsetY;
				boxSprite.drawFrameAt(x, y, 0, 0, graphics);
			}
		}
		// Hints exist only for levels 1 to 3 and are shown only while play is running.
		if (playing) {
			switch (currentLevel) {
			case 1:
				drawHint(hintX + offsetX, hintY, hintW, hintH);
				break;

			case 2:
				drawHint(hintX + offsetX, hintY, hintW, hintH);
				break;

			case 3:
				drawHint(hintX + offsetX, hintY, hintW, hintH);
				break;

			default:
				break;
			}
		}
		if (flagVisible) {
			flagSprite.drawFrameAt(flagX + offsetX, flagY + offsetY, 0, 0, graphics);
		}
		// The pointer hides while the flag is carried and after the level is solved; during a lift
		// it is raised by liftOffset like the tiles.
		if (!flagCarried && !levelSolved) {
			if (lifting) {
				cursorSprite.drawFrame(pointerX + offsetX - liftOffset, pointerY + offsetY - liftOffset, pointerMode, cursorTick++ & 0xff, 0, graphics);
			} else {
				cursorSprite.drawFrame(pointerX + offsetX, pointerY + offsetY, pointerMode, cursorTick++ & 0xff, 0, graphics);
			}
		}
		if (blockedFlash) {
			cursorSprite.drawFrame(pointerX + offsetX, pointerY + offsetY, 0, 0, 0, graphics);
		}
		drawOverlay();
	}

	private void readPanelRects() {
		// Rectangles are read once, so the panel and HUD layouts depend on the sprite frames, not
		// on the screen size.
		panelSprite.readTransform(popupRect, popupFrame, 0, 0);
		panelSprite.readTransform(nameRect, popupFrame, 1, 0);
		panelSprite.readTransform(pauseRect, pauseFrame, 0, 0);
		panelSprite.readTransform(pauseCursorRect, pauseCursorFrame, 0, 0);
		panelSprite.readTransform(boardRect, boardFrame, 0, 0);
		hudSprite.readTransform(menuRect, hudMenuFrame, 4, 0);
		panelSprite.readTransform(letterRect, letterFrame, 0, 0);
		hudSprite.readTransform(toolRect, toolFrame, 0, 0);
	}

	private void drawHint(int x, int y, int w, int h) {
		// Clears the hint area with the background pattern before drawing the text over it.
		graphics.setClip(x, y, w, h);
		fill(x, y, w, h);
		graphics.setClip(0, 0, width, height);
		Sprite.setClip(x - 6, y - 6, w + 12, h + 12);
		int i = 0;
		// Edge pieces repeat every config[67] pixels across and config[68] pixels down, with one
		// extra piece to cover the remainder.
		int piecesX = hintW / config[67] + 1;
		int piecesY = hintH / config[68] + 1;
		int dx = 0;
		while (i < piecesX) {
			int j = 0;
			int dy = 0;
			while (j < piecesY) {
				frameSprite.drawFrameAt(x + dx, y, 4, 0, graphics);
				frameSprite.drawFrameAt(x + dx, y + h, 6, 0, graphics);
				frameSprite.drawFrameAt(x + w, y + dy + 12, 5, 0, graphics);
				frameSprite.drawFrameAt(x, y + dy, 7, 0, graphics);
				j++;
				dy += config[68];
			}
			i++;
			dx += config[67];
		}
		// Text is drawn with the sprite clip widened by 6 pixels so the edge pieces are not cut;
		// the corners are drawn last with the full clip.
		hintBox.draw(graphics, x, y);
		hintBox.drawFramed(graphics, GameCanvas.fullWidth, GameCanvas.height, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, GameCanvas.fullHeight);
		Sprite.setClip(0, 0, width, height);
		frameSprite.drawFrameAt(x, y, 0, 0, graphics);
		frameSprite.drawFrameAt(x + w, y, 1, 0, graphics);
		frameSprite.drawFrameAt(x, y + h, 2, 0, graphics);
		frameSprite.drawFrameAt(x + w, y + h, 3, 0, graphics);
		// scroll the hint one page every 100 frames, then back to the start
		if (++hintTicks > hintDelay) {
			// Each step scrolls by one box height; after the last line it scrolls back by the same
			// number of steps and restarts.
			if (hintLine < hintBox.getLineCount() - 1) {
				hintLine++;
				hintBox.scrollBy(h);
			} else {
				for (int k = 0; k < hintLine; k++) {
					hintBox.scrollBy(-h);
				}
				hintLine = 0;
			}
			hintTicks = 0;
		}
	}

	private void drawOverlay() {
		// HUD frame 0 is the bar; frames 2 and 3 show whether the pause menu is open.
		hudSprite.drawFrameAt(width / 2, height, 0, 0, graphics);
		if (pauseMenuShown) {
			hudSprite.drawFrameAt(width / 2, height, 2, 0, graphics);
		} else {
			hudSprite.drawFrameAt(width / 2, height, 3, 0, graphics);
		}
		if (!restartPrompt) {
			hudSprite.drawFrameAt(width / 2, height, 1, 0, graphics);
		} else {
			graphics.setClip(0, 0, width, height);
			fill(width / 2 + boardRect[0], height / 2 + boardRect[1], boardRect[2] - boardRect[0], boardRect[3] - boardRect[1]);
			panelSprite.drawFrameAt(width / 2, height / 2, boardFrame, 0, graphics);
		}
		int i = 0;
		int length = moveDigits.length;
		// Move digits are drawn lowest first from right to left; 37 moves gives {7, 3, 0, 0}, with
		// 7 at moveX and 3 one step to its left.
		int moveStep = config[32] + menuRect[2] - menuRect[0];
		int moveX = width / 2 + moveStep;
		int dx = 0;
		int moveY = height + config[31];
		while (i < length) {
			hudSprite.drawFrameAt(moveX - dx, moveY, 4 + moveDigits[i], 0, graphics);
			i++;
			dx += moveStep;
		}
		// The intro animation uses introState as its animation id, so states 0, 1 and 2 each show
		// a different animation.
		digitSprite.drawFrame(width, config[30], introState, introFrame, 0, graphics);
		digitSprite.drawFrame(0, 0, 7, 0, 0, graphics);
		int k = 0;
		int slotCount = totalDigits.length;
		int slotStep = digitRectA[2] - digitRectA[0] + config[33];
		int slotDx = 0;
		while (k < slotCount) {
			digitSprite.drawFrame(config[34] - slotDx, 3, 3, totalDigits[k], 0, graphics);
			k++;
			slotDx += slotStep;
		}
		int halfDigit = (digitRectB[2] - digitRectB[0]) / 2;
		// Until revealed, the level number is clipped to levelRevealWidth pixels from its left
		// edge.
		if (!levelShown) {
			Sprite.setClip(width - halfDigit * 4, 0, levelRevealWidth, digitRectB[3] - digitRectB[1]);
		}
		digitSprite.drawFrameAt(width - halfDigit * 2, 0, levelFrame, 0, graphics);
		digitSprite.drawFrame(width - halfDigit * 3, config[36], 4, currentLevel % 10, 0, graphics);
		digitSprite.drawFrame(width - halfDigit * 4, config[36], 4, currentLevel / 10, 0, graphics);
		if (!levelShown) {
			Sprite.setClip(0, 0, width, height);
		}
		// The result panel shows moves, total, level score, best moves and the name, each digit
		// drawn through its result animation.
		if (levelSolved) {
			graphics.setClip(0, 0, width, height);
			fill(width / 2 + popupRect[0], height / 2 + popupRect[1], popupRect[2] - popupRect[0], popupRect[3] - popupRect[1]);
			fill(width / 2 + nameRect[0], height / 2 + nameRect[1], nameRect[2] - nameRect[0], nameRect[3] - nameRect[1]);
			panelSprite.drawFrameAt(width / 2, height / 2, popupFrame, 0, graphics);
			int step = letterRect[2] - letterRect[0] + config[39];
			int n = 0;
			int count = moveAnim[0].length;
			int x = width / 2 + config[48] + step;
			int offset = 0;
			int y = height / 2 + config[49];
			while (n < count) {
				panelSprite.drawFrame(x - offset, y, moveAnim[0][n], moveAnim[1][n], 0, graphics);
				n++;
				offset += step;
			}
			n = 0;
			count = totalDigits.length;
			x = width / 2 + config[50];
			y = height / 2 + config[51];
			offset = 0;
			while (n < count) {
				panelSprite.drawFrame(x - offset, y, totalAnim[0][n], totalAnim[1][n], 0, graphics);
				n++;
				offset += step;
			}
			n = 0;
			count = levelScoreDigits.length;
			x = width / 2 + config[50];
			y = height / 2 + config[52];
			offset = 0;
			while (n < count) {
				panelSprite.drawFrame(x - offset, y, levelScoreAnim[0][n], levelScoreAnim[1][n], 0, graphics);
				n++;
				offset += step;
			}
			n = 0;
			x = width / 2 + config[50];
			y = height / 2 + config[53];
			count = bestMoveDigits.length;
			offset = 0;
			while (n < count) {
				panelSprite.drawFrame(x - offset, y, bestAnim[0][n], bestAnim[1][n], 0, graphics);
				n++;
				offset += step;
			}
			n = 0;
			x = width / 2 - 2 * config[20];
			y = height / 2 + config[54];
			offset = 0;
			while (n < nameChars.length) {
				lettersSprite.drawFrameAt(x + offset, y, nameChars[n] - 1, 0, graphics);
				n++;
				offset += config[20];
			}
			int columns = totalAnim[0].length;
			// resultStep advances through panel animations 0 to 19 as each runs out of frames;
			// resultFrame is advanced once per column pass, so up to six times per frame.
			for (int c = 0; c < columns; c++) {
				if (resultAnimating && ++resultFrame >= panelSprite.frameIndices[resultStep].length) {
					resultStep++;
					resultFrame = 0;
					if (resultStep >= 20) {
						resultAnimating = false;
						resultStep = 0;
					}
				}
				// Each digit first rolls with id digit * 2 + resultStep; once that reaches 20 it
				// restarts at 0 and counts up by one animation at a time until it reaches digit *
				// 2; for digit 7 it rolls from 14, resets at 20 and climbs to 14.
				if (!totalDone[c]) {
					totalAnim[0][c] = totalDigits[c] * 2 + resultStep;
					totalAnim[1][c] = resultFrame;
					if (totalAnim[0][c] >= 20) {
						totalAnim[1][c] = 0;
						totalAnim[0][c] = 0;
						totalDone[c] = true;
					}
				} else if (++totalAnim[1][c] >= panelSprite.frameIndices[totalAnim[0][c]].length) {
					if (totalAnim[0][c] < totalDigits[c] * 2) {
						totalAnim[0][c]++;
					}
					totalAnim[1][c] = 0;
				}
				// The level score has five columns and moves and best moves four, so the shorter
				// rows stop one or two columns early.
				if (c < columns - 1) {
					if (!levelScoreDone[c]) {
						levelScoreAnim[0][c] = levelScoreDigits[c] * 2 + resultStep;
						levelScoreAnim[1][c] = resultFrame;
						if (levelScoreAnim[0][c] >= 20) {
							levelScoreAnim[1][c] = 0;
							levelScoreAnim[0][c] = 0;
							levelScoreDone[c] = true;
						}
					} else if (++levelScoreAnim[1][c] >= panelSprite.frameIndices[levelScoreAnim[0][c]].length) {
						if (levelScoreAnim[0][c] < levelScoreDigits[c] * 2) {
							levelScoreAnim[0][c]++;
						}
						levelScoreAnim[1][c] = 0;
					}
				}
				if (c < columns - 2) {
					if (!moveDone[c]) {
						moveAnim[0][c] = moveDigits[c] * 2 + resultStep;
						moveAnim[1][c] = resultFrame;
						if (moveAnim[0][c] >= 20) {
							moveAnim[1][c] = 0;
							moveAnim[0][c] = 0;
							moveDone[c] = true;
						}
					} else if (++moveAnim[1][c] >= panelSprite.frameIndices[moveAnim[0][c]].length) {
						if (moveAnim[0][c] < moveDigits[c] * 2) {
							moveAnim[0][c]++;
						}
						moveAnim[1][c] = 0;
					}
					if (!bestDone[c]) {
						bestAnim[0][c] = bestMoveDigits[c] * 2 + resultStep;
						bestAnim[1][c] = resultFrame;
						if (bestAnim[0][c] >= 20) {
							bestAnim[1][c] = 0;
							bestAnim[0][c] = 0;
							bestDone[c] = true;
						}
					} else if (++bestAnim[1][c] >= panelSprite.frameIndices[bestAnim[0][c]].length) {
						if (bestAnim[0][c] < bestMoveDigits[c] * 2) {
							bestAnim[0][c]++;
						}
						bestAnim[1][c] = 0;
					}
				}
			}
		}
		if (!playing) {
			// State 0 waits for confirm; state 1 keeps the level info for frames 0 to 7 of the
			// intro animation, then play starts when it ends.
			if (introState == 0) {
				drawLevelInfo(halfDigit);
				if (GameCanvas.keyHit(GameCanvas.confirmKeys)) {
					introState = 1;
					playSound(1);
				}
			} else if (introState == 1) {
				if (introFrame <= 7) {
					drawLevelInfo(halfDigit);
				}
				if (++introFrame >= digitSprite.frameIndices[1].length) {
					introState = 2;
					introFrame = 0;
					playing = true;
				}
			}
		}
		// The pause panel blanks the screen; the cursor frame moves config[47] pixels per item and
		// frames 2 and 3 show whether music is on.
		if (pauseMenuShown) {
			graphics.setClip(0, 0, width, height);
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, height);
			fill(width / 2 + pauseRect[0], height / 2 + pauseRect[1], pauseRect[2] - pauseRect[0], pauseRect[3] - pauseRect[1]);
			panelSprite.drawFrameAt(config[45], config[46] + config[47] * pauseIndex, pauseCursorFrame, 0, graphics);
			panelSprite.drawFrameAt(width / 2, height / 2, pauseFrame, 0, graphics);
			if (musicOn) {
				panelSprite.drawFrameAt(width / 2, height / 2, 2, 0, graphics);
			} else {
				panelSprite.drawFrameAt(width / 2, height / 2, 3, 0, graphics);
			}
		}
		// The level number reveal starts once play begins and grows 4 pixels per frame until wider
		// than two digits.
		if (!levelShown && playing) {
			levelRevealWidth += 4;
			if (levelRevealWidth > (digitRectB[2] - digitRectB[0]) * 2) {
				levelRevealWidth = 0;
				levelShown = true;
			}
		}
	}

	private void updateResultDigits() {
		// Best moves get three digits and the total and top score six each, all lowest digit
		// first.
		bestDigits = toDigits(bestMoves[currentLevel - 1], bestDigits.length);
		introTotalDigits = toDigits(totalScore, introTotalDigits.length);
		scoreDigits = toDigits(scores[0], scoreDigits.length);
	}

	private void drawLevelInfo(int halfDigit) {
		// Digits are drawn right to left, one digit width plus config[9] apart, starting from the
		// column offsets config[40] and config[41].
		int step = digitRectA[2] - digitRectA[0] + config[9];
		digitSprite.drawFrame(config[37] + config[39] + halfDigit, config[38], 4, currentLevel % 10, 0, graphics);
		digitSprite.drawFrame(config[37], config[38], 4, currentLevel / 10, 0, graphics);
		updateResultDigits();
		for (int i = 0; i < 3; i++) {
			digitSprite.drawFrame(config[37] + config[40] - step * i, config[38] + config[42], 3, bestDigits[i], 0, graphics);
		}
		for (int i = 0; i < 6; i++) {
			digitSprite.drawFrame(config[37] + config[41] - step * i, config[38] + config[43], 3, introTotalDigits[i], 0, graphics);
			digitSprite.drawFrame(config[37] + config[41] - step * i, config[38] + config[44], 3, scoreDigits[i], 0, graphics);
		}
	}

	private void resetResultAnims() {
		// Sizes match the digit arrays: four for moves and best moves, six for the total, five for
		// the level score.
		moveAnim = new int[2][4];
		totalAnim = new int[2][6];
		levelScoreAnim = new int[2][5];
		bestMoveDigits = new int[4];
		bestAnim = new int[2][4];
	}

	private void resetIntro() {
		// Restarts the intro so drawOverlay waits for confirm before playing.
		moveDigits = new int[4];
		levelScoreDigits = new int[5];
		levelShown = false;
		playing = false;
		levelScore = 0;
		levelRevealWidth = 0;
		introState = 0;
	}

	// splits a value into decimal digits, lowest digit first
	private int[] toDigits(int value, int count) {
		// Higher digits beyond count are dropped, e.g. toDigits(12345, 3) gives {5, 4, 3}.
		int[] digits = new int[count];
		for (int i = 0; i < count; i++) {
			digits[i] = value % 10;
			value /= 10;
		}
		return digits;
	}

	private void updateMoveDigits() {
		// Keeps the HUD move counter at four digits in step with moveCount.
		moveDigits = toDigits(moveCount, moveDigits.length);
	}

	private void updatePlay() {
		// Answering yes frees the game sprites, saves the score and goes through the transition
		// with fadeCompleted false, which reloads the menu.
		if (confirmingReturn) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(255, 255, 255);
			graphics.drawString("确认返回主菜单？", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("否", 0, height - 4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("是", width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
			if (GameCanvas.keyHit(65536)) {
				menuIndex = menuStart;
				pauseMenuShown = false;
				playing = true;
				releaseGameSprites();
				saveScore(totalScore);
				fadeCompleted = false;
				screen = 16384;
				confirmingReturn = false;
			} else if (GameCanvas.keyHit(32768)) {
				confirmingReturn = false;
			}
			return;
		}
		drawBackdrop();
		drawLevel();
		// The world only advances while playing, so pause, restart prompt and intro freeze
		// movement but keep drawing.
		if (playing) {
			updateWorld();
		}
		// The 65536 key opens the pause menu during play, closes it when open, and dismisses the
		// restart prompt.
		if (GameCanvas.keyHit(65536)) {
			if (!pauseMenuShown && playing) {
				pauseMenuShown = true;
				playing = false;
				pauseIndex = 1;
			} else if (pauseMenuShown) {
				pauseMenuShown = false;
				playing = true;
			} else if (restartPrompt) {
				restartPrompt = false;
				playing = true;
			}
		} else if (GameCanvas.keyHit(32768) && !levelSolved) {
			// The 32768 key first shows the restart prompt; a second press restarts the level
			// through the transition, and startLevel clears restartPrompt again.
			if (!restartPrompt && playing) {
				restartPrompt = true;
				playing = false;
			} else if (restartPrompt && !playing) {
				playSound(1);
				restartPrompt = false;
				playing = true;
				screen = 16384;
				restartPrompt = true;
			}
		}
		updateMoveDigits();
		if (pauseMenuShown) {
			// Up and down wrap the pause selection over items 0 to 5.
			if (GameCanvas.keyHit(1028)) {
				if (--pauseIndex < 0) {
					pauseIndex = 5;
				}
			} else if (GameCanvas.keyHit(2304)) {
				if (++pauseIndex > 5) {
					pauseIndex = 0;
				}
			} else if (GameCanvas.keyHit(16416)) {
				playSound(1);
				// Items: 0 restart level, 1 resume, 2 high scores, 3 help, 4 toggle music, 5 ask
				// to return to the menu.
				switch (pauseIndex) {
				case 0:
					screen = 16384;
					pauseMenuShown = false;
					break;

				case 1:
					pauseMenuShown = false;
					playing = true;
					break;

				case 2:
					pauseMenuShown = false;
					playing = true;
					screen = 524288;
					break;

				case 3:
					pauseMenuShown = false;
					playing = true;
					screen = 8;
					break;

				case 4:
					if (musicOn) {
						musicOn = false;
						break;
					}
					musicOn = true;
					break;

				case 5:
					confirmingReturn = true;
					break;

				default:
					break;
				}
			}
		}
	}

	private void updateWorld() {
		// Pixel positions become cell indexes once per frame and are used throughout this update.
		int playerCol = playerX / cellSize;
		int playerRow = playerY / cellSize;
		int flagCol = flagX / cellSize;
		int flagRow = flagY / cellSize;
		int pointerCol = pointerX / cellSize;
		int pointerRow = pointerY / cellSize;
		// While lifting, pointerMode keeps the kind of the lifted group so moveLifted knows the
		// allowed directions.
		if (!lifting) {
			pointerMode = tileKind(pointerRow, pointerCol);
		}
		// The pointer cannot lift a cell holding a box, monster or door, so pointerMode drops to 0
		// over them.
		if (pointerMode != 0) {
			if (boxes != null) {
				int size = boxes.size();
				for (int i = 0; i < size; i++) {
					current = (Cell) boxes.elementAt(i);
					if (samePos(current.row, current.col, pointerRow, pointerCol)) {
						pointerMode = 0;
						break;
					}
				}
			}
			if (monsters != null) {
				int size = monsters.size();
				for (int i = 0; i < size; i++) {
					current = (Cell) monsters.elementAt(i);
					if (samePos(current.row, current.col, pointerRow, pointerCol)) {
						pointerMode = 0;
						break;
					}
				}
			}
			if (doors != null) {
				int size = doors.size();
				for (int i = 0; i < size; i++) {
					current = (Cell) doors.elementAt(i);
					if (samePos(current.row, current.col, pointerRow, pointerCol)) {
						pointerMode = 0;
						break;
					}
				}
			}
		}
		// While walking, the cell the player is stepping into also cannot be lifted, one check per
		// walking direction.
		if (pathIndex > 0 && !lifting) {
			if (walkDy > 0 && walkDx > 0) {
				if (samePos(playerRow + 1, playerCol + 1, pointerRow, pointerCol)) {
					pointerMode = 0;
				}
			} else if (walkDy < 0 && walkDx > 0) {
				if (samePos(playerRow - 1, playerCol + 1, pointerRow, pointerCol)) {
					pointerMode = 0;
				}
			} else if (walkDy < 0 && walkDx < 0) {
				if (samePos(playerRow - 1, playerCol - 1, pointerRow, pointerCol)) {
					pointerMode = 0;
				}
			} else if (walkDy > 0 && walkDx < 0) {
				if (samePos(playerRow + 1, playerCol - 1, pointerRow, pointerCol)) {
					pointerMode = 0;
				}
			} else if (walkDx < 0) {
				if (samePos(playerRow, playerCol - 1, pointerRow, pointerCol)) {
					pointerMode = 0;
				}
			} else if (walkDx > 0 && samePos(playerRow, playerCol + 1, pointerRow, pointerCol)) {
				pointerMode = 0;
			}
		}
		if (samePos(playerRow, playerCol, pointerRow, pointerCol) && !lifting) {
			pointerMode = 0;
		}
		// Over the flag cell mode 5 shows the flag cursor, overriding the blocks above.
		if (samePos(flagRow, flagCol, pointerRow, pointerCol)) {
			pointerMode = 5;
		}
		if (blockedFlash && ++blockedTicks > 10) {
			blockedFlash = false;
			blockedTicks = 0;
		}
		// Pointer moves take cellSize / 10 frames; only when shiftStep reaches a multiple of
		// cellSize is the move finished and new input read.
		if ((shiftX | shiftY) != 0) {
			shiftStep += 10;
		}
		if (shiftStep % cellSize == 0) {
			if (lifting && (shiftX | shiftY) != 0) {
				int i = 0;
				// At the end of a step each lifted group's row and column move by one cell and its
				// pixel offsets return to 0; the loop passes over the tile byte.
				int dCol = shiftX / 10;
				int dRow = shiftY / 10;
				while (i < liftedTiles.length) {
					liftedTiles[i++] += dRow;
					liftedTiles[i++] += dCol;
					i++;
					liftedTiles[i++] = 0;
					liftedTiles[i++] = 0;
				}
			}
			shiftY = 0;
			shiftX = 0;
			shiftStep = 0;
			// Held keys repeat: a new cell step starts each time the last one finishes, lifting
			// groups via moveLifted or moving the bare pointer.
			if (GameCanvas.keyDown(4112)) {
				if (lifting) {
					moveLifted(-1, 0, pointerCol, pointerRow);
				} else {
					movePointer(-10, 0);
				}
			} else if (GameCanvas.keyDown(1028)) {
				if (lifting) {
					moveLifted(0, -1, pointerCol, pointerRow);
				} else {
					movePointer(0, -10);
				}
			} else if (GameCanvas.keyDown(2304)) {
				if (lifting) {
					moveLifted(0, 1, pointerCol, pointerRow);
				} else {
					movePointer(0, 10);
				}
			} else if (GameCanvas.keyDown(8256)) {
				if (lifting) {
					moveLifted(1, 0, pointerCol, pointerRow);
				} else {
					movePointer(10, 0);
				}
			}
		}
		if (!levelSolved) {
			if (GameCanvas.keyHit(16416)) {
				// Dropping the carried flag is refused over tile ids 0, 83 and 84, which flash the
				// blocked cursor instead.
				if (flagCarried) {
					if (tiles[flagRow][flagCol] != 0 && tiles[flagRow][flagCol] != 83 && tiles[flagRow][flagCol] != 84) {
						flagCarried = false;
						flagFalling = true;
					} else {
						blockedFlash = true;
						blockedTicks = 0;
					}
				} else if (samePos(flagRow, flagCol, pointerRow, pointerCol) && !lifting) {
					flagCarried = true;
					moveCount++;
					if (!flagFalling) {
						flagY -= halfCell;
						if ((tileFlags[pointerRow][pointerCol] & TILE_SLOPE_UP_LEFT) != 0 || (tileFlags[pointerRow][pointerCol] & TILE_SLOPE_UP_RIGHT) != 0) {
							pointerY -= cellSize;
						}
					}
					if (!flagVisible) {
						flagVisible = true;
					}
				} else if (pointerMode != 0 && shiftStep % cellSize == 0) {
					// A rotating tile is lifted once and put back by drawLevel when its animation
					// ends, so a second press does nothing meanwhile.
					if (pointerMode == 4) {
						if (!lifting) {
							moveCount++;
							playSound(2);
							lifting = true;
							liftedTiles = liftSorted(pointerRow, pointerCol);
						}
					} else {
						// Any other kind toggles: the first press lifts the connected group out of
						// tiles, the second writes it back at its current cells.
						lifting = !lifting;
						if (lifting) {
							liftedTiles = liftSorted(pointerRow, pointerCol);
							// A portal under the lifted cell is removed while it is held and
							// remembered through markerHidden.
							if (portals != null) {
								int size = portals.size();
								for (int i = 0; i < size; i++) {
									current = (Cell) portals.elementAt(i);
									if (samePos(current.row, current.col, pointerRow, pointerCol)) {
										markerHidden = true;
										portals.removeElementAt(i);
										break;
									}
								}
							}
						} else {
							// The loop moves 5 bytes per group: three reads advance i by 3 and the
							// loop adds 2, skipping the two offset bytes.
							for (int i = 0; i < liftedTiles.length; i += 2) {
								byte row = liftedTiles[i++];
								byte col = liftedTiles[i++];
								tiles[row][col] = liftedTiles[i++];
							}
							if (markerHidden && portals != null) {
								portals.addElement(new Cell(pointerRow, pointerCol));
								markerHidden = false;
							}
							// Placed tiles change the walk links, so the flags are rebuilt and the
							// path is marked for rebuilding.
							rebuildTileFlags();
							liftedTiles = null;
							markPathDirty();
						}
					}
				}
			}
		} else if (GameCanvas.keyHit(GameCanvas.confirmKeys)) {
			playSound(1);
			nextLevel();
		}
		// The view scrolls with the pointer when it is within 1.5 cells of a view edge and moving
		// toward it, e.g. within 45 pixels for cellSize 30, then the offsets are clamped to the
		// map.
		if ((shiftX | shiftY) != 0) {
			int edge = cellSize + halfCell;
			int top = Math.max(0, viewBottom - mapHeight);
			pointerX += shiftX;
			pointerY += shiftY;
			if (pointerX + offsetX < edge && shiftX < 0 || pointerX + offsetX > width - edge && shiftX > 0) {
				offsetX -= shiftX;
			}
			if (pointerY + offsetY < top + edge && shiftY < 0 || pointerY + offsetY > viewBottom - edge && shiftY > 0) {
				offsetY -= shiftY;
			}
			if (offsetX > 0) {
				offsetX = 0;
			} else if (offsetX < width - mapWidth) {
				offsetX = width - mapWidth;
			}
			if (offsetY > top) {
				offsetY = top;
			} else if (offsetY < viewBottom - mapHeight) {
				offsetY = viewBottom - mapHeight;
			}
		}
		// A carried flag moves with the pointer; a falling flag snaps to its column centre and
		// drops 5 pixels per frame.
		if (flagCarried) {
			flagX += shiftX;
			flagY += shiftY;
		} else if (flagFalling) {
			int targetX = flagCol * cellSize + halfCell;
			int targetY = flagRow * cellSize + halfCell;
			int feetY = flagY + 4;
			int flags = tileFlags[flagRow][flagCol];
			if (flagX != targetX) {
				flagX = targetX;
			}
			// Between cell edges the flag keeps falling, except on slope-up cells where it stops 4
			// pixels above the cell centre.
			if (feetY % cellSize != 0) {
				if ((flags & TILE_SLOPE_UP_LEFT) == 0 && (flags & TILE_SLOPE_UP_RIGHT) == 0) {
					flagY += 5;
				} else if (feetY < targetY) {
					flagY += 5;
				} else {
					flagY = targetY - 4;
					flagFalling = false;
					playSound(1);
					markPathDirty();
				}
			} else if (flagRow < rows - 1) {
				int below = tileFlags[flagRow + 1][flagCol];
				byte tile = tiles[flagRow][flagCol];
				byte tileBelow = tiles[flagRow + 1][flagCol];
				if ((flags & TILE_DOWN) == 0 && (flags & TILE_SLOPE_DOWN_LEFT) == 0 && (flags & TILE_SLOPE_DOWN_RIGHT) == 0 && tile != 0 && tile != emptyTile) {
					flagFalling = false;
					playSound(2);
					markPathDirty();
				} else if ((below & TILE_UP) == 0 && (below & TILE_SLOPE_UP_LEFT) == 0 && (below & TILE_SLOPE_UP_RIGHT) == 0 && tileBelow != 0 && tileBelow != emptyTile) {
					playSound(2);
					flagFalling = false;
					markPathDirty();
				} else {
					flagY += 5;
				}
			} else {
				flagFalling = false;
				playSound(2);
				markPathDirty();
			}
		}
		// The walk uses this frame's player and flag cells computed at the start.
		updateWalk(playerCol, playerRow, flagCol, flagRow);
		if (doors != null) {
			// bestDoorNode is reset once before the doors; each door is searched from every lift
			// and counts as reached when the best node is the door cell itself.
			bestDoorNode = null;
			int size = doors.size();
			int liftCount = lifts.size();
			for (int i = 0; i < size; i++) {
				current = (Cell) doors.elementAt(i);
				for (int j = 0; j < liftCount; j++) {
					Cell lift = (Cell) lifts.elementAt(j);
					searchDoor(lift.row, lift.col, null, current.col, current.row);
				}
				if (bestDoorNode != null) {
					if (samePos(bestDoorNode.row, bestDoorNode.col, current.row, current.col)) {
						current.active = true;
					} else {
						current.active = false;
						// Inactive doors play their animation backward to frame 0 and active ones
						// forward to the last frame.
						if (--current.frame < 0) {
							current.frame = 0;
						}
					}
					if (current.active && ++current.frame >= doorSprite.frameIndices[1].length) {
						current.frame = doorSprite.frameIndices[1].length - 1;
					}
				}
			}
		}
		updateMonsters(playerCol, playerRow);
	}

	private void updatePlayerAction(int row, int col, int flagRow, int flagCol) {
		// Action changes are evaluated only when not moving horizontally; vertical motion shows
		// the wait action unless asleep.
		if (walkDx == 0) {
			int flags = tileFlags[row][col];
			if (walkDy != 0) {
				if (playerAction != actionSleep) {
					playerAction = actionWait;
				}
			} else if ((flags & TILE_SLOPE_UP_LEFT) > 0) {
				switch (playerAction) {
				case actionClimbDownLeft:
					playerAction = actionSlopeDownLeft;
					break;

				case actionClimbUpRight:
					playerAction = actionSlopeUpRight;
					break;

				default:
					break;
				}
			} else if ((flags & TILE_SLOPE_UP_RIGHT) > 0) {
				switch (playerAction) {
				case actionClimbUpLeft:
					playerAction = actionSlopeUpLeft;
					break;

				case actionClimbDownRight:
					playerAction = actionSlopeDownRight;
					break;

				default:
					break;
				}
			} else if (playerAction != actionSleep && playerAction != actionCaught) {
				playerAction = actionWait;
			}
			// Reaching the flag cell at the column centre stops the slope walks, hides the flag
			// and lands or stands once the feet reach cellSize - 4.
			if (!flagFalling && !flagCarried && samePos(row, col, flagRow, flagCol) && playerX % cellSize == halfCell) {
				if ((flags & TILE_SLOPE_UP_LEFT) > 0) {
					switch (playerAction) {
					case actionSlopeUpRight:
						playerAction = actionSlopeUpRightStop;
						break;

					case actionSlopeDownLeft:
						playerAction = actionSlopeDownLeftStop;
						break;

					default:
						break;
					}
					flagVisible = false;
				} else if ((flags & TILE_SLOPE_UP_RIGHT) > 0) {
					switch (playerAction) {
					case actionSlopeUpLeft:
						playerAction = actionSlopeUpLeftStop;
						break;

					case actionSlopeDownRight:
						playerAction = actionSlopeDownRightStop;
						break;

					default:
						break;
					}
					flagVisible = false;
				} else if (flagVisible && playerY % cellSize == cellSize - 4) {
					playerAction = actionLand;
					flagVisible = false;
				} else if (playerY % cellSize == cellSize - 4) {
					playerAction = actionStand;
					flagVisible = false;
				}
			}
			if (walkDy == 0) {
				// When the flag has been taken again, slope stop actions resume walking; standing
				// on the flag's cell cycles wait for 40 frames, look for 10 and idle for 60.
				if (flagFalling || flagCarried) {
					if ((flags & TILE_SLOPE_UP_LEFT) > 0) {
						switch (playerAction) {
						case actionSlopeUpRightStop:
							playerAction = actionSlopeUpRight;
							break;

						case actionSlopeDownLeftStop:
							playerAction = actionSlopeDownLeft;
							break;

						default:
							break;
						}
					} else if ((flags & TILE_SLOPE_UP_RIGHT) > 0) {
						switch (playerAction) {
						case actionSlopeUpLeftStop:
							playerAction = actionSlopeUpLeft;
							break;

						case actionSlopeDownRightStop:
							playerAction = actionSlopeDownRight;
							break;

						default:
							break;
						}
					} else if (samePos(row, col, flagRow, flagCol)) {
						if (++idleTicks < 40) {
							playerAction = actionWait;
						} else if (idleTicks >= 40 && idleTicks < 50) {
							playerAction = actionLook;
						} else if (idleTicks >= 50 && idleTicks < 110) {
							playerAction = actionIdle;
						} else {
							idleTicks = 0;
						}
					}
				}
				if (playerAction != actionWait && playerAction != actionSleep) {
					// The level is won when the player and flag are both on the exit cell at the
					// same pixel position.
					if (samePos(row, col, exitRow, exitCol) && samePos(flagRow, flagCol, exitRow, exitCol) && samePos(playerX, playerY, flagX, flagY)) {
						// Score is config[28] less config[29] per move, and no less than 0.
						levelScore = Math.max(0, config[28] - moveCount * config[29]);
						// levelSolved makes the scoring run only on the first winning frame, while
						// the win pose is set every frame.
						if (!levelSolved) {
							totalScore += levelScore;
							totalDigits = toDigits(totalScore, totalDigits.length);
							levelScoreDigits = toDigits(levelScore, levelScoreDigits.length);
							resetResultAnims();
							saveBestMoves();
							bestMoveDigits = toDigits(bestMoves[currentLevel - 1], bestMoveDigits.length);
							totalDone = new boolean[6];
							levelScoreDone = new boolean[5];
							moveDone = new boolean[4];
							bestDone = new boolean[4];
							resultAnimating = true;
							levelSolved = true;
						}
						playerFacing = actionWin;
						playerAction = actionWin;
						playerAnim = actionAnims[actionWin];
						playerTransform = facingTransforms[actionWin];
					}
				} else if (flagX < playerX) {
					playerFacing = facingTransforms.length - 1;
				} else if (flagX > playerX) {
					playerFacing = 0;
				}
			}
		}
		if (playerAction == actionWait) {
			// After waitLimit frames of waiting, the player goes to sleep. When the sleep
			// animation ends, it falls back to waiting.
			if (++waitTicks > waitLimit) {
				waitTicks = 0;
				playerAction = actionSleep;
			}
		} else {
			waitTicks = 0;
		}
		// The animation and transform are re-derived every frame from action and facing.
		playerAnim = actionAnims[playerAction];
		playerTransform = facingTransforms[playerFacing];
		// The land and sleep actions end with their animation, returning to stand and wait.
		if (++playerFrame >= playerSprite.frameIndices[playerAnim].length) {
			if (playerAction == actionLand) {
				playerAction = actionStand;
			} else if (playerAction == actionSleep) {
				playerAction = actionWait;
			}
			playerFrame = 0;
		}
	}

	private void nextLevel() {
		// Resets the intro and goes through the transition, which loads the next level behind the
		// fade.
		levelShown = false;
		playing = false;
		levelScore = 0;
		levelRevealWidth = 0;
		introState = 0;
		screen = 16384;
		currentLevel++;
		// Past the last level the sprites are freed, the score saved and fadeCompleted cleared, so
		// the transition loads the menu instead.
		if (currentLevel > levelCount) {
			releaseGameSprites();
			saveScore(totalScore);
			fadeCompleted = false;
			currentLevel = levelCount;
		}
		// Reaching a new level unlocks it and stores it in record 1.
		if (currentLevel > unlockedLevel[0]) {
			unlockedLevel[0] = (byte) currentLevel;
			ResourceReader.readWriteRecord(recordName, 1, unlockedLevel, false);
		}
	}

	private void saveBestMoves() {
		// Stores a new best when none is recorded (0) or when this run used fewer moves.
		if (bestMoves[currentLevel - 1] == 0 || moveCount < bestMoves[currentLevel - 1]) {
			// Best moves are stored in a byte, so counts above 127 are kept as 127.
			bestMoves[currentLevel - 1] = (byte) Math.min(moveCount, 127);
			ResourceReader.readWriteRecord(recordName, 2, bestMoves, false);
		}
	}

	public void hideNotify() {
		// The next tick shows only the resume prompt until a key is pressed.
		hidden = true;
	}

	private void saveScore(char score) {
		// Inserts into the in-memory table first, then writes both tables whole; 300 is stored as
		// 0x01, 0x2C.
		insertScore(score, nameChars);
		int length = scores.length;
		int codeLength = nameCodes[0].length;
		byte[] scoreBufs = new byte[length << 1];
		for (int i = 0; i < length; i++) {
			scoreBufs[i * 2] = (byte) (scores[i] >> 8);
			scoreBufs[i * 2 + 1] = (byte) (scores[i] & 0xff);
		}
		ResourceReader.readWriteRecord(recordName, 3, scoreBufs, false);
		byte[] codeBufs = new byte[length * codeLength];
		for (int i = 0; i < length; i++) {
			for (int j = 0; j < codeLength; j++) {
				codeBufs[i * codeLength + j] = nameCodes[i][j];
			}
		}
		ResourceReader.readWriteRecord(recordName, 4, codeBufs, false);
	}

	private boolean samePos(int row1, int col1, int row2, int col2) {
		// Compares row with row and column with column, so calls that pass x and y pixel pairs
		// compare pixels the same way.
		return row2 == row1 && col2 == col1;
	}

	// mode 0: box on the cell, 1: box below in the column, 2: box above in the column
	private boolean findBox(int row, int col, int mode) {
		// Sets boxIndex and pushingBox; mode 2 keeps scanning, so boxIndex ends at the last box
		// above, and a true pushingBox from earlier makes this return true even when no box
		// matches now.
		if (boxes != null) {
			int size = boxes.size();
			for (int i = 0; i < size; i++) {
				Cell box = (Cell) boxes.elementAt(i);
				if (mode == 0) {
					if (samePos(row, col, box.row, box.col)) {
						pushingBox = true;
						boxIndex = i;
						return true;
					}
				} else if (mode == 1) {
					if (col == box.col && row < box.row) {
						boxIndex = i;
						pushingBox = true;
						return true;
					}
				} else if (mode == 2 && col == box.col && row > box.row) {
					boxIndex = i;
					if (!pushingBox) {
						pushingBox = true;
					}
				}
			}
		}
		if (pushingBox) {
			return true;
		}
		return false;
	}

	private void moveBox(int row, int col, int mode) {
		current = null;
		int dRow = 0;
		// Mode 1 pushes the found box up a row and mode 2 pushes it down; mode 0 finds a box but
		// moves nothing.
		if (mode == 1) {
			dRow = -1;
		} else if (mode == 2) {
			dRow = 1;
		}
		if (findBox(row, col, mode)) {
			pushedBox = (Cell) boxes.elementAt(boxIndex);
			// The box moves only when its target cell links back toward it and is not a slope: up
			// needs a down link, down needs an up link.
			int flags = tileFlags[pushedBox.row + dRow][pushedBox.col];
			if (dRow == -1) {
				if ((flags & TILE_DOWN) == 0 || (flags & TILE_SLOPE_DOWN_LEFT) != 0 || (flags & TILE_SLOPE_DOWN_RIGHT) != 0) {
					return;
				}
				pushedBox.row += dRow;
				// boxDy makes updateWalk move the box 5 pixels per frame, and updateWalk clears it
				// at the next whole cell.
				boxDy = 5 * dRow;
			} else if (dRow == 1) {
				if ((flags & TILE_UP) == 0 || (flags & TILE_SLOPE_UP_LEFT) != 0 || (flags & TILE_SLOPE_UP_RIGHT) != 0) {
					return;
				}
				pushedBox.row += dRow;
				boxDy = 5 * dRow;
			}
		}
	}

	private void setWalkDirection(int direction) {
		// Direction codes use the link bits: 1 left, 2 up, 4 right, 8 down, 3, 6, 9 and 12 the
		// diagonals; codes 2 and 8 keep the current facing and action, and other codes change
		// nothing.
		switch (direction) {
		case 1:
			walkDx = -5;
			walkDy = 0;
			playerFacing = actionWalkLeft;
			playerAction = actionWalkLeft;
			break;

		case 2:
			walkDx = 0;
			walkDy = -5;
			break;

		case 3:
			walkDy = -5;
			walkDx = -5;
			playerFacing = actionClimbUpLeft;
			playerAction = actionClimbUpLeft;
			break;

		case 4:
			walkDy = 0;
			walkDx = 5;
			playerFacing = actionWalkRight;
			playerAction = actionWalkRight;
			break;

		case 6:
			walkDy = -5;
			walkDx = 5;
			playerFacing = actionClimbUpRight;
			playerAction = actionClimbUpRight;
			break;

		case 8:
			walkDx = 0;
			walkDy = 5;
			break;

		case 9:
			walkDy = 5;
			walkDx = -5;
			playerFacing = actionClimbDownLeft;
			playerAction = actionClimbDownLeft;
			break;

		case 12:
			walkDy = 5;
			walkDx = 5;
			playerFacing = actionClimbDownRight;
			playerAction = actionClimbDownRight;
			break;

		default:
			break;
		}
	}

	private void updateMonsters(int playerCol, int playerRow) {
		// Monsters move 5 pixels per frame and turn to face the player's column.
		if (monsters != null) {
			int size = monsters.size();
			for (int i = 0; i < size; i++) {
				Cell monster = (Cell) monsters.elementAt(i);
				if (playerCol < monster.col) {
					monster.transform = 2;
				}
				if (playerCol > monster.col) {
					monster.transform = 0;
				}
				if ((monster.dx | monster.dy) != 0) {
					monster.moved += 5;
				}
				// A new path to the player is searched at each whole cell, except while lifting;
				// the monster then takes the direction stored on its current node and updates its
				// row and column at the start of the step.
				if (monster.moved % halfCell == 0) {
					if (monster.moved % cellSize == 0) {
						monster.moved = 0;
						monster.dy = 0;
						monster.dx = 0;
						monster.step = 0;
						if (!lifting) {
							buildMonsterPath(monster.col, monster.row, playerCol, playerRow);
							monster.step = monsterPath.size() - 1;
						}
						current = null;
						// A path of one node means the monster is already on the target and stays
						// put.
						if (monster.step >= 1) {
							current = (Cell) monsterPath.elementAt(monster.step);
							monster.step--;
							switch (current.enterDir) {
							case 1:
								monster.dx = -5;
								monster.dy = 0;
								monster.col--;
								monsterAnim = 4;
								break;

							case 3:
								monster.dy = -5;
								monster.dx = -5;
								monster.row--;
								monster.col--;
								break;

							case 4:
								monster.dy = 0;
								monster.dx = 5;
								monster.col++;
								monsterAnim = 4;
								break;

							case 6:
								monster.dy = -5;
								monster.dx = 5;
								monster.row--;
								monster.col++;
								break;

							case 9:
								monster.dy = 5;
								monster.dx = -5;
								monster.row++;
								monster.col--;
								break;

							case 12:
								monster.dy = 5;
								monster.dx = 5;
								monster.row++;
								monster.col++;
								break;

							default:
								break;
							}
						}
					} else if (current != null) {
						switch (current.leaveDir) {
						case 1:
							monster.dx = -5;
							monster.dy = 0;
							monsterAnim = 4;
							break;

						case 3:
							monster.dy = -5;
							monster.dx = -5;
							break;

						case 4:
							monster.dy = 0;
							monster.dx = 5;
							monsterAnim = 4;
							break;

						case 6:
							monster.dy = -5;
							monster.dx = 5;
							break;

						case 9:
							monster.dy = 5;
							monster.dx = -5;
							break;

						case 12:
							monster.dy = 5;
							monster.dx = 5;
							break;

						default:
							break;
						}
					}
				}
				monster.anim = monsterAnim;
				// A monster on the player's cell stops and plays animation 7, unless marked
				// active; a still monster plays animation 0.
				if (samePos(playerRow, playerCol, monster.row, monster.col) && !monster.active) {
					monster.dy = 0;
					monster.dx = 0;
					monster.anim = 7;
				} else if (monster.dx == 0 && monster.dy == 0) {
					monster.anim = 0;
				}
				if (++monster.frame >= monsterSprite.frameIndices[monster.anim].length) {
					monster.frame = 0;
				}
				// Pixel positions move after row and column have already been set, so collisions
				// use the target cell.
				monster.x += monster.dx;
				monster.y += monster.dy;
			}
		}
	}

	private void checkPathBlock() {
		// Looks at the next path node and its parent to decide whether the player can walk on,
		// must push a box, or faces a closed door.
		current = (Cell) playerPath.elementAt(pathIndex - 1);
		int parentFlags = tileFlags[current.parent.row][current.parent.col];
		int flags = tileFlags[current.row][current.col];
		if (doors != null) {
			int size = doors.size();
			for (int i = 0; i < size; i++) {
				Cell door = (Cell) doors.elementAt(i);
				// An inactive door on the next cell blocks with state 5, which updateWalk ignores,
				// so the player waits.
				if (samePos(current.row, current.col, door.row, door.col) && !door.active) {
					blockedState = 5;
					return;
				}
			}
		}
		// Corner and vertical link shapes on the next cell or its parent need a box to be in a
		// certain place; when it is missing, a state from 1 to 4 picks the moveBox mode and
		// target.
		if (flags == TILE_LEFT_DOWN) {
			if (!findBox(current.row, current.col, 0)) {
				if (!findBox(current.parent.row, current.parent.col, 0)) {
					blockedState = 1;
				} else if (current.col == current.parent.col) {
					blockedState = 0;
				} else {
					blockedState = 1;
				}
			}
		} else if (flags == TILE_LEFT_UP) {
			if (!findBox(current.parent.row, current.parent.col, 0)) {
				if (!findBox(current.row, current.col, 0)) {
					blockedState = 2;
				} else {
					blockedState = 0;
					pushingBox = false;
				}
			}
			if (!findBox(current.row, current.col, 2)) {
				blockedState = 0;
			}
			// On levels without boxes these cases never block.
			if (boxes == null) {
				blockedState = 0;
			}
		} else if (flags == TILE_RIGHT_DOWN) {
			if (!findBox(current.row, current.col, 0)) {
				if (!findBox(current.parent.row, current.parent.col, 0)) {
					blockedState = 1;
				} else if (current.col == current.parent.col) {
					blockedState = 0;
				} else {
					blockedState = 1;
				}
			}
		} else if (flags == TILE_UP_RIGHT) {
			if (!findBox(current.parent.row, current.parent.col, 0)) {
				if (!findBox(current.row, current.col, 0)) {
					blockedState = 2;
				} else {
					pushingBox = false;
					blockedState = 0;
				}
			}
			if (!findBox(current.row, current.col, 2)) {
				blockedState = 0;
			}
			if (boxes == null) {
				blockedState = 0;
			}
		} else if (parentFlags == TILE_LEFT_DOWN) {
			if (!findBox(current.parent.row, current.parent.col, 0)) {
				blockedState = 3;
			}
		} else if (parentFlags == TILE_LEFT_UP) {
			if (!findBox(current.parent.row, current.parent.col, 0)) {
				if (flags == TILE_VERTICAL || flags == TILE_LEFT_DOWN || flags == TILE_RIGHT_DOWN) {
					blockedState = 4;
				}
			} else if ((flags & TILE_SLOPE_DOWN_RIGHT) != 0) {
				pushingBox = false;
			}
			if (boxes == null) {
				blockedState = 0;
			}
		} else if (parentFlags == TILE_RIGHT_DOWN) {
			if (!findBox(current.parent.row, current.parent.col, 0)) {
				blockedState = 3;
			}
		} else if (parentFlags == TILE_UP_RIGHT) {
			if (!findBox(current.parent.row, current.parent.col, 0)) {
				if (flags == TILE_VERTICAL || flags == TILE_LEFT_DOWN || flags == TILE_RIGHT_DOWN) {
					blockedState = 4;
				}
			} else if ((flags & TILE_SLOPE_DOWN_LEFT) != 0) {
				pushingBox = false;
			}
			if (boxes == null) {
				blockedState = 0;
			}
		} else if (flags == TILE_VERTICAL && findBox(current.parent.row, current.parent.col, 0)) {
			blockedState = 0;
		}
	}

	private void stepPath() {
		// Takes the node the player stands on; a box being pushed moves with the player's step up
		// or down.
		current = (Cell) playerPath.elementAt(pathIndex);
		if (pushingBox) {
			pushedBox = (Cell) boxes.elementAt(boxIndex);
			switch (current.enterDir) {
			case 2:
				pushedBox.row--;
				break;

			case 8:
				pushedBox.row++;
				break;

			default:
				break;
			}
		}
		// Moving from one portal to its paired portal marks the player as inside the portal, so
		// drawLevel clips the sprite.
		if (tileFlags[current.row][current.col] == TILE_PORTAL) {
			if (pathIndex >= 1) {
				Cell previous = (Cell) playerPath.elementAt(pathIndex - 1);
				if (tileFlags[previous.row][previous.col] == TILE_PORTAL) {
					inPortal = true;
				} else {
					inPortal = false;
				}
			} else {
				inPortal = false;
			}
		}
		// A node with no direction is skipped by one more index when the next node is free,
		// otherwise the step is cancelled.
		if (current.enterDir == 0 && pathIndex >= 2) {
			pathIndex--;
			checkPathBlock();
			if (blockedState == 0) {
				current = (Cell) playerPath.elementAt(pathIndex);
				if (pushingBox) {
					pushingBox = false;
				}
			} else {
				current = null;
			}
		}
		if (current != null) {
			setWalkDirection(current.enterDir);
			pathIndex--;
		}
	}

	private void updateWalk(int playerCol, int playerRow, int flagCol, int flagRow) {
		// Walking takes cellSize / 5 frames per cell; both the half-cell and whole-cell checks
		// rely on cellSize being a multiple of 10.
		if ((walkDx | walkDy | boxDy) != 0) {
			walkStep += 5;
		}
		if (walkStep % halfCell == 0) {
			if (walkStep % cellSize == 0) {
				// At each whole cell all step state is cleared before deciding the next step.
				boxIndex = 0;
				blockedState = 0;
				walkStep = 0;
				boxDy = 0;
				walkDy = 0;
				walkDx = 0;
				pushingBox = false;
				pushedBox = null;
				current = null;
				// Portal active flags are cleared so the new search can use each portal again,
				// then the path is built and pathIndex points at its last, starting node.
				if (pathDirty) {
					if (portals != null) {
						for (int i = 0; i < portals.size(); i++) {
							((Cell) portals.elementAt(i)).active = false;
						}
					}
					buildPlayerPath(playerCol, playerRow, flagCol, flagRow);
					pathIndex = playerPath.size() - 1;
					pathDirty = false;
				}
				// The player does not walk while the flag is carried; otherwise a block state
				// either steps along the path or pushes a box.
				if (pathIndex >= 1 && !flagCarried) {
					checkPathBlock();
					switch (blockedState) {
					case 0:
						stepPath();
						break;

					case 1:
						moveBox(current.row, current.col, 1);
						break;

					case 2:
						moveBox(current.row, current.col, 2);
						break;

					case 3:
						moveBox(current.parent.row, current.parent.col, 1);
						break;

					case 4:
						moveBox(current.parent.row, current.parent.col, 2);
						break;

					default:
						break;
					}
				}
			} else if (current != null) {
				// At the half cell, unless pushing a box, a portal pair moves the player straight
				// to the target portal, and a node with no leaving direction advances the index.
				if (!pushingBox) {
					current = (Cell) playerPath.elementAt(pathIndex);
					if (tileFlags[current.row][current.col] == TILE_PORTAL && tileFlags[current.parent.row][current.parent.col] == TILE_PORTAL) {
						// Finds the portal the path crossed to among all of the map's portals.
						for (int i = 0; i < portals.size(); i++) {
							Cell portal = (Cell) portals.elementAt(i);
							if (samePos(portal.row, portal.col, current.row, current.col)) {
								portalRow = portal.row;
								portalCol = portal.col;
								playerX = cellSize * portal.col;
								playerY = cellSize * portal.row + cellSize - 4;
							}
						}
					}
					if (current.leaveDir == 0 && pathIndex >= 1 && pathIndex != playerPath.size() - 1) {
						pathIndex--;
						current = (Cell) playerPath.elementAt(pathIndex);
					}
				}
				// The second half of the step uses leaveDir, which differs from the entry
				// direction on slopes.
				setWalkDirection(current.leaveDir);
			}
		}
		if (monsters != null) {
			int size = monsters.size();
			for (int i = 0; i < size; i++) {
				current = (Cell) monsters.elementAt(i);
				// Meeting an inactive monster stops the player and shows the caught action.
				if (samePos(playerRow, playerCol, current.row, current.col) && !current.active) {
					walkDy = 0;
					walkDx = 0;
					playerAction = actionCaught;
				}
			}
		}
		updatePlayerAction(playerRow, playerCol, flagRow, flagCol);
		playerX += walkDx;
		playerY += walkDy;
		// A pushed box moves by its own step plus the player's vertical step.
		if (pushingBox) {
			pushedBox.y += boxDy + walkDy;
		}
	}

	public void exitGame() {
		DMIDlet.instance.exit();
	}

	public void setScreen(int id) {
		screen = id;
	}

	// depth-first search along ladder and lift links from a lift to a door
	private int searchDoor(int row, int col, Cell parent, int targetCol, int targetRow) {
		// entry is the side of this cell facing the parent; the root has no entry.
		int entry;
		if (parent == null) {
			entry = 0;
		} else if (parent.col > col) {
			entry = 4;
		} else if (parent.col < col) {
			entry = 1;
		} else if (parent.row > row) {
			entry = 8;
		} else {
			if (parent.row >= row) {
				return -1;
			}
			entry = 2;
		}
		int flags = tileFlags[row][col];
		// Ladder and lift ends lose their horizontal links: both TOP variants keep only the up
		// link and both BOTTOM variants only the down link.
		if (flags == TILE_LADDER_BOTTOM) {
			flags -= TILE_HORIZONTAL;
		} else if (flags == TILE_LADDER_TOP) {
			flags -= TILE_HORIZONTAL;
		} else if (flags == TILE_LIFT_TOP) {
			flags = flags - TILE_HORIZONTAL - TILE_LIFT;
		} else if (flags == TILE_LIFT_BOTTOM) {
			flags = flags - TILE_HORIZONTAL - TILE_LIFT;
		}
		// Cells without the ladder bit give a negative value and stop the search here.
		int links = flags - TILE_LADDER;
		if (links < 0) {
			return -1;
		}
		// The cell must link back to the parent; that side is then removed so the search never
		// steps straight back.
		if ((links & entry) > 0) {
			links &= ~entry;
		} else if (entry > 0) {
			return -1;
		}
		Cell node = new Cell(row, col);
		node.parent = parent;
		if (samePos(row, col, targetRow, targetCol)) {
			bestDoorNode = node;
			return 1;
		}
		int bit = 1;
		// Tries left, up, right and down in bit order; a dead end offers this node to
		// keepNearestDoor.
		for (int i = 0; i < 4; i++) {
			if ((bit & links) != 0) {
				int dCol = 0;
				int dRow = 0;
				switch (bit) {
				case 1:
					dCol = -1;
					break;

				case 2:
					dRow = -1;
					break;

				case 4:
					dCol = 1;
					break;

				case 8:
					dRow = 1;
					break;

				default:
					dRow = 0;
					dCol = 0;
					break;
				}
				if (row + dRow >= 0 && col + dCol >= 0 && row + dRow < rows && col + dCol < cols) {
					switch (searchDoor(row + dRow, col + dCol, node, targetCol, targetRow)) {
					case -1:
						keepNearestDoor(node, targetCol, targetRow);
						break;

					default:
						break;
					}
				}
			}
			bit <<= 1;
		}
		return 0;
	}

	private void keepNearestDoor(Cell node, int targetCol, int targetRow) {
		// Scores a node by (column distance + 1) * (row distance + 1), e.g. 2 columns and 1 row
		// away gives 6; lower wins and ties keep the earlier node.
		if (bestDoorNode == null) {
			bestDoorNode = node;
		} else if ((Math.abs(node.col - targetCol) + 1) * (Math.abs(node.row - targetRow) + 1)
				< (Math.abs(bestDoorNode.col - targetCol) + 1) * (Math.abs(bestDoorNode.row - targetRow) + 1)) {
			bestDoorNode = node;
		}
	}

	private int searchPlayerPath(int row, int col, Cell parent, int targetCol, int targetRow) {
		int entry;
		// A node reached through a portal has enterDir TILE_PORTAL and counts as having no entry
		// side, since the portal pair is not adjacent.
		if (parent != null && parent.enterDir != TILE_PORTAL) {
			if (parent.col > col) {
				entry = 4;
			} else if (parent.col < col) {
				entry = 1;
			} else if (parent.row > row) {
				entry = 8;
			} else {
				entry = 2;
			}
		} else {
			entry = 0;
		}
		int flags = tileFlags[row][col];
		int links = flags;
		// Plain vertical and down-corner cells are impassable on levels without boxes.
		if (boxes == null && (links == TILE_LEFT_DOWN || links == TILE_RIGHT_DOWN || links == TILE_VERTICAL)) {
			return -1;
		}
		// For the player, ladder and lift ends act as flat floor: removing the vertical link
		// leaves only left and right, and inner ladder cells stop the search.
		if ((links & TILE_LADDER) > 0) {
			if (links == TILE_LADDER_BOTTOM) {
				links = flags - TILE_LADDER - TILE_DOWN;
			} else if (links == TILE_LADDER_TOP) {
				links = flags - TILE_LADDER - TILE_UP;
			} else if (links == TILE_LIFT_TOP) {
				links = flags - TILE_LADDER - TILE_UP - TILE_LIFT;
			} else {
				if (links != TILE_LIFT_BOTTOM) {
					return -1;
				}
				links = flags - TILE_LADDER - TILE_DOWN - TILE_LIFT;
			}
			if ((links & entry) > 0) {
				links &= ~entry;
			} else if (entry > 0) {
				return -1;
			}
		} else if ((links & entry) > 0) {
			links &= ~entry;
		} else if (entry > 0) {
			return -1;
		}
		// A new node per visit, so the same cell can appear on several branches; the parent chain
		// records the route.
		Cell node = new Cell(row, col);
		node.parent = parent;
		// Reaching the target ends this branch with 1 and records the node as best.
		if (samePos(row, col, targetRow, targetCol)) {
			bestPlayerNode = node;
			return 1;
		}
		int bit = 1;
		for (int i = 0; i < 4; i++) {
			if ((bit & links) != 0) {
				int dCol = 0;
				int dRow = 0;
				switch (bit) {
				case 1:
					dCol = -1;
					break;

				case 2:
					dRow = -1;
					break;

				case 4:
					dCol = 1;
					break;

				case 8:
					dRow = 1;
					break;

				default:
					dRow = 0;
					dCol = 0;
					break;
				}
				if (row + dRow >= 0 && col + dCol >= 0 && row + dRow < rows && col + dCol < cols) {
					switch (searchPlayerPath(row + dRow, col + dCol, node, targetCol, targetRow)) {
					case -1:
						keepNearestPlayerNode(node, targetCol, targetRow);
						break;

					default:
						break;
					}
				}
			}
			bit <<= 1;
		}
		// a portal continues the search from its paired portal
		if (flags == TILE_PORTAL) {
			if (parent != null) {
				// The jump happens only when arriving from a non-portal cell, which stops bouncing
				// back and forth between a pair.
				if (tileFlags[node.parent.row][node.parent.col] != TILE_PORTAL) {
					node.enterDir = TILE_PORTAL;
					int size = portals.size();
					for (int i = 0; i < size; i++) {
						current = (Cell) portals.elementAt(i);
						if (current != null && row == current.row && col == current.col && !current.active) {
							current.active = true;
							// Portals pair by position in the vector: the first with the last, the
							// second with the second from last.
							current = (Cell) portals.elementAt(size - 1 - i);
							switch (searchPlayerPath(current.row, current.col, node, targetCol, targetRow)) {
							case -1:
								keepNearestPlayerNode(node, targetCol, targetRow);
								break;

							default:
								break;
							}
						}
					}
				}
			} else {
				node.enterDir = TILE_PORTAL;
				int size = portals.size();
				for (int i = 0; i < size; i++) {
					current = (Cell) portals.elementAt(i);
					if (current != null && row == current.row && col == current.col && !current.active) {
						current.active = true;
						current = (Cell) portals.elementAt(size - 1 - i);
						switch (searchPlayerPath(current.row, current.col, node, targetCol, targetRow)) {
						case -1:
							keepNearestPlayerNode(node, targetCol, targetRow);
							break;

						default:
							break;
						}
					}
				}
			}
		}
		return 0;
	}

	private void keepNearestPlayerNode(Cell node, int targetCol, int targetRow) {
		// Same distance score as keepNearestDoor.
		if (bestPlayerNode == null) {
			bestPlayerNode = node;
		} else if ((Math.abs(node.col - targetCol) + 1) * (Math.abs(node.row - targetRow) + 1)
				< (Math.abs(bestPlayerNode.col - targetCol) + 1) * (Math.abs(bestPlayerNode.row - targetRow) + 1)) {
			bestPlayerNode = node;
		}
	}

	private void buildPlayerPath(int playerCol, int playerRow, int flagCol, int flagRow) {
		// Rebuilt from scratch each time; if the target cannot be reached the path ends at the
		// nearest node found.
		if (playerPath.size() > 0) {
			playerPath.removeAllElements();
		}
		bestPlayerNode = null;
		searchPlayerPath(playerRow, playerCol, null, flagCol, flagRow);
		// Walks from the best node back to the root, appending, so the vector runs from target to
		// start.
		while (bestPlayerNode != null) {
			playerPath.addElement(bestPlayerNode);
			if (bestPlayerNode.parent != null) {
				int flags = tileFlags[bestPlayerNode.row][bestPlayerNode.col];
				int parentFlags = tileFlags[bestPlayerNode.parent.row][bestPlayerNode.parent.col];
				// Between paired portals the node leaves with 4 and its parent enters with 1.
				if (flags == TILE_PORTAL && parentFlags == TILE_PORTAL) {
					bestPlayerNode.leaveDir = 4;
					bestPlayerNode.parent.enterDir = 1;
				} else {
					int dir;
					// dir is the move from parent to node, e.g. parent at column 2 and node at
					// column 3 gives 4, moving right.
					if (bestPlayerNode.parent.col < bestPlayerNode.col) {
						dir = 4;
					} else if (bestPlayerNode.parent.col > bestPlayerNode.col) {
						dir = 1;
					} else if (bestPlayerNode.parent.row < bestPlayerNode.row) {
						dir = 8;
					} else {
						dir = 2;
					}
					// The node's slope bits turn the move into a diagonal for the second half of
					// the step; with no slope the move is used as is.
					switch (flags & 0xfff0) {
					case 32:
					case 64:
						break;

					case 128:
						switch (dir) {
						case 4:
							bestPlayerNode.leaveDir = 6;
							break;

						case 8:
							bestPlayerNode.leaveDir = flags == 128 ? 12 : 9;
							break;

						default:
							break;
						}
						break;

					case 256:
						switch (dir) {
						case 1:
							bestPlayerNode.leaveDir = 3;
							break;

						case 8:
							bestPlayerNode.leaveDir = flags == 128 ? 9 : 12;
							break;

						default:
							break;
						}
						break;

					default:
						bestPlayerNode.leaveDir = dir;
						break;
					}
					// The parent's slope bits likewise turn its first-half move into a diagonal,
					// and enterDir is set on the parent because the walker reads it on the cell it
					// stands on.
					switch (parentFlags & 0xfff0) {
					case 32:
					case 64:
						switch (dir) {
						case 1:
							bestPlayerNode.parent.enterDir = 3;
							break;

						case 4:
							bestPlayerNode.parent.enterDir = 6;
							break;

						case 8:
							bestPlayerNode.parent.enterDir = flags == 128 ? 9 : 12;
							break;

						default:
							break;
						}
						break;

					case 128:
					case 256:
						switch (dir) {
						case 1:
							bestPlayerNode.parent.enterDir = 9;
							break;

						case 4:
							bestPlayerNode.parent.enterDir = 12;
							break;

						default:
							break;
						}
						break;

					default:
						bestPlayerNode.parent.enterDir = dir;
						break;
					}
				}
			}
			bestPlayerNode = bestPlayerNode.parent;
		}
	}

	private int searchMonsterPath(int row, int col, Cell parent, int targetCol, int targetRow) {
		// Same entry rule as searchDoor; a parent on the same cell stops the search.
		int entry;
		if (parent == null) {
			entry = 0;
		} else if (parent.col > col) {
			entry = 4;
		} else if (parent.col < col) {
			entry = 1;
		} else if (parent.row > row) {
			entry = 8;
		} else {
			if (parent.row >= row) {
				return -1;
			}
			entry = 2;
		}
		int flags = tileFlags[row][col];
		int links = flags;
		// Monsters follow the player's passability rules but never use portals.
		if (boxes == null && (links == TILE_LEFT_DOWN || links == TILE_RIGHT_DOWN || links == TILE_VERTICAL)) {
			return -1;
		}
		if ((links & TILE_LADDER) > 0) {
			if (links == TILE_LADDER_BOTTOM) {
				links = flags - TILE_LADDER - TILE_DOWN;
			} else if (links == TILE_LADDER_TOP) {
				links = flags - TILE_LADDER - TILE_UP;
			} else if (links == TILE_LIFT_TOP) {
				links = flags - TILE_LADDER - TILE_UP - TILE_LIFT;
			} else {
				if (links != TILE_LIFT_BOTTOM) {
					return -1;
				}
				links = flags - TILE_LADDER - TILE_DOWN - TILE_LIFT;
			}
			if ((links & entry) > 0) {
				links &= ~entry;
			} else if (entry > 0) {
				return -1;
			}
		} else if ((links & entry) > 0) {
			links &= ~entry;
		} else if (entry > 0) {
			return -1;
		}
		Cell node = new Cell(row, col);
		node.parent = parent;
		if (samePos(row, col, targetRow, targetCol)) {
			bestMonsterNode = node;
			return 1;
		}
		int bit = 1;
		for (int i = 0; i < 4; i++) {
			if ((bit & links) != 0) {
				int dCol = 0;
				int dRow = 0;
				switch (bit) {
				case 1:
					dCol = -1;
					break;

				case 2:
					dRow = -1;
					break;

				case 4:
					dCol = 1;
					break;

				case 8:
					dRow = 1;
					break;

				default:
					dRow = 0;
					dCol = 0;
					break;
				}
				if (row + dRow >= 0 && col + dCol >= 0 && row + dRow < rows && col + dCol < cols) {
					switch (searchMonsterPath(row + dRow, col + dCol, node, targetCol, targetRow)) {
					case -1:
						keepNearestMonsterNode(node, targetCol, targetRow);
						break;

					default:
						break;
					}
				}
			}
			bit <<= 1;
		}
		return 0;
	}

	private void keepNearestMonsterNode(Cell node, int targetCol, int targetRow) {
		// Same distance score as the player and door searches.
		if (bestMonsterNode == null) {
			bestMonsterNode = node;
		} else if ((Math.abs(node.col - targetCol) + 1) * (Math.abs(node.row - targetRow) + 1)
				< (Math.abs(bestMonsterNode.col - targetCol) + 1) * (Math.abs(bestMonsterNode.row - targetRow) + 1)) {
			bestMonsterNode = node;
		}
	}

	private void buildMonsterPath(int col, int row, int playerCol, int playerRow) {
		// Mirrors buildPlayerPath without the portal case, filling monsterPath from target back to
		// start.
		if (monsterPath.size() > 0) {
			monsterPath.removeAllElements();
		}
		bestMonsterNode = null;
		searchMonsterPath(row, col, null, playerCol, playerRow);
		while (bestMonsterNode != null) {
			monsterPath.addElement(bestMonsterNode);
			if (bestMonsterNode.parent != null) {
				int flags = tileFlags[bestMonsterNode.row][bestMonsterNode.col];
				int parentFlags = tileFlags[bestMonsterNode.parent.row][bestMonsterNode.parent.col];
				int dir;
				if (bestMonsterNode.parent.col < bestMonsterNode.col) {
					dir = 4;
				} else if (bestMonsterNode.parent.col > bestMonsterNode.col) {
					dir = 1;
				} else if (bestMonsterNode.parent.row < bestMonsterNode.row) {
					dir = 8;
				} else {
					dir = 2;
				}
				switch (flags & 0xfff0) {
				case 32:
				case 64:
					break;

				case 128:
					switch (dir) {
					case 4:
						bestMonsterNode.leaveDir = 6;
						break;

					case 8:
						bestMonsterNode.leaveDir = flags == 128 ? 12 : 9;
						break;

					default:
						break;
					}
					break;

				case 256:
					switch (dir) {
					case 1:
						bestMonsterNode.leaveDir = 3;
						break;

					case 8:
						bestMonsterNode.leaveDir = flags == 128 ? 9 : 12;
						break;

					default:
						break;
					}
					break;

				default:
					bestMonsterNode.leaveDir = dir;
					break;
				}
				switch (parentFlags & 0xfff0) {
				case 32:
				case 64:
					switch (dir) {
					case 1:
						bestMonsterNode.parent.enterDir = 3;
						break;

					case 4:
						bestMonsterNode.parent.enterDir = 6;
						break;

					case 8:
						bestMonsterNode.parent.enterDir = flags == 128 ? 9 : 12;
						break;

					default:
						break;
					}
					break;

				case 128:
				case 256:
					switch (dir) {
					case 1:
						bestMonsterNode.parent.enterDir = 9;
						break;

					case 4:
						bestMonsterNode.parent.enterDir = 12;
						break;

					default:
						break;
					}
					break;

				default:
					bestMonsterNode.parent.enterDir = dir;
					break;
				}
			}
			bestMonsterNode = bestMonsterNode.parent;
		}
	}

	private void loadLevel(int level) {
		// Drops the previous level's objects; each vector is recreated only if the new map
		// contains that object.
		if (boxes != null) {
			boxes = null;
			boxSprite = null;
		}
		if (monsters != null) {
			monsters = null;
			monsterSprite = null;
		}
		if (portals != null) {
			portals = null;
		}
		if (doors != null) {
			doors = null;
			boxSprite = null;
		}
		if (lifts != null) {
			lifts = null;
		}
		// tileSprite is null at the first load and after releaseGameSprites, so it also signals
		// that the game sprites must be reloaded.
		if (tileSprite == null) {
			loadGameSprites();
		}
		// Each level uses two map records, the base layer and an object overlay; level 3 reads
		// records 10 and 11.
		int index = level * 2 + 4;
		ResourceReader reader = new ResourceReader();
		reader.openResource("/map");
		if (tileSprite == null) {
			tileSprite = new Sprite(reader, 0);
			tileSprite.setImage(reader.readImage(5));
			// Tile ids of special tiles must be known before the scan below compares against them.
			findSpecialTiles();
		}
		tiles = reader.readByteArrays(index);
		byte[][] overlay = reader.readByteArrays(index + 1);
		reader.close();
		reader = null;
		cols = tiles[0].length;
		rows = tiles.length;
		tileFrames = new byte[rows][cols];
		tileTransform = new byte[rows][cols];
		tileFlags = new int[rows][cols];
		byte[][] baseTiles = new byte[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				baseTiles[r][c] = tiles[r][c];
				// Overlay cells mark where boxes, monsters and doors start; tiles then reverts to
				// the base layer, so objects are not map tiles.
				if (overlay[r][c] != 0) {
					tiles[r][c] = overlay[r][c];
				}
				if (tiles[r][c] == boxTile) {
					if (boxes == null) {
						boxes = new Vector();
					}
					current = new Cell(r, c);
					current.x = cellSize * c;
					current.y = cellSize * r;
					boxes.addElement(current);
				} else if (tiles[r][c] == monsterTile) {
					if (monsters == null) {
						monsters = new Vector();
					}
					current = new Cell(r, c);
					// Monsters are placed like the player, at the column centre and cellSize - 4
					// into the row.
					current.x = cellSize * c + halfCell;
					current.y = cellSize * r + cellSize - 4;
					monsters.addElement(current);
				} else if (tiles[r][c] == doorTile) {
					if (doors == null) {
						doors = new Vector();
					}
					current = new Cell(r, c);
					current.x = cellSize * c;
					current.y = cellSize * r;
					doors.addElement(current);
				}
			}
		}
		tiles = baseTiles;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Only rotating tiles keep a real transform; -1 makes drawTiles animate the
				// others.
				if (tileKind(r, c) != 4) {
					tileTransform[r][c] = -1;
				}
			}
		}
		rebuildTileFlags();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Start, exit, portals and lifts come from the rebuilt flags, so rebuildTileFlags
				// must run first.
				switch (tileFlags[r][c]) {
				case TILE_LEFT:
					exitCol = c;
					exitRow = r;
					break;

				case TILE_RIGHT:
					startCol = c;
					startRow = r;
					break;

				case TILE_PORTAL:
					if (portals == null) {
						portals = new Vector();
					}
					portals.addElement(new Cell(r, c));
					break;

				case TILE_LIFT_TOP:
				case TILE_LIFT_BOTTOM:
					if (lifts == null) {
						lifts = new Vector();
					}
					lifts.addElement(new Cell(r, c));
					break;

				default:
					break;
				}
			}
		}
		if (boxes != null) {
			loadBoxSprite();
		}
		if (monsters != null) {
			loadMonsterSprite();
		}
		if (doors != null) {
			loadDoorSprite();
		}
		mapWidth = cols * cellSize;
		mapHeight = rows * cellSize;
		moveCount = 0;
	}

	private void initStars(int range) {
		// Star x is random in [0, range); its colour index is x % 5, its diameter 1 or 2, and its
		// twinkle counter starts at a random value below config[10].
		int i = 0;
		int length = stars[i].length;
		int count = starColors.length;
		for (; i < length; i++) {
			int x = Math.abs(rng.nextInt() % range);
			int colorIndex = x % count;
			stars[0][i] = x;
			stars[1][i] = starColors[colorIndex];
			stars[2][i] = colorIndex;
			stars[3][i] = Math.abs(rng.nextInt() % 2) + 1;
			stars[4][i] = Math.abs(rng.nextInt() % config[10]);
		}
	}

	private void loadGameSprites() {
		// Descriptors sit at records 0, 5, 10, 15, 20 and 25 of "/view" and their images at 30 to
		// 35, in the same order.
		ResourceReader reader = new ResourceReader();
		reader.openResource("/view");
		int index = 0;
		cursorSprite = new Sprite(reader, index);
		index += 5;
		flagSprite = new Sprite(reader, index);
		index += 5;
		playerSprite = new Sprite(reader, index);
		index += 5;
		frameSprite = new Sprite(reader, index);
		index += 5;
		hudSprite = new Sprite(reader, index);
		index += 5;
		panelSprite = new Sprite(reader, index);
		index += 5;
		cursorSprite.setImage(reader.readImage(index));
		index++;
		flagSprite.setImage(reader.readImage(index));
		index++;
		playerSprite.setImage(reader.readImage(index));
		index++;
		frameSprite.setImage(reader.readImage(index));
		index++;
		hudSprite.setImage(reader.readImage(index));
		index++;
		panelSprite.setImage(reader.readImage(index));
		if (!panelRectsLoaded) {
			readPanelRects();
			// viewBottom is the screen height minus the tool bar frame height.
			viewBottom = height - (toolRect[3] - toolRect[1]);
			panelRectsLoaded = true;
		}
		reader.close();
		reader = null;
	}

	private void readDigitRects() {
		// The digit and level-label rects size the HUD digit spacing and the level reveal.
		digitSprite.readTransform(digitRectA, digitFrame, 0, 0);
		digitSprite.readTransform(digitRectB, levelFrame, 0, 0);
	}

	private void loadHudSprites() {
		// Letters use record 36 and image 41, digits record 42 and image 47; image 51 is the
		// background pattern.
		ResourceReader reader = new ResourceReader();
		reader.openResource("/view");
		int index = 36;
		lettersSprite = new Sprite(reader, index);
		index += 5;
		lettersSprite.setImage(reader.readImage(index));
		digitSprite = new Sprite(reader, ++index);
		index += 5;
		digitSprite.setImage(reader.readImage(index));
		patternImage = reader.readImage(51);
		reader.close();
		reader = null;
		readDigitRects();
	}

	private void releaseGameSprites() {
		// Clearing tileSprite makes the next loadLevel reload all game sprites.
		cursorSprite = null;
		flagSprite = null;
		playerSprite = null;
		frameSprite = null;
		hudSprite = null;
		panelSprite = null;
		tileSprite = null;
	}

	private void initGame() {
		// The gradient uses config[2] - config[3] bands, starting from the sky colour darkened by
		// 100 - config[2] steps.
		gradientRows = config[2] - config[3];
		gradientStart = gradientColor(100, config[2], skyColor);
		// config[69] switches GameCanvas modes; with 1, sprites stop using the region drawing
		// path.
		switch (config[69]) {
		case 0:
			GameCanvas.defaultMode = false;
			break;

		case 1:
			GameCanvas.compatMode = true;
			Sprite.useDrawRegion = !GameCanvas.compatMode;
			break;

		default:
			break;
		}
		// One star per screen row, so star count equals the screen height.
		stars = new int[5][GameCanvas.height];
		initStars(GameCanvas.width);
		loadHudSprites();
		loadHelpText();
		loadRecords();
		buildBackground();
	}

	private void updateTransition() {
		// Without a completed fade this loads the menu and switches to it at once, with no fade
		// shown.
		if (!fadeCompleted) {
			loadMenu();
			if (!menuLayoutDone) {
				initMenuLayout();
				menuLayoutDone = true;
			}
			screen = 128;
			fadeCompleted = true;
		} else {
			// The level loads once per transition; updateFade clears levelLoaded when the fade
			// ends.
			if (!levelLoaded) {
				startLevel();
				levelLoaded = true;
			}
			drawBackdrop();
			// The fade first closes over the old scene, then opens over the new level.
			if (fadeOpening) {
				drawLevel();
			}
			graphics.setClip(0, 0, width, height);
			graphics.setColor(0);
			// Squares on a 16-pixel grid grow 2 pixels per frame, so they cover the screen after 8
			// frames and clear after 8 more.
			for (int x = 0; x < width; x += fadeSize) {
				for (int y = 0; y < height; y += fadeSize) {
					graphics.fillRect(x, y, fadeW, fadeH);
				}
			}
			updateFade();
		}
	}

	private void startLevel() {
		pathDirty = false;
		loadLevel(currentLevel);
		if (hintBox != null) {
			hintBox = null;
		}
		// Levels 1 to 3 get a hint box sized and placed from hintPositions and hintSizes.
		if (currentLevel < 4) {
			hintX = hintPositions[(currentLevel - 1) * 2];
			hintY = hintPositions[(currentLevel - 1) * 2 + 1];
			hintW = hintSizes[(currentLevel - 1) * 2];
			hintH = hintSizes[(currentLevel - 1) * 2 + 1];
			hintBox = new TextBox();
			switch (currentLevel) {
			case 1:
				hintBox.setText(hintOne, hintW, hintH);
				break;

			case 2:
				hintBox.setText(hintTwo, hintW, hintH);
				break;

			case 3:
				hintBox.setText(hintThree, hintW, hintH);
				break;

			default:
				break;
			}
			hintLine = 0;
			hintTicks = 0;
		}
		offsetX = 0;
		// Starts with the map bottom at the bottom of the view, then scrolls by whole cells so the
		// start is visible.
		offsetY = viewBottom - mapHeight;
		int startX = startCol * cellSize + halfCell;
		flagX = startX;
		playerX = startX;
		pointerX = startX;
		pointerY = startRow * cellSize + halfCell;
		playerY = flagY = startRow * cellSize + cellSize - 4;
		// With width 240 and cellSize 30 the right edge is 195; a start x of 345 shifts (345 -
		// 195) / 30 = 5 cells, to screen x 195.
		int rightEdge = width - halfCell - cellSize;
		int feetY = playerY + 4 + offsetY;
		if (playerX > rightEdge) {
			int steps = (playerX - rightEdge) / cellSize;
			offsetX -= steps * cellSize;
		}
		// When the map is taller than the view, the start is brought down one cell if its feet are
		// within the top cell, or several cells if above the screen.
		if (offsetY < 0) {
			if (feetY > 0) {
				if (feetY < cellSize) {
					offsetY += cellSize;
				}
			} else {
				int steps = -feetY / cellSize + 2;
				offsetY += steps * cellSize;
			}
		}
		blockedFlash = false;
		restartPrompt = false;
		levelSolved = false;
		pathDirty = false;
		flagVisible = false;
		flagCarried = false;
		lifting = false;
		idleTicks = 0;
		walkStep = 0;
		boxDy = 0;
		walkDy = 0;
		walkDx = 0;
		pathIndex = 0;
		playerFacing = actionStand;
		playerAction = actionStand;
		playerTransform = 0;
		playerFrame = 0;
		shiftY = 0;
		shiftX = 0;
		shiftStep = 0;
		blockedTicks = 0;
		// The pointer starts on the flag, which starts on the player.
		pointerMode = 5;
		playerAnim = actionAnims[playerAction];
		resetIntro();
	}

	private void loadBoxSprite() {
		// Boxes and doors both use record 0 and image 5 of "/tools"; monsters use record 6 and
		// image 11.
		ResourceReader reader = new ResourceReader();
		reader.openResource("/tools");
		boxSprite = new Sprite(reader, 0);
		boxSprite.setImage(reader.readImage(5));
		reader.close();
		reader = null;
	}

	private void loadMonsterSprite() {
		ResourceReader reader = new ResourceReader();
		reader.openResource("/tools");
		monsterSprite = new Sprite(reader, 6);
		monsterSprite.setImage(reader.readImage(11));
		reader.close();
		reader = null;
	}

	private void loadDoorSprite() {
		ResourceReader reader = new ResourceReader();
		reader.openResource("/tools");
		doorSprite = new Sprite(reader, 0);
		doorSprite.setImage(reader.readImage(5));
		reader.close();
		reader = null;
	}

	private void drawTiles() {
		// Only visible cells are drawn, plus two extra rows and columns to cover partial cells at
		// the edges.
		int firstRow = -offsetY / cellSize < 0 ? 0 : -offsetY / cellSize;
		int lastRow = firstRow + height / cellSize + 2 >= rows ? rows : firstRow + height / cellSize + 2;
		int firstCol = -offsetX / cellSize < 0 ? 0 : -offsetX / cellSize;
		int lastCol = firstCol + width / cellSize + 2 >= cols ? cols : firstCol + width / cellSize + 2;
		int r = firstRow;
		int y = offsetY + cellSize * r + halfCell;
		while (r < lastRow) {
			int c = firstCol;
			int x = offsetX + cellSize * c + halfCell;
			while (c < lastCol) {
				byte tile;
				if ((tile = tiles[r][c]) != 0) {
					byte transform = tileTransform[r][c];
					int frame;
					// Animated tiles advance their own counter each time they are drawn; rotating
					// tiles show frame 0 with their stored transform.
					if (transform < 0) {
						frame = tileFrames[r][c]++ & 0xff;
						transform = 0;
					} else {
						frame = 0;
					}
					tileSprite.drawFrame(x, y, tile, frame, transform, graphics);
				}
				c++;
				x += cellSize;
			}
			r++;
			y += cellSize;
		}
	}

	// darkens the color by one percent of the base channels per step until the target step
	private int fadeColor(int step, int target, int color, int baseRed, int baseGreen, int baseBlue, int restRed,
			int restGreen, int restBlue) {
		// Each step subtracts one hundredth of the base channel and carries the remainder; with
		// base 150, two steps from 150 give 148 then 147.
		int red = color >> 16 & 0xff;
		int green = color >> 8 & 0xff;
		int blue = color & 0xff;
		int newRed = (red * 100 - baseRed + restRed) / 100;
		int newGreen = (green * 100 - baseGreen + restGreen) / 100;
		int newBlue = (blue * 100 - baseBlue + restBlue) / 100;
		// Applies step - target steps when step is larger, and a single step when they are equal.
		if (step != target) {
			step--;
		}
		if (step == target) {
			return newRed << 16 | newGreen << 8 | newBlue;
		}
		return fadeColor(step, target, newRed << 16 | newGreen << 8 | newBlue, baseRed, baseGreen, baseBlue,
				(red * 100 - baseRed + restRed) % 100, (green * 100 - baseGreen + restGreen) % 100,
				(blue * 100 - baseBlue + restBlue) % 100);
	}

	private int gradientColor(int step, int target, int color) {
		// Using the colour's own channels as base darkens each channel by 1% of its starting value
		// per step.
		return fadeColor(step, target, color, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, 0, 0, 0);
	}

	private void moveLifted(int dx, int dy, int col, int row) {
		// Mode 1 moves only sideways, mode 2 only up or down, mode 3 both; each accepted move
		// costs one move and plays the move sound.
		switch (pointerMode) {
		case 1:
			if (canPlace(dx, dy) && dy == 0) {
				shiftX = dx * 10;
				moveCount++;
				playSound(2);
			}
			break;

		case 2:
			if (canPlace(dx, dy) && dx == 0) {
				shiftY += dy * 10;
				moveCount++;
				playSound(2);
			}
			break;

		case 3:
			if (canPlace(dx, dy)) {
				shiftX += dx * 10;
				shiftY += dy * 10;
				moveCount++;
				playSound(2);
			}
			break;

		default:
			break;
		}
	}

	private void movePointer(int shiftX, int shiftY) {
		// Moves are cancelled when the pointer centre would come within halfCell of the view
		// edges, the top edge being the top of the visible map.
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		if (shiftX != 0) {
			int x = shiftX + (pointerX + offsetX);
			if (x < halfCell || x > width - halfCell) {
				this.shiftX = 0;
			}
		}
		if (shiftY != 0) {
			int y = shiftY + (pointerY + offsetY);
			if (y < Math.max(0, viewBottom - mapHeight) + halfCell || y > viewBottom - halfCell) {
				this.shiftY = 0;
			}
		}
		// A real move clears any blocked flash.
		if (this.shiftX != 0 || this.shiftY != 0) {
			blockedFlash = false;
			blockedTicks = 0;
		}
	}

	// inserts the score into the descending high score table
	public void insertScore(char score, byte[] name) {
		// The first slot whose score is lower or equal takes the new score; lower entries shift
		// down and the last is dropped.
		int pending = 1;
		int length = scores.length;
		for (int i = 0; i < length; i++) {
			if (score >= scores[i] && pending != 0) {
				for (int j = length - 1; j > i; j--) {
					scores[j] = scores[j - 1];
					nameCodes[j] = nameCodes[j - 1];
				}
				scores[i] = score;
				nameCodes[i] = name;
				// Clearing pending ends further inserts; for {500, 300, 0, 0, 0} inserting 300
				// gives {500, 300, 300, 0, 0} with the new name at index 1.
				score = '\0';
				pending = 0;
			}
		}
	}

	private boolean canPlace(int dx, int dy) {
		// Every lifted cell, moved by dx and dy, must stay inside the map and land on an emptyTile
		// cell; the group's own cells were already emptied by liftTiles.
		for (int i = 0; i < liftedTiles.length; i += 5) {
			if (liftedTiles[i + 1] + dx < 0 || liftedTiles[i + 1] + dx >= cols || liftedTiles[i] + dy < 0 || liftedTiles[i] + dy >= rows) {
				return false;
			}
			if (tiles[liftedTiles[i] + dy][liftedTiles[i + 1] + dx] != emptyTile) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rebuilds link flags for the whole map from each tile's collision rect sides, then adds
	 * slope, portal, ladder and lift bits by tile type (extra high byte).
	 */
	private void rebuildTileFlags() {
		// First pass: empty cells get 0; other cells set link bits 1, 2, 4, 8 for each non-zero
		// side of the tile frame's rect, then the type code adjusts them.
		int[] rect = new int[4];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (isEmpty(r, c)) {
					tileFlags[r][c] = 0;
				} else {
					int links = 0;
					byte tile = tiles[r][c];
					short frame = tileSprite.frameIndices[tile][0];
					tileSprite.readTransform(rect, frame, 0, tileTransform[r][c]);
					int rectIndex = frame << 3;
					for (int side = 0; side < 4; side++) {
						if (rect[side] != 0) {
							links |= 1 << side;
						}
						rectIndex++;
					}
					if (links > 0) {
						// The type code is the high byte of extra[tile * 4 + 1]; corner shapes of
						// slope codes gain a slope bit, other shapes of those codes get 0.
						switch (tileSprite.extra[(tile << 2) + 1] >> 8) {
						case 1:
							switch (links) {
							case TILE_LEFT_UP:
								links |= TILE_SLOPE_UP_LEFT;
								break;

							case TILE_UP_RIGHT:
								links |= TILE_SLOPE_UP_RIGHT;
								break;

							case TILE_LEFT_DOWN:
								links |= TILE_SLOPE_DOWN_LEFT;
								break;

							case TILE_RIGHT_DOWN:
								links |= TILE_SLOPE_DOWN_RIGHT;
								break;

							default:
								links = 0;
								break;
							}
							break;

						case 2:
							links = TILE_PORTAL;
							break;

						case 3:
							switch (links) {
							case TILE_LEFT_DOWN:
								links |= TILE_SLOPE_DOWN_LEFT;
								break;

							case TILE_RIGHT_DOWN:
								links |= TILE_SLOPE_DOWN_RIGHT;
								break;

							default:
								links = 0;
								break;
							}
							break;

						case 5:
						case 6:
						case 9:
							links += TILE_LADDER;
							break;

						case 10:
						case 14:
							links += TILE_LADDER + TILE_LIFT;
							break;

						case 11:
							links = TILE_LEFT;
							break;

						case 12:
							links = TILE_RIGHT;
							break;

						default:
							break;
						}
						// Cells whose frame has no open side keep their previous flags.
						tileFlags[r][c] = links;
					}
				}
			}
		}
		// Second pass: a slope-down cell loses its low link bits unless the cell below is the
		// opposite slope-up and the neighbour beside it is one of the listed link values or a
		// matching slope.
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				switch (tileFlags[r][c] & 0xfff0) {
				case 32:
					if (r + 1 < rows && (tileFlags[r + 1][c] & 0xfff0) == 256 && c - 1 >= 0) {
						switch (tileFlags[r][c - 1]) {
						case 4:
						case 5:
						case 6:
						case TILE_PORTAL:
						case TILE_LADDER_TOP:
						case TILE_LADDER_BOTTOM:
						case TILE_LIFT_TOP:
						case TILE_LIFT_BOTTOM:
							continue;

						default:
							switch (tileFlags[r][c - 1] & 0xfff0) {
							case 64:
								if ((tileFlags[r + 1][c - 1] & 0xfff0) == 128) {
									tileFlags[r][c] &= 0xfff0;
								}
								continue;

							case 256:
								continue;

							default:
								break;
							}
							break;
						}
					}
					tileFlags[r][c] &= 0xfff0;
					break;

				case 64:
					if (r + 1 < rows && (tileFlags[r + 1][c] & 0xfff0) == 128 && c + 1 < cols) {
						switch (tileFlags[r][c + 1]) {
						case 1:
						case 3:
						case 5:
						case TILE_PORTAL:
						case TILE_LADDER_TOP:
						case TILE_LADDER_BOTTOM:
						case TILE_LIFT_TOP:
						case TILE_LIFT_BOTTOM:
							continue;

						default:
							switch (tileFlags[r][c + 1] & 0xfff0) {
							case 32:
								if ((tileFlags[r + 1][c + 1] & 0xfff0) == 256) {
									tileFlags[r][c] &= 0xfff0;
								}
								continue;

							case 128:
								continue;

							default:
								break;
							}
							break;
						}
					}
					tileFlags[r][c] &= 0xfff0;
					break;

				default:
					break;
				}
			}
		}
	}

	// 0: nothing to lift, 4: rotating tile, else 1 horizontal, 2 vertical, 3 both
	private int tileKind(int row, int col) {
		// Empty cells cannot be lifted.
		if (isEmpty(row, col)) {
			return 0;
		}
		// Each tile owns four entries in extra: [0] rotate flag, [2] horizontal flag, [3] vertical
		// flag; both flags set gives 3.
		int index = tiles[row][col] << 2;
		short[] info = tileSprite.extra;
		if (info[index] != 0) {
			return 4;
		}
		return (info[index + 2] != 0 ? 1 : 0) + (info[index + 3] != 0 ? 2 : 0);
	}

	public void updateFade() {
		// Closing grows the squares until 16 pixels, then opening shrinks them; at 0 the level
		// starts playing.
		if (!fadeOpening) {
			if (fadeH >= fadeSize) {
				fadeOpening = true;
			} else {
				fadeH += 2;
				fadeW += 2;
			}
		} else if (fadeH <= 0) {
			fadeOpening = false;
			levelLoaded = false;
			screen = 256;
			fadeH = 0;
			fadeW = 0;
		} else {
			fadeH -= 2;
			fadeW -= 2;
		}
	}

	private byte[] liftTiles(int row, int col) {
		// Bits 28 to 30 of the result hold the group size; the low bits hold 7-bit cell indexes,
		// so row * cols + col must stay below 128.
		int packed = collectConnected(row, col, tileSprite.transforms, 0, false);
		int length = (packed >> 28 & 7) * 5;
		if (length == 0) {
			return null;
		}
		byte[] result = new byte[length];
		pointerMode = 0;
		// Each group is row, column, tile, then two offset bytes left at 0; the loop adds 2 and
		// the three writes add 3, so i moves 5 per group.
		for (int i = 0; i < length; i += 2) {
			int cell = packed & 0x7f;
			packed >>= 7;
			// Cell index 23 with 10 columns gives row 2, column 3.
			int r = cell / cols;
			int c = cell % cols;
			result[i++] += r;
			result[i++] += c;
			result[i++] = tiles[r][c];
			pointerMode |= tileKind(r, c);
			// Lifted cells become empty tiles, so the flags and the player path must be refreshed.
			tiles[r][c] = (byte) emptyTile;
		}
		rebuildTileFlags();
		markPathDirty();
		return result;
	}

	private void loadSoundFiles() {
		// All four sounds load at startup so playSound never waits on a file.
		sndOk.load("/OK.wav");
		sndDog.load("/DOG.wav");
		sndMove.load("/MOVE.wav");
		sndMid.load("/sound1.mid");
	}

	private void markPathDirty() {
		// The path is rebuilt only when the flag rests on a cell with links, so a flag in mid air
		// does not rebuild it.
		int col = flagX / cellSize;
		int row = flagY / cellSize;
		if (tileFlags[row][col] != 0 && !pathDirty) {
			pathDirty = true;
		}
	}

	// lifts the connected tiles and orders the 5-byte groups by map position
	private byte[] liftSorted(int row, int col) {
		// Sorts groups in place by row * cols + col with a selection sort, swapping whole 5-byte
		// groups; (2,1) ends before (2,3) and (3,0).
		byte[] group = liftTiles(row, col);
		int length = group.length;
		if (length > 5) {
			for (int i = 0; i < length; i += 5) {
				int min = i;
				for (int j = i + 5; j < length; j += 5) {
					if (group[min] * cols + group[min + 1] > group[j] * cols + group[j + 1]) {
						min = j;
					}
				}
				if (min != i) {
					byte b0 = group[min];
					byte b1 = group[min + 1];
					byte b2 = group[min + 2];
					byte b3 = group[min + 3];
					byte b4 = group[min + 4];
					group[min] = group[i];
					group[min + 1] = group[i + 1];
					group[min + 2] = group[i + 2];
					group[min + 3] = group[i + 3];
					group[min + 4] = group[i + 4];
					group[i] = b0;
					group[i + 1] = b1;
					group[i + 2] = b2;
					group[i + 3] = b3;
					group[i + 4] = b4;
				}
			}
		}
		return group;
	}

	// returns the count of joined tiles in the top bits and their cell indexes packed 7 bits each
	private int collectConnected(int row, int col, short[] rects, int from, boolean force) {
		// Walks from one tile to joined neighbours; the result packs the count in bits 28 and up
		// and the cell indexes 7 bits each.
		if (isEmpty(row, col)) {
			return 0;
		}
		byte tile = tiles[row][col];
		short frame = tileSprite.frameIndices[tile][0];
		int sides = 0;
		// The tile's four side flags are read from rect entries 4 to 7 of its frame.
		int index = (frame << 3) + 4;
		for (int i = 0; i < 4; i++) {
			if (rects[index] != 0) {
				sides |= 1 << i;
			}
			index++;
		}
		if (from > 0) {
			// Turns the direction taken from the parent into the side facing back to it: 1 becomes
			// 4, 2 becomes 8, 4 becomes 1 and 8 becomes 2.
			from = from << 2 & 0xf | from >> 2;
			// A neighbour joins only if that side is set, unless force was passed because it is
			// the parent's only open side.
			if (!force && (from & sides) == 0) {
				return 0;
			}
		}
		// Every side except the one back to the parent is tried.
		int open = from ^ 0xf;
		int count = 1;
		int packed = row * cols + col;
		for (int bit = 1; bit <= 8; bit <<= 1) {
			if ((open & bit) != 0) {
				int sub = collectConnected(row + (bit == 2 ? -1 : bit == 8 ? 1 : 0), col + (bit == 1 ? -1 : bit == 4 ? 1 : 0), rects, bit,
						bit == sides);
				if (sub > 0) {
					// A branch's indexes are appended below this cell's, and the total is capped
					// at 4 tiles, which fills 28 bits.
					packed = packed << (sub >> 28) * 7 | sub & 0xfffffff;
					if ((count += sub >> 28) > 4) {
						count = 4;
						break;
					}
				}
			}
		}
		return count << 28 | packed;
	}

	private boolean isEmpty(int row, int col) {
		// Out-of-bounds cells count as empty, as do ids 0 or below, including bytes above 127 that
		// read negative.
		return row < 0 || row >= rows || col < 0 || col >= cols || tiles[row][col] <= 0 || tiles[row][col] == emptyTile;
	}

	/**
	 * Finds which tile ids are boxes, doors, monsters, empty and marker tiles by type code in
	 * extra. The tile id is the entry index divided by 4.
	 */
	private void findSpecialTiles() {
		// Type codes sit in the high byte of every fourth entry starting at index 1; i = 21 gives
		// tile 5, and a later tile with the same code replaces an earlier one.
		for (int i = 1; i < tileSprite.extra.length; i += 4) {
			switch (tileSprite.extra[i] >> 8) {
			case 4:
				boxTile = i >> 2;
				break;

			case 5:
				doorTile = i >> 2;
				break;

			case 7:
				monsterTile = i >> 2;
				break;

			case 8:
				emptyTile = i >> 2;
				break;

			case 13:
				markerTile = i >> 2;
				break;

			default:
				break;
			}
		}
	}
}
