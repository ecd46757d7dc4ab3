/*
 * Drives the game from a timer: each run waits for the midlet's drawing and painting flags to
 * clear, then sets the drawing flag. It advances the game in fixed 50 ms ticks, clears the flag,
 * and lets the canvas apply keys. Each tick dispatches on the midlet's screen id. Menu screens
 * read the chosen item through pollInput, which also moves the selection, handles the back key and
 * follows item links. The play screen, 18, passes the tick to the canvas. Handlers switch screens
 * through setScreen, or by writing screenId directly, and set saveNeeded when stored options
 * change.
 */
import java.util.TimerTask;

class GameTask extends TimerTask implements GameTables
{
	PoolMIDlet midlet;

	PoolCanvas canvas;

	public int tickCount;

	/**
	 * Truncated millisecond clock; 0 means no tick has run yet.
	 */
	public int lastTickTime;

	public GameTask(PoolMIDlet midlet)
	{
		super();

		this.midlet = midlet;

		// The canvas is read from midlet.screen once here, so the task keeps this reference even
		// if the midlet's screen field changes later.
		this.canvas = midlet.screen;
	}

	public synchronized void run()
	{
		// The int cast wraps, but the difference now - lastTickTime stays correct because int
		// subtraction wraps the same way.
		int now = (int)System.currentTimeMillis();

		// Wait for drawing to complete
		while (midlet.drawing || midlet.painting) {}

		midlet.drawing = true;

		// Update in 50 ms steps, at most two per run
		int i = 0;
		// At most two ticks per run. For example, with a 130 ms gap the first tick leaves 80 ms
		// and the second leaves 30 ms. Then i reaches 2 and lastTickTime jumps to the clock, so
		// the remaining backlog is dropped rather than replayed.
		while ((lastTickTime == 0 || (now - lastTickTime) >= 50) && i < 2)
		{
			updateState();

			// The first tick anchors the schedule to the current time instead of stepping from
			// zero.
			if (lastTickTime == 0)
				lastTickTime = (int)System.currentTimeMillis();
			else
				lastTickTime += 50;

			// Force draw if skipped too many frames
			if (++i == 2)
			{
				lastTickTime = (int)System.currentTimeMillis();
			}
		}

		midlet.drawing = false;

		canvas.applyKeys();
	}


