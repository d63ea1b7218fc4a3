/*
 * Checks what the host leaves after start: the canvas is the displayed screen, the language text
 * has three entries and the cursor is on the first entry's first line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(MIDletRunner.class)
public class StartTest
{
	@Test
	public void hostStartsTheGameOnTheFirstEntry() throws Exception
	{
		magneticjoe midlet = (magneticjoe)MIDletBridge.getCurrentMIDlet();
		MainCanvas game = midlet.game;
		assertSame(game, midlet.display.getCurrent());
		assertEquals(3, game.textLines.length);
		assertEquals("WELCOME\n\n4 and 6: turn the page\n2 and 8: scroll", game.textLines[0]);
		assertEquals(0, game.cursorX);
		assertEquals(0, game.cursorY);
		
		// Only the frame loop repaints, and each paint forces the font again.
		game.currentFont = null;
		// Waiting lets the running loop paint at least once, which sets the font back.
		Thread.sleep(500);
		assertSame(game.boldFont, game.currentFont);
	}
}
