/*
 * Plays matches through Game's key helpers and checks turns, scores, pausing and saving as they
 * show in screen ids and canvas fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest
{
	@Test
	public void theComputerTossesBreaksAndTakesItsTurns() throws Exception
	{
		Game game = Game.start().toMainMenu();
		game.choose("Play").choose("Vs computer").choose("Continue").choose("Beginner").choose("One frame");
		assertEquals(21, game.midlet.screenId);
		game.choose("Start");
		assertEquals(18, game.midlet.screenId);
		assertEquals(4, game.canvas.state);
		boolean computerShot = false;
		// FIRE answers dialogs and plays player 0's turns. Otherwise the loop only ticks so the
		// computer can act. It stops once player 1 has balls moving.
		for (int i = 0; i < 3000 && !computerShot; i++)
		{
			computerShot = game.canvas.moving && game.canvas.currentPlayer == 1;
			if (game.canvas.dialog != null || game.canvas.currentPlayer == 0)
				game.press(Game.FIRE);
			else
				game.tick();
		}
		assertTrue(computerShot);
	}

	@Test
	public void inATwoPlayerMatchBothSidesPlayWithTheKeys() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		assertEquals(-1, game.canvas.difficulty);
		int breaker = game.canvas.currentPlayer;
		// With one red far up the table, both aim-as-is shots miss it. Each miss gives four to the
		// other side, so both scores end at 4.
		game.table(new int[] { 0, 457, 300 }, new int[] { 1, 100, 1500 });
		game.press(Game.FIRE);
		game.shootWithKeys();
		assertEquals(1 - breaker, game.canvas.currentPlayer);
		game.dismiss();
		// No keys are pressed for these ticks, so everything has settled before the second shot.
		game.ticks(100);
		assertFalse(game.canvas.moving);
		game.shootWithKeys();
		assertEquals(breaker, game.canvas.currentPlayer);
		assertEquals(4, game.canvas.playerScores[0]);
		assertEquals(4, game.canvas.playerScores[1]);
	}

	@Test
	public void aShotIsAimedSpunAndPoweredThenPotsAndScores() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		int player = game.canvas.currentPlayer;
		game.press(Game.FIRE);
		game.table(new int[] { 0, 600, 838 }, new int[] { 1, 300, 838 }, new int[] { 7, 457, 1475 });
		// This is one step short of -1440. The RIGHT press moves it there, aiming from x 600 at
		// the red at x 300, which becomes target 1.
		game.canvas.aimAngle = -1441;
		game.tick();
		game.press(Game.RIGHT);
		assertEquals(-1440, game.canvas.aimAngle);
		assertEquals(1, game.canvas.targetIndex);
		game.press(Game.FIRE);
		assertEquals(2, game.canvas.state);
		game.press(Game.DOWN);
		assertEquals(-24, game.canvas.spinY);
		game.press(Game.FIRE);
		assertEquals(3, game.canvas.state);
		game.ticks(12);
		game.press(Game.FIRE);
		game.untilStill();
		// The red is potted for one point and the player keeps the table. State 9 is where
		// RulesTest's LEFT and FIRE later nominate a colour.
		assertEquals(-1, game.canvas.ballTypes[1]);
		assertEquals(1, game.canvas.playerScores[player]);
		assertEquals(player, game.canvas.currentPlayer);
		assertEquals(9, game.canvas.state);
	}

	@Test
	public void theWhiteInHandIsRefusedOnAnotherBall() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		// The white in hand starts exactly on ball type 4.
		game.table(new int[] { 0, 457, 300 }, new int[] { 4, 457, 300 });
		game.tick();
		game.press(Game.FIRE);
		assertEquals(1, game.canvas.state);
		game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
		// Three RIGHT presses move the white 48 units, which is 16 per press.
		assertEquals(457 + 48, game.canvas.ballX[0] >> 8);
		game.press(Game.FIRE);
		assertEquals(0, game.canvas.state);
	}

	@Test
	public void theFrameEndsOnTheBlackAndAWonMatchLowersTheRating() throws Exception
	{
		Game game = Game.start().computerMatch();
		game.midlet.speed = 60;
		game.potTheLastBlack();
		assertEquals(1, game.canvas.gameWins[0]);
		assertEquals(1, game.canvas.ballTypes[1]);
		assertEquals("You won`the match.`Rating -20", game.canvas.dialog.text);
		// Because the dialog says -20, the rating was 100 before the win.
		assertEquals(80, game.midlet.difficulty);
		game.dismiss();
		assertEquals(32, game.midlet.screenId);
		assertEquals("Your rating 80|Continue|Back", game.menu());
	}

	@Test
	public void poundOpensThePauseMenuWhereSaveAndQuitKeepsTheGame() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		game.press(Game.FIRE);
		game.shootWithKeys();
		game.dismiss();
		game.press(Game.POUND);
		assertEquals(19, game.midlet.screenId);
		assertEquals("Paused|Resume|Save and quit|Quit", game.menu());
		game.choose("Resume");
		assertEquals(18, game.midlet.screenId);
		game.press(Game.POUND);
		game.choose("Save and quit");
		assertEquals(1, game.midlet.screenId);
		assertEquals(0x40, game.midlet.options & 0x40);
		// With false for create, openRecordStore throws if Save and quit wrote no GameState store.
		javax.microedition.rms.RecordStore.openRecordStore("GameState", false).closeRecordStore();
	}

	@Test
	public void playThenShowsContinueWhichRestoresTheTable() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		game.press(Game.FIRE);
		game.shootWithKeys();
		game.dismiss();
		int[] ballX = game.canvas.ballX.clone();
		int[] scores = game.canvas.playerScores.clone();
		int player = game.canvas.currentPlayer;
		game.press(Game.POUND);
		game.choose("Save and quit").choose("Play");
		// Continue is offered first only because a game was saved.
		assertEquals("Continue|Two players|Vs computer|Back", game.menu());
		game.choose("Continue");
		assertEquals(18, game.midlet.screenId);
		assertArrayEquals(ballX, game.canvas.ballX);
		assertArrayEquals(scores, game.canvas.playerScores);
		assertEquals(player, game.canvas.currentPlayer);
	}

	@Test
	public void thePausedHostShowsThePauseMenu() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		// Pausing and restarting the host shows the pause menu, and Resume returns to state 1,
		// where play was.
		game.midlet.pauseApp();
		game.midlet.startApp();
		assertEquals(19, game.midlet.screenId);
		game.choose("Resume");
		assertEquals(18, game.midlet.screenId);
		assertEquals(1, game.canvas.state);
	}

	@Test
	public void keySequencesClearTheRedsOrLeaveTheBlack() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		// The digits are passed as their character codes.
		game.press('7', '3', '3', '7');
		for (int i = 0; i < 22; i++)
			assertNotEquals(1, game.canvas.ballTypes[i]);
		assertEquals(7, game.canvas.ballTypes[7]);
		game.press('8', '4', '3', '3');
		for (int i = 1; i < 22; i++)
			assertEquals(i == 7 ? 7 : -1, game.canvas.ballTypes[i]);
		assertEquals(1 << 7, game.canvas.allowedMask);
	}
}
