/*
 * Runs a cue-sports table game on a MIDP Canvas. It renders the table once into an offscreen
 * image, moves up to 22 balls in 24.8 fixed point, and applies the turn, foul and scoring rules;
 * it also drives a computer player, a ball-layout editor and puzzle checks, and saves the game
 * state to a record store. Key events pass through handleKey into keysPressed and keysDown, and
 * applyKeys copies them into midlet.keyPressed, which update reads once per tick; the computer
 * player writes into that same array, so its moves go through the same state switch as a human's.
 * drawFrame paints the background image, the balls and the side panel from the fields update
 * leaves behind. loadLevel must run before update, drawFrame, saveGame or loadGame, because it
 * allocates the ball arrays, and drawBackground must run before drawFrame, which draws the image
 * drawBackground builds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * GameTables supplies ballSpots, ballValues, puzzleBalls, puzzleGoals and puzzleShots, which the
 * code reads both bare and through the GameTables prefix.
 */
public class PoolCanvas extends Canvas implements GameTables {
	/**
	 * handleKey matches each soft key code with either sign, so 21 and -21 both become key 18, and
	 * 22 and -22 both become key 17.
	 */
	private final int leftSoftKeyCode = 21;
	private final int rightSoftKeyCode = 22;
	/**
	 * Selects the rules. 0 is the scored two-player game with fouls and turn changes. 1 lets any
	 * ball be struck and puts a pocketed cue ball back on the first spot. Any other value runs the
	 * puzzle checks against puzzleGoals, and 2 also narrows the pocket capture slack from 15 to 5
	 * table units.
	 */
	public int gameMode = 0;
	public boolean soundOn = false;
	/**
	 * Set true by every physics tick while balls move and cleared by loadLevel; saveGame stores
	 * it.
	 */
	public boolean shotTaken = false;
	private static Random random = new Random();
	public PoolMIDlet midlet;
	int originX = 0;
	Image background;
	Image facesImage;
	Image coinImage;
	Image bannerImage;
	Image panelImage;
	Image pointerImage;
	Image markerImage;
	Image cornerImage;
	Image logoImage;
	Image[] images = new Image[5];
	Image titleImage;
	Image subtitleImage;
	/**
	 * Cushion geometry read in records of 8 ints: a start point [0],[1], an angle in degrees [2],
	 * an end point [3],[4], a second angle [5] and a normal [6],[7]. update bounces balls off each
	 * record, drawBackground paints the records in groups of three, and the computer's bank search
	 * uses the middle record of each group. Points are in table units, which ballX and ballY hold
	 * shifted left by 8.
	 */
	int[] wallData;
	/**
	 * Pockets as triples of x, y and radius in table units. A ball is captured when its centre
	 * comes within the radius plus a slack.
	 */
	int[] pocketData;
	/**
	 * Colour per ball type, indexed by the value in ballTypes. drawBallSprite reads it, and so
	 * does drawScaledShape unless it is given -1.
	 */
	int[] colors;
	int themeIndex;
	int themeColor;
	Image sliderImage;
	int tickMillis = 50;
	int scrollRate = 640;
	/**
	 * Ball centres in table units times 256, so 116992 is x 457 and 100352 is y 392. The table
	 * spans 0 to 914 by 0 to 1676 units, which is 0 to 233984 by 0 to 429056 here, and balls that
	 * leave that box are removed.
	 */
	int[] ballX;
	int[] ballY;
	/**
	 * Direction of each ball as a vector of length 16384 (1 << 14), so velX * speeds >> 14 is the
	 * x step for one tick. A shot sets it to sin << 4 and -cos << 4, and each collision
	 * renormalises it to that length.
	 */
	int[] velX;
	int[] velY;
	/**
	 * Distance each ball travels per tick, in the same 24.8 units as ballX; 0 means the ball is at
	 * rest. Friction multiplies it by 251/256 each tick and clears it once it falls below 400.
	 */
	int[] speeds;
	/**
	 * Set to 5 when a ball bounces off a cushion and counted down by one on each moving tick.
	 */
	int[] hitTimers;
	/**
	 * Type per slot. -1 is empty, 0 is the cue ball, 1 is the reds counted by ballsRemaining, and
	 * higher values are the colours that bits 2 to 7 of the masks select.
	 */
	byte[] ballTypes;
	/**
	 * Pairs of half-extents for drawing a ball outline. Each pair is drawn as horizontal spans and
	 * as vertical spans with its two values swapped, mirrored in all four quadrants; the last pair
	 * also sizes the filled centre rectangle.
	 */
	byte[] ballShape;
	byte[] scaledShape;
	int bonusA;
	int bonusB;
	/**
	 * Aim in units of 1/16 degree, 5760 per turn, kept between -2880 and 2880. Because the shot
	 * direction is (sin, -cos), 0 points toward smaller y and 2880 toward larger y.
	 */
	int aimAngle;
	int aimStep;
	/**
	 * Index of the ball the aim ray meets. It is -1 when the ray meets no ball or an illegal one,
	 * and -100 when the ray still has to be traced, which the aiming state then does on its next
	 * tick even with no key held.
	 */
	int targetIndex;
	int targetAngle;
	boolean moving;
	boolean canShoot;
	boolean cueBlocked;
	boolean wasPaused;
	boolean hurt;
	boolean bannerVisible;
	boolean playerTurnReady;
	boolean player2Turn;
	boolean coinFlip;
	boolean dialogShown;
	boolean firstShot;
	int difficulty;
	/**
	 * Bits set by ball type during the shot in progress: pocketedMask for balls pocketed or driven
	 * off the table, hitMask for balls struck. Both are cleared once the shot is resolved.
	 */
	int pocketedMask;
	int hitMask;
	int pocketCount;
	int firstHitType;
	/**
	 * Slot of the cue ball. loadLevel sets it to 0, and the rack puts type 0 in slot 0.
	 */
	int cueIndex;
	/**
	 * Game phase read by update and drawFrame: 0 aiming, 1 placing the cue ball, 2 setting spin, 3
	 * running the power meter, 4 to 7 choice screens, 8 the coin toss, 9 choosing a colour, 10 the
	 * wind-up before the balls move, 12 and 13 selecting and moving a ball in the editor, 14 the
	 * computer replaying a puzzle shot, and 15 after a match is won.
	 */
	int state;
	/**
	 * Power meter position from 0 to 511. Values above 256 fold to 512 minus the value, so the
	 * meter rises to 256 and falls back; the power meter block adds 16 per tick.
	 */
	int powerPhase;
	int idleTimer = 0;
	/**
	 * Spin offset of the cue strike. Each axis runs from -256 to 256, and the pair is kept within
	 * a circle of radius 256. At release it is scaled by the shot strength, it is used once at the
	 * first ball or cushion contact, and it decays by 250/256 on each moving tick.
	 */
	int spinX;
	int spinY;
	int currentPlayer;
	int playerTeam;
	int extraCounter;
	/**
	 * One bit per ball type that may be struck first and pocketed this shot; -1 allows every type.
	 * 2 means reds only, and 252 means types 2 to 7.
	 */
	int allowedMask;
	int shotTimer;
	int frameCounter;
	int digitWidth;
	int digitRowHeight;
	/**
	 * Match length. A player wins the match on more than gameLength >> 1 frames, so 3 needs 2
	 * frames and 5 needs 3.
	 */
	public int gameLength;
	int[] playerScores = new int[] { 0, 0 };
	int[] gameWins = new int[] { 0, 0 };
	/**
	 * Ball type to play at each levelIndex: index 0 plays type 1, and index k plays type k + 1, up
	 * to 7.
	 */
	int[] shotLevels = new int[] { 1, 2, 3, 4, 5, 6, 7 };
	int levelIndex;
	/**
	 * 1 when the last pot was a red and the player must now choose and strike a colour in state 9.
	 */
	int subShotMode;
	/**
	 * Reds still on the table, starting at 15. Type-1 pots lower it, and so does one of the key
	 * sequences.
	 */
	int ballsRemaining;
	int pocketedBalls;
	int redHitCount;
	int turnScore = 0;
	int ballLevel = 1;
	/**
	 * Screen pixels per table unit times 256. The constructor sets it and loadGame restores it.
	 */
	int scale = 1;
	int tiltOffset = 0;
	boolean needsRedraw = false;
	int selectedLevel = 0;
	int retryCount = 0;
	int sideHitCount = 0;
	int lastPlayer = 0;
	int idleCounter = 0;
	int targetX;
	int targetY;
	int aimDirection;
	int aimRange;
	int aimBiasX;
	int aimBiasY;
	int targetBall;
	int targetTimer;
	ScrollingTextPanel dialog;
	ScrollingTextPanel messageBox;
	ScrollingTextPanel playerOneBadge;
	ScrollingTextPanel playerTwoBadge;
	ScrollingTextPanel selectedBadge;
	Image digitsImage;
	Image countImage;
	int topBarHeight = 28;
	int bottomArea;
	int buttonY;
	int menuHeight;
	int spacing = 2;
	int menuY;
	public short screenWidth;
	public short screenHeight;
	/**
	 * Indexed by the key numbers handleKey produces, 0 to 18. keysPressed holds a press until
	 * applyKeys consumes it; keysDown is set on release and cleared on press.
	 */
	public boolean[] keysDown;
	public boolean[] keysPressed;
	int teamCount = 2;
	int keyIndex = 0;
	/**
	 * The last four released key codes in gameMode 0, with keyIndex as the next write position.
	 */
	int[] keyBuffer = new int[] { 0, 0, 0, 0 };

	/**
	 * Loads the images and tables the canvas needs and fixes the layout to a 128 by 116 area. It
	 * sets midlet.xOffset from half the faces image width, and every dialog width in this class
	 * subtracts that value.
	 */
	public PoolCanvas(PoolMIDlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.screenWidth = 128;
		this.screenHeight = 116;
		this.facesImage = midlet.loadImage(710, 1757);
		midlet.xOffset = this.facesImage.getWidth() >> 1;
		this.markerImage = midlet.loadImage(2467, 194);
		this.coinImage = midlet.loadImage(4617, 3788);
		this.bannerImage = midlet.loadImage(8405, 1104);
		this.keysDown = new boolean[19];
		this.keysPressed = new boolean[19];
		this.wallData = midlet.readInts(0, 576);
		this.pocketData = midlet.readInts(576, 72);
		this.colors = midlet.readInts(678, 32);
		this.ballShape = midlet.readBytes(648, 18);
		this.messageBox = new ScrollingTextPanel(midlet, false);
		this.playerOneBadge = new ScrollingTextPanel(midlet, false);
		this.playerTwoBadge = new ScrollingTextPanel(midlet, false);
		// With screenHeight 116 this is (116 << 8) / 1676 = 17. That makes scaled(1676) = 111
		// pixels for the table's length and scaled(914) = 60 for its width, which leaves x 60 to
		// 127 for the side panel.
		this.scale = (this.screenHeight << 8) / 1676;
		this.scaledShape = new byte[this.ballShape.length];
		for (int i = 0; i < this.ballShape.length; i++) {
			// scaled(10800) is 10800 * 17 >> 8 = 717, so the factor is (717 + 256) / 60 = 16 and
			// each entry becomes ballShape * 16 >> 8, a sixteenth rounded toward negative
			// infinity. drawScaledShape reads these values so it does not have to scale on each
			// call.
			this.scaledShape[i] = (byte) (this.ballShape[i] * ((scaled(10800) + 256) / 60) >> 8);
		}
		this.digitsImage = midlet.loadImage(2661, 319);
		this.countImage = midlet.loadImage(2980, 233);
		this.cornerImage = midlet.loadImage(3213, 273);
		this.logoImage = midlet.loadImage(3486, 157);
		// The digit strip is split into 14 equal cells for layout, while drawDigit steps a fixed 6
		// pixels per cell. digitRowHeight leaves one pixel between the two score rows.
		this.digitWidth = this.digitsImage.getWidth() / 14;
		this.digitRowHeight = this.digitsImage.getHeight() + 1;
	}

	/**
	 * Converts table units to pixels: 914 gives 914 * 17 >> 8 = 60 at the default scale. Ball
	 * coordinates pass through it and are then shifted right by 8.
	 */
	private int scaled(int value) {
		return value * this.scale >> 8;
	}

	/**
	 * Paints a ball-like blob centred on (cx, cy) from ballShape, with each shape value multiplied
	 * by scaleX or scaleY over 256. For each pair it draws two horizontal spans above and below
	 * the centre and two vertical spans left and right of it, so the shape is symmetric about both
	 * axes, and the centre rectangle fills the gap. Unless flat is set, a darker pass redraws the
	 * lower and left spans, and one light pixel sits up and to the right of centre.
	 */
	public void drawShape(Graphics g, int color, int cx, int cy, int scaleX, int scaleY, boolean flat) {
		g.setColor(color);

		for (int idx = 0; idx < this.ballShape.length >> 1; ++idx) {
			g.drawLine(
					cx - (this.ballShape[idx << 1] * scaleX >> 8),
					cy - (this.ballShape[(idx << 1) + 1] * scaleY >> 8),
					cx + (this.ballShape[idx << 1] * scaleX >> 8),
					cy - (this.ballShape[(idx << 1) + 1] * scaleY >> 8));
			g.drawLine(
					cx - (this.ballShape[idx << 1] * scaleX >> 8),
					cy + (this.ballShape[(idx << 1) + 1] * scaleY >> 8),
					cx + (this.ballShape[idx << 1] * scaleX >> 8),
					cy + (this.ballShape[(idx << 1) + 1] * scaleY >> 8));
			g.drawLine(
					cx - (this.ballShape[(idx << 1) + 1] * scaleX >> 8),
					cy - (this.ballShape[idx << 1] * scaleY >> 8),
					cx - (this.ballShape[(idx << 1) + 1] * scaleX >> 8),
					cy + (this.ballShape[idx << 1] * scaleY >> 8));
			g.drawLine(
					cx + (this.ballShape[(idx << 1) + 1] * scaleX >> 8),
					cy - (this.ballShape[idx << 1] * scaleY >> 8),
					cx + (this.ballShape[(idx << 1) + 1] * scaleX >> 8),
					cy + (this.ballShape[idx << 1] * scaleY >> 8));
		}

		g.fillRect(
				cx - (this.ballShape[this.ballShape.length - 2] * scaleX >> 8),
				cy - (this.ballShape[this.ballShape.length - 1] * scaleY >> 8),
				(this.ballShape[this.ballShape.length - 2] * scaleX >> 8 << 1) + 1,
				(this.ballShape[this.ballShape.length - 1] * scaleY >> 8 << 1) + 1);
		if (!flat) {
			// Scales each channel by 192/256. Red and blue are shifted down by 8 after
			// multiplying, while green is masked with 0xff00 in place, so 0x808080 becomes
			// 0x606060.
			g.setColor((color >> 16) * 192 >> 8 << 16 | (color >> 8 & 0xff) * 192 & 0xff00 | (color & 0xff) * 192 >> 8);

			for (int idx = 0; idx < this.ballShape.length >> 1; ++idx) {
				g.drawLine(
						cx - (this.ballShape[idx << 1] * scaleX >> 8),
						cy + (this.ballShape[(idx << 1) + 1] * scaleY >> 8),
						cx + (this.ballShape[idx << 1] * scaleX >> 8),
						cy + (this.ballShape[(idx << 1) + 1] * scaleY >> 8));
				g.drawLine(
						cx - (this.ballShape[(idx << 1) + 1] * scaleX >> 8),
						cy - (this.ballShape[idx << 1] * scaleY >> 8),
						cx - (this.ballShape[(idx << 1) + 1] * scaleX >> 8),
						cy + (this.ballShape[idx << 1] * scaleY >> 8));
			}

			// highlight: lighten the colour towards white
			int inverse = 16777215 - color;
			// Subtracting a quarter of the inverse from white moves each channel three quarters of
			// the way to 255: black gives 0xC0C0C0 and 0x808080 gives 0xE0E0E0.
			g.setColor(16777215
					- ((inverse >> 16) * 64 >> 8 << 16 | (inverse >> 8 & 0xff) * 64 & 0xff00 | (inverse & 0xff) * 64 >> 8));
			g.drawLine(
					cx + (this.ballShape[this.ballShape.length - 2] * scaleX >> 8 >> 1),
					cy - (this.ballShape[this.ballShape.length - 1] * scaleY >> 8 >> 1),
					cx + (this.ballShape[this.ballShape.length - 2] * scaleX >> 8 >> 1),
					cy - (this.ballShape[this.ballShape.length - 1] * scaleY >> 8 >> 1));
		}
	}

	/**
	 * Draws the same shape as drawShape but from the precomputed scaledShape, so no span needs a
	 * multiply. A colorIndex of -1 uses the theme colour scaled by 210/256, which drawShadow
	 * relies on; any other index reads colors.
	 */
	public void drawScaledShape(Graphics g, int colorIndex, int cx, int cy, boolean flat) {
		int color;
		if (colorIndex == -1) {
			color = (this.themeColor >> 16) * 210 >> 8 << 16 | (this.themeColor >> 8 & 0xff) * 210 & 0xff00
					| (this.themeColor & 0xff) * 210 >> 8;
		} else {
			color = this.colors[colorIndex];
		}
		g.setColor(color);

		for (int idx = 0; idx < this.ballShape.length >> 1; ++idx) {
			g.drawLine(
					cx - this.scaledShape[idx << 1],
					cy - this.scaledShape[(idx << 1) + 1],
					cx + this.scaledShape[idx << 1],
					cy - this.scaledShape[(idx << 1) + 1]);
			g.drawLine(
					cx - this.scaledShape[idx << 1],
					cy + this.scaledShape[(idx << 1) + 1],
					cx + this.scaledShape[idx << 1],
					cy + this.scaledShape[(idx << 1) + 1]);
			g.drawLine(
					cx - this.scaledShape[(idx << 1) + 1],
					cy - this.scaledShape[idx << 1],
					cx - this.scaledShape[(idx << 1) + 1],
					cy + this.scaledShape[idx << 1]);
			g.drawLine(
					cx + this.scaledShape[(idx << 1) + 1],
					cy - this.scaledShape[idx << 1],
					cx + this.scaledShape[(idx << 1) + 1],
					cy + this.scaledShape[idx << 1]);
		}

		g.fillRect(
				cx - this.scaledShape[this.scaledShape.length - 2],
				cy - this.scaledShape[this.scaledShape.length - 1],
				(this.scaledShape[this.scaledShape.length - 2] << 1) + 1,
				(this.scaledShape[this.scaledShape.length - 1] << 1) + 1);
		if (!flat) {
			g.setColor((color >> 16) * 192 >> 8 << 16 | (color >> 8 & 0xff) * 192 & 0xff00 | (color & 0xff) * 192 >> 8);

			for (int idx = 0; idx < this.scaledShape.length >> 1; ++idx) {
				g.drawLine(
						cx - this.scaledShape[idx << 1],
						cy + this.scaledShape[(idx << 1) + 1],
						cx + this.scaledShape[idx << 1],
						cy + this.scaledShape[(idx << 1) + 1]);
				g.drawLine(
						cx - this.scaledShape[(idx << 1) + 1],
						cy - this.scaledShape[idx << 1],
						cx - this.scaledShape[(idx << 1) + 1],
						cy + this.scaledShape[idx << 1]);
			}

			int inverse = 16777215 - color;
			g.setColor(16777215
					- ((inverse >> 16) * 64 >> 8 << 16 | (inverse >> 8 & 0xff) * 64 & 0xff00 | (inverse & 0xff) * 64 >> 8));
			g.drawLine(
					cx + (this.scaledShape[this.scaledShape.length - 2] >> 1),
					cy - (this.scaledShape[this.scaledShape.length - 1] >> 1),
					cx + (this.scaledShape[this.scaledShape.length - 2] >> 1),
					cy - (this.scaledShape[this.scaledShape.length - 1] >> 1));
		}
	}

	/**
	 * Maps a level from 0 to 255 to a felt colour in two pieces that meet at 128. Up to 128, red
	 * is 0, green falls from 170 to 100 and blue rises along a parabola from 0 to 200. Above 128,
	 * red rises toward 200, green keeps falling and blue falls again. Level 0 gives 0x00AA00 and
	 * level 128 gives 0x0064C8; inputs outside 0 to 255 are not clamped.
	 */
	public int heatColor(int level) {
		int color;
		if (level <= 128) {
			color = 0 | 170 - (70 * level >> 7) << 8 | 200 - ((128 - level) * (128 - level) * 200 >> 14) << 0;
		} else {
			color = 200 - ((255 - level) * (255 - level) * 200 >> 14) << 16 | 200 - (100 * level >> 7) << 8
					| 200 - ((level - 128) * (level - 128) * 200 >> 14) << 0;
		}

		return color;
	}