	// Make state changes every tick
	public void updateState()
	{
		// While paused, tickCount does not advance, so the timed splash screens also hold still.
		if (midlet.paused)
			return;

		tickCount++;

		switch (midlet.screenId)
		{
			case 1:
			{
				int rolling;

				// Item 5 exits the app. Item 2 starts game mode 1 in canvas state 11. Any other
				// tick resets gameMode to 0.
				if ((rolling = pollInput()) == 5)
				{
					midlet.destroyApp(true);
				}

				if ((rolling = pollInput()) == 2)
				{
					canvas.state = 11;
					canvas.gameMode = 1;
					midlet.setScreen(18);
					break;
				}

				canvas.gameMode = 0;
				break;
			}

			case 2:
			{
				int idx = pollInput();

				// Resume a saved game
				if ((midlet.options & 0x40) != 0 && idx == 0)
				{
					canvas.gameMode = 0;
					canvas.drawBackground();
					canvas.resetLevel();
					canvas.selectedLevel = 0;

					canvas.state = 0;

					midlet.screenId = 18;

					midlet.pollKey();
					canvas.loadGame();
					midlet.options &= ~0x40;
					midlet.saveNeeded = true;
				}

				break;
			}

			case 3:
			{
				int keyInput;

				if ((keyInput = pollInput()) != -1)
				{
					// Example: a difficulty of 50 gives (100 - 50) / 33 = 1. That allows items up
					// to 3, meaning levels up to 2. Level 3 additionally needs a difficulty of 10
					// or less.
					int unlocked = (100 - midlet.difficulty) / 33;

					if (unlocked >= keyInput - 2 && (keyInput - 1 < 3 || midlet.difficulty <= 10))
					{
						canvas.difficulty = keyInput - 1;

						// Speed is re-rolled only when the chosen level differs from the stored
						// one; picking the same level keeps the old speed.
						if (keyInput - 1 != midlet.pendingKey)
						{
							midlet.pendingKey = keyInput - 1;

							// Ghost
							if (keyInput - 1 == 3)
							{
								if (midlet.difficulty != 1)
									midlet.speed = 1;
								else
									midlet.speed = 2;
							}
							else
							{
								// For example, level 1 gives 67 minus randomInt(33).
								midlet.speed = 100 - (33 * (keyInput - 1)) - (PoolCanvas.randomInt(33));

								// Flattening AI curve
								if (unlocked == midlet.pendingKey && midlet.speed > midlet.difficulty)
									midlet.speed = midlet.difficulty - 2;

								// Lower limit
								if (midlet.speed < 1)
									midlet.speed = 1;
							}
						}

						midlet.setScreen(4);
					}
				}

				break;
			}

			case 4:
			{
				int lengthInput;

				if ((lengthInput = pollInput()) != -1)
				{
					// Any item other than 1 or 2 keeps the previous length.
					if (lengthInput == 1)
					{
						canvas.gameLength = 1;
					}
					else if (lengthInput == 2)
					{
						canvas.gameLength = 3;
					}

					midlet.setScreen(21);
				}

				break;
			}

			case 5:
			{
				int lengthRolling;

				if ((lengthRolling = pollInput()) != -1)
				{
					if (lengthRolling == 1)
					{
						canvas.gameLength = 1;
					}
					else if (lengthRolling == 2)
					{
						canvas.gameLength = 3;
					}

					// Difficulty -1 is stored here in place of a chosen level, and bit 0x40 is
					// cleared so no saved game remains.
					canvas.difficulty = -1;
					canvas.playerTurnReady = false;
					midlet.options &= ~0x40;
					midlet.saveNeeded = true;
					midlet.setScreen(18);
				}

				break;
			}

			case 7:
				pollInput();
				break;

			case 8:
				// Adjust the slider with left/right while the first item is selected
				if (pollInput() == -1 && midlet.selectedIndex == 0)
				{
					// Left keys give -8 and right keys +8; pressing both cancels to 0. The result
					// is then clamped to 0..255.
					int step = (!midlet.keyPressed[14] && !midlet.keyPressed[4] ? 0 : -8)
							+ (!midlet.keyPressed[15] && !midlet.keyPressed[6] ? 0 : 8);

					if (step != 0)
					{
						canvas.themeIndex += step;

						if (canvas.themeIndex < 0)
							canvas.themeIndex = 0;
						else if (canvas.themeIndex > 255)
							canvas.themeIndex = 255;

						midlet.setScreen(8);
						canvas.sliderImage = null;
						midlet.saveNeeded = true;
					}
				}

				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			{
				if (midlet.keyPressed[18])
				{
					midlet.setScreen(1);
					break;
				}

				// Scroll the text page with up/down
				int scrollStep = canvas.tickMillis * canvas.scrollRate / 4000;

				// Scrolling up requires scrollPos > scrollStep + 1, which keeps scrollPos at 2 or
				// more after the subtraction.
				if (midlet.items[0].scrollPos > scrollStep + 1 && (midlet.keyPressed[2] || midlet.keyPressed[12]))
				{
					midlet.items[0].scrollPos -= scrollStep;
				}
				else if (midlet.keyPressed[8] || midlet.keyPressed[13])
				{
					midlet.items[0].scrollPos += scrollStep;
				}

				// The ++ advances the text by one every tick. scrollPos counts quarter pixels, so
				// the page height is taken in quarter pixels too. At 256 the page has been passed.
				midlet.items[0].cursor = (++midlet.items[0].scrollPos << 8)
						/ (midlet.items[0].lineCount() * midlet.items[0].getLineHeight() << 2);

				// The page stays until the cursor reaches 256 or a game key is read. Screens 9 to
				// 13 then chain to the next screen, while 14 and 16 return to screen 1.
				if (midlet.items[0].cursor < 256 && midlet.pollGameKey() == -1)
					break;

				switch (midlet.screenId)
				{
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						midlet.setScreen(midlet.screenId + 1);
						break;
					case 14:
					case 16:
						midlet.setScreen(1);
						break;
					default:
						break;
				}

				break;
			}

			case 18:
				canvas.update();
				break;

			case 19:
			{
				int idx = pollInput();

				// Item 1 resumes play. Item 2 stores the game only if a shot was taken and sets
				// bit 0x40. Item 3 leaves without storing.
				if (idx == 1)
				{
					canvas.drawBackground();

					midlet.screenId = 18;

					midlet.pollKey();
					break;
				}

				if (idx == 2)
				{
					if (canvas.shotTaken)
					{
						canvas.saveGame();
						midlet.options |= 0x40;
					}

					midlet.saveNeeded = true;

					midlet.setScreen(1);
					break;
				}

				if (idx == 3)
				{
					midlet.setScreen(1);
				}

				break;
			}

			case 20:
			{
				int idx = pollInput();

				switch (idx)
				{
					case 1:
					case 2:
						canvas.drawBackground();
						canvas.levelIndex = 0;

						// Item 2 starts in canvas state 0 and item 1 in state 12.
						if (idx == 2)
							canvas.state = 0;
						else
							canvas.state = 12;

						midlet.screenId = 18;

						midlet.pollKey();
						break;

					case 5:
						midlet.setScreen(1);
						break;

					default:
						break;
				}

				break;
			}

			case 21:
			{
				int lv;

				// Only item 2 acts here.
				if ((lv = pollInput()) != -1 && lv == 2)
				{
					midlet.options &= ~0x40;
					midlet.saveNeeded = true;
					midlet.setScreen(18);
				}

				break;
			}

			case 22:
			{
				int idx = pollInput();

				// Items 0 to 4 load level idx - 1.
				if (idx >= 0 && idx < 5)
				{
					canvas.loadLevel(idx - 1);
					canvas.drawBackground();
					canvas.levelIndex = 0;
					canvas.state = 12;
					midlet.screenId = 18;
					midlet.pollKey();
				}

				break;
			}

			case 23:
			{
				int idx = pollInput();

				if (idx >= 0 && idx < 4)
				{
					// Stores ball state slot idx, then returns to screen 20.
					canvas.storeBallState(idx);
					midlet.saveNeeded = true;
					midlet.setScreen(20);
				}

				break;
			}

			case 25:
			case 26:
			case 27:
			case 28:
			{
				// Screens 25 to 28 map to modes 0 to 3, three levels each. Example: screen 27,
				// item 2 loads 16 + 6 + 1 = 23.
				int mode = midlet.screenId - 25;
				int idx = pollInput();

				if (idx > 0 && idx < 4)
				{
					canvas.gameMode = 2;

					canvas.drawBackground();
					canvas.loadLevel(16 + ((mode * 3) + (idx - 1)));
					canvas.state = 0;

					midlet.screenId = 18;

					midlet.pollKey();
				}

				break;
			}

			case 29:
			case 30:
			case 31:
				// Only screen 29 loads text, on tick 4. After that, a key read after tick 5, or
				// any tick past 60, moves on: 29 goes to 30, 30 to 31, and 31 back to screen 1.
				if (tickCount == 4)
				{
					if (midlet.screenId == 29)
						midlet.loadText();

					break;
				}

				// Leave after 60 ticks, or on a key after 5 ticks
				if (tickCount <= 60 && (midlet.pollKey() == -1 || tickCount <= 5))
					break;

				if (midlet.screenId == 31)
				{
					midlet.setScreen(1);
					break;
				}

				midlet.setScreen(midlet.screenId + 1);
				break;

			default:
				pollInput();
				break;
		}
	}

