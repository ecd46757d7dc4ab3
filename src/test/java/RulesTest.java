/*
 * Places balls with Game.table and sends the white with Game.shoot to check fouls, scoring,
 * nomination, respotting, cushion rebounds, computer shots, rating changes and saving. It uses
 * both two-player and beginner matches.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest
{
	static final int WHITE = 0, RED = 1, PINK = 6, BLACK = 7;

	@Test
	public void aPottedWhiteGivesFourAndTheOtherPlayerTheWhiteInTheD() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		game.press(Game.FIRE);
		int player = game.canvas.currentPlayer;
		game.table(new int[] { WHITE, 600, 838 }, new int[] { RED, 457, 1400 });
		// Angle -1440 sends the white toward smaller x along y 838, away from the red at y 1400,
		// and the white is potted.
		game.shoot(-1440, 4000);
		assertEquals(4, game.canvas.playerScores[1 - player]);
		assertEquals(1 - player, game.canvas.currentPlayer);
		assertEquals(1, game.canvas.state);
		assertEquals(WHITE, game.canvas.ballTypes[0]);
		int dx = (game.canvas.ballX[0] >> 8) - 457, dy = (game.canvas.ballY[0] >> 8) - 392;
		// The white must be back within 152 of (457,392) and no further than that centre in y.
		assertTrue(dx * dx + dy * dy <= 152 * 152 && dy <= 0);
	}

	@Test
	public void aColourHitFirstCostsItsValueAndAMissCostsFour() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		game.press(Game.FIRE);
		int player = game.canvas.currentPlayer;
		game.table(new int[] { WHITE, 457, 600 }, new int[] { PINK, 457, 1000 }, new int[] { RED, 100, 1600 });
		// Half a turn sends the white from y 600 toward larger y, into the pink at y 1000 first.
		// The foul is worth the pink's six.
		game.shoot(2880, 4000);
		assertEquals(6, game.canvas.playerScores[1 - player]);
		assertEquals(1 - player, game.canvas.currentPlayer);
		game.dismiss();
		game.table(new int[] { WHITE, 457, 300 }, new int[] { RED, 100, 1600 });
		// Angle 0 sends the white away from the only red, so nothing is hit. The other side, now
		// player, gets four and the turn comes back to player.
		game.shoot(0, 1000);
		assertEquals(4, game.canvas.playerScores[player]);
		assertEquals(player, game.canvas.currentPlayer);
	}

	@Test
	public void aRedThenTheNominatedColourScoreAndTheColourComesBackToItsSpot() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		game.press(Game.FIRE);
		int player = game.canvas.currentPlayer;
		game.table(new int[] { WHITE, 600, 838 }, new int[] { RED, 300, 838 }, new int[] { RED, 700, 200 });
		game.shoot(-1440, 3000);
		assertEquals(9, game.canvas.state);
		game.dismiss();
		// One LEFT then FIRE nominates the black, as the mask shows.
		game.press(Game.LEFT, Game.FIRE);
		assertEquals(1 << BLACK, game.canvas.allowedMask);
		game.table(new int[] { WHITE, 300, 1376 }, new int[] { BLACK, 200, 1476 }, new int[] { RED, 700, 200 });
		// Angle -2160 is three eighths of a turn toward smaller x and larger y. From (300,1376)
		// that goes straight at the black at (200,1476). The score is red 1 plus black 7, making
		// 8.
		game.shoot(-2160, 5000);
		assertEquals(8, game.canvas.playerScores[player]);
		assertEquals(player, game.canvas.currentPlayer);
		assertEquals(1 << RED, game.canvas.allowedMask);
		boolean respotted = false;
		// Spots are stored as x,y pairs by type in the shifted units, so the black's spot is at
		// indexes 14 and 15.
		for (int i = 0; i < 22; i++)
			respotted |= game.canvas.ballTypes[i] == BLACK && game.canvas.ballX[i] == GameTables.ballSpots[14]
					&& game.canvas.ballY[i] == GameTables.ballSpots[15];
		assertTrue(respotted);
	}

	@Test
	public void theWhiteComesOffACushionAtTheAngleItWentInAndPassesAMiddlePocketAlongIt() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		game.press(Game.FIRE);
		game.table(new int[] { WHITE, 300, 1300 }, new int[] { RED, 700, 200 });
		game.shoot(-720, 5000);
		// From (300,1300) at an eighth of a turn, the white reaches x 81 after 219 units, at y
		// 1081. Equal distances from that point mean it left the cushion at 45 degrees.
		int outX = (game.canvas.ballX[0] >> 8) - 81, outY = 1081 - (game.canvas.ballY[0] >> 8);
		assertTrue(outX > 300 && Math.abs(outX - outY) < outX / 10);
		game.dismiss();
		game.table(new int[] { WHITE, 81, 600 }, new int[] { RED, 700, 200 });
		// The white at x 81 goes straight toward larger y along the cushion. It must stay on the
		// table at x 81, past y 900.
		game.shoot(2880, 3000);
		assertEquals(WHITE, game.canvas.ballTypes[0]);
		assertEquals(81, game.canvas.ballX[0] >> 8);
		assertTrue((game.canvas.ballY[0] >> 8) > 900);
	}

	static void computerShot(Game game)
	{
		// This hands the turn to the computer. The loop waits until balls have moved and then
		// stopped outside state 10.
		game.canvas.currentPlayer = 1;
		boolean moved = false;
		for (int i = 0; i < 5000 && !(moved && !game.canvas.moving && game.canvas.state != 10); i++)
		{
			moved |= game.canvas.moving;
			game.tick();
		}
	}

	@Test
	public void theComputerPotsAnEasyRedAndWithNoPotStillHitsARed() throws Exception
	{
		Game game = Game.start().computerMatch();
		game.canvas.difficulty = 2;
		game.table(new int[] { WHITE, 457, 400 }, new int[] { RED, 457, 82 }, new int[] { BLACK, 457, 1475 });
		computerShot(game);
		// The red stays up and player 0 gets no foul points, so the computer hit the red without
		// potting it.
		assertEquals(RED, game.canvas.ballTypes[1]);
		assertEquals(0, game.canvas.playerScores[0]);
		assertEquals(0, game.canvas.currentPlayer);
		game.table(new int[] { WHITE, 457, 1000 }, new int[] { RED, 200, 1476 }, new int[] { BLACK, 457, 1475 });
		computerShot(game);
		// Here the red goes down for one point and the computer keeps the table.
		assertEquals(-1, game.canvas.ballTypes[1]);
		assertEquals(1, game.canvas.playerScores[1]);
		assertEquals(1, game.canvas.currentPlayer);
	}

	static String endTheMatch(int player, int opponent, int rating) throws Exception
	{
		Game game = Game.start().computerMatch();
		game.canvas.difficulty = opponent;
		game.midlet.difficulty = rating;
		game.midlet.speed = opponent == 3 ? 1 : 60;
		game.canvas.currentPlayer = player;
		game.potTheLastBlack();
		// The dialog and the rating after the match are joined by a space, so one string checks
		// both.
		return game.canvas.dialog.text + " " + game.midlet.difficulty;
	}

	@Test
	public void theMatchEndChangesTheRatingByWhoWonAndAgainstWhom() throws Exception
	{
		assertEquals("You lost`the match.`Rating +5 55", endTheMatch(1, 0, 50));
		assertEquals("You won`the match.`Rating kept. 50", endTheMatch(0, 0, 50));
		assertEquals("You beat`the ghost!`Rating 1. 1", endTheMatch(0, 3, 50));
	}

	@Test
	public void aFrameLevelAfterTheLastBlackGoesOnWithTheBlackBackOnItsSpot() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		game.press(Game.FIRE);
		// With 7 given to the other side, the black's seven levels the scores. No frame is won and
		// the black is respotted at its y.
		game.canvas.playerScores[1 - game.canvas.currentPlayer] = 7;
		game.potTheLastBlack();
		assertEquals(0, game.canvas.gameWins[0] + game.canvas.gameWins[1]);
		assertEquals(BLACK, game.canvas.ballTypes[1]);
		assertEquals(GameTables.ballSpots[15], game.canvas.ballY[1]);
	}

	@Test
	public void aSavedGameComesBackWithTheColourStillToNominate() throws Exception
	{
		Game game = Game.start().twoPlayerMatch();
		game.press(Game.FIRE);
		game.table(new int[] { WHITE, 600, 838 }, new int[] { RED, 300, 838 }, new int[] { PINK, 700, 200 });
		game.shoot(-1440, 3000);
		game.dismiss();
		game.press(Game.RIGHT);
		game.canvas.saveGame();
		byte[] types = game.canvas.ballTypes.clone();
		int[] scores = game.canvas.playerScores.clone();
		// Loading level -1 first replaces the table, so equal values afterwards come from
		// loadGame.
		game.canvas.loadLevel(-1);
		game.canvas.loadGame();
		assertArrayEquals(types, game.canvas.ballTypes);
		assertArrayEquals(scores, game.canvas.playerScores);
		assertEquals(9, game.canvas.state);
		// The RIGHT press after the red nominated ball level 3. Mask 252 has bits 2 to 7 set.
		assertEquals(3, game.canvas.ballLevel);
		assertEquals(252, game.canvas.allowedMask);
	}

	@Test
	public void aRecordWrittenBeforeAnyLayoutLeavesEverySlotToRackANewFrame() throws Exception
	{
		Game game = Game.start().toMainMenu();
		game.midlet.difficulty = 70;
		// The record is saved before any layout exists. Loading slot 3 still racks a frame, with a
		// red in slot 21.
		game.midlet.saveRecord();
		game.midlet.difficulty = 0;
		game.midlet.loadRecord();
		assertEquals(70, game.midlet.difficulty);
		game.canvas.loadLevel(3);
		assertEquals(RED, game.canvas.ballTypes[21]);
	}
}