	/**
	 * Shows one cell of a strip of 6-pixel cells by clipping to 6 by 10 at (x, y) and drawing the
	 * strip shifted left by 6 * digit; anchor 20 is TOP | LEFT. A negative digit uses its absolute
	 * value, which lets the score code pass signed remainders. The clip stays set when the method
	 * returns.
	 */
	public void drawDigit(int x, int y, Graphics g, Image strip, int digit) {
		if (digit < 0) {
			digit = 0 - digit;
		}

		g.setClip(x, y, 6, 10);
		g.drawImage(strip, x - 6 * digit, y, 20);
	}

	/**
	 * Takes over midlet.buffer, clearing the midlet's field, and draws the table and side
	 * panel into it. It also resets gameWins and retryCount.
	 */
	public void drawBackground() {
		this.gameWins[0] = 0;
		this.gameWins[1] = 0;
		this.retryCount = 0;
		this.background = this.midlet.buffer;
		this.midlet.buffer = null;
		Graphics g = this.background.getGraphics();
		// The theme colour comes from themeIndex through heatColor and is kept for drawShadow and
		// for the badge colours in drawFrame.
		this.themeColor = heatColor(this.themeIndex);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(this.themeColor);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// Moves each theme channel a quarter of the way to 255 for the markings: theme 0x00AA00
		// gives 0x40C040.
		g.setColor(16777215 - ((255 - (this.themeColor >> 16)) * 3 / 4 << 16)
				- ((255 - (this.themeColor >> 8 & 0xff)) * 3 / 4 << 8)
				- (255 - (this.themeColor & 0xff)) * 3 / 4);
		// Markings in table units: a line across the table at y 392, single points at (457, 1230)
		// and (457, 1330), and the half of a circle of radius 152 about (457, 392) that lies
		// toward smaller y. The cue placement checks use the same centre and radius: 116992 is 457
		// << 8, 100352 is 392 << 8, and 23104 is 152 squared.
		g.drawLine(0, scaled(392), scaled(914), scaled(392));
		g.drawLine(scaled(457), scaled(1230), scaled(457), scaled(1230));
		g.drawLine(scaled(457), scaled(1330), scaled(457), scaled(1330));
		g.drawArc(scaled(457) - scaled(152), scaled(392) - scaled(152), scaled(152) << 1, scaled(304), 180, -180);
		// Cushion shadow colour, the theme at 210/256. It is drawn one pixel left and one pixel
		// down from the lit pass that follows.
		g.setColor((this.themeColor >> 16) * 210 >> 8 << 16 | (this.themeColor >> 8 & 0xff) * 210 & 0xff00
				| (this.themeColor & 0xff) * 210 >> 8);

		// Each cushion is a group of three wallData records, 24 ints. Sixteen lines join points
		// along the first record's edge, from [0],[1] to [3],[4], with points along the third
		// record's edge in reverse, from [19],[20] to [16],[17], which fills the band between
		// them; step >> 4 gives the sixteenths.
		for (int cushion = 0; cushion < this.wallData.length / 24; ++cushion) {
			for (int step = 0; step < 16; ++step) {
				g.drawLine(
						scaled(this.wallData[cushion * 24 + 0]
								+ ((this.wallData[cushion * 24 + 3] - this.wallData[cushion * 24 + 0]) * step >> 4)) - 1,
						scaled(this.wallData[cushion * 24 + 1]
								+ ((this.wallData[cushion * 24 + 4] - this.wallData[cushion * 24 + 1]) * step >> 4)) + 1,
						scaled(this.wallData[cushion * 24 + 19]
								+ ((this.wallData[cushion * 24 + 16] - this.wallData[cushion * 24 + 19]) * step >> 4)) - 1,
						scaled(this.wallData[cushion * 24 + 20]
								+ ((this.wallData[cushion * 24 + 17] - this.wallData[cushion * 24 + 20]) * step >> 4)) + 1);
			}
		}

		// Repeats the fill in the lightened theme colour at the exact position, so only the
		// one-pixel offset of the darker pass shows as a shadow. This uses >> 2 where the markings
		// used / 4, and the two agree for these non-negative values.
		g.setColor(16777215 - ((255 - (this.themeColor >> 16)) * 3 >> 2 << 16)
				- ((255 - (this.themeColor >> 8 & 0xff)) * 3 >> 2 << 8)
				- ((255 - (this.themeColor & 0xff)) * 3 >> 2));

		for (int cushion = 0; cushion < this.wallData.length / 24; ++cushion) {
			for (int step = 0; step < 16; ++step) {
				g.drawLine(
						scaled(this.wallData[cushion * 24 + 0]
								+ ((this.wallData[cushion * 24 + 3] - this.wallData[cushion * 24 + 0]) * step >> 4)),
						scaled(this.wallData[cushion * 24 + 1]
								+ ((this.wallData[cushion * 24 + 4] - this.wallData[cushion * 24 + 1]) * step >> 4)),
						scaled(this.wallData[cushion * 24 + 19]
								+ ((this.wallData[cushion * 24 + 16] - this.wallData[cushion * 24 + 19]) * step >> 4)),
						scaled(this.wallData[cushion * 24 + 20]
								+ ((this.wallData[cushion * 24 + 17] - this.wallData[cushion * 24 + 20]) * step >> 4)));
			}
		}

		// Tiles the two rail images over the four rail strips, each 30 table units wide, with the
		// clip trimming the last tile at the strip edge. The right and bottom strips start at 884
		// and 1646, which are 914 and 1676 minus 30.
		Image railH = this.midlet.loadImage(10210, 231);
		Image railV = this.midlet.loadImage(10441, 242);
		g.setClip(0, 0, scaled(30), scaled(1676));

		for (int x = 0; x < scaled(30); x += railV.getWidth()) {
			for (int y = 0; y < scaled(1676); y += railV.getHeight()) {
				g.drawImage(railV, 0 + x, 0 + y, 20);
			}
		}

		g.setClip(0, 0, scaled(914), scaled(30));

		for (int x = 0; x < scaled(914); x += railH.getWidth()) {
			for (int y = 0; y < scaled(30); y += railH.getHeight()) {
				g.drawImage(railH, 0 + x, 0 + y, 20);
			}
		}

		g.setClip(scaled(884), 0, scaled(30) + 1, scaled(1676));

		for (int x = 0; x < scaled(30) + 1; x += railV.getWidth()) {
			for (int y = 0; y < scaled(1676); y += railV.getHeight()) {
				g.drawImage(railV, scaled(884) + x, 0 + y, 20);
			}
		}

		g.setClip(0, scaled(1646), scaled(914), scaled(30));

		for (int x = 0; x < scaled(914); x += railH.getWidth()) {
			for (int y = 0; y < scaled(30); y += railH.getHeight()) {
				g.drawImage(railH, 0 + x, scaled(1646) + y, 20);
			}
		}

		// Fixed-colour one-pixel lines and the filled corner blocks, 80 by 30 units each way,
		// bevel the rails. They use the same 30-unit rail width and 80-unit corner size as the
		// tiling above.
		g.setClip(0, 0, scaled(914), scaled(1676));
		g.setColor(11764831);
		g.drawLine(scaled(80) + 1, 1, scaled(834) - 2, 1);
		g.drawLine(scaled(834) - 2, 1, scaled(834) - 2, scaled(30) - 3);
		g.drawLine(1, scaled(80) + 1, scaled(30) - 3, scaled(80) + 1);
		g.drawLine(scaled(30) - 3, scaled(80) + 1, scaled(30) - 3, scaled(1596) - 2);
		g.drawLine(scaled(884) + 2, scaled(80) + 1, scaled(914) - 2, scaled(80) + 1);
		g.drawLine(scaled(914) - 2, scaled(80) + 1, scaled(914) - 2, scaled(1596) - 2);
		g.drawLine(scaled(80) + 1, scaled(1646) + 2, scaled(834) - 2, scaled(1646) + 2);
		g.drawLine(scaled(834) - 2, scaled(1646) + 2, scaled(834) - 2, scaled(1676) - 2);
		g.setColor(14930371);
		g.drawLine(scaled(834) - 2, 1, scaled(834) - 2, 1);
		g.drawLine(scaled(30) - 3, scaled(80) + 1, scaled(30) - 3, scaled(80) + 1);
		g.drawLine(scaled(914) - 2, scaled(80) + 1, scaled(914) - 2, scaled(80) + 1);
		g.drawLine(scaled(834) - 2, scaled(1646) + 2, scaled(834) - 2, scaled(1646) + 2);
		g.setColor(6106633);
		g.drawLine(scaled(80), 1, scaled(80), scaled(30) - 2);
		g.drawLine(scaled(80), scaled(30) - 2, scaled(834) - 2, scaled(30) - 2);
		g.drawLine(0, scaled(80) + 1, 0, scaled(1596) - 1);
		g.drawLine(0, scaled(1596) - 1, scaled(30) - 2, scaled(1596) - 1);
		g.drawLine(scaled(884) + 1, scaled(80) + 1, scaled(884) + 1, scaled(1596) - 1);
		g.drawLine(scaled(884) + 1, scaled(1596) - 1, scaled(914) - 2, scaled(1596) - 1);
		g.drawLine(scaled(80), scaled(1646) + 2, scaled(80), scaled(1676) - 1);
		g.drawLine(scaled(80), scaled(1676) - 1, scaled(834) - 2, scaled(1676) - 1);
		g.setColor(8940052);
		g.fillRect(0, 0, scaled(80), scaled(30));
		g.fillRect(0, 0, scaled(30), scaled(80));
		g.fillRect(scaled(834), 0, scaled(80) + 1, scaled(30));
		g.fillRect(scaled(884), 0, scaled(30) + 1, scaled(80));
		g.fillRect(0, scaled(1646), scaled(80), scaled(30) + 1);
		g.fillRect(0, scaled(1596), scaled(30), scaled(80) + 1);
		g.fillRect(scaled(834), scaled(1646), scaled(80) + 1, scaled(30) + 1);
		g.fillRect(scaled(884), scaled(1596), scaled(30) + 1, scaled(80) + 1);
		g.setColor(12891530);
		g.drawLine(1, 1, scaled(80) - 2, 1);
		g.drawLine(scaled(80) - 2, 1, scaled(80) - 2, scaled(30) - 2);
		g.drawLine(scaled(834) + 1, 1, scaled(914) - 2, 1);
		g.drawLine(scaled(914) - 2, 1, scaled(914) - 2, scaled(80) - 2);
		g.drawLine(1, scaled(1596) + 1, scaled(30) - 2, scaled(1596) + 1);
		g.drawLine(scaled(80) - 2, scaled(1646), scaled(80) - 2, scaled(1676) - 2);
		g.drawLine(scaled(884) + 1, scaled(1596) + 1, scaled(914) - 2, scaled(1596) + 1);
		g.drawLine(scaled(914) - 2, scaled(1596) + 1, scaled(914) - 2, scaled(1676) - 2);
		g.setColor(14867141);
		g.drawLine(scaled(80) - 2, 1, scaled(80) - 2, 1);
		g.drawLine(scaled(914) - 2, 1, scaled(914) - 2, 1);
		g.drawLine(scaled(914) - 2, scaled(1596) + 1, scaled(914) - 2, scaled(1596) + 1);
		g.setColor(5916173);
		g.drawLine(0, 1, 0, scaled(80) - 1);
		g.drawLine(0, scaled(80) - 1, scaled(30) - 2, scaled(80) - 1);
		g.drawLine(scaled(834), 1, scaled(834), scaled(30) - 1);
		g.drawLine(scaled(884), scaled(80) - 1, scaled(914) - 2, scaled(80) - 1);
		g.drawLine(0, scaled(1596) + 1, 0, scaled(1676) - 1);
		g.drawLine(0, scaled(1676) - 1, scaled(80) - 2, scaled(1676) - 1);
		g.drawLine(scaled(834), scaled(1646) + 1, scaled(834), scaled(1676) - 1);
		g.drawLine(scaled(834), scaled(1676) - 1, scaled(914) - 2, scaled(1676) - 1);
		g.setColor(5592405);
		g.drawLine(scaled(80), scaled(30) - 1, scaled(834) - 1, scaled(30) - 1);
		g.drawLine(scaled(30) - 1, scaled(80), scaled(30) - 1, scaled(1596) - 1);
		g.drawLine(scaled(884), scaled(80), scaled(884), scaled(1596) - 1);
		g.drawLine(scaled(80), scaled(1646), scaled(834) - 1, scaled(1646));

		// Each pocket is a flat black blob with scale scaled(radius * 256 / 30). A radius of 30
		// gives scaled(256) = 17, so each shape value is multiplied by 17/256.
		for (int pocket = 0; pocket < this.pocketData.length / 3; ++pocket) {
			this.drawShape(g, 0, scaled(this.pocketData[pocket * 3]), scaled(this.pocketData[pocket * 3 + 1]),
					scaled(this.pocketData[pocket * 3 + 2] * 256 / 30),
					scaled(this.pocketData[pocket * 3 + 2] * 256 / 30), true);
		}

		// The side panel covers x from scaled(914) to the screen edge. Its top 28 pixels,
		// topBarHeight, hold the score box: a black band with a lighter inset 2 pixels in from
		// each edge.
		int panelLeft = scaled(914);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(3695213);
		g.fillRect(panelLeft, 0, this.screenWidth - panelLeft, this.screenHeight);
		g.setColor(0);
		g.fillRect(panelLeft, 0, this.screenWidth - panelLeft, 28);
		g.setColor(14800779);
		g.fillRect(panelLeft + 2, 2, this.screenWidth - panelLeft - 4, 24);
		// Each corner clips an 8 by 8 square and draws cornerImage either at that square or 8
		// pixels before it, so the four corners show different quarters of the same image.
		// scoreBottom puts the lower pair below two digit rows.
		int scoreBottom = 6 + (this.digitsImage.getHeight() << 1);
		g.setClip(panelLeft, 1, 8, 8);
		g.drawImage(this.cornerImage, panelLeft, 1, 20);
		g.setClip(this.screenWidth - 8, 1, 8, 8);
		g.drawImage(this.cornerImage, this.screenWidth - 16, 1, 20);
		g.setClip(panelLeft, scoreBottom - 9, 8, 8);
		g.drawImage(this.cornerImage, panelLeft, scoreBottom - 17, 20);
		g.setClip(this.screenWidth - 8, scoreBottom - 9, 8, 8);
		g.drawImage(this.cornerImage, this.screenWidth - 16, scoreBottom - 17, 20);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		int tableRight = scaled(914);
		this.titleImage = this.midlet.loadImage(9509, 450);
		this.subtitleImage = this.midlet.loadImage(9959, 251);
		// Divides the 88 pixels below the 28-pixel top bar (116 - 28) among the subtitle, the menu
		// box and three equal gaps, with the box at most 76 high. For a 20-pixel subtitle,
		// menuHeight = 88 - 20 - 6 - 4 = 58, gap = (88 - 58 - 20) / 3 = 3, menuY = 31 and buttonY
		// = 54.
		this.bottomArea = this.screenHeight - this.topBarHeight;
		this.menuHeight = this.bottomArea - this.subtitleImage.getHeight() - this.spacing * 3 - 4;
		if (this.menuHeight > 76) {
			this.menuHeight = 76;
		}

		int gap = (this.bottomArea - this.menuHeight - this.subtitleImage.getHeight()) / 3;
		this.menuY = this.topBarHeight + gap;
		this.buttonY = this.menuY + this.subtitleImage.getHeight() + gap;
		// The title and subtitle share one anchor, centred over the panel at menuY (17 is TOP |
		// HCENTER), so the title paints over the subtitle.
		g.drawImage(this.subtitleImage, tableRight + (this.screenWidth - tableRight >> 1), this.menuY, 17);
		g.drawImage(this.titleImage, tableRight + (this.screenWidth - tableRight >> 1), this.menuY, 17);
		// panelImage and pointerImage load only on the first call; later calls reuse them.
		if (this.panelImage == null) {
			this.panelImage = this.midlet.loadImage(10683, 588);
			this.pointerImage = this.midlet.loadImage(11271, 408);
		}

		// The box is 10 pixels wider than panelImage and centred in the panel. Two offset dark
		// rectangles under it form a drop shadow before the theme-coloured face and the black
		// frame are drawn.
		int boxWidth = this.panelImage.getWidth() + 10;
		int boxHeight = this.menuHeight - 1;
		int boxX = scaled(914) + (this.screenWidth - scaled(914) - boxWidth >> 1);
		int boxY = this.buttonY + 1;
		g.setColor(3299425);
		g.fillRect(boxX + 2, boxY + 2, boxWidth + 3, boxHeight + 3);
		g.setColor(1847607);
		g.fillRect(boxX + 3, boxY + 3, boxWidth + 1, boxHeight + 1);
		g.setColor(this.themeColor);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0);
		g.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
		g.drawImage(this.panelImage, boxX + (boxWidth >> 1), boxY + 3, 17);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	public void resetLevel() {
		this.loadLevel(-1);
	}

	/**
	 * Levels 16 and up come from puzzleBalls, and 0..15 from the midlet's saved layouts. -1, a
	 * missing layout or an unreadable layout racks a new frame. Every level has 22 slots, with
	 * type -1 marking an empty one.
	 */
	public void loadLevel(int level) {
		// A negative margin widens dialogs on narrow screens. Width 128 gives -((160 - 128) * 3 >>
		// 3) = -12, and widths below 120 use -15; update and drawFrame use the same formula.
		int margin = 0;
		if (this.screenWidth <= 160) {
			margin = -(this.screenWidth < 120 ? 15 : (160 - this.screenWidth) * 3 >> 3);
		}

		// New arrays on each call drop any velocities and speeds left from the last shot, and
		// every slot starts empty.
		this.velX = new int[22];
		this.velY = new int[22];
		this.speeds = new int[22];
		this.hitTimers = new int[22];
		this.ballX = new int[22];
		this.ballY = new int[22];
		this.ballTypes = new byte[22];

		for (int idx = 0; idx < this.ballTypes.length; ++idx) {
			this.ballTypes[idx] = -1;
			this.hitTimers[idx] = 0;
		}

		this.selectedLevel = level;
		if (level >= 0) {
			if (level >= 16) {
				level -= 16;
				// Each stored level is 22 balls of 4 ints, so level n starts at n * 88. The fourth
				// int of each ball is skipped.
				int index = level * 22 << 2;

				for (int idx = 0; idx < 22; ++idx) {
					this.ballTypes[idx] = (byte) puzzleBalls[index++];
					this.ballX[idx] = puzzleBalls[index++];
					this.ballY[idx] = puzzleBalls[index++];
					index++;
				}

				this.dialog = new ScrollingTextPanel(this.midlet, false);
				// Puzzle levels show text resource 43 plus the puzzle number in a dialog. While it
				// is open, update handles only the dialog.
				this.dialog.setResourceText(43 + level, this.screenWidth - margin - this.midlet.xOffset, 3, -1);
			} else if (this.midlet.layouts != null) {
				// Saved layouts in midlet.layouts use the same 88-int stride. A level past the end
				// of the array throws inside the try and falls back to a new rack.
				int index = level * 22 << 2;
				byte highestType = -1;

				try {
					for (int idx = 0; idx < 22; ++idx) {
						this.ballTypes[idx] = (byte) this.midlet.layouts[index++];
						if (this.ballTypes[idx] > highestType) {
							highestType = this.ballTypes[idx];
						}

						this.ballX[idx] = this.midlet.layouts[index++];
						this.ballY[idx] = this.midlet.layouts[index++];
						index++;
					}
				} catch (Exception e) {
					level = -1;
				}

				// An empty slot holds no ball, so it racks a new frame.
				if (highestType < 0) {
					level = -1;
				}

				this.state = 12;
			} else {
				level = -1;
			}
		}

		if (level < 0) {
			int index;
			// ballSpots holds one spot per type, indexed by type. The type-1 spot is the apex,
			// and rows 1 to 4 add 2 + 3 + 4 + 5 = 14, for 15 type-1 balls, matching
			// ballsRemaining.
			for (index = 0; index < ballSpots.length; index += 2) {
				this.ballX[index >> 1] = ballSpots[index];
				this.ballY[index >> 1] = ballSpots[index + 1];
				this.ballTypes[index >> 1] = (byte) (index >> 1);
			}

			// remaining reds are racked in a triangle behind the spot
			int slot = index >> 1;
			// Rows sit 9703 apart starting from the type-1 spot, and the balls in a row sit 10968
			// apart, starting row * 10968 / 2 to the left of that spot; row 1 holds x offsets
			// -5484 and +5484. The 168 units by which 10968 exceeds the 10800 touching distance is
			// more than the 64 that the ±32 jitter below can close between row neighbours.
			int rowSpacing = 9703;
			int ballSpacing = 10968;
			for (int row = 1; row < 5; ++row) {
				int x = GameTables.ballSpots[2] - (row * ballSpacing >> 1);
				for (int col = 0; col <= row; ++col) {
					this.ballX[slot] = x;
					this.ballY[slot] = GameTables.ballSpots[3] + row * rowSpacing;
					this.ballTypes[slot++] = 1;
					x += ballSpacing;
				}
			}

			// Every slot, including empty ones and the cue ball, moves by -32 to 32 on each axis,
			// so racks differ from frame to frame.
			for (int idx = 0; idx < this.ballX.length; ++idx) {
				this.ballX[idx] += randomInt(65) - 32;
				this.ballY[idx] += randomInt(65) - 32;
			}
		}

		// Half a turn, so the first aim points along +y: sin(2880) = 0 and -cos(2880) = 1024.
		this.aimAngle = 2880;
		this.targetIndex = -100;
		this.cueIndex = 0;
		this.spinX = 0;
		this.spinY = 0;
		this.ballsRemaining = 15;
		this.pocketedBalls = 0;
		this.subShotMode = 0;
		this.levelIndex = 0;
		this.ballLevel = 1;
		this.turnScore = 0;
		this.moving = false;
		this.canShoot = true;
		this.bannerVisible = false;
		this.firstShot = true;
		this.shotTaken = false;
		this.state = 1;
		this.firstHitType = -1;
		this.aimRange = -1;
		this.targetX = -1;
		this.targetBall = 0;
		this.targetTimer = 0;
		this.pocketedMask = 0;
		this.hitMask = 0;
		this.pocketCount = 0;
		this.redHitCount = 0;
		this.currentPlayer = 0;
		this.playerScores[0] = 0;
		this.playerScores[1] = 0;
		// gameMode 0 starts with only reds legal (bit 1); the other modes allow every type.
		if (this.gameMode == 0) {
			this.allowedMask = 2;
		} else {
			this.allowedMask = -1;
		}

		this.dialogShown = false;
		this.hurt = false;
		this.wasPaused = false;
		this.shotTimer = 1200;
	}

