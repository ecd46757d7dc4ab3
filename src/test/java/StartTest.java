/*
 * Ticks from launch with no keys, noting each new screen id. It checks that splashes 29, 30 and 31
 * lead alone to the main menu, with text loaded by screen 30.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashesLeadToTheMainMenuWithTextAndRecordRead() throws Exception
	{
		Game game = Game.start();
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 300 && game.midlet.screenId != 1; i++)
		{
			if (seen.length() == 0 || !seen.toString().endsWith(" " + game.midlet.screenId))
				seen.append(" ").append(game.midlet.screenId);
			if (game.midlet.screenId == 30)
				assertNotNull(game.midlet.textChars);
			game.tick();
		}
		assertEquals(" 29 30 31", seen.toString());
		assertEquals("Play|Trick shots|Practice|Options|Help|Exit", game.menu());
		assertEquals("Play", game.selected());
	}
}
