/*
 * Walks the menus with arrows, FIRE and BACK, and checks that Exit after an option change writes
 * the Snooker record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void upDownFireAndBackMoveThroughTheMenus() throws Exception
	{
		Game game = Game.start().toMainMenu();
		int[] pixel = new int[1];
		// Reads one pixel at (64,4) of the painted off-screen buffer.
		game.midlet.buffer.getRGB(pixel, 0, 1, 64, 4, 1, 1);
		assertEquals("the top bar, above the board", 0x003C1E, pixel[0] & 0xFFFFFF);
		// Play starts selected, so UP wraps to Exit, the last item.
		game.press(Game.UP);
		assertEquals("Exit", game.selected());
		game.press(Game.DOWN, Game.DOWN);
		assertEquals("Trick shots", game.selected());
		game.choose("Help");
		assertEquals(7, game.midlet.screenId);
		assertEquals("Rules|Tutorial", game.menu());
		game.press(Game.BACK);
		assertEquals(1, game.midlet.screenId);
		game.choose("Play").choose("Vs computer").choose("Continue");
		assertEquals("Opponent|Beginner|Club player|Pro|Ghost|Back", game.menu());
		game.press(Game.BACK);
		assertEquals(2, game.midlet.screenId);
	}

	@Test
	public void exitEndsTheGameAndWritesTheRecordWhenSomethingChanged() throws Exception
	{
		Game game = Game.start().toMainMenu();
		game.choose("Options").press(Game.RIGHT);
		game.press(Game.BACK);
		game.choose("Exit");
		// The bridge no longer returns this MIDlet after Exit.
		assertNotSame(game.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		RecordStore store = RecordStore.openRecordStore("Snooker", false);
		// One RIGHT on the options screen changed something, so the record was written and its
		// first byte is 17.
		assertEquals(17, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