	/**
	 * Draws a ball's shadow, a blob in the theme colour darkened to 210/256, one pixel left and down
	 * of the position. drawFrame draws it under every ball before drawing the balls. Small screens
	 * use a fixed 4 by 4 pattern.
	 */
	public void drawShadow(Graphics g, int x, int y) {
		// At the default scale scaled(10800) is 717, below 1280, so the 128 by 116 layout takes
		// this branch; larger scales draw the scaled blob instead.
		if (scaled(10800) < 1280) {
			g.setColor(
					(this.themeColor >> 16) * 210 >> 8 << 16 | (this.themeColor >> 8 & 0xff) * 210 & 0xff00
							| (this.themeColor & 0xff) * 210 >> 8);
			g.drawLine(x - 2, y + 1, x - 2, y + 2);
			g.drawLine(x - 1, y, x - 1, y + 3);
			g.drawLine(x, y, x, y + 3);
			g.drawLine(x + 1, y + 1, x + 1, y + 2);
		} else {
			this.drawScaledShape(g, -1, x - 1, y + 1, true);
		}
	}

	/**
	 * Uses the same size switch as drawShadow. The small form is a few lines in the ball colour, a
	 * darker lower-left edge at 192/256 and one pixel lightened three quarters of the way to
	 * white; larger scales use drawScaledShape with shading.
	 */
	public void drawBallSprite(Graphics g, int x, int y, int type) {
		if (scaled(10800) < 1280) {
			int color = this.colors[type];
			g.setColor(color);
			g.drawLine(x, y - 1, x, y + 1);
			g.drawLine(x + 1, y - 1, x + 1, y + 1);
			g.drawLine(x + 2, y, x + 2, y + 1);
			g.setColor((color >> 16) * 192 >> 8 << 16 | (color >> 8 & 0xff) * 192 & 0xff00 | (color & 0xff) * 192 >> 8);
			g.drawLine(x - 1, y, x - 1, y + 1);
			g.drawLine(x, y + 2, x + 1, y + 2);
			int inverse = 16777215 - color;
			g.setColor(16777215
					- ((inverse >> 16) * 64 >> 8 << 16 | (inverse >> 8 & 0xff) * 64 & 0xff00 | (inverse & 0xff) * 64 >> 8));
			g.drawLine(x + 1, y, x + 1, y);
		} else {
			this.drawScaledShape(g, type, x, y, false);
		}
	}

	/**
	 * Paints one frame onto g in this order: the prebuilt background, ball shadows, balls, aim
	 * lines, scores, the panel widgets for the current state, the winner banner, and finally
	 * either the dialog or the state's overlay. It changes little state: it clears needsRedraw,
	 * resets tiltOffset while spin is being set, and recolours the two badges.
	 */
	public void drawFrame(Graphics g) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		int markerX = -1;
		int markerY = -1;
		g.drawImage(this.background, 0, 0, 20);
		if (this.ballX != null) {
			// All shadows are drawn before any ball, so no shadow lands on a neighbouring ball.
			for (int ball = 0; ball < this.ballX.length; ++ball) {
				if (this.ballTypes[ball] != -1) {
					this.drawShadow(g, scaled(this.ballX[ball]) >> 8, scaled(this.ballY[ball]) >> 8);
				}
			}

			for (int ball = 0; ball < this.ballX.length; ++ball) {
				// The cue ball being placed is skipped when tick bit 8 is clear or its spot is
				// blocked, so it blinks and disappears over a bad spot. In state 9, balls of the
				// colour being chosen blink on tick bit 4.
				if (this.ballTypes[ball] != -1 && (ball != this.cueIndex || this.state != 1
						|| (this.midlet.frameTask.tickCount & 8) == 8 && !this.cueBlocked)
						&& (this.state != 9 || this.ballTypes[ball] != this.ballLevel
								|| (this.midlet.frameTask.tickCount & 4) == 4)) {
					// the ball being edited blinks
					if (this.state != 13 && this.state != 12 || ball != this.levelIndex
							|| (this.midlet.frameTask.tickCount & 4) == 4) {
						this.drawBallSprite(g, scaled(this.ballX[ball]) >> 8, scaled(this.ballY[ball]) >> 8,
								this.ballTypes[ball]);
					}

					// The editor's selected ball gets the marker, anchored by its bottom centre
					// (33) at 10800 units above the ball's centre.
					if (this.state == 13 && ball == this.levelIndex) {
						markerX = scaled(this.ballX[ball]) >> 8;
						markerY = scaled(this.ballY[ball] - 10800) >> 8;
					}
				}

				if (markerX >= 0) {
					g.drawImage(this.markerImage, markerX, markerY, 33);
				}
			}

			// While aiming with no dialog open, a line from the cue ball shows the aim; sin >> 2
			// makes it up to 256 table units long.
			if (!this.moving && this.state == 0 && this.dialog == null) {
				int pulse = this.midlet.frameTask.tickCount & 0x1f;
				if (pulse > 16) {
					pulse = 31 - pulse;
				}

				// pulse runs from 0 to 16 and back over 32 ticks, since values 17 to 31 map to 14
				// down to 0. 986895 is 0x0F0F0F, so the line cycles from black to 0xF0F0F0.
				g.setColor(986895 * pulse);
				g.drawLine(scaled(this.ballX[this.cueIndex] >> 8), scaled(this.ballY[this.cueIndex] >> 8),
						scaled((this.ballX[this.cueIndex] >> 8) + (this.sin(this.aimAngle) >> 2)),
						scaled((this.ballY[this.cueIndex] >> 8) - (this.cos(this.aimAngle) >> 2)));
				// The second line starts at the ball the aim ray meets and follows targetAngle for
				// 256 table units (sin << 6 over the 256 factor), showing where traceRay predicts
				// that ball will go.
				if (this.targetIndex >= 0) {
					g.drawLine(scaled(this.ballX[this.targetIndex] >> 8), scaled(this.ballY[this.targetIndex] >> 8),
							scaled(this.ballX[this.targetIndex] + (this.sin(this.targetAngle) << 6) >> 8),
							scaled(this.ballY[this.targetIndex] - (this.cos(this.targetAngle) << 6) >> 8));
				}
			}
		}

		this.needsRedraw = false;
		scaled(914);
		// Two score rows, one per player, in gameMode 0 only. Each row has a marker cell 11 beside
		// the player to move, a minus cell 16 for a negative score, the score without leading
		// zeros, and the frame wins on the right between cells 12 and 13.
		if (this.gameMode == 0) {
			for (int row = 0, rowY = 3; row < 2; ++row, rowY += this.digitRowHeight) {
				int left = scaled(914);
				left += 4;
				if (row == this.currentPlayer) {
					this.drawDigit(left, rowY, g, this.digitsImage, 11);
				}

				int digitX = left + this.digitWidth;
				if (this.playerScores[row] < 0) {
					this.drawDigit(digitX, rowY, g, this.digitsImage, 16);
					digitX += this.digitWidth;
				}

				// Java division truncates toward zero, so -15 gives hundreds 0, tens -1 and units
				// -5, and drawDigit draws their absolute values 1 and 5 after the minus cell. 105
				// gives 1, 0 and 5, and the 0 is kept because hundreds is non-zero.
				int hundreds = this.playerScores[row] / 100;
				if (hundreds != 0) {
					this.drawDigit(digitX, rowY, g, this.digitsImage, hundreds);
					digitX += this.digitWidth;
				}

				int tens = (this.playerScores[row] - hundreds * 100) / 10;
				if (tens != 0 || hundreds != 0) {
					this.drawDigit(digitX, rowY, g, this.digitsImage, tens);
					digitX += this.digitWidth;
				}

				int units = this.playerScores[row] - hundreds * 100 - tens * 10;
				this.drawDigit(digitX, rowY, g, this.digitsImage, units);
				int winsX = this.screenWidth - 3 * this.digitWidth - 4;
				this.drawDigit(winsX, rowY, g, this.digitsImage, 12);
				int winsDigitX = winsX + this.digitWidth;
				this.drawDigit(winsDigitX, rowY, g, this.digitsImage, this.gameWins[row]);
				this.drawDigit(winsDigitX + this.digitWidth, rowY, g, this.digitsImage, 13);
			}
		}

		// While spin is being set, a pulsing cross over the title image marks the spin point.
		// spinX of ±256 moves it 12 pixels sideways, and spinY moves it up to half the title's
		// height. 789516 is 0x0C0C0C, which gives grey up to 0xC0C0C0.
		if (!this.moving && this.state == 2) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.tiltOffset = 0;
			int crossX = (this.screenWidth + scaled(914) >> 1) + (this.spinX * 12 >> 8);
			int crossY = this.menuY + (this.titleImage.getHeight() >> 1)
					- (this.spinY * (this.titleImage.getHeight() >> 1) >> 8);
			int pulse = this.midlet.frameTask.tickCount & 0x1f;
			if (pulse > 16) {
				pulse = 31 - pulse;
			}