	/**
	 * Returns -1 unless a select key (5, 16 or 17) is held on an item without a link; then it
	 * returns selectedIndex. A selectedIndex of -1 means the screen has no menu.
	 */
	public int pollInput()
	{
		if (midlet.selectedIndex == -1)
			return -1;

		int temp;

		// No select key pressed? Check back key and arrow keys
		if (midlet.keyPressed[5] == false
				&& midlet.keyPressed[16] == false
				&& midlet.keyPressed[17] == false)
		{
			// Back key
			if (midlet.keyPressed[18] == true)
			{
				switch (midlet.screenId)
				{
					case 1:
						midlet.destroyApp(true);
						break;
					case 2:
					case 7:
					case 8:
					case 24:
						midlet.setScreen(1);
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 32:
						midlet.setScreen(2);
						break;
					case 19:
					case 20:
						midlet.setScreen(1);
						break;
					case 22:
					case 23:
						midlet.setScreen(20);
						break;
					case 25:
					case 26:
					case 27:
					case 28:
						midlet.setScreen(24);
						break;
					case 33:
					case 34:
					case 35:
					case 36:
						midlet.setScreen(7);
						break;
					default:
						break;
				}
			}
			else
			{
				// Move the selection, skipping deactivated menu items
				boolean done = false;

				// Up keys (2, 12) give -1 and down keys (8, 13) give +1; holding both cancels to
				// 0.
				temp = (midlet.keyPressed[2] == false && midlet.keyPressed[12] == false ? 0 : -1)
						+ (midlet.keyPressed[8] == false && midlet.keyPressed[13] == false ? 0 : 1);

				if (temp != 0)
				{
					while (done == false)
					{
						midlet.selectedIndex += temp;
						if (midlet.selectedIndex < 0)
						{
							// menuData holds four ints per item, so length >> 2 is the item count.
							// The selection wraps at both ends, and offset 3 equal to 1 marks an
							// item that can be selected.
							midlet.selectedIndex = (midlet.menuData.length >> 2) - 1;
						}
						else if (midlet.selectedIndex >= (midlet.menuData.length >> 2))
						{
							midlet.selectedIndex = 0;
						}

						if (midlet.menuData[(midlet.selectedIndex << 2) + 3] == 1)
							done = true;
					}

					midlet.pollKey();
					return -1;
				}
			}

			return -1;
		}

		// If the selected item links to another screen, activate it
		int idx;
		// Offset 1 holds the screen an item links to, or -1 if it has none.
		if ((idx = midlet.menuData[(midlet.selectedIndex << 2) + 1]) != -1)
		{
			midlet.setScreen(idx);

			return -1;
		}

		return midlet.selectedIndex;
	}
}
