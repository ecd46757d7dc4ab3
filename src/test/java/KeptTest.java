/*
 * Checks that saved state outlives a restart. It clears MicroEmulator's folder under the user's
 * home and plays with a file-backed store. It then destroys the MIDlet, starts a new Game on the
 * same store, and compares rating, bonus bits, the table of a left match and a saved layout.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class KeptTest
{
	/**
	 * Deletes depth first, because a folder must be empty before delete removes it. listFiles
	 * returns null for a plain file or a missing path.
	 */
	static void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	@Test
	public void ratingSolvedShotsLayoutsAndAMatchLeftByExitAreThereAfterARestart() throws Exception
	{
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		Game game = new Game("file").toMainMenu().choose("Practice");
		game.dismiss();
		game.press(Game.POUND);
		game.choose("Save layout").choose("Slot 1");
		int[] layout = game.canvas.ballX.clone();
		game.midlet.difficulty = 80;
		game.midlet.bonusBits = 5;
		game.choose("Main menu").twoPlayerMatch().press(Game.FIRE);
		game.shootWithKeys();
		game.dismiss();
		int[] table = game.canvas.ballX.clone();
		game.midlet.destroyApp(true);

		game = new Game("file").toMainMenu();
		assertEquals(80, game.midlet.difficulty);
		assertEquals(5, game.midlet.bonusBits);
		game.choose("Play").choose("Continue");
		assertArrayEquals(table, game.canvas.ballX);
		game.press(Game.POUND);
		game.choose("Quit").choose("Practice").dismiss();
		game.press(Game.POUND);
		game.choose("Load layout").choose("Slot 1");
		assertArrayEquals(layout, game.canvas.ballX);
	}
}