			g.setColor(789516 * pulse);
			g.drawLine(crossX - 3, crossY, crossX + 3, crossY);
			g.drawLine(crossX, crossY - 3, crossX, crossY + 3);
		} else if (!this.moving && this.gameMode == 0) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.drawImage(this.logoImage, this.screenWidth + scaled(914) >> 1,
					this.menuY + (this.titleImage.getHeight() - this.logoImage.getHeight() >> 1), 17);
			this.drawDigit((this.screenWidth + scaled(914) >> 1) - 3,
					this.menuY + (this.titleImage.getHeight() - this.countImage.getHeight() >> 1), g,
					this.countImage, this.gameLength);
		}

		// The power pointer slides down the box by phase/256 of its free height, minus tiltOffset.
		// State 10 raises tiltOffset by 16 per tick, so the pointer returns toward the top before
		// the balls move; the offset is clamped at 0.
		if (this.moving || this.state == 3 || this.state == 10) {
			int width = this.titleImage.getWidth();
			int height = this.menuHeight - 3;
			int left = scaled(914) + (this.screenWidth - scaled(914) - width >> 1);
			int top = this.buttonY + this.panelImage.getHeight() + 3;
			int phase = this.powerPhase;
			if (phase > 256) {
				phase = 512 - phase;
			}

			int offset = ((height - this.panelImage.getHeight() - 10) * phase >> 8) - this.tiltOffset;
			if (offset < 0) {
				offset = 0;
			}

			g.setClip(left, top, width, height - this.panelImage.getHeight());
			g.drawImage(this.pointerImage, left + (width >> 1), top + offset, 17);
		}

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The banner needs bannerVisible and either a negative difficulty or player 0 ahead on
		// frames.
		if (this.bannerVisible && (this.difficulty < 0 || this.gameWins[0] > this.gameWins[1])) {
			g.drawImage(this.bannerImage, scaled(914) - this.bannerImage.getWidth() >> 1,
					scaled(838) - this.bannerImage.getHeight() + 8, 20);
		}

		// An open dialog replaces every state overlay and is painted with the same narrow-screen
		// margin as in loadLevel.
		if (this.dialog != null) {
			int margin = this.screenWidth > 160 ? 0
					: -(this.screenWidth < 120 ? 15 : (160 - this.screenWidth) * 3 >> 3);
			this.dialog.paint(g, margin, this.screenHeight - margin - 1);
		} else {
			switch (this.state) {
				case 4:
				case 5:
				case 6:
				case 7: {
					this.messageBox.paint(g, 16, this.screenHeight >> 2);
					g.setColor(0);
					g.drawRect(15, (this.screenHeight >> 2) - 1, this.messageBox.getWidth() + 1,
							this.messageBox.getHeight() + 1);
					// On the computer's turn only the badge it picked is painted. Otherwise the
					// badge for the current choice pulses in the theme colour and the other one is
					// grey 0xAAAAAA.
					if (this.currentPlayer == 1 && this.playerTurnReady) {
						if (this.selectedBadge != null) {
							this.selectedBadge.paint(g, this.screenWidth - this.selectedBadge.getWidth() >> 1,
									(this.screenHeight >> 1) + this.messageBox.getHeight());
						}
						break;
					}

					int pulse = this.midlet.frameTask.tickCount & 0x1f;
					if (pulse > 16) {
						pulse = 31 - pulse;
					}

					if (this.player2Turn) {
						// (themeColor & 0xf0f0f0) >> 4 keeps the high nibble of each channel, and
						// multiplying by a pulse of up to 16 rebuilds roughly the theme colour:
						// 0x00AA00 gives 0x000A00 per step and 0x00A000 at the peak.
						this.playerOneBadge.textColor = ((this.themeColor & 0xf0f0f0) >> 4) * pulse;
						this.playerTwoBadge.textColor = 11184810;
					} else {
						this.playerTwoBadge.textColor = ((this.themeColor & 0xf0f0f0) >> 4) * pulse;
						this.playerOneBadge.textColor = 11184810;
					}

					this.playerOneBadge.paint(g, 16, (this.screenHeight >> 1) + this.messageBox.getHeight());
					this.playerTwoBadge.paint(g, (this.screenWidth >> 1) + 8,
							(this.screenHeight >> 1) + this.messageBox.getHeight());
					break;
				}
				case 8:
					// The coin animation lasts 24 ticks, two per frame, over a 4 by 3 sheet: frame
					// & 3 picks the column and frame >> 2 the row. Its top follows sin(frame *
					// 2880 / 11), so it rises from the bottom to half the screen height around
					// frames 5 and 6 and falls back by frame 11.
					if (this.midlet.frameTask.tickCount < 24) {
						int frame = this.midlet.frameTask.tickCount >> 1;
						int top = this.screenHeight - (this.sin(frame * 2880 / 11) * this.screenHeight >> 11);
						g.setClip((this.screenWidth >> 1) - this.coinImage.getWidth() / 8, top,
								this.coinImage.getWidth() / 4, this.coinImage.getHeight() / 3);
						g.drawImage(this.coinImage, (this.screenWidth >> 1)
								- this.coinImage.getWidth() / 8 - (frame & 3) * (this.coinImage.getWidth() / 4),
								top - (frame >> 2) * (this.coinImage.getHeight() / 3), 20);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the first ball other than skip whose centre lies within 10800 of the segment's line,
	 * ahead of the start, or -1 if none does. The length only fixes the direction, so balls beyond
	 * the end point still count, and a zero-length segment returns -1. The computer's planning
	 * uses it to test lines from the cue ball or an object ball.
	 */
	public int findBallHit(int fromX, int fromY, int toX, int toY, int skip, boolean updateAngle) {
		int nearest = -1;
		int nearestDistance = 0;
		int dx = toX - fromX >> 8;
		int dy = toY - fromY >> 8;
		int length = isqrt(dx * dx + dy * dy);
		if (length == 0) {
			return -1;
		}
		// A unit direction scaled by 1024, taken from table-unit differences so the squares stay
		// within int.
		int dirX = (dx << 10) / length;
		int dirY = (dy << 10) / length;

		for (int ball = 0; ball < this.ballX.length; ++ball) {
			if (this.ballTypes[ball] != -1 && ball != skip) {
				int rx = this.ballX[ball] - fromX;
				int ry = this.ballY[ball] - fromY;
				int side = rx * dirY - ry * dirX;
				int ahead = rx * dirX + ry * dirY;
				// side is the perpendicular offset and ahead the distance along the line, both in
				// 24.8 units times 1024. 11059200 is 10800 * 1024, so a ball whose centre passes
				// within 10800 of the line is a hit, and the smallest ahead wins.
				if (side > -11059200 && side < 11059200 && ahead > 0 && (nearest == -1 || ahead < nearestDistance)) {
					nearest = ball;
					nearestDistance = ahead;
					if (updateAngle) {
						this.targetAngle = (this.aimAngle >> 4)
								+ (side > 0 ? -90 : 90) * (side >> 18) * (side >> 18) / 1779;
					}
				}
			}
		}

		return nearest;
	}

	/**
	 * Works like findBallHit but takes a direction of length 16384, shifted down to 1024 here.
	 * When asked, it also predicts the struck ball's direction into targetAngle. The aiming state
	 * calls it after every aim change.
	 */
	public int traceRay(int fromX, int fromY, int dirX, int dirY, int skip, boolean updateAngle) {
		int nearest = -1;
		int nearestDistance = 0;

		for (int ball = 0; ball < this.ballX.length; ++ball) {
			if (this.ballTypes[ball] != -1 && ball != skip) {
				int rx = this.ballX[ball] - fromX;
				int ry = this.ballY[ball] - fromY;
				int side = rx * (dirY >> 4) - ry * (dirX >> 4);
				int ahead = rx * (dirX >> 4) + ry * (dirY >> 4);
				if (side > -11059200 && side < 11059200 && ahead > 0 && (nearest == -1 || ahead < nearestDistance)) {
					nearest = ball;
					nearestDistance = ahead;
					// along is the 24.8 distance to the point of closest approach, and pointX,
					// pointY is that point on the ray.
					int along = ahead >> 10;
					int pointX = fromX + ((dirX >> 6) * along >> 8);
					int pointY = fromY + ((dirY >> 6) * along >> 8);
					if (updateAngle) {
						int offset = side >> 10;
						// 116640000 is 10800 squared, so back is how far before the closest point
						// the moving centre is 10800 from the ball. An offset of 6480 gives back =
						// 8640.
						int back = isqrt(116640000 - offset * offset);
						int contactX = pointX - ((dirX >> 6) * back >> 8);
						int contactY = pointY - ((dirY >> 6) * back >> 8);
						int normalX = this.ballX[ball] - contactX;
						int normalY = this.ballY[ball] - contactY;
						int unitX = (normalX << 14) / 10800;
						int unitY = (normalY << 14) / 10800;
						// The line from that contact point to the ball's centre has length 10800,
						// so dividing by 10800 and shifting by 14 gives a 16384-long unit.
						// Averaging it with the ball's own velX, velY and taking atan2 gives the
						// direction drawn from the ball; for a ball at rest that is the line of
						// centres.
						this.targetAngle = this.atan2(this.velX[ball] + unitX >> 1, this.velY[ball] + unitY >> 1);
					}
				}
			}
		}

		return nearest;
	}

	/**
	 * Scores a cue position for the computer. For each ball whose type bit is in mask, it tries
	 * four contact points and counts the ones the cue can reach with that ball struck first. A
	 * higher count means more open shots, and the total is at most four times the number of
	 * matching balls.
	 */
	public int countPocketOptions(int fromX, int fromY, int mask) {
		int count = 0;

		for (int ball = 0; ball < this.ballX.length; ++ball) {
			if (this.ballTypes[ball] != -1 && (mask & 1 << this.ballTypes[ball]) != 0) {
				int dx = this.ballX[ball] - fromX >> 8;
				int dy = this.ballY[ball] - fromY >> 8;
				int length = isqrt(dx * dx + dy * dy);
				int dirX = (dx << 10) / (length + 1);
				int dirY = (dy << 10) / (length + 1);

				for (int sample = 0; sample < 4; ++sample) {
					// spread takes the values -630, -450, -270 and -90, in 1/1024 units. Each
					// contact point lies 10800 back from the ball's centre, along the direction
					// plus spread/1024 of its perpendicular.
					int spread = sample * 180 - 630;
					if (this.findBallHit(fromX, fromY, this.ballX[ball] - (10800 * (dirX - (spread * dirY >> 10)) >> 10),
							this.ballY[ball] - (10800 * (dirY + (spread * dirX >> 10)) >> 10), this.cueIndex,
							false) == ball) {
						++count;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Advances the game by one tick. An open dialog takes all input and ends the tick. Otherwise,
	 * a moving table runs one physics step and resolves the shot once nothing moves. With the
	 * table still, menu keys leave the game, the computer sets keys for its plan, and the state
	 * switch applies those keys to aiming, placing, spin, the power meter, the choice screens or
	 * the editor.
	 */
	public void update() {
		try {
			int margin = 0;
			if (this.screenWidth <= 160) {
				margin = -(this.screenWidth < 120 ? 15 : (160 - this.screenWidth) * 3 >> 3);
			}

			// cursor grows with value, the number of ticks since the dialog opened, over the
			// panel's area shifted right by 6, or by 5 when the banner shows. For a 100 by 40
			// panel, 4000 >> 6 = 62, so cursor reaches 256 after 62 ticks, or after 125 ticks with
			// the banner.
			if (this.dialog != null) {
				this.dialog.cursor = (++this.dialog.value << 8)
						/ (this.dialog.getHeight() * this.dialog.getWidth() >> (this.bannerVisible ? 5 : 6));
				if (!this.midlet.keyPressed[8] && !this.midlet.keyPressed[13]) {
					if (!this.midlet.keyPressed[2] && !this.midlet.keyPressed[12]) {
						// Any other key closes the dialog and runs the action stored in its
						// duration field. The case numbers match the last argument this class
						// passes when it sets a dialog's text: the coin result gets 2, match
						// results get 5, foul messages get 7 and a solved puzzle gets 8, while -1
						// runs nothing.
						if (this.midlet.pollKey() != -1) {
							int action = this.dialog.duration;
							this.dialog = null;
							switch (action) {
								case 0: {
									String text = new String(this.midlet.textChars, this.midlet.textOffsets[131],
											this.midlet.textOffsets[132] - this.midlet.textOffsets[131]);
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									this.dialog.setScrollingText(text,
											this.screenWidth - margin - this.midlet.xOffset, 3, 1);
									this.messageBox.setText("Hello", 1, 0, 0, 16777215, this.screenWidth - 32);
									this.playerOneBadge.setResourceText(64, this.screenWidth - 48 >> 1, -1, -1);
									this.playerTwoBadge.setResourceText(65, this.screenWidth - 48 >> 1, -1, -1);
									this.player2Turn = true;
									break;
								}
								case 1:
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									this.dialog.setScrollingText(
											new String(this.midlet.getFormattedText(63, 176 + this.currentPlayer)),
											this.screenWidth - margin - this.midlet.xOffset, 3, -1);
									this.state = 4;
									this.selectedBadge = null;
									this.frameCounter = 0;
									break;
								case 2:
									// Player 0 chooses the break when coinFlip equals player2Turn,
									// which holds the badge picked on the coin screen; otherwise
									// player 1 chooses.
									this.currentPlayer = this.coinFlip == this.player2Turn ? 0 : 1;
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									this.dialog.setScrollingText(
											new String(this.midlet.getFormattedText(68, 176 + this.currentPlayer)),
											this.screenWidth - margin - this.midlet.xOffset, 3, -1);
									this.state = 7;
									this.selectedBadge = null;
									this.frameCounter = 0;
									this.messageBox.setText(
											new String(this.midlet.getFormattedText(135, 176 + this.currentPlayer)),
											1, 0, 0, 16777215, this.screenWidth - 32);
									this.playerOneBadge.setResourceText(69, this.screenWidth - 48 >> 1, -1, -1);
									this.playerTwoBadge.setResourceText(70, this.screenWidth - 48 >> 1, -1, -1);
									this.player2Turn = true;
									break;
								case 3:
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									this.dialog.setResourceText(98 + randomInt(2),
											this.screenWidth - margin - this.midlet.xOffset, 2, -1);
									this.state = 6;
									this.selectedBadge = null;
									this.frameCounter = 0;
									this.messageBox.setText(
											new String(this.midlet.getFormattedText(134, 176 + this.currentPlayer)),
											1, 0, 0, 16777215, this.screenWidth - 32);
									this.playerOneBadge.setResourceText(69, this.screenWidth - 48 >> 1, -1, -1);
									this.playerTwoBadge.setResourceText(70, this.screenWidth - 48 >> 1, -1, -1);
									this.player2Turn = true;
									break;
								// Ends play: midlet.drawBoard runs, a save is flagged, and the
								// next screen depends on whether difficulty is non-negative.
								case 5:
									this.midlet.drawBoard();
									this.midlet.saveNeeded = true;
									if (this.difficulty >= 0) {
										this.midlet.setScreen(32);
										break;
									}
									this.midlet.setScreen(1);
									break;
								case 6:
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									this.dialog.setResourceText(172, this.screenWidth - margin - this.midlet.xOffset, 3, 5);
									this.bannerVisible = true;
									break;
								case 7: {
									String text = this.midlet.getString(176 + this.currentPlayer);
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									this.dialog.setScrollingText(text, this.screenWidth - margin - this.midlet.xOffset, 3,
											-1);
									break;
								}
								case 8:
									this.midlet.drawBoard();
									// Puzzle screens come in threes from selectedLevel 16, so
									// puzzles 16 to 18 go to screen 25 and 19 to 21 go to screen
									// 26.
									this.midlet.setScreen(25 + (this.selectedLevel - 16) / 3);
									break;
								default:
									break;
							}
						}
					} else {
						this.dialog.scrollUp();
					}
				} else {
					this.dialog.scrollDown();
				}
				return;
			}

			// moving is cleared here and set again only if some ball still had speed. Resolution
			// below therefore runs on the first tick in which every ball was already at rest.
			if (this.moving) {
				this.shotTaken = true;
				this.moving = false;
				// Unused spin fades by 250/256 per tick, about 2 percent.
				this.spinX = this.spinX * 250 >> 8;
				this.spinY = this.spinY * 250 >> 8;

				for (int ball = 0; ball < this.ballX.length; ++ball) {
					if (this.hitTimers[ball] > 0) {
						--this.hitTimers[ball];
					}

					// Each ball moves from its own position by vel * speed >> 14. Earlier slots
					// have already moved this tick, so later balls test against their new
					// positions.
					if (this.ballTypes[ball] != -1 && this.speeds[ball] != 0) {
						int newX = this.ballX[ball] + (this.velX[ball] * this.speeds[ball] >> 14);
						int newY = this.ballY[ball] + (this.velY[ball] * this.speeds[ball] >> 14);
						int hit = -1;
						int hitDistance = 0;

						// find the nearest ball touched along this step
						for (int other = 0; other < this.ballX.length; ++other) {
							if (this.ballTypes[other] != -1 && ball != other
									&& (this.ballX[other] - this.ballX[ball]) * (newX - this.ballX[ball])
											+ (this.ballY[other] - this.ballY[ball]) * (newY - this.ballY[ball]) > 0) {
								boolean touching = false;

								// Samples the step at 0, 1/4, 2/4, 3/4 and the whole, comparing
								// squared distance in units of 16. 455625 is 675 squared, and 675
								// * 16 = 10800, so touching means centres closer than 10800. Only
								// balls ahead of the motion, with a positive dot product, are
								// tried.
								for (int step = 0; step < 5; ++step) {
									int dx = this.ballX[ball] + ((newX - this.ballX[ball]) * step >> 2)
											- this.ballX[other] >> 4;
									int dy = this.ballY[ball] + ((newY - this.ballY[ball]) * step >> 2)
											- this.ballY[other] >> 4;
									if (dx * dx + dy * dy < 455625) {
										touching = true;
										step = 5;
									}
								}

								if (touching) {
									int dx = this.ballX[ball] - this.ballX[other];
									int dy = this.ballY[ball] - this.ballY[other];
									// Among the balls touched, the one whose centre is nearest the
									// mover's start wins.
									if (hit != -1 && dx * dx + dy * dy >= hitDistance) {
										continue;
									}
									hit = other;
									hitDistance = dx * dx + dy * dy;
								}
							}
						}

						if (hit != -1) {
							if (this.ballTypes[ball] == this.cueIndex) {
								this.hitMask |= 1 << this.ballTypes[hit];
								if (this.ballTypes[hit] == 1) {
									++this.redHitCount;
								}
							}

							int gapX = this.ballX[hit] - this.ballX[ball];
							int gapY = this.ballY[hit] - this.ballY[ball];
							// The mover is placed travel = gap - 10800 along its direction from
							// its start; with centres 12000 apart it moves 1200.
							int travel = isqrt(gapX * gapX + gapY * gapY) - 10800;
							int contactX = this.ballX[ball] + (this.velX[ball] * travel >> 14);
							int contactY = this.ballY[ball] + (this.velY[ball] * travel >> 14);
							int restX = this.ballX[hit] - contactX;
							int restY = this.ballY[hit] - contactY;
							isqrt(restX * restX + restY * restY);
							newX = contactX;
							newY = contactY;
							this.ballX[ball] = contactX;
							this.ballY[ball] = contactY;
							// Velocities are rebuilt as per-tick vectors times 64 (vel * speed >>
							// 8), and the line of centres as a 16384-long unit. relX, relY is the
							// other ball's motion minus this one's, in step units.
							int moveX = this.velX[ball] * this.speeds[ball] >> 8;
							int moveY = this.velY[ball] * this.speeds[ball] >> 8;
							int otherMoveX = this.velX[hit] * this.speeds[hit] >> 8;
							int otherMoveY = this.velY[hit] * this.speeds[hit] >> 8;
							int relX = otherMoveX - moveX >> 6;
							int relY = otherMoveY - moveY >> 6;
							int axisX = this.ballX[hit] - newX;
							int axisY = this.ballY[hit] - newY;
							int axisLength = isqrt(axisX * axisX + axisY * axisY);
							int normalX = (axisX << 14) / axisLength;
							int normalY = (axisY << 14) / axisLength;
							// impulse is the relative motion's component along the line of
							// centres. When the balls close in, that component is negative and
							// isqrt returns it unchanged, so this ball takes the other's normal
							// component and the other takes this one's, as in an equal-mass
							// elastic collision. The tangential parts are kept.
							int impulse = isqrt(relX * (normalX >> 6) + relY * (normalY >> 6) >> 8);
							int pushX = (normalX >> 6) * impulse >> 8;
							int pushY = (normalY >> 6) * impulse >> 8;
							int outX = moveX + (pushX << 6);
							int outY = moveY + (pushY << 6);
							int otherOutX = otherMoveX - (pushX << 6);
							int otherOutY = otherMoveY - (pushY << 6);
							// Speeds come back as vector lengths, and directions are renormalised
							// to length 16384. A speed of 0 zeroes the direction instead of
							// dividing by it.
							this.speeds[ball] = isqrt((outX >> 6) * (outX >> 6) + (outY >> 6) * (outY >> 6));
							if (this.speeds[ball] != 0) {
								this.velX[ball] = (outX << 8) / this.speeds[ball];
								this.velY[ball] = (outY << 8) / this.speeds[ball];
							} else {
								this.velX[ball] = 0;
								this.velY[ball] = 0;
							}

							this.speeds[hit] = isqrt((otherOutX >> 6) * (otherOutX >> 6) + (otherOutY >> 6) * (otherOutY >> 6));
							if (this.speeds[hit] != 0) {
								this.velX[hit] = (otherOutX << 8) / this.speeds[hit];
								this.velY[hit] = (otherOutY << 8) / this.speeds[hit];
							} else {
								this.velX[hit] = 0;
								this.velY[hit] = 0;
							}

							// Unspent spin bends the cue ball's path once at its first ball
							// contact. relX, relY is rotated by the spin vector (spinY as cosine,
							// spinX as sine, over 256), scaled by impulse and added to the new
							// velocity before renormalising, and then the spin is cleared.
							if (ball == this.cueIndex && (this.spinX != 0 || this.spinY != 0)) {
								int curX = this.velX[ball] * this.speeds[ball] >> 14;
								int curY = this.velY[ball] * this.speeds[ball] >> 14;
								int relStepX = relX >> 8;
								int relStepY = relY >> 8;
								int sideX = relStepX * this.spinY - relStepY * this.spinX >> 8;
								int sideY = relStepY * this.spinY + relStepX * this.spinX >> 8;
								int spinPushX = (sideX << 1) * impulse >> 9;
								int spinPushY = (sideY << 1) * impulse >> 9;
								isqrt(spinPushX * spinPushX + spinPushY * spinPushY);
								int sumX = curX + spinPushX;
								int sumY = curY + spinPushY;
								int length = isqrt(sumX * sumX + sumY * sumY);
								this.velX[ball] = (sumX << 8) / length << 6;
								this.velY[ball] = (sumY << 8) / length << 6;
								this.speeds[ball] = length;
								this.spinX = 0;
								this.spinY = 0;
							}

							// Records the type that slot 0 strikes first, which the foul checks
							// use.
							if (this.firstHitType == -1 && ball == 0) {
								this.firstHitType = this.ballTypes[hit];
							}
						}

						// cushion collisions
						for (int wall = 0; wall < this.wallData.length >> 3; ++wall) {
							int stepX = this.velX[ball] * this.speeds[ball] >> 14;
							int stepY = this.velY[ball] * this.speeds[ball] >> 14;
							int offX = newX - (this.wallData[wall << 3] << 8);
							int offY = newY - (this.wallData[(wall << 3) + 1] << 8);
							// Two gates come before the detailed test. The new centre must lie
							// within 1382400 along the normal, which is 5400 * 256, half the 10800
							// distance for a normal of length 256, and the step must point into
							// the wall, giving a negative dot product with the normal.
							if (offX * this.wallData[(wall << 3) + 6] + offY * this.wallData[(wall << 3) + 7] < 1382400
									&& stepX * this.wallData[(wall << 3) + 6] + stepY * this.wallData[(wall << 3) + 7] < 0) {
								boolean touching = false;
								// Records whose two angles differ also have round ends. 113569 is
								// 337 squared, so at units of 16 a centre within about 5392 of the
								// start point counts as touching; the same test runs at the end
								// point below.
								if (this.wallData[(wall << 3) + 2] != this.wallData[(wall << 3) + 5]
										&& (offX >> 4) * (offX >> 4) + (offY >> 4) * (offY >> 4) < 113569) {
									touching = true;
								}

								int relX = offX >> 8;
								int relY = offY >> 8;
								int edgeX = this.wallData[(wall << 3) + 3] - this.wallData[wall << 3];
								int edgeY = this.wallData[(wall << 3) + 4] - this.wallData[(wall << 3) + 1];
								// along projects the centre onto the edge in table units. A value
								// between 0 and the edge's squared length means the centre lies
								// beside the segment.
								int along = relX * edgeX + relY * edgeY;
								if (along > 0 && along < edgeX * edgeX + edgeY * edgeY) {
									touching = true;
								}

								if (this.wallData[(wall << 3) + 2] != this.wallData[(wall << 3) + 5]) {
									int endX = newX - (this.wallData[(wall << 3) + 3] << 8);
									int endY = newY - (this.wallData[(wall << 3) + 4] << 8);
									if ((endX >> 4) * (endX >> 4) + (endY >> 4) * (endY >> 4) < 113569) {
										touching = true;
									}
								}

								if (touching) {
									if (this.ballTypes[ball] == this.cueIndex) {
										++this.sideHitCount;
									}

									int moveX = newX - this.ballX[ball];
									int moveY = newY - this.ballY[ball];
									boolean blocked = false;
									newX = this.ballX[ball];
									newY = this.ballY[ball];

									// step back to the last position clear of the cushion
									for (int sub = 1; sub < 9; ++sub) {
										// Tries the step in eighths, stops at the first eighth
										// that touches and steps back one eighth; if no eighth
										// touches, the whole step is kept. The along value from
										// the last eighth tested places the bounce on the edge
										// below.
										newX = this.ballX[ball] + (moveX * sub >> 3);
										newY = this.ballY[ball] + (moveY * sub >> 3);
										int subX = newX - (this.wallData[wall << 3] << 8);
										int subY = newY - (this.wallData[(wall << 3) + 1] << 8);
										if (subX * this.wallData[(wall << 3) + 6] + subY * this.wallData[(wall << 3) + 7] < 1382400) {
											if (this.wallData[(wall << 3) + 2] != this.wallData[(wall << 3) + 5]
													&& (subX >> 4) * (subX >> 4) + (subY >> 4) * (subY >> 4) < 113569) {
												blocked = true;
											}

											int subRelX = subX >> 8;
											int subRelY = subY >> 8;
											edgeX = this.wallData[(wall << 3) + 3] - this.wallData[wall << 3];
											edgeY = this.wallData[(wall << 3) + 4] - this.wallData[(wall << 3) + 1];
											along = subRelX * edgeX + subRelY * edgeY;
											if (along > 0 && along < edgeX * edgeX + edgeY * edgeY) {
												blocked = true;
											}

											if (this.wallData[(wall << 3) + 2] != this.wallData[(wall << 3) + 5]) {
												int endX = newX - (this.wallData[(wall << 3) + 3] << 8);
												int endY = newY - (this.wallData[(wall << 3) + 4] << 8);
												if ((endX >> 4) * (endX >> 4) + (endY >> 4) * (endY >> 4) < 113569) {
													blocked = true;
												}
											}

											if (blocked) {
												newX -= moveX >> 3;
												newY -= moveY >> 3;
												sub = 9;
											}
										}
									}

									// along is clamped to -1/8 to 9/8 of the squared edge length,
									// and (along + length / 8) / (length * 10 / 8) maps that range
									// to 0..1 for blending the start and end angles. A centre at
									// the middle of the edge gets their average.
									int edgeLength = edgeX * edgeX + edgeY * edgeY;
									if (along < -(edgeLength >> 3)) {
										along = -edgeLength >> 3;
									} else if (along > edgeLength * 9 >> 3) {
										along = edgeLength * 9 >> 3;
									}

									int wallAngle = this.wallData[(wall << 3) + 2]
											+ (this.wallData[(wall << 3) + 5] - this.wallData[(wall << 3) + 2])
													* (along + (edgeLength >> 3)) / (edgeLength * 10 >> 3);
									if (wallAngle < 0) {
										wallAngle += 360;
									}

									int heading = this.atan2(this.velX[ball], this.velY[ball]) >> 4;
									if (heading < 0) {
										heading += 360;
									}

									int normal = wallAngle - 90;
									if (normal < 0) {
										normal += 360;
									}

									// bounce = 2 * normal - heading mirrors the heading about the
									// line at angle normal, in degrees. With normal 0 and heading
									// 170 it gives -170, wrapped to 190, which flips the x motion
									// and keeps the y motion.
									int bounce = heading + (normal - heading << 1);
									if (bounce > 360) {
										bounce -= 360;
									} else if (bounce < 0) {
										bounce += 360;
									}

									// The new direction is a 16384-long unit from sin and cos, and
									// the speed carries over unchanged.
									int bounceX = this.sin(bounce << 4) << 4;
									int bounceY = -this.cos(bounce << 4) << 4;
									int prevX = this.velX[ball] * this.speeds[ball] >> 14;
									int prevY = this.velY[ball] * this.speeds[ball] >> 14;
									this.velX[ball] = bounceX;
									this.velY[ball] = bounceY;
									this.hitTimers[ball] = 5;
									// Unspent spin also acts at a cushion. The old motion, rotated
									// by the spin vector, is halved and added, the direction is
									// renormalised and the spin is cleared. The println calls
									// write the spin values to standard output.
									if (ball == this.cueIndex && (this.spinX != 0 || this.spinY != 0)) {
										int curX = this.velX[ball] * this.speeds[ball] >> 14;
										int curY = this.velY[ball] * this.speeds[ball] >> 14;
										int sideX = prevX * this.spinY - prevY * this.spinX >> 8;
										int sideY = prevY * this.spinY + prevX * this.spinX >> 8;
										int spinPushX = sideX >> 1;
										int spinPushY = sideY >> 1;
										System.out.println(new StringBuffer().append("Spin: ").append(sideX)
												.append(", ").append(sideY).toString());
										int spinLength = isqrt((spinPushX >> 4) * (spinPushX >> 4)
												+ (spinPushY >> 4) * (spinPushY >> 4)) << 4;
										System.out.println(new StringBuffer().append("Spin Vector: ").append(spinPushX)
												.append(", ").append(spinPushY).append(" :").append(spinLength)
												.toString());
										int sumX = curX + spinPushX;
										int sumY = curY + spinPushY;
										int length = isqrt(sumX * sumX + sumY * sumY);
										this.velX[ball] = (sumX << 8) / length << 6;
										this.velY[ball] = (sumY << 8) / length << 6;
										this.speeds[ball] = length;
										this.spinX = 0;
										this.spinY = 0;
									}

									wall = this.wallData.length >> 3;
								}
							}
						}

						this.ballX[ball] = newX;
						this.ballY[ball] = newY;
						// Friction stops a ball below speed 400 and otherwise cuts its speed to
						// 251/256. A full-power 18750 takes about 195 ticks to drop below 400.
						if (this.speeds[ball] < 400) {
							this.speeds[ball] = 0;
							this.velX[ball] = 0;
							this.velY[ball] = 0;
						} else {
							this.speeds[ball] = this.speeds[ball] * 251 >> 8;
						}

						// Pocket capture compares the centre, in table units, with the radius plus
						// the slack. A type-1 ball lowers ballsRemaining and raises pocketedBalls,
						// and every capture empties the slot and sets the type's bit in
						// pocketedMask.
						for (int pocket = 0; pocket < this.pocketData.length / 3; ++pocket) {
							int dx = (this.ballX[ball] >> 8) - this.pocketData[pocket * 3];
							int dy = (this.ballY[ball] >> 8) - this.pocketData[pocket * 3 + 1];
							int slack = 15;
							if (this.gameMode == 2) {
								slack = 5;
							}

							if (dx * dx + dy * dy < (this.pocketData[pocket * 3 + 2] + slack)
									* (this.pocketData[pocket * 3 + 2] + slack)) {
								if (this.ballTypes[ball] == 1) {
									--this.ballsRemaining;
									++this.pocketedBalls;
								}

								++this.pocketCount;
								this.pocketedMask |= 1 << this.ballTypes[ball];
								this.speeds[ball] = 0;
								this.velX[ball] = 0;
								this.velY[ball] = 0;
								this.ballTypes[ball] = -1;
							}
						}

						// A ball left outside 0..233984 by 0..429056 (914 and 1676 table units) is
						// removed as if pocketed, but the red counts are not changed.
						if (this.ballTypes[ball] != -1
								&& (this.ballX[ball] < 0 || this.ballY[ball] < 0 || this.ballX[ball] > 233984
										|| this.ballY[ball] > 429056)) {
							this.pocketedMask |= 1 << this.ballTypes[ball];
							this.ballTypes[ball] = -1;
							++this.pocketCount;
						}

						// Set for any ball that had speed this tick, even one that has just
						// stopped or dropped.
						this.moving = true;
					}
				}

				// all balls stopped: resolve the shot
				if (!this.moving) {
					// Every ball is still, so the shot is resolved. points collects the worst
					// penalty as a negative number or else the pot value, level is the type that
					// was on, and state returns to aiming unless a branch below changes it.
					boolean foul = false;
					boolean missed = false;
					boolean endTurn = true;
					int points = 0;
					int level = this.ballLevel;
					int prevSubShotMode = this.subShotMode;
					this.targetIndex = -100;
					this.state = 0;
					this.spinX = 0;
					this.spinY = 0;
					this.canShoot = false;
					if (this.gameMode == 0) {
						// Cue ball pocketed: a foul whose penalty is the value on, at least 4. The
						// cue ball goes to a random free spot inside the half circle, and the
						// player moves on to placing it (state 1).
						if ((this.pocketedMask & 1) != 0) {
							foul = true;
							int penalty = -ballValues[level];
							if (penalty > -4) {
								penalty = -4;
							}

							if (points > penalty) {
								points = penalty;
							}

							int spotX;
							int spotY;
							// Rejection sampling. x is (229..532) << 8 and y is (89..392) << 8,
							// and a candidate stands only if it lies within 152 of (457, 392) and
							// has a squared distance of at least 1779 table units to every other
							// ball; 1779 is (10800 / 256) squared rounded down. The loop keeps
							// drawing until a candidate stands.
							do {
								spotX = 228 + (randomInt(304) + 1) << 8;
								spotY = 392 - randomInt(304) << 8;
								int dx = spotX - 116992 >> 8;
								int dy = spotY - 100352 >> 8;
								if (dx * dx + dy * dy <= 23104) {
									for (int other = 0; other < this.ballX.length; ++other) {
										if (other != this.cueIndex && this.ballTypes[other] != -1) {
											int ox = spotX - this.ballX[other] >> 8;
											int oy = spotY - this.ballY[other] >> 8;
											if (ox * ox + oy * oy < 1779) {
												spotX = -1;
											}
										}
									}
								} else {
									spotX = -1;
								}
							} while (spotX == -1);

							this.ballX[this.cueIndex] = spotX;
							this.ballY[this.cueIndex] = spotY;
							this.ballTypes[this.cueIndex] = 0;
							this.state = 1;
							this.dialog = new ScrollingTextPanel(this.midlet, false);
							this.dialog.setResourceText(72 + randomInt(3), this.screenWidth - margin - this.midlet.xOffset,
									2, -1);
							this.state = 1;
						} else if ((this.pocketedMask & ~this.allowedMask) != 0) {
							foul = true;
							int type = 7;
							while (type >= 1) {
								if ((this.pocketedMask & 1 << type) == 0) {
									--type;
									continue;
								}

								int penalty;
								if (type > level) {
									penalty = -ballValues[type];
								} else {
									penalty = -ballValues[level];
								}

								if (penalty > -4) {
									penalty = -4;
								}

								if (points > penalty) {
									points = penalty;
								}
								break;
							}

							this.dialog = new ScrollingTextPanel(this.midlet, false);
							this.dialog.setResourceText(82 + randomInt(3), this.screenWidth - margin - this.midlet.xOffset,
									2, 7);
						}

						// firstHitType >= 1 means an object ball was struck first. An illegal
						// first contact is a foul priced the same way, a legal contact with a
						// legal pot lets the player continue, and a legal contact with no legal
						// pot simply ends the turn. If nothing was struck, the shot counts as a
						// miss.
						if (this.firstHitType >= 1) {
							if ((1 << this.firstHitType & ~this.allowedMask) != 0) {
								foul = true;
								int penalty;
								if (this.firstHitType > level) {
									penalty = -ballValues[this.firstHitType];
								} else {
									penalty = -ballValues[level];
								}

								if (penalty > -4) {
									penalty = -4;
								}

								if (points > penalty) {
									points = penalty;
								}

								if (this.dialog == null) {
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									this.dialog.setResourceText(79 + randomInt(3),
											this.screenWidth - margin - this.midlet.xOffset, 2, 7);
								}
							} else if ((this.pocketedMask & this.allowedMask) != 0 && !foul) {
								if (!foul) {
									endTurn = false;
									// Level 1 pays ballValues[1] for each type-1 ball pocketed this
									// shot; other levels pay once.
									if (level == 1) {
										points += ballValues[level] * this.pocketedBalls;
									} else {
										points += ballValues[level];
									}
								}

								// A red potted in the reds phase (levelIndex 0) means a colour
								// must come next: subShotMode 1, state 9 and ballLevel 2. With no
								// reds left, levelIndex moves on so that later shots play the
								// colours. In the colours phase a pot advances levelIndex, capped
								// at the last entry of shotLevels.
								if (this.subShotMode == 0 && !foul) {
									if (this.levelIndex == 0) {
										this.subShotMode = 1;
										this.state = 9;
										this.ballLevel = 2;
										this.targetBall = 0;
										if (this.ballsRemaining <= 0) {
											++this.levelIndex;
										}

										this.dialog = new ScrollingTextPanel(this.midlet, false);
										this.dialog.setResourceText(102, this.screenWidth - margin - this.midlet.xOffset,
												1, -1);
									} else {
										this.subShotMode = 0;
										++this.levelIndex;
										if (this.levelIndex >= this.shotLevels.length) {
											this.levelIndex = this.shotLevels.length - 1;
										}

										this.ballLevel = this.shotLevels[this.levelIndex];
									}
								} else {
									// A pot made as the colour after a red returns play to the
									// type that levelIndex selects.
									this.subShotMode = 0;
									this.ballLevel = this.shotLevels[this.levelIndex];
								}
							}
						} else {
							// A miss costs the value on, at least 4 after the later check. The
							// miss dialog is set only if no foul message is already showing.
							missed = true;
							if (points > -ballValues[level]) {
								points = -ballValues[level];
							}

							if (this.dialog == null) {
								this.dialog = new ScrollingTextPanel(this.midlet, false);
								this.dialog.setResourceText(75 + randomInt(4),
										this.screenWidth - margin - this.midlet.xOffset, 2, 7);
							}
						}

						if (this.ballsRemaining <= 0 && foul && this.levelIndex == 0) {
							++this.levelIndex;
						}

						// A colour potted after a red, or any foul, leaves no colour allowed, so
						// the loop below respots every colour pocketed this shot. A legal pot in
						// the colours phase keeps its bit and stays down.
						if (prevSubShotMode == 1 || foul) {
							this.allowedMask = 0;
						}

						// respot colours that were pocketed out of turn
						for (int type = 7; type >= 2; --type) {
							if ((this.pocketedMask & ~this.allowedMask & 1 << type) != 0) {
								for (int slot = 0; slot < this.ballX.length; ++slot) {
									if (this.ballTypes[slot] == -1) {
										int spot;
										// Looks for the first clear spot from the ball's own spot
										// up through spot 7; spot > 7 means none is free.
										for (spot = type; spot < 8 && !this.isClear(GameTables.ballSpots[spot << 1],
												GameTables.ballSpots[(spot << 1) + 1]); ++spot) {
										}

										if (spot > 7) {
											this.ballX[slot] = GameTables.ballSpots[type << 1];
											this.ballY[slot] = GameTables.ballSpots[(type << 1) + 1];
											int found = -1;
											// When no spot is free, the ball moves from its own
											// spot 2048 (8 table units) at a time toward smaller y
											// while the place is occupied and y stays above 15360.
											// If that fails it moves toward larger y up to 413696,
											// and if both fail it goes on its own spot regardless.
											while (true) {
												this.ballY[slot] -= 2048;
												if (this.isClear(this.ballX[slot], this.ballY[slot])) {
													found = type;
												} else if (this.ballY[slot] > 15360) {
													continue;
												}

												if (found < 0) {
													this.ballY[slot] = GameTables.ballSpots[(type << 1) + 1];
													while (true) {
														this.ballY[slot] += 2048;
														if (this.isClear(this.ballX[slot], this.ballY[slot])) {
															found = type;
														} else if (this.ballY[slot] > 413696) {
															continue;
														}

														if (found < 0) {
															this.ballX[slot] = GameTables.ballSpots[type << 1];
															this.ballY[slot] = GameTables.ballSpots[(type << 1) + 1];
														}
														break;
													}
												}
												break;
											}
										} else {
											this.ballX[slot] = GameTables.ballSpots[spot << 1];
											this.ballY[slot] = GameTables.ballSpots[(spot << 1) + 1];
										}

										this.ballTypes[slot] = (byte) type;
										break;
									}
								}
							}
						}

						// A foul or a miss costs at least 4.
						if ((foul || missed) && points > -4) {
							points = -4;
						}

						// A positive result goes to the player at the table. A penalty is added to
						// the opponent's score instead, so -4 gives the other player 4.
						this.turnScore += points;
						if (points >= 0) {
							this.playerScores[this.currentPlayer] += points;
						} else {
							this.playerScores[1 - this.currentPlayer] -= points;
						}

						// The frame ends once type 7 is being played with levelIndex past 2 and
						// the shot pocketed something, fouled or missed. A tied score clears
						// allowedMask, re-spots a potted black and shows a message instead.
						if (level == 7 && this.levelIndex > 2 && (this.pocketedMask != 0 || foul || missed)) {
							int winner = -1;
							if (this.playerScores[0] != this.playerScores[1]) {
								if (this.playerScores[0] > this.playerScores[1]) {
									winner = 0;
								} else {
									winner = 1;
								}
							}

							if (winner >= 0) {
								++this.gameWins[winner];
								this.dialog = new ScrollingTextPanel(this.midlet, false);
								this.dialog.setResourceText(100 + winner, this.screenWidth - margin - this.midlet.xOffset,
										1, -1);
								this.resetLevel();
								this.currentPlayer = 1 - this.lastPlayer;
								this.lastPlayer = this.currentPlayer;
								this.turnScore = 0;
								this.state = 1;
								// The match is over when a player has won more than half of
								// gameLength frames; gameLength 5 needs 3. State 15 and the banner
								// follow, and the result dialog's action 5 leaves the game.
								if (this.gameWins[0] > this.gameLength >> 1) {
									this.currentPlayer = 0;
									this.bannerVisible = true;
									this.state = 15;
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									if (this.difficulty >= 0) {
										if (this.difficulty < 3) {
											// bonus is half the gap between midlet.difficulty and
											// midlet.speed. A positive bonus is stored in lastMode
											// and taken off difficulty, which afterwards is raised
											// to at least 1, or to at least 2 when speed is not 1.
											int bonus = this.midlet.difficulty - this.midlet.speed >> 1;
											if (bonus <= 0) {
												this.dialog.setResourceText(180,
														this.screenWidth - margin - this.midlet.xOffset, 1, 5);
											} else {
												this.midlet.lastMode = bonus;
												this.midlet.difficulty -= bonus;
												this.dialog.setResourceText(178,
														this.screenWidth - margin - this.midlet.xOffset, 1, 5);
											}
										} else {
											this.midlet.difficulty = 1;
											this.dialog.setResourceText(42, this.screenWidth - margin - this.midlet.xOffset,
													1, 5);
										}
									} else {
										this.dialog.setResourceText(172 + this.currentPlayer,
												this.screenWidth - margin - this.midlet.xOffset, 1, 5);
									}

									if (this.midlet.difficulty < 1) {
										this.midlet.difficulty = 1;
									}

									if (this.midlet.speed != 1 && this.midlet.difficulty < 2) {
										this.midlet.difficulty = 2;
									}
								} else if (this.gameWins[1] > this.gameLength >> 1) {
									this.currentPlayer = 1;
									this.bannerVisible = true;
									this.state = 15;
									this.dialog = new ScrollingTextPanel(this.midlet, false);
									// When player 1 wins, difficulty moves the other way. A
									// non-positive bonus is subtracted as it is, which raises
									// difficulty, and a positive one adds bonus >> 1, a quarter of
									// the gap; the result is capped at 100.
									if (this.difficulty >= 0) {
										int bonus = this.midlet.difficulty - this.midlet.speed >> 1;
										if (bonus <= 0) {
											this.midlet.lastMode = bonus;
											this.midlet.difficulty -= bonus;
											this.dialog.setResourceText(179, this.screenWidth - margin - this.midlet.xOffset,
													1, 5);
										} else {
											this.midlet.lastMode = -(bonus >> 1);
											this.midlet.difficulty -= -(bonus >> 1);
											this.dialog.setResourceText(179, this.screenWidth - margin - this.midlet.xOffset,
													1, 5);
										}

										if (this.midlet.difficulty > 100) {
											this.midlet.difficulty = 100;
										}
									} else {
										this.dialog.setResourceText(172 + this.currentPlayer,
												this.screenWidth - margin - this.midlet.xOffset, 1, 5);
									}
								}

								// Every frame win flags a save.
								this.midlet.saveNeeded = true;
							} else {
								this.allowedMask = 0;
								// The respot loop above has already run, so a potted black is put
								// back on its spot here.
								for (int slot = 0; (this.pocketedMask & 1 << 7) != 0 && slot < this.ballX.length; ++slot) {
									if (this.ballTypes[slot] == -1) {
										this.ballX[slot] = GameTables.ballSpots[14];
										this.ballY[slot] = GameTables.ballSpots[15];
										this.ballTypes[slot] = 7;
										break;
									}
								}
								this.dialog = new ScrollingTextPanel(this.midlet, false);
								this.dialog.setResourceText(103, this.screenWidth - margin - this.midlet.xOffset, 1, -1);
							}
						}

						this.pocketedBalls = 0;
						// On a turn change, a positive break total is announced after the player's
						// name string. Play then passes to the other player at the type levelIndex
						// selects.
						if (endTurn) {
							if (!foul && this.turnScore > 0) {
								this.dialog = new ScrollingTextPanel(this.midlet, false);
								this.dialog.setScrollingText(new StringBuffer()
										.append(this.midlet.getString(85 + this.currentPlayer)).append(" ")
										.append(this.turnScore).toString(),
										this.screenWidth - margin - this.midlet.xOffset, 1, -1);
							}

							this.subShotMode = 0;
							this.ballLevel = this.shotLevels[this.levelIndex];
							this.currentPlayer = 1 - this.currentPlayer;
							this.turnScore = 0;
						}

						this.needsRedraw = true;
						// Unless the match is over, the next shot allows the type on, or types 2
						// to 7 (252) when a colour must follow a red.
						if (!this.bannerVisible) {
							if (this.subShotMode == 0) {
								if (this.ballsRemaining < 0 && this.levelIndex == 0) {
									this.levelIndex = 1;
								}

								this.allowedMask = 1 << this.shotLevels[this.levelIndex];
							} else {
								this.allowedMask = 252;
							}
						}
					} else if (this.gameMode == 1) {
						// Practice rules: a pocketed cue ball returns to the first spot, and every
						// type stays legal.
						if ((this.pocketedMask & 1) != 0) {
							this.ballX[this.cueIndex] = GameTables.ballSpots[0];
							this.ballY[this.cueIndex] = GameTables.ballSpots[1];
							this.ballTypes[this.cueIndex] = 0;
						}

						this.allowedMask = -1;
					} else {
						// Puzzle checks use 6 shorts per level in puzzleGoals: side hits, the exact
						// mask of types struck, the exact pocketed mask, a minimum redHitCount, a
						// minimum of type-1 balls pocketed, and a flag that requires the cue to
						// end inside the placement half circle. Negative values skip the side-hit
						// and minimum checks.
						int row = (this.selectedLevel - 16) * 6;
						boolean solved = true;
						short wantedSideHits = GameTables.puzzleGoals[row + 0];
						if (wantedSideHits >= 0 && this.sideHitCount != wantedSideHits) {
							solved = false;
						}

						short wantedHitMask = GameTables.puzzleGoals[row + 1];
						if (this.hitMask != wantedHitMask) {
							solved = false;
						}

						short wantedPocketMask = GameTables.puzzleGoals[row + 2];
						if (this.pocketedMask != wantedPocketMask) {
							solved = false;
						}

						short wantedRedHits = GameTables.puzzleGoals[row + 3];
						if (wantedRedHits >= 0 && this.redHitCount < wantedRedHits) {
							solved = false;
						}

						short wantedRedsPotted = GameTables.puzzleGoals[row + 4];
						if (wantedRedsPotted >= 0 && this.pocketedBalls < wantedRedsPotted) {
							solved = false;
						}

						if (GameTables.puzzleGoals[row + 5] == 1) {
							int dx = this.ballX[this.cueIndex] - 116992 >> 8;
							int dy = this.ballY[this.cueIndex] - 100352 >> 8;
							if (dy > 0 || dx * dx + dy * dy > 23104) {
								solved = false;
							}
						}

						if (this.currentPlayer == 1) {
							solved = false;
						}

						if (solved) {
							// Each puzzle sets one bit, selectedLevel - 16, in midlet.bonusBits,
							// and a save is flagged.
							this.midlet.bonusBits = this.midlet.bonusBits | 1 << this.selectedLevel - 16;
							this.midlet.saveNeeded = true;
							this.dialog = new ScrollingTextPanel(this.midlet, false);
							this.dialog.setResourceText(56 + randomInt(1), this.screenWidth - margin - this.midlet.xOffset,
									1, 8);
						} else {
							// A failed attempt re-racks the puzzle layout, and loadLevel resets
							// the counters and the state.
							this.loadLevel(this.selectedLevel);
							this.allowedMask = -1;
							// Only player 0's failures count. After two of them, state 14 hands
							// the next shot to the computer, which replays the row stored in
							// puzzleShots.
							if (this.currentPlayer == 0) {
								++this.retryCount;
							}

							if (this.retryCount >= 2) {
								this.state = 14;
								this.retryCount = 0;
								this.dialog = new ScrollingTextPanel(this.midlet, false);
								this.dialog.setResourceText(55, this.screenWidth - margin - this.midlet.xOffset, 1, -1);
							} else {
								this.currentPlayer = 0;
								this.state = 0;
							}
						}
					}

					// Per-shot records are cleared for the next shot. aimRange -1 and targetX -1
					// make the computer plan afresh.
					this.pocketedMask = 0;
					this.hitMask = 0;
					this.redHitCount = 0;
					this.pocketCount = 0;
					this.sideHitCount = 0;
					this.firstHitType = -1;
					this.aimRange = -1;
					this.targetX = -1;
					this.shotTimer = 900;
					this.firstShot = false;
					// State 14 makes the computer, player 1, take the next shot.
					if (this.state == 14) {
						this.playerTurnReady = true;
						this.currentPlayer = 1;
					}
				}
			}

			if (!this.moving) {
				// Pound or either soft key leaves for a menu screen, which depends on whether
				// gameMode is 1.
				if (this.midlet.keyPressed[10] || this.midlet.keyPressed[17] || this.midlet.keyPressed[18]) {
					this.midlet.drawBoard();
					if (this.gameMode != 1) {
						this.midlet.setScreen(19);
					} else {
						this.midlet.setScreen(20);
					}

					return;
				}

				// computer player: choose a plan and press keys for it
				if (this.currentPlayer == 1 && this.playerTurnReady && this.dialog == null) {
					this.midlet.pollKey();
					// Both masks start as the legal types. The plan below tries pots first and
					// then any legal contact.
					int targetMask = this.allowedMask;
					int fallbackMask = this.allowedMask;
					switch (this.state) {
						case 4:
							// On the coin screen the computer picks a badge at random.
							if (this.selectedBadge == null) {
								this.selectedBadge = randomInt(2) == 0 ? this.playerOneBadge : this.playerTwoBadge;
							}
							break;
						case 5:
							if (this.selectedBadge == null) {
								// For the team choice, it sums each type-1 and type-2 ball's
								// distance to its nearest pocket, per type, and picks badge one
								// when type 1's total is the smaller.
								int[] totals = new int[2];

								for (int ball = 0; ball < this.ballX.length; ++ball) {
									if (this.ballTypes[ball] == 1 || this.ballTypes[ball] == 2) {
										int nearest = 999999;

										for (int pocket = 0; pocket < this.pocketData.length / 3; ++pocket) {
											int dx = (this.ballX[ball] >> 8) - this.pocketData[pocket * 3];
											int dy = (this.ballY[ball] >> 8) - this.pocketData[pocket * 3 + 1];
											int distance = isqrt(dx * dx + dy * dy);
											if (distance < nearest) {
												nearest = distance;
											}
										}

										totals[this.ballTypes[ball] - 1] += nearest;
									}
								}

								this.selectedBadge = totals[0] < totals[1] ? this.playerOneBadge : this.playerTwoBadge;
							}
							break;
						case 6:
							if (this.selectedBadge == null) {
								// For the placement choice it tests 4 << difficulty random spots
								// in the half circle. It picks badge one, keeping that spot as its
								// target, only if some spot scores more open shots than the cue
								// ball's current place; otherwise it picks badge two.
								int current = this.countPocketOptions(this.ballX[this.cueIndex], this.ballY[this.cueIndex],
										targetMask);
								int bestX = 0;
								int bestY = 0;
								int best = current;

								for (int attempt = 0; attempt < 4 << this.difficulty; ++attempt) {
									int spotX;
									int spotY;
									do {
										spotX = 228 + (randomInt(304) + 1) << 8;
										spotY = 392 - randomInt(304) << 8;
										int dx = spotX - 116992 >> 8;
										int dy = spotY - 100352 >> 8;
										if (dx * dx + dy * dy <= 23104) {
											for (int other = 0; other < this.ballX.length; ++other) {
												if (other != this.cueIndex && this.ballTypes[other] != -1) {
													int ox = spotX - this.ballX[other] >> 8;
													int oy = spotY - this.ballY[other] >> 8;
													if (ox * ox + oy * oy < 1779) {
														spotX = -1;
													}
												}
											}
										} else {
											spotX = -1;
										}
									} while (spotX == -1);

									int options = this.countPocketOptions(spotX, spotY, targetMask);
									if (options > best) {
										best = options;
										bestX = spotX;
										bestY = spotY;
									}
								}

								if (best == current) {
									this.selectedBadge = this.playerTwoBadge;
								} else {
									this.selectedBadge = this.playerOneBadge;
									this.targetX = bestX;
									this.targetY = bestY;
								}
							}
							break;
						case 7:
							if (this.selectedBadge == null) {
								// Badge one is picked when randomInt(3) is not 1, which is two
								// times in three.
								this.selectedBadge = randomInt(3) != 1 ? this.playerOneBadge : this.playerTwoBadge;
							}
							break;
						case 8:
							break;
						case 9:
							// Choosing a colour after a red: while targetBall <= 0, each colour is
							// tried against each pocket and the lowest cost minus type is kept. If
							// no pot is found it settles on type 7.
							if (this.targetBall <= 0) {
								int bestScore = -1;

								for (int ball = 0; ball < this.ballX.length; ++ball) {
									if (this.ballTypes[ball] != -1 && (0xfc & 1 << this.ballTypes[ball]) != 0) {
										int toX = this.ballX[ball] - this.ballX[this.cueIndex] >> 8;
										int toY = this.ballY[ball] - this.ballY[this.cueIndex] >> 8;

										for (int pocket = 0; pocket < this.pocketData.length / 3; ++pocket) {
											int px = this.pocketData[pocket * 3];
											int py = this.pocketData[pocket * 3 + 1];
											int offsetX = px - 457;
											int offsetY = py - 838;
											int absX = offsetX > 0 ? offsetX : -offsetX;
											int absY = offsetY > 0 ? offsetY : -offsetY;
											// Aims a little inside each pocket, toward the table
											// centre (457, 838); 214528 and 116992 are 838 and 457
											// shifted left by 8. A pocket at (0, 0) with radius 30
											// would give aimX = 457 * (120 + 10800 * 838 / 214528
											// >> 2) / 457 = 40, and aimY = 40 in the same way.
											int aimX = px + -offsetX * (this.pocketData[pocket * 3 + 2] * 4
													+ 10800 * absY / 214528 >> 2) / 457;
											int aimY = py + -offsetY * (this.pocketData[pocket * 3 + 2] * 4
													+ 10800 * absX / 116992 >> 2) / 838;
											int pathX = aimX - (this.ballX[ball] >> 8);
											int pathY = aimY - (this.ballY[ball] >> 8);
											// A pot counts only if the path from the ball to the
											// pocket is free, the pocket lies on the far side of
											// the ball from the cue ball (positive dot product),
											// and a line from the cue ball to the contact point
											// meets this ball first.
											if (pathX * toX + pathY * toY > 0
													&& this.findBallHit(this.ballX[ball], this.ballY[ball], aimX << 8,
															aimY << 8, ball, false) == -1) {
												int pathLength = isqrt(pathX * pathX + pathY * pathY);
												int dirX = (pathX << 10) / (pathLength + 1);
												int dirY = (pathY << 10) / (pathLength + 1);
												// The contact point lies 10800 behind the ball on
												// the line from the pocket, where the cue ball's
												// centre must be at impact.
												int contactX = this.ballX[ball] - (dirX * 10800 >> 10);
												int contactY = this.ballY[ball] - (dirY * 10800 >> 10);
												if (this.findBallHit(this.ballX[this.cueIndex], this.ballY[this.cueIndex],
														contactX, contactY, this.cueIndex, false) == ball) {
													// cut is the cosine of the angle between cue-to-ball
													// and ball-to-pocket, times 1024, and a shot needs
													// cut above 256, an angle of about 75 degrees or
													// less. The cost 1048576 / cut is 1024 for a
													// straight pot and 2048 at cut 512, which is 60
													// degrees.
													int cut = (toX * dirX + toY * dirY) / (isqrt(toX * toX + toY * toY) + 1);
													if (cut > 256) {
														int cost = 1048576 / cut;
														// A pot whose aim point lies between y 419 and 1257,
														// with a direction nearly along y (|dirX| under 640
														// of 1024), costs four times as much.
														if (aimY > 419 && aimY < 1257 && dirX > -640 && dirX < 640) {
															cost <<= 2;
														}

														int score = cost - this.ballTypes[ball];
														if (bestScore == -1 || score < bestScore) {
															this.aimDirection = this.atan2(contactX - this.ballX[this.cueIndex],
																	contactY - this.ballY[this.cueIndex]);
															// aimRange is the power target on the meter's 0 to
															// 320 scale: cut 1024 gives 64 + 132864 / 1025 =
															// 193.
															this.aimRange = 64 + 132864 / (cut + 1);
															this.aimBiasX = randomInt(257) - 128;
															this.aimBiasY = randomInt(257) - 128;
															// A random spin bias of up to ±128 on each axis;
															// cuts above 1000 drop any positive y bias.
															if (cut > 1000 && this.aimBiasY > 0) {
																this.aimBiasY = 0;
															}

															bestScore = score;
															this.targetBall = this.ballTypes[ball];
														}
													}
												}
											}
										}
									}
								}

								if (this.targetBall <= 0) {
									this.targetBall = 7;
								}

								this.targetTimer = 0;
							}

							// The chosen colour is then reached one step every 20 ticks, after
							// which the shot allows that colour and aiming starts.
							++this.targetTimer;
							if (this.targetTimer >= 20) {
								this.targetTimer = 0;
								if (this.targetBall < this.ballLevel) {
									--this.ballLevel;
									break;
								}

								if (this.targetBall > this.ballLevel) {
									++this.ballLevel;
									break;
								}

								this.allowedMask = 1 << this.ballLevel;
								this.state = 0;
								this.midlet.pollKey();
							}
							break;
						case 14: {
							// puzzleShots holds 5 ints per puzzle: a direction pair, a speed, and
							// two spin values. The same row is written straight into the cue at
							// the shot in gameMode 2.
							int row = (this.selectedLevel - 16) * 5;
							// The direction comes from atan2 of the stored pair, so the aiming
							// keys turn toward it; clearing targetX and targetY skips placement.
							this.aimDirection = this.atan2(GameTables.puzzleShots[row + 0] >> 6,
									GameTables.puzzleShots[row + 1] >> 6);
							this.aimRange = GameTables.puzzleShots[row + 2] >> 5;
							this.aimBiasX = GameTables.puzzleShots[row + 3];
							this.aimBiasY = GameTables.puzzleShots[row + 4];
							this.targetX = -1;
							this.targetY = -1;
							this.state = 0;
							break;
						}
						default:
							// aimRange -1 means no plan exists yet for this shot. The plan is
							// built once, and later ticks only press keys toward it.
							if (this.aimRange == -1) {
								boolean found = false;
								// With the cue ball in hand, a placement target comes first. After
								// the first shot, 8 << difficulty random spots are scored with
								// countPocketOptions and the best is kept.
								if (this.targetX == -1 && this.state == 1) {
									boolean free;
									do {
										if (!this.firstShot) {
											int bestOptions = -1;

											for (int attempt = 0; attempt < 8 << this.difficulty; ++attempt) {
												int spotX;
												int spotY;
												do {
													// Spots are drawn in polar form, with distance up to
													// 38912 (152 << 8) and an angle of -89 to 90 degrees
													// wrapped into 0..360. In the (sin, -cos) convention
													// that covers the half circle toward smaller y; the
													// half-circle and clearance checks still run.
													int distance = randomInt(38912);
													int angle = 90 - randomInt(180);
													if (angle > 360) {
														angle -= 360;
													} else if (angle < 0) {
														angle += 360;
													}

													int offsetX = this.sin(angle << 4) * distance >> 10;
													int offsetY = -this.cos(angle << 4) * distance >> 10;
													spotX = 116992 + offsetX;
													spotY = 100352 + offsetY;
													int dx = spotX - 116992 >> 8;
													int dy = spotY - 100352 >> 8;
													if (dx * dx + dy * dy <= 23104) {
														for (int other = 0; other < this.ballX.length; ++other) {
															if (other != this.cueIndex && this.ballTypes[other] != -1) {
																int ox = spotX - this.ballX[other] >> 8;
																int oy = spotY - this.ballY[other] >> 8;
																if (ox * ox + oy * oy < 1779) {
																	spotX = -1;
																}
															}
														}
													} else {
														spotX = -1;
													}
												} while (spotX == -1);

												int options = this.countPocketOptions(spotX, spotY, targetMask);
												if (options > bestOptions) {
													bestOptions = options;
													this.targetX = spotX;
													this.targetY = spotY;
												}
											}

											this.aimRange = -1;
										} else {
											// On the first shot the cue ball goes on the line at y
											// 392, 27000 (2.5 × 10800) to either side of x 116992,
											// with the side chosen by the low bit of
											// randomInt(10).
											int side = randomInt(10) & 1;
											if (side <= 0) {
												side = -1;
											}

											this.targetY = 100352;
											if (side > 0) {
												this.targetX = 143992;
											} else {
												this.targetX = 89992;
											}
										}

										// The chosen target must be about 42.2 table units clear
										// of every ball, or the whole choice repeats.
										free = true;

										for (int other = 0; other < this.ballX.length; ++other) {
											if (other != this.cueIndex && this.ballTypes[other] != -1) {
												int dx = this.targetX - this.ballX[other] >> 8;
												int dy = this.targetY - this.ballY[other] >> 8;
												if (dx * dx + dy * dy < 1779) {
													free = false;
												}
											}
										}
									} while (!free);
								}

								// Shots are planned from the target spot when one is set, and
								// otherwise from where the cue ball lies.
								int fromX = this.targetX != -1 ? this.targetX : this.ballX[this.cueIndex];
								int fromY = this.targetX != -1 ? this.targetY : this.ballY[this.cueIndex];
								boolean racked = true;
								int bestCost = -1;
								if (!found) {
									for (int ball = 0; ball < this.ballX.length; ++ball) {
										if (this.ballTypes[ball] == 1) {
											if (this.ballX[ball] <= 84592 || this.ballX[ball] >= 149392) {
												racked = false;
												break;
											}

											if (this.ballY[ball] < GameTables.ballSpots[13]
													|| this.ballY[ball] > GameTables.ballSpots[15]) {
												racked = false;
												break;
											}
										}
									}

									// look for a direct pot
									for (int ball = 0; ball < this.ballX.length; ++ball) {
										if (this.ballTypes[ball] != -1 && (targetMask & 1 << this.ballTypes[ball]) != 0) {
											int toX = this.ballX[ball] - fromX >> 8;
											int toY = this.ballY[ball] - fromY >> 8;

											for (int pocket = 0; pocket < this.pocketData.length / 3; ++pocket) {
												int px = this.pocketData[pocket * 3];
												int py = this.pocketData[pocket * 3 + 1];
												int offsetX = px - 457;
												int offsetY = py - 838;
												int absX = offsetX > 0 ? offsetX : -offsetX;
												int absY = offsetY > 0 ? offsetY : -offsetY;
												int aimX = px + -offsetX * (this.pocketData[pocket * 3 + 2] * 4
														+ 10800 * absY / 214528 >> 2) / 457;
												int aimY = py + -offsetY * (this.pocketData[pocket * 3 + 2] * 4
														+ 10800 * absX / 116992 >> 2) / 838;
												int pathX = aimX - (this.ballX[ball] >> 8);
												int pathY = aimY - (this.ballY[ball] >> 8);
												if (pathX * toX + pathY * toY > 0
														&& this.findBallHit(this.ballX[ball], this.ballY[ball], aimX << 8,
																aimY << 8, ball, false) == -1) {
													int pathLength = isqrt(pathX * pathX + pathY * pathY);
													int dirX = (pathX << 10) / (pathLength + 1);
													int dirY = (pathY << 10) / (pathLength + 1);
													int contactX = this.ballX[ball] - (dirX * 10800 >> 10);
													int contactY = this.ballY[ball] - (dirY * 10800 >> 10);
													if (this.findBallHit(fromX, fromY, contactX, contactY, this.cueIndex,
															false) == ball) {
														int cut = (toX * dirX + toY * dirY)
																/ (isqrt(toX * toX + toY * toY) + 1);
														if (cut > 256) {
															int cost = 1048576 / cut;
															if (bestCost == -1 || cost < bestCost) {
																this.aimDirection = this.atan2(contactX - fromX, contactY - fromY);
																// Costed the same way as the colour choice: cut 1024
																// gives aimRange 64 + 132960 / 1025 = 193, and
																// thinner cuts ask for more power.
																this.aimRange = 64 + 132960 / (cut + 1);
																this.aimBiasX = randomInt(257) - 128;
																this.aimBiasY = randomInt(257) - 128;
																if (cut > 1000 && this.aimBiasY > 0) {
																	this.aimBiasY = 0;
																}

																bestCost = cost;
																found = true;
															}
														}
													}
												}
											}
										}
									}
								}

								// A best cost over 3000, which means a cut below about 350 or
								// roughly 70 degrees, is rejected.
								if (found && bestCost > 3000) {
									found = false;
								}

								// no good pot: just hit a legal ball
								if (!found) {
									int bestEffort = -1;

									for (int ball = 0; ball < this.ballX.length; ++ball) {
										if (this.ballTypes[ball] != -1 && (fallbackMask & 1 << this.ballTypes[ball]) != 0) {
											int dx = this.ballX[ball] - fromX >> 8;
											int dy = this.ballY[ball] - fromY >> 8;
											int length = isqrt(dx * dx + dy * dy);
											int dirX = (dx << 10) / (length + 1);
											int dirY = (dy << 10) / (length + 1);

											// Eight contact points across the ball, with spread
											// from -630 to 630 in steps of 180. effort weighs the
											// squared distance by (1024 + spread) / 1024 and by 4
											// plus 0, 1, 2, 3, 3, 2, 1, 0 across the samples, so
											// at equal distance an outer sample (weight 4) beats a
											// central one (weight 7); the lowest effort wins.
											for (int sample = 0; sample < 8; ++sample) {
												int spread = sample * 180 - 630;
												int contactX = this.ballX[ball] - (10800 * (dirX - (spread * dirY >> 10)) >> 10);
												int contactY = this.ballY[ball] - (10800 * (dirY + (spread * dirX >> 10)) >> 10);
												if (this.findBallHit(fromX, fromY, contactX, contactY, this.cueIndex,
														false) == ball) {
													int reachX = contactX - fromX >> 8;
													int reachY = contactY - fromY >> 8;
													int effort = ((reachX * reachX + reachY * reachY) * (1024 + spread) >> 10)
															* (4 + (sample > 3 ? 7 - sample : sample));
													if (bestEffort == -1 || effort < bestEffort) {
														this.aimDirection = this.atan2(contactX - fromX, contactY - fromY);
														// Power for a plain contact: 96 plus up to 95, plus
														// (2 - difficulty) times up to 63 more, so
														// difficulty 2 adds no extra.
														this.aimRange = 96 + randomInt(96) + (2 - this.difficulty) * randomInt(64);
														this.aimBiasX = 0;
														this.aimBiasY = 0;
														bestEffort = effort;
														found = true;
													}
												}
											}
										}
									}
								}

								// still nothing: try random directions off the cushions
								if (!found) {
									this.aimBiasY = 0;
									int hitSlot = -1;
									byte nearType = -1;
									int nearOffset = 0;

									// Last resort: 24 << difficulty random directions, each
									// followed for 2 + difficulty legs. On each leg the nearest
									// ball whose centre passes within 10800 ends the trace, and a
									// legal one takes the angle with power 96 per leg and stops
									// all further attempts.
									for (int attempt = 0; attempt < 24 << this.difficulty; ++attempt) {
										int angle = randomInt(360) << 4;
										int posX = fromX;
										int posY = fromY;
										int dirX = this.sin(angle);
										int dirY = -this.cos(angle);

										for (int bounce = 0; bounce < 2 + this.difficulty; ++bounce) {
											int nearest = -1;
											int nearestDistance = 0;
											int slot;
											for (slot = 0; slot < this.ballX.length; ++slot) {
												if (this.ballTypes[slot] != -1 && slot != this.cueIndex) {
													int rx = this.ballX[slot] - posX;
													int ry = this.ballY[slot] - posY;
													int side = rx * dirY - ry * dirX;
													int ahead = rx * dirX + ry * dirY;
													if (ahead > 0) {
														// Balls that are ahead but outside the band count as
														// near misses. The closest one is kept, and its
														// angle and power stand as the plan if nothing
														// better turns up.
														if (side > -11059200 && side < 11059200) {
															if (nearest == -1 || ahead < nearestDistance) {
																nearest = slot;
																nearestDistance = ahead;
															}
														} else if (nearType == -1
																|| (side >> 8) * (side >> 8) < (nearOffset >> 8) * (nearOffset >> 8)) {
															nearType = this.ballTypes[slot];
															nearOffset = side;
															this.aimDirection = angle;
															this.aimRange = 96 * (bounce + 1);
														}
													}
												}
											}

											if (nearest == -1) {
												int nextX = posX;
												int nextY = posY;
												int nextDirX = dirX;
												int nextDirY = dirY;
												int closest = 99999999;

												// With no ball on the leg, the ray reflects off the
												// nearest facing cushion, using the middle record of
												// each group of three. The reflecting line is offset
												// 10800 * n >> 9 from the record's start, and d -
												// 2(d·n)n gives the new direction, with >> 15
												// folding in the factor 2 for a normal of length
												// 256.
												for (int wall = 1; wall < this.wallData.length >> 3; wall += 3) {
													int wx = (this.wallData[wall << 3] << 8)
															+ (10800 * this.wallData[(wall << 3) + 6] >> 9) - posX;
													int wy = (this.wallData[(wall << 3) + 1] << 8)
															+ (10800 * this.wallData[(wall << 3) + 7] >> 9) - posY;
													int facing = dirX * this.wallData[(wall << 3) + 6]
															+ dirY * this.wallData[(wall << 3) + 7];
													if (facing < 0) {
														int distance = ((wx >> 8) * this.wallData[(wall << 3) + 6]
																+ (wy >> 8) * this.wallData[(wall << 3) + 7]) / (facing >> 8);
														if (distance < closest) {
															closest = distance;
															nextX = posX + distance * dirX;
															nextY = posY + distance * dirY;
															nextDirX = dirX - (facing * this.wallData[(wall << 3) + 6] >> 15);
															nextDirY = dirY - (facing * this.wallData[(wall << 3) + 7] >> 15);
														}
													}
												}

												posX = nextX;
												posY = nextY;
												dirX = nextDirX;
												dirY = nextDirY;
											} else {
												if ((fallbackMask & 1 << this.ballTypes[nearest]) != 0) {
													hitSlot = slot;
													this.aimDirection = angle;
													this.aimRange = 96 * (bounce + 1);
													attempt = 1000;
												}

												bounce = 100;
											}
										}
									}

									// With no legal hit, the nearest miss's side offset becomes a
									// sideways spin bias: an offset of 10800 * 1024 gives 64, and
									// the result is clamped to ±250.
									if (hitSlot == -1) {
										this.aimBiasX = (nearOffset << 6) / 11059200;
										if (this.aimBiasX > 250) {
											this.aimBiasX = 250;
										} else if (this.aimBiasX < -250) {
											this.aimBiasX = -250;
										}
									}
								}

								// weaker levels aim less precisely
								if (this.difficulty < 2) {
									// Difficulty 0 shifts the aim by a fixed 17 sixteenths of a
									// degree and difficulty 1 by 9; difficulty 2 and above leave
									// the aim exact.
									this.aimDirection += (8 << 2 - this.difficulty) + 1 - (8 << 1 - this.difficulty);
									// Power drifts toward the meter's top of 320 by up to 15/16 of
									// the gap at difficulty 0 and up to 7/16 at difficulty 1. At
									// difficulty 0, an aimRange of 193 can become as much as 193 +
									// (127 * 15 >> 4) = 312.
									this.aimRange += (320 - this.aimRange) * randomInt(16 >> this.difficulty) >> 4;
								}
								break;
							}

							// With a plan in place, each tick presses at most one key in
							// midlet.keyPressed, and the state switch below handles it as if it
							// had been typed.
							switch (this.state) {
								case 0: {
									int diff;
									// diff is reduced to -2880..2880 so the computer turns the
									// short way round.
									for (diff = this.aimDirection - this.aimAngle; diff < -2880; diff += 5760) {
									}
									for (; diff > 2880; diff -= 5760) {
									}

									// The computer turns only while the gap is at least the
									// current step, which doubles as the key is held. When the gap
									// drops below the step no key is pressed, aimStep falls back
									// to 1, and the last gap closes one unit every other tick
									// until diff is 0 and fire is pressed.
									if (diff > 0 && diff >= this.aimStep) {
										this.midlet.keyPressed[15] = true;
										break;
									}

									if (diff < 0 && diff <= -this.aimStep) {
										this.midlet.keyPressed[14] = true;
										break;
									}

									if (diff == 0) {
										this.midlet.keyPressed[16] = true;
									}
									break;
								}
								case 1:
									// Cue placement: the step keys move the cue ball 4096 per
									// tick, and the ±2048 window is as wide as that step, so the
									// cue ball lands inside it. It then snaps onto the target and
									// fire is pressed.
									if (this.ballX[this.cueIndex] > this.targetX + 2048) {
										this.midlet.keyPressed[14] = true;
										break;
									}

									if (this.ballX[this.cueIndex] < this.targetX - 2048) {
										this.midlet.keyPressed[15] = true;
										break;
									}

									if (this.ballY[this.cueIndex] > this.targetY + 2048) {
										this.midlet.keyPressed[12] = true;
										break;
									}

									if (this.ballY[this.cueIndex] < this.targetY - 2048) {
										this.midlet.keyPressed[13] = true;
										break;
									}

									this.ballX[this.cueIndex] = this.targetX;
									this.ballY[this.cueIndex] = this.targetY;
									this.midlet.keyPressed[16] = true;
									break;
								case 2: {
									// Spin is steered to within 20 of the chosen bias. The 40-wide
									// window is wider than the 24-unit step, so the spin settles
									// before fire is pressed.
									int tolerance = 20;
									if (this.spinX > this.aimBiasX + tolerance) {
										this.midlet.keyPressed[14] = true;
										break;
									}

									if (this.spinX < this.aimBiasX - tolerance) {
										this.midlet.keyPressed[15] = true;
										break;
									}

									if (this.spinY > this.aimBiasY + tolerance) {
										this.midlet.keyPressed[13] = true;
										break;
									}

									if (this.spinY < this.aimBiasY - tolerance) {
										this.midlet.keyPressed[12] = true;
										break;
									}

									this.midlet.keyPressed[16] = true;
									break;
								}
								case 3: {
									int phase = this.powerPhase;
									if (phase > 256) {
										phase = 512 - phase;
									}

									// Fires once the rising meter's phase * phase * 320 >> 16
									// exceeds aimRange, or as soon as the phase is falling. For
									// aimRange 193 that is the first phase of 200 or more, since
									// 199 gives 199 * 199 * 320 >> 16 = 193.
									if (phase * phase * 320 >> 16 <= this.aimRange && this.powerPhase <= 256) {
										break;
									}

									this.midlet.keyPressed[16] = true;
									break;
								}
								default:
									break;
							}
							break;
					}
				}

				// shotTimer counts down during aiming, placing and spin, and restarts at 900 when
				// it runs out.
				if ((this.state == 1 || this.state == 0 || this.state == 2) && --this.shotTimer <= 0) {
					this.shotTimer = 900;
				}

				switch (this.state) {
					case 0: {
						// turn is -1 for left (key 4 or the LEFT action), +1 for right (key 6 or
						// RIGHT), and 0 for both or neither.
						int turn = (!this.midlet.keyPressed[4] && !this.midlet.keyPressed[14] ? 0 : -1)
								+ (!this.midlet.keyPressed[6] && !this.midlet.keyPressed[15] ? 0 : 1);
						if (turn == 0) {
							this.idleCounter = 0;
						}

						// idleCounter gives a key-repeat delay: the first tick of a press turns
						// once, ticks 2 to 10 wait, and from tick 11 on the aim turns every tick.
						// A targetIndex of -100 runs one pass with turn 0 just to trace the
						// target.
						if (turn != 0 || this.targetIndex == -100) {
							++this.idleCounter;
							if (this.idleCounter <= 1 || this.idleCounter > 10) {
								// aiming speeds up the longer the key is held
								int limit;
								if (this.targetIndex >= 0) {
									int dx = this.ballX[this.cueIndex] - this.ballX[this.targetIndex] >> 8;
									int dy = this.ballY[this.cueIndex] - this.ballY[this.targetIndex] >> 8;
									int distance = isqrt(dx * dx + dy * dy);
									// The step cap grows with hold time but is smaller for far
									// targets. 300 / distance is 2 at the clamped minimum of 129
									// and 0 beyond 300 units, so the cap is 4 close up and 1 far
									// away at first, then 16 and 4, then 32, then 64.
									if (distance < 129) {
										distance = 129;
									}

									if (this.idleCounter < 10) {
										limit = 1 << 300 / distance;
									} else if (this.idleCounter < 30) {
										limit = 1 << 2 + 300 / distance;
									} else if (this.idleCounter < 40) {
										limit = 32;
									} else {
										limit = 64;
									}
								} else if (this.idleCounter < 10) {
									limit = 32;
								} else {
									limit = 64;
								}

								if (this.aimStep > limit) {
									this.aimStep = limit;
								}

								this.aimAngle += turn * this.aimStep;

								while (this.aimAngle < -2880) {
									this.aimAngle += 5760;
								}

								while (this.aimAngle > 2880) {
									this.aimAngle -= 5760;
								}

								// Traces the ray from the cue ball to find the ball the aim meets.
								// A ball whose type is not allowed is reported as -1, so no guide
								// line is drawn from it.
								this.targetIndex = this.traceRay(this.ballX[this.cueIndex], this.ballY[this.cueIndex],
										this.sin(this.aimAngle) << 4, -(this.cos(this.aimAngle) << 4), this.cueIndex,
										true);
								if (this.targetIndex != -1 && (this.allowedMask & 1 << this.ballTypes[this.targetIndex]) == 0) {
									this.targetIndex = -1;
								}

								// The step doubles after each use, so holding the key turns by 1,
								// 2, 4 and so on until the cap above stops it.
								this.aimStep <<= 1;
							}
						}

						if (turn == 0 || this.aimStep == 0) {
							this.aimStep = 1;
						}

						// Fire (key 5 or FIRE) moves on to setting spin.
						if (this.midlet.keyPressed[5] || this.midlet.keyPressed[16]) {
							this.state = 2;
							this.midlet.pollKey();
						}

						// Key 0 in gameMode 0 goes back to choosing a colour when one is owed, or
						// else to placing the cue ball while canShoot is set, which loadLevel sets
						// and each resolved shot clears.
						if (this.gameMode == 0 && this.midlet.keyPressed[0]) {
							if (this.subShotMode == 1) {
								this.state = 9;
								return;
							}

							if (this.canShoot) {
								this.state = 1;
								return;
							}
						}
						return;
					}
					case 1: {
						if (!this.midlet.keyPressed[5] && !this.midlet.keyPressed[16] || this.cueBlocked) {
							this.ballX[this.cueIndex] += (!this.midlet.keyPressed[4] && !this.midlet.keyPressed[14] ? 0 : -4096)
									+ (!this.midlet.keyPressed[6] && !this.midlet.keyPressed[15] ? 0 : 4096);
							if (this.ballX[this.cueIndex] < 20736) {
								this.ballX[this.cueIndex] = 20736;
							} else if (this.ballX[this.cueIndex] > 213248) {
								this.ballX[this.cueIndex] = 213248;
							}

							this.ballY[this.cueIndex] += (!this.midlet.keyPressed[2] && !this.midlet.keyPressed[12] ? 0 : -4096)
									+ (!this.midlet.keyPressed[8] && !this.midlet.keyPressed[13] ? 0 : 4096);
							if (this.ballY[this.cueIndex] < 20736) {
								this.ballY[this.cueIndex] = 20736;
							} else if (this.ballY[this.cueIndex] > 100352) {
								this.ballY[this.cueIndex] = 100352;
							}
						} else {
							this.state = 0;
							this.targetIndex = -100;
							this.midlet.pollKey();
						}

						this.cueBlocked = false;
						int dx = this.ballX[this.cueIndex] - 116992 >> 8;
						int dy = this.ballY[this.cueIndex] - 100352 >> 8;
						if (this.gameMode == 0 && dx * dx + dy * dy > 23104) {
							this.cueBlocked = true;
						}

						for (int other = 0; other < this.ballX.length; ++other) {
							if (other != this.cueIndex && this.ballTypes[other] != -1) {
								int ox = this.ballX[this.cueIndex] - this.ballX[other] >> 8;
								int oy = this.ballY[this.cueIndex] - this.ballY[other] >> 8;
								if (ox * ox + oy * oy < 1779) {
									this.cueBlocked = true;
								}
							}
						}
						return;
					}
					case 2: {
						if (!this.midlet.keyPressed[5] && !this.midlet.keyPressed[16]) {
							int deltaX = (!this.midlet.keyPressed[4] && !this.midlet.keyPressed[14] ? 0 : -24)
									+ (!this.midlet.keyPressed[6] && !this.midlet.keyPressed[15] ? 0 : 24);
							if (deltaX != 0) {
								this.spinX += deltaX;
								if (this.spinX < -256) {
									this.spinX = -256;
								} else if (this.spinX > 256) {
									this.spinX = 256;
								}

								if (this.spinX * this.spinX + this.spinY * this.spinY > 65536) {
									this.spinY = (this.spinY > 0 ? 1 : -1) * isqrt(65536 - this.spinX * this.spinX);
								}
							}

							int deltaY = (!this.midlet.keyPressed[8] && !this.midlet.keyPressed[13] ? 0 : -24)
									+ (!this.midlet.keyPressed[2] && !this.midlet.keyPressed[12] ? 0 : 24);
							if (deltaY != 0) {
								this.spinY += deltaY;
								if (this.spinY < -256) {
									this.spinY = -256;
								} else if (this.spinY > 256) {
									this.spinY = 256;
								}

								if (this.spinX * this.spinX + this.spinY * this.spinY > 65536) {
									this.spinX = (this.spinX > 0 ? 1 : -1) * isqrt(65536 - this.spinY * this.spinY);
									return;
								}
							}
							return;
						}

						this.state = 3;
						this.powerPhase = randomInt(8);
						this.midlet.pollKey();
						return;
					}
					case 3:
						break;
					case 8:
						if (this.midlet.frameTask.tickCount >= 34) {
							this.coinFlip = (randomInt(256) & 0x20) == 32;
							this.dialog = new ScrollingTextPanel(this.midlet, false);
							this.dialog.setResourceText(this.coinFlip ? 66 : 67,
									this.screenWidth - margin - this.midlet.xOffset, 3, 2);
						}
						return;
					case 9: {
						if (this.midlet.keyPressed[14] || this.midlet.keyPressed[4]) {
							if (this.ballLevel <= 2) {
								this.ballLevel = 7;
							} else {
								--this.ballLevel;
							}

							this.midlet.pollKey();
						}

						if (this.midlet.keyPressed[15] || this.midlet.keyPressed[6]) {
							if (this.ballLevel >= 7) {
								this.ballLevel = 2;
							} else {
								++this.ballLevel;
							}

							this.midlet.pollKey();
						}

						if (!this.midlet.keyPressed[5] && !this.midlet.keyPressed[16] || this.cueBlocked) {
							return;
						}

						this.state = 0;
						this.midlet.pollKey();
						this.allowedMask = 1 << this.ballLevel;
						return;
					}
					case 10:
						if (this.tiltOffset < 256) {
							this.tiltOffset += 16;
							break;
						}

						this.moving = true;
						break;
					case 12: {
						if (this.midlet.keyPressed[14] || this.midlet.keyPressed[4]) {
							do {
								--this.levelIndex;
								if (this.levelIndex < 0) {
									this.levelIndex = this.ballTypes.length - 1;
								}
							} while (this.ballTypes[this.levelIndex] == -1);

							this.midlet.pollKey();
						}

						if (this.midlet.keyPressed[15] || this.midlet.keyPressed[6]) {
							do {
								++this.levelIndex;
								if (this.levelIndex >= this.ballTypes.length) {
									this.levelIndex = 0;
								}
							} while (this.ballTypes[this.levelIndex] == -1);

							this.midlet.pollKey();
						}

						if (!this.midlet.keyPressed[5] && !this.midlet.keyPressed[16]) {
							return;
						}

						this.state = 13;
						this.midlet.pollKey();
						return;
					}
					case 13:
						if (!this.midlet.keyPressed[5] && !this.midlet.keyPressed[16]) {
							boolean inPocket = false;
							int deltaX = (!this.midlet.keyPressed[4] && !this.midlet.keyPressed[14] ? 0 : -2048)
									+ (!this.midlet.keyPressed[6] && !this.midlet.keyPressed[15] ? 0 : 2048);
							int deltaY = (!this.midlet.keyPressed[2] && !this.midlet.keyPressed[12] ? 0 : -2048)
									+ (!this.midlet.keyPressed[8] && !this.midlet.keyPressed[13] ? 0 : 2048);
							if (deltaY == 0 && deltaX == 0) {
								return;
							}

							this.ballX[this.levelIndex] += deltaX;
							this.ballY[this.levelIndex] += deltaY;
							if (this.ballTypes[this.levelIndex] != 0) {
								for (int pocket = 0; pocket < this.pocketData.length / 3; ++pocket) {
									int dx = (this.ballX[this.levelIndex] >> 8) - this.pocketData[pocket * 3];
									int dy = (this.ballY[this.levelIndex] >> 8) - this.pocketData[pocket * 3 + 1];
									if (dx * dx + dy * dy <= (this.pocketData[pocket * 3 + 2] + 5)
											* (this.pocketData[pocket * 3 + 2] + 5) + 256) {
										inPocket = true;
									}
								}
							}

							if (!inPocket) {
								if (this.ballX[this.levelIndex] < 20736) {
									this.ballX[this.levelIndex] = 20736;
								} else if (this.ballX[this.levelIndex] > 213248) {
									this.ballX[this.levelIndex] = 213248;
								}

								if (this.ballY[this.levelIndex] < 20736) {
									this.ballY[this.levelIndex] = 20736;
									return;
								}

								if (this.ballY[this.levelIndex] > 402896) {
									this.ballY[this.levelIndex] = 402896;
									return;
								}
							}
							return;
						}

						// a ball dropped on a pocket is removed
						for (int pocket = 0; pocket < this.pocketData.length / 3; ++pocket) {
							int dx = (this.ballX[this.levelIndex] >> 8) - this.pocketData[pocket * 3];
							int dy = (this.ballY[this.levelIndex] >> 8) - this.pocketData[pocket * 3 + 1];
							if (dx * dx + dy * dy <= (this.pocketData[pocket * 3 + 2] + 5)
									* (this.pocketData[pocket * 3 + 2] + 5) + 512) {
								this.speeds[this.levelIndex] = 0;
								this.velX[this.levelIndex] = 0;
								this.velY[this.levelIndex] = 0;
								this.ballTypes[this.levelIndex] = -1;

								do {
									++this.levelIndex;
									if (this.levelIndex >= this.ballTypes.length) {
										this.levelIndex = 0;
									}
								} while (this.ballTypes[this.levelIndex] == -1);
							}
						}

						this.cueBlocked = false;

						for (int other = 0; other < this.ballX.length; ++other) {
							if (other != this.levelIndex && this.ballTypes[other] != -1) {
								int dx = this.ballX[this.levelIndex] - this.ballX[other] >> 8;
								int dy = this.ballY[this.levelIndex] - this.ballY[other] >> 8;
								if (dx * dx + dy * dy < 1779) {
									this.cueBlocked = true;
								}
							}
						}

						if (!this.cueBlocked) {
							this.state = 12;
							this.midlet.pollKey();
						}
						return;
					default: {
						if (this.currentPlayer == 1 && this.playerTurnReady) {
							this.midlet.pollKey();
							if (++this.frameCounter == 30) {
								this.player2Turn = this.selectedBadge == this.playerOneBadge;
								this.midlet.keyPressed[16] = true;
							}
						}

						if (!this.midlet.keyPressed[4] && !this.midlet.keyPressed[14] && !this.midlet.keyPressed[6]
								&& !this.midlet.keyPressed[15]) {
							if (this.midlet.keyPressed[5] || this.midlet.keyPressed[16]) {
								switch (this.state) {
									case 4:
										this.state = 8;
										this.midlet.frameTask.tickCount = 0;
										break;
									case 5: {
										this.playerTeam = this.currentPlayer == 0 && this.player2Turn
												|| this.currentPlayer == 1 && !this.player2Turn ? 1 : 2;
										this.allowedMask = 1 << (this.currentPlayer == 0 ? this.playerTeam : 3 - this.playerTeam);
										this.targetIndex = -100;
										this.state = 0;
										int textId = this.currentPlayer == 0 && this.playerTeam == 1
												|| this.currentPlayer == 1 && this.playerTeam == 2 ? 160 : 161;
										char[] teamName = new char[this.midlet.textOffsets[textId + 1]
												- this.midlet.textOffsets[textId]];
										System.arraycopy(this.midlet.textChars, this.midlet.textOffsets[textId], teamName, 0,
												teamName.length);
										this.dialog = new ScrollingTextPanel(this.midlet, false);
										this.dialog.setScrollingText(
												new StringBuffer().append("Player - ")
														.append(new String(this.midlet.formatText(105, teamName)))
														.toString(),
												this.screenWidth - margin - this.midlet.xOffset, 3, -1);
										break;
									}
									case 6:
										if (this.player2Turn) {
											this.ballX[this.cueIndex] = GameTables.ballSpots[0];
											this.ballY[this.cueIndex] = GameTables.ballSpots[1];
											this.state = 1;
											break;
										}

										this.state = 0;
										break;
									case 7:
										if (!this.player2Turn) {
											this.currentPlayer = 1 - this.currentPlayer;
										}

										this.lastPlayer = this.currentPlayer;
										this.dialog = new ScrollingTextPanel(this.midlet, false);
										this.dialog.setScrollingText(
												new String(this.midlet.getFormattedText(71, 176 + this.currentPlayer)),
												this.screenWidth - margin - this.midlet.xOffset, 3, -1);
										this.state = 1;
										break;
									default:
										break;
								}
							}
						} else {
							this.player2Turn = !this.player2Turn;
						}

						this.midlet.pollKey();
						return;
					}
				}

				// power meter
				if (!this.midlet.keyPressed[5] && !this.midlet.keyPressed[16]) {
					if (this.midlet.pollKey() != -1) {
						if (this.gameMode != 0) {
							this.state = 0;
						} else {
							this.state = this.canShoot ? 1 : 0;
						}
					} else if (this.idleTimer > 0) {
						--this.idleTimer;
					} else {
						if (this.powerPhase < 256 && this.powerPhase + 16 >= 256) {
							this.idleTimer = 10;
						}

						this.powerPhase += 16;
						if (this.powerPhase >= 512) {
							this.powerPhase -= 512;
						}
					}
				} else {
					this.idleTimer = 0;
					int phase = this.powerPhase;
					if (phase > 256) {
						phase = 512 - phase;
					}

					int strength = phase * phase * 500 >> 16;
					this.spinX = this.spinX * strength >> 8;
					this.spinY = this.spinY * strength >> 8;
					this.velX[this.cueIndex] = this.sin(this.aimAngle) << 4;
					this.velY[this.cueIndex] = -this.cos(this.aimAngle) << 4;
					this.speeds[this.cueIndex] = (strength << 5) * 300 >> 8;
					// The computer's puzzle demonstration replaces aim, power and spin with the
					// stored puzzleShots row.
					if (this.gameMode == 2 && this.currentPlayer == 1) {
						int row = (this.selectedLevel - 16) * 5;
						this.velX[this.cueIndex] = GameTables.puzzleShots[row + 0];
						this.velY[this.cueIndex] = GameTables.puzzleShots[row + 1];
						this.speeds[this.cueIndex] = GameTables.puzzleShots[row + 2];
						this.spinX = GameTables.puzzleShots[row + 3];
						this.spinY = GameTables.puzzleShots[row + 4];
					}

					this.state = 10;
					this.midlet.pollKey();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Newton iteration for the integer square root, stopping once the estimate no longer
	 * decreases and returning the last estimate before that. Zero and negative values are
	 * returned unchanged. Example: 15 goes to 8, 4, 3, then 4, so isqrt(15) is 3.
	 */
	static int isqrt(int value) {
		int root = value;
		if (value > 0) {
			int previous;
			do {
				previous = root;
				root = previous + value / previous >> 1;
			} while (root < previous && root > 0);
			return previous;
		}
		return root;
	}

	// fixed-point sine; a full turn is 5760, the result is scaled by 1024
	public int sin(int angle) {
		for (; angle > 2880; angle -= 5760) {
		}
		for (; angle < -2880; angle += 5760) {
		}
		if (angle > 2160) {
			return sin(2880 - angle);
		}
		if (angle > 720) {
			return cos(angle - 1440);
		}
		if (angle < -2160) {
			return -sin(angle + 2880);
		}
		if (angle < -720) {
			return -cos(angle + 1440);
		}
		int x = angle * 143 >> 7;
		int result = x;
		int term = (x * x >> 11) * x / 3 >> 10;
		result -= term;
		term = (term * x >> 12) * x / 5 >> 10;
		return result + term - ((term * x / 6 >> 10) * x / 7 >> 10);
	}

	// fixed-point cosine; a full turn is 5760, the result is scaled by 1024
	public int cos(int angle) {
		for (; angle > 2880; angle -= 5760) {
		}
		for (; angle < -2880; angle += 5760) {
		}
		if (angle > 2160) {
			return -cos(2880 - angle);
		}
		if (angle > 720) {
			return sin(1440 - angle);
		}
		if (angle < -2160) {
			return -cos(angle + 2880);
		}
		if (angle < -720) {
			return sin(1440 + angle);
		}
		int x = angle * 143 >> 7;
		int square = x * x >> 11;
		int result = 1024 - square;
		int term = (square * x / 3 >> 10) * x >> 12;
		return result + term - ((term * x / 5 >> 10) * x / 6 >> 10);
	}

	public int atan2(int x, int y) {
		if (x == 0 && y == 0) {
			return 0;
		}
		for (; x < 2048 && y < 2048 && x > -2048 && y > -2048; x <<= 1, y <<= 1) {
		}
		for (; x > 4096 || y > 4096 || x < -4096 || y < -4096; x >>= 1, y >>= 1) {
		}
		int length = isqrt(x * x + y * y);
		int absX = x > 0 ? x : -x;
		int absY = y > 0 ? y : -y;
		int base = absY > absX ? 0 : -90;
		int ratio = ((absY > absX ? x : y) << 10) / length;
		if (absY > absX) {
			if (y > 0) {
				base += 180;
			} else {
				ratio = -ratio;
			}
		} else if (x > 0) {
			base += 180;
		} else {
			ratio = -ratio;
		}
		return (base << 4) + (absY > absX ? -1 : 1) * (ratio + ((ratio * (ratio * ratio >> 8) >> 10) * 171 >> 12) << 7) / 143;
	}

	static int randomInt(int bound) {
		return (random.nextInt() & 0xffffff) % bound;
	}

	public void paint(Graphics g) {
		this.midlet.paintScreen(g);
	}

	public void applyKeys() {
		for (int idx = 0; idx < 19; ++idx) {
			if (this.keysPressed[idx]) {
				this.keysPressed[idx] = false;
				this.midlet.keyPressed[idx] = true;
			} else if (this.keysDown[idx]) {
				this.midlet.keyPressed[idx] = false;
			}
		}

		this.repaint();
	}

	void handleKey(int keyCode, boolean pressed) {
		int key = -1;
		// The number keys map to keys 0..9, and star and pound to 11 and 10. The right and left soft
		// key codes, of either sign, map to 17 and 18. The UP, LEFT, RIGHT, DOWN and FIRE game
		// actions map to 12, 14, 15, 13 and 16.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			key = keyCode - KEY_NUM0;
		} else if (keyCode == KEY_STAR) {
			key = 11;
		} else if (keyCode == KEY_POUND) {
			key = 10;
		} else if (keyCode != this.rightSoftKeyCode && keyCode != -this.rightSoftKeyCode) {
			if (keyCode != this.leftSoftKeyCode && keyCode != -this.leftSoftKeyCode) {
				int gameAction = this.getGameAction(keyCode);
				if (gameAction == UP) {
					key = 12;
				} else if (gameAction == LEFT) {
					key = 14;
				} else if (gameAction == RIGHT) {
					key = 15;
				} else if (gameAction == DOWN) {
					key = 13;
				} else if (gameAction == FIRE) {
					key = 16;
				}
			} else {
				key = 18;
			}
		} else {
			key = 17;
		}

		// while the computer plays, only the menu keys are accepted
		if ((this.midlet.screenId != 18 || this.currentPlayer != 1 || !this.playerTurnReady || key == 10 || key == 17
				|| this.dialog != null) && key != -1) {
			this.keysDown[key] = !pressed;
			if (pressed) {
				this.keysPressed[key] = true;
			}
		}
	}

	protected void keyPressed(int keyCode) {
		this.handleKey(keyCode, true);
	}

	void clearKeys() {
		for (int idx = 0; idx < this.keysDown.length; ++idx) {
			this.keysDown[idx] = false;
		}

		for (int idx = 0; idx < this.keysPressed.length; ++idx) {
			this.keysPressed[idx] = false;
		}
	}

	protected void keyReleased(int keyCode) {
		// In gameMode 0 released keys are buffered four at a time, and star restarts the buffer. Two
		// fixed sequences change the table: one removes every type-1 ball, the other removes all
		// but types 0 and 7 and jumps to the last level.
		if (this.gameMode == 0) {
			if (keyCode == KEY_STAR) {
				this.keyIndex = 0;
			} else {
				this.keyBuffer[this.keyIndex] = keyCode;
				++this.keyIndex;
				if (this.keyIndex >= 4) {
					this.keyIndex = 0;
				}

				if (this.keyIndex == 0) {
					if (this.keyBuffer[0] == 55 && this.keyBuffer[1] == 51 && this.keyBuffer[2] == 51 && this.keyBuffer[3] == 55) {
						for (int ball = 0; ball < this.ballX.length; ++ball) {
							if (this.ballTypes[ball] == 1) {
								this.ballTypes[ball] = -1;
								--this.ballsRemaining;
							}
						}
					} else if (this.keyBuffer[0] == 56 && this.keyBuffer[1] == 52 && this.keyBuffer[2] == 51 && this.keyBuffer[3] == 51) {
						for (int ball = 0; ball < this.ballX.length; ++ball) {
							if (this.ballTypes[ball] != 7 && this.ballTypes[ball] != 0) {
								this.ballTypes[ball] = -1;
							}
						}

						this.ballsRemaining = 0;
						this.levelIndex = this.shotLevels.length - 1;
						this.ballLevel = this.shotLevels[this.levelIndex];
						this.allowedMask = 128;
					}
				}
			}
		}

		this.handleKey(keyCode, false);
	}

	boolean isClear(int x, int y) {
		for (int ball = 0; ball < this.ballX.length; ++ball) {
			if (this.ballTypes[ball] != -1) {
				int dx = x - this.ballX[ball] >> 8;
				int dy = y - this.ballY[ball] >> 8;
				if (dx * dx + dy * dy < 1779) {
					return false;
				}
			}
		}

		return true;
	}

	void showMessage() {
		int margin = 0;
		if (this.screenWidth <= 160) {
			margin = -(this.screenWidth < 120 ? 13 : (160 - this.screenWidth) / 3);
		}

		this.messageBox.setText(new String(
				this.midlet.replaceMarker(this.midlet.textChars, this.midlet.textOffsets[133], this.midlet.textOffsets[134],
						this.midlet.getString(176 + this.currentPlayer).toCharArray())),
				1, 0, 0, 16777215, this.screenWidth - 32);
		this.playerOneBadge.setResourceText(64, this.screenWidth - 48 >> 1, -1, -1);
		this.playerTwoBadge.setResourceText(65, this.screenWidth - 48 >> 1, -1, -1);
		this.player2Turn = true;
		this.dialog = new ScrollingTextPanel(this.midlet, false);
		this.dialog.setScrollingText(
				new String(this.midlet.getFormattedText(63, 176 + this.currentPlayer)),
				this.screenWidth - margin - this.midlet.xOffset, 3, -1);
		this.state = 4;
		this.selectedBadge = null;
		this.frameCounter = 0;
	}

	void storeBallState(int slot) {
		if (slot < 0) {
			return;
		}

		if (this.midlet.layouts == null) {
			this.midlet.layouts = new int[352];

			for (int idx = 0; idx < 88; ++idx) {
				this.midlet.layouts[idx << 2] = -1;
				this.midlet.layouts[(idx << 2) + 1] = 0;
				this.midlet.layouts[(idx << 2) + 2] = 0;
				this.midlet.layouts[(idx << 2) + 3] = 0;
			}
		}

		int index = 22 * slot << 2;

		for (int idx = 0; idx < 22; ++idx) {
			this.midlet.layouts[index++] = this.ballTypes[idx];
			this.midlet.layouts[index++] = this.ballX[idx];
			this.midlet.layouts[index++] = this.ballY[idx];
			this.midlet.layouts[index++] = 0;
		}
	}

	public void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			for (int idx = 0; idx < 22; ++idx) {
				out.writeInt(this.ballX[idx]);
			}

			for (int idx = 0; idx < 22; ++idx) {
				out.writeInt(this.ballY[idx]);
			}

			for (int idx = 0; idx < 22; ++idx) {
				out.writeInt(this.velX[idx]);
			}

			for (int idx = 0; idx < 22; ++idx) {
				out.writeInt(this.velY[idx]);
			}

			for (int idx = 0; idx < 22; ++idx) {
				out.writeInt(this.speeds[idx]);
			}

			for (int idx = 0; idx < 22; ++idx) {
				out.writeByte(this.ballTypes[idx]);
			}

			out.writeInt(this.playerScores[0]);
			out.writeInt(this.playerScores[1]);
			out.writeInt(this.gameWins[0]);
			out.writeInt(this.gameWins[1]);
			out.writeInt(this.bonusA);
			out.writeInt(this.bonusB);
			out.writeInt(this.aimAngle);
			out.writeInt(this.aimStep);
			out.writeInt(this.targetIndex);
			out.writeInt(this.targetAngle);
			out.writeBoolean(this.moving);
			out.writeBoolean(this.canShoot);
			out.writeBoolean(this.cueBlocked);
			out.writeBoolean(this.wasPaused);
			out.writeBoolean(this.hurt);
			out.writeBoolean(this.bannerVisible);
			out.writeBoolean(this.playerTurnReady);
			out.writeBoolean(this.player2Turn);
			out.writeBoolean(this.coinFlip);
			out.writeBoolean(this.dialogShown);
			out.writeBoolean(this.firstShot);
			out.writeBoolean(this.shotTaken);
			out.writeInt(this.difficulty);
			out.writeInt(this.pocketedMask);
			out.writeInt(this.hitMask);
			out.writeInt(this.pocketCount);
			out.writeInt(this.firstHitType);
			out.writeInt(this.cueIndex);
			out.writeInt(this.state);
			out.writeInt(this.powerPhase);
			out.writeInt(this.spinX);
			out.writeInt(this.spinY);
			out.writeInt(this.currentPlayer);
			out.writeInt(this.playerTeam);
			out.writeInt(this.extraCounter);
			out.writeInt(this.allowedMask);
			out.writeInt(this.shotTimer);
			out.writeInt(this.frameCounter);
			out.writeInt(this.gameLength);
			out.writeInt(this.levelIndex);
			out.writeInt(this.subShotMode);
			out.writeInt(this.ballsRemaining);
			out.writeInt(this.pocketedBalls);
			out.writeInt(this.redHitCount);
			out.writeInt(this.turnScore);
			out.writeInt(this.ballLevel);
			out.writeInt(this.scale);
			out.writeInt(this.tiltOffset);
			out.writeInt(this.midlet.speed);
			out.writeInt(this.targetX);
			out.writeInt(this.targetY);
			out.writeInt(this.aimDirection);
			out.writeInt(this.aimRange);
			out.writeInt(this.aimBiasX);
			out.writeInt(this.aimBiasY);
			out.writeInt(this.targetBall);
			out.writeInt(this.targetTimer);
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore("GameState", true);

			try {
				// The new game is written over record 1, which loadGame reads, so a failed write
				// keeps the last save.
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void loadGame() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("GameState", true);
			ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream in = new DataInputStream(bytes);

			for (int idx = 0; idx < 22; ++idx) {
				this.ballX[idx] = in.readInt();
			}

			for (int idx = 0; idx < 22; ++idx) {
				this.ballY[idx] = in.readInt();
			}

			for (int idx = 0; idx < 22; ++idx) {
				this.velX[idx] = in.readInt();
			}

			for (int idx = 0; idx < 22; ++idx) {
				this.velY[idx] = in.readInt();
			}

			for (int idx = 0; idx < 22; ++idx) {
				this.speeds[idx] = in.readInt();
			}

			for (int idx = 0; idx < 22; ++idx) {
				this.ballTypes[idx] = in.readByte();
			}

			this.playerScores[0] = in.readInt();
			this.playerScores[1] = in.readInt();
			this.gameWins[0] = in.readInt();
			this.gameWins[1] = in.readInt();
			this.bonusA = in.readInt();
			this.bonusB = in.readInt();
			this.aimAngle = in.readInt();
			this.aimStep = in.readInt();
			this.targetIndex = in.readInt();
			this.targetAngle = in.readInt();
			this.moving = in.readBoolean();
			this.canShoot = in.readBoolean();
			this.cueBlocked = in.readBoolean();
			this.wasPaused = in.readBoolean();
			this.hurt = in.readBoolean();
			this.bannerVisible = in.readBoolean();
			this.playerTurnReady = in.readBoolean();
			this.player2Turn = in.readBoolean();
			this.coinFlip = in.readBoolean();
			this.dialogShown = in.readBoolean();
			this.firstShot = in.readBoolean();
			this.shotTaken = in.readBoolean();
			this.difficulty = in.readInt();
			this.pocketedMask = in.readInt();
			this.hitMask = in.readInt();
			this.pocketCount = in.readInt();
			this.firstHitType = in.readInt();
			this.cueIndex = in.readInt();
			this.state = in.readInt();
			this.powerPhase = in.readInt();
			this.spinX = in.readInt();
			this.spinY = in.readInt();
			this.currentPlayer = in.readInt();
			this.playerTeam = in.readInt();
			this.extraCounter = in.readInt();
			this.allowedMask = in.readInt();
			this.shotTimer = in.readInt();
			this.frameCounter = in.readInt();
			this.gameLength = in.readInt();
			this.levelIndex = in.readInt();
			this.subShotMode = in.readInt();
			this.ballsRemaining = in.readInt();
			this.pocketedBalls = in.readInt();
			this.redHitCount = in.readInt();
			this.turnScore = in.readInt();
			this.ballLevel = in.readInt();
			this.scale = in.readInt();
			this.tiltOffset = in.readInt();
			this.midlet.speed = in.readInt();
			this.targetX = in.readInt();
			this.targetY = in.readInt();
			this.aimDirection = in.readInt();
			this.aimRange = in.readInt();
			this.aimBiasX = in.readInt();
			this.aimBiasY = in.readInt();
			this.targetBall = in.readInt();
			this.targetTimer = in.readInt();
		} catch (Exception e) {
			// a missing or truncated record keeps the values read so far
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
