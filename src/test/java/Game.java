/*
 * Runs the game one frame at a time so that tests can drive it. The constructor launches the
 * MIDlet headless and cancels its timer. Every other helper is built on tick, which forces the
 * frame task to be due and then paints. press brackets a key press and its release with a tick
 * each. The menu helpers read the MIDlet's items, selectedIndex and screenId to walk menus as a
 * player would. The table helpers write balls, aim and rules state straight into the canvas, and
 * untilStill runs the shot to rest. Every loop has a cap, so a stuck state ends the helper and the
 * test's assertion reports it.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PoolMIDlet in MicroEmulator's headless host, as the phone would, then stops its timer so
 * that a test runs the ticks itself: one tick is GameTask.run on a due step, then the paint that
 * its repaint asks for.
 */
class Game
{
	/**
	 * These are the key codes handed to keyPressed and keyReleased. POUND is the character code of
	 * '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -21, SOFT_RIGHT = -22, POUND = 35;

	final PoolMIDlet midlet;
	final PoolCanvas canvas;

	Game(String rms) throws Exception
	{
		// The caller picks the record store mode. start uses memory, while KeptTest uses file so
		// that a second Game reads back what the first one saved.
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--device", "device/snooker.xml", "PoolMIDlet" });
		midlet = (PoolMIDlet)MIDletBridge.getCurrentMIDlet();
		// With the timer cancelled, tick is the only thing that runs frames. The sleep gives a run
		// that may already be in progress time to end.
		midlet.timer.cancel();
		Thread.sleep(100);
		canvas = midlet.screen;
	}

	static Game start() throws Exception
	{
		return new Game("memory");
	}

	void tick()
	{
		// Zeroing lastTickTime makes the step count as due, so each call runs exactly one step.
		midlet.frameTask.lastTickTime = 0;
		midlet.frameTask.run();
		if (!midlet.paused)
			canvas.serviceRepaints();
	}

	void ticks(int count)
	{
		for (int i = 0; i < count; i++)
			tick();
	}

	/**
	 * The game sees the key down for one step and up for the next, so every press costs two ticks.
	 */
	void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		tick();
		canvas.keyReleased(keyCode);
		tick();
	}

	void press(int... keyCodes)
	{
		for (int keyCode : keyCodes)
			press(keyCode);
	}

	/** Through the splashes to the main menu, a key on each. */
	Game toMainMenu()
	{
		// Each round gives a splash six ticks and a FIRE, and stops on screen 1. It gives up after
		// 100 rounds.
		for (int i = 0; i < 100 && midlet.screenId != 1; i++)
		{
			ticks(6);
			press(FIRE);
		}
		return this;
	}

	/** The menu items on screen, as text. */
	String menu()
	{
		StringBuilder text = new StringBuilder();
		// The item count is a quarter of menuData's length, so 24 entries give six items.
		for (int i = 0; i < midlet.menuData.length >> 2; i++)
			text.append(i == 0 ? "" : "|").append(midlet.items[i].text);
		return text.toString();
	}

	String selected()
	{
		return midlet.items[midlet.selectedIndex].text;
	}

	/** Moves down to the item, as a player would, and selects it. */
	Game choose(String item)
	{
		// Only DOWN is pressed, at most eight times. If the item is still not selected, the error
		// lists the menu.
		for (int i = 0; i < 8 && !selected().equals(item); i++)
			press(DOWN);
		if (!selected().equals(item))
			throw new AssertionError(item + " not in " + menu());
		press(FIRE);
		return this;
	}

	/** Calls the toss, confirms what it says and breaks, until a player has the white in hand. */
	Game toBreak()
	{
		// State 8 gets 34 extra ticks before the next FIRE.
		for (int i = 0; i < 100 && (canvas.state != 1 || canvas.dialog != null); i++)
		{
			press(FIRE);
			if (canvas.state == 8)
				ticks(34);
		}
		return this;
	}

	/** Aim as it is, fire, fire, fire part way up the power meter, until the balls stop. */
	void shootWithKeys()
	{
		press(FIRE, FIRE);
		ticks(12);
		press(FIRE);
		untilStill();
	}

	/** Ticks while the cue runs up and the balls roll, until the shot is judged. */
	void untilStill()
	{
		// State 10 covers the cue running up before any ball moves, so testing moving alone would
		// stop too early.
		for (int i = 0; i < 3000 && (canvas.state == 10 || canvas.moving); i++)
			tick();
	}

	void dismiss()
	{
		for (int i = 0; i < 10 && canvas.dialog != null; i++)
			press(FIRE);
	}

	/** A one-frame match against the beginner, past the toss, with player 1 to play. */
	Game computerMatch()
	{
		toMainMenu().choose("Play").choose("Vs computer").choose("Continue").choose("Beginner").choose("One frame").choose("Start");
		// This drops the toss dialog and forces player 0 in state 0, so the test no longer depends
		// on who won the toss.
		canvas.dialog = null;
		canvas.currentPlayer = 0;
		canvas.state = 0;
		return this;
	}

	Game twoPlayerMatch()
	{
		return toMainMenu().choose("Play").choose("Two players").choose("One frame").toBreak();
	}

	/** Leaves only the balls given, as {type, x, y} in table units, the white first. */
	void table(int[]... balls)
	{
		for (int i = 0; i < canvas.ballTypes.length; i++)
		{
			// Positions are stored shifted left by eight, so 300 units become 76800. Slots past
			// the given balls get type -1 at 0,0.
			canvas.ballTypes[i] = (byte)(i < balls.length ? balls[i][0] : -1);
			canvas.ballX[i] = i < balls.length ? balls[i][1] << 8 : 0;
			canvas.ballY[i] = i < balls.length ? balls[i][2] << 8 : 0;
		}
	}

	/** Sends the white off at the angle (5760 a turn, 0 up the table) and speed, until all stop. */
	void shoot(int angle, int speed)
	{
		canvas.velX[0] = canvas.sin(angle) << 4;
		// The y component is negated, so angle 0 heads toward smaller y.
		canvas.velY[0] = -canvas.cos(angle) << 4;
		canvas.speeds[0] = speed;
		canvas.state = 10;
		canvas.tiltOffset = 256;
		untilStill();
	}

	/** Leaves the white and the black, with only the black to play, and pots it. */
	void potTheLastBlack()
	{
		// The white at x 300 and the black at x 100 share y 838. Angle -1440 is a quarter turn,
		// which sends the white toward smaller x and straight at the black.
		table(new int[] { 0, 300, 838 }, new int[] { 7, 100, 838 });
		canvas.levelIndex = 6;
		canvas.ballLevel = 7;
		// Only bit 7 is set, so only the black may be hit.
		canvas.allowedMask = 1 << 7;
		shoot(-1440, 8000);
	}
}
