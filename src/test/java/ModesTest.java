/*
 * Covers practice, trick shots, options and help. Each test reaches a mode through the menus, then
 * checks canvas state, menu text and screen ids as keys and direct shots change them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ModesTest
{
	@Test
	public void practiceSetsUpBallsPlaysAndKeepsLayouts() throws Exception
	{
		Game game = Game.start().toMainMenu().choose("Practice");
		assertEquals(18, game.midlet.screenId);
		assertEquals(12, game.canvas.state);
		game.dismiss();
		game.press(Game.RIGHT);
		int ball = game.canvas.levelIndex;
		game.press(Game.FIRE);
		assertEquals(13, game.canvas.state);
		// The ball's position is written directly, in the shifted units used for positions, before
		// LEFT and FIRE. Afterwards its slot is empty.
		game.canvas.ballX[ball] = 48 << 8;
		game.canvas.ballY[ball] = 838 << 8;
		game.press(Game.LEFT, Game.FIRE);
		assertEquals(-1, game.canvas.ballTypes[ball]);
		assertEquals(12, game.canvas.state);
		game.press(Game.POUND);
		assertEquals("Practice|Set up balls|Play|Load layout|Save layout|Main menu", game.menu());
		game.choose("Save layout").choose("Slot 2");
		assertEquals(20, game.midlet.screenId);
		// New layout racks the balls again and brings the removed ball back. Slot 2 then restores
		// the layout with it removed.
		game.choose("Load layout").choose("New layout");
		assertEquals(12, game.canvas.state);
		assertEquals(1, game.canvas.ballTypes[ball]);
		game.press(Game.POUND);
		game.choose("Load layout").choose("Slot 2");
		assertEquals(-1, game.canvas.ballTypes[ball]);
		game.press(Game.POUND);
		// Nothing was saved to slot 3 in this test. After loading it and one RIGHT, the ball is
		// there.
		game.choose("Load layout").choose("Slot 3");
		game.press(Game.RIGHT);
		assertEquals(1, game.canvas.ballTypes[ball]);
		game.press(Game.POUND);
		game.choose("Play");
		assertEquals(0, game.canvas.state);
		game.shootWithKeys();
		assertTrue(game.canvas.shotTaken);
		game.press(Game.POUND);
		game.choose("Main menu");
		assertEquals(1, game.midlet.screenId);
	}

	@Test
	public void aTrickShotIsShownAfterTwoMissesThenSolvedAndKept() throws Exception
	{
		Game game = Game.start().toMainMenu().choose("Trick shots");
		assertEquals("Trick shots|Warm up|Cushions|Spin|Masters|Back", game.menu());
		game.choose("Warm up").choose("Shot 1");
		assertEquals(2, game.canvas.gameMode);
		assertEquals("Pot the`red.", game.canvas.dialog.text);
		game.dismiss();
		// Both shots go straight toward smaller y at speed 3000, and the second miss brings the
		// demonstration.
		game.shoot(0, 3000);
		game.dismiss();
		game.shoot(0, 3000);
		assertEquals("Watch how`it is done.", game.canvas.dialog.text);
		game.dismiss();
		boolean shown = false;
		// The demonstration plays as player 1. The loop ends once player 1's balls have moved and
		// the state is back to 0.
		for (int i = 0; i < 3000 && !(shown && game.canvas.state == 0); i++)
		{
			shown |= game.canvas.moving && game.canvas.currentPlayer == 1;
			game.tick();
		}
		assertTrue(shown);
		assertEquals(0, game.canvas.currentPlayer);
		game.dismiss();
		// Angle 2880 is half a turn, toward larger y. The speed is read from puzzleShots[2], and
		// solving sets bonusBits to 1.
		game.shoot(2880, GameTables.puzzleShots[2]);
		assertEquals(1, game.midlet.bonusBits);
		game.dismiss();
		assertEquals(25, game.midlet.screenId);
		assertEquals("Warm up|Shot 1 done|Shot 2|Shot 3|Back", game.menu());
	}

	@Test
	public void theTableColourSliderColoursTheNextTable() throws Exception
	{
		Game game = Game.start().toMainMenu().choose("Options");
		assertEquals("Table colour|About|Back", game.menu());
		game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT);
		assertEquals(16, game.canvas.themeIndex);
		game.choose("About");
		assertEquals(16, game.midlet.screenId);
		game.press(Game.FIRE);
		assertEquals(1, game.midlet.screenId);
		game.choose("Play").choose("Two players").choose("One frame");
		// The slider value reaches the table only when a frame is set up, through heatColor.
		assertEquals(game.canvas.heatColor(16), game.canvas.themeColor);
	}

	@Test
	public void rulesPagesWaitForAKeyAndTheTutorialLeadsOn() throws Exception
	{
		Game game = Game.start().toMainMenu().choose("Help").choose("Rules");
		// Rules pages are screens 9 to 14. Each one is still shown after 100 idle ticks, and FIRE
		// moves on. After the last page comes the main menu.
		for (int page = 9; page <= 14; page++)
		{
			game.ticks(100);
			assertEquals(page, game.midlet.screenId);
			game.press(Game.FIRE);
		}
		assertEquals(1, game.midlet.screenId);
		game.choose("Help").choose("Rules").press(Game.BACK);
		assertEquals(1, game.midlet.screenId);
		game.choose("Help").choose("Tutorial");
		assertEquals(33, game.midlet.screenId);
		game.choose("Continue").choose("Continue").choose("Continue");
		assertEquals(36, game.midlet.screenId);
		game.choose("Back");
		assertEquals(1, game.midlet.screenId);
	}
}
