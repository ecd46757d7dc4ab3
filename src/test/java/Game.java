import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PoolMIDlet in MicroEmulator's headless host, as the phone would, then stops its timer so
 * that a test runs the ticks itself: one tick is GameTask.run on a due step, then the paint that
 * its repaint asks for.
 */
class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -21, SOFT_RIGHT = -22, POUND = 35;

	final PoolMIDlet midlet;
	final PoolCanvas canvas;

	Game(String rms) throws Exception
	{
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--device", "device/snooker.xml", "PoolMIDlet" });
		midlet = (PoolMIDlet)MIDletBridge.getCurrentMIDlet();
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
		midlet.frameTask.lastTickTime = 0;
		midlet.frameTask.run();
		canvas.serviceRepaints();
	}

	void ticks(int count)
	{
		for (int i = 0; i < count; i++)
			tick();
	}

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
		for (int i = 0; i < midlet.menuData.length >> 2; i++)
			text.append(i == 0 ? "" : "|").append(midlet.items[i].text);
		return text.toString();
	}

	String selected()
	{
		return midlet.items[midlet.selectedIndex].text;
	}
}
