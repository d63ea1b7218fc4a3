/*
 * Tests the canvas and the GameView helpers it inherits, using the game the host started: cursor
 * moves through the real frame loop, the key bit layout, save and load, text loading, wrapping,
 * the square root and font choice. Tests share that running game and its in-memory store, so the
 * ones using game set the cursor first. The others build their own MainCanvas, which also reads
 * the position from the shared store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

@RunWith(MIDletRunner.class)
public class MainCanvasTest
{
	static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
	
	magneticjoe midlet = (magneticjoe)MIDletBridge.getCurrentMIDlet();
	MainCanvas game = midlet.game;
	
	
	// A press and release through the host, then time for the game thread to handle it
	void press(int key) throws Exception
	{
		DisplayAccess host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		host.keyPressed(key);
		host.keyReleased(key);
		// 300 ms gives the running loop time to handle the press bit before the next press.
		Thread.sleep(300);
	}
	
	
	@Test
	public void keysScrollAndChangeEntryWithinBounds() throws Exception
	{
		// Earlier tests may have moved the shared game.
		game.cursorX = game.cursorY = 0;
		press('6');
		press(GameView.KEY_CODE_RIGHT);
		// With three entries this third right is ignored and cursorX stays 2.
		press('6');
		assertEquals(2, game.cursorX);
		press('8');
		press(GameView.KEY_CODE_DOWN);
		press('2');
		assertEquals(1, game.cursorY);
		press(GameView.KEY_CODE_UP);
		press(GameView.KEY_CODE_UP);
		assertEquals(0, game.cursorY);
		press('8');
		press('4');
		assertEquals(1, game.cursorX);
		assertEquals(0, game.cursorY);
		press(GameView.KEY_CODE_LEFT);
		// Left at entry 0 is ignored.
		press('4');
		assertEquals(0, game.cursorX);
		
		// The first entry fits the screen: down stops with its last line on top.
		for (int i = 0; i < 6; ++i) {press('8');}
		assertEquals(game.lineCount - 1, game.cursorY);
	}
	
	
	@Test
	public void diagonalKeysSetTwoSlotsAndReleaseClearsOnlyTheHeldBit()
	{
		// No loop runs for this canvas, so the press bits stay set where the assertions can see
		// them.
		MainCanvas view = new MainCanvas();
		// Each row holds a diagonal key and the two direction slots it must set, slot 0 being up.
		int[][] keySlots = {{'1', 0, GameView.KEY_SLOT_LEFT}, {'3', 0, GameView.KEY_SLOT_RIGHT}, {'7', GameView.KEY_SLOT_DOWN, GameView.KEY_SLOT_LEFT}, {'9', GameView.KEY_SLOT_DOWN, GameView.KEY_SLOT_RIGHT}};
		for (int[] keySlot : keySlots)
		{
			view.keyStates = new byte[11];
			byte[] expected = new byte[11];
			// A press sets both bits in each of the two direction slots and in the any slot.
			expected[keySlot[1]] = expected[keySlot[2]] = expected[GameView.KEY_SLOT_ANY] = 0x03;
			view.keyPressed(keySlot[0]);
			assertArrayEquals(expected, view.keyStates);
			// A release clears only 0x02; 0x01 stays until the loop handles the press.
			expected[keySlot[1]] = expected[keySlot[2]] = expected[GameView.KEY_SLOT_ANY] = 0x01;
			view.keyReleased(keySlot[0]);
			assertArrayEquals(expected, view.keyStates);
		}
	}
	
	
	@Test
	public void pauseSavesThePositionAndANewStartResumesOnIt() throws Exception
	{
		game.cursorX = 2;
		game.cursorY = 3;
		// The new canvas below can only see the cursor if pausing wrote it to the store.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MainCanvas resumed = new MainCanvas();
		assertEquals(2, resumed.cursorX);
		assertEquals(3, resumed.cursorY);
		
		// With no store the constructor keeps its 0 and 0 defaults.
		RecordStore.deleteRecordStore(GameView.SAVE_STORE_NAME);
		MainCanvas fresh = new MainCanvas();
		assertEquals(0, fresh.cursorX);
		assertEquals(0, fresh.cursorY);
	}
	
	
	@Test
	public void loadStateFillsOnlyWhatAShorterRecordHolds()
	{
		game.saveState(new int[] {1, 2}, new byte[0], new byte[0], new byte[0]);
		int[] ints = {7, 8, 9};
		byte[] bytes = {4};
		// The record holds two ints and no bytes, so the third int keeps its 9 and the byte keeps
		// its 4.
		game.loadState(ints, bytes, new byte[0], new byte[0]);
		assertArrayEquals(new int[] {1, 2, 9}, ints);
		assertArrayEquals(new byte[] {4}, bytes);
	}
	
	
	@Test
	public void loadTextSkipsTheMarkAndReadsEscapesAndEntries()
	{
		MainCanvas view = new MainCanvas();
		view.langPath = "/lang_test";
		view.loadText();
		// The first expected string holds a real newline and one backslash, so the escapes in the
		// resource come back decoded; the third entry is empty.
		assertArrayEquals(new String[] {"A\nB\\C", "D", ""}, view.textLines);
		// A missing resource gives null rather than an exception.
		assertNull(GameView.readResource("/lang_test/missing.txt"));
	}
	
	
	@Test
	public void drawWrappedTextBreaksAtSpacesAndCutsToHeight()
	{
		MainCanvas view = new MainCanvas();
		Graphics g = Image.createImage(100, 100).getGraphics();
		view.setTextFont(g, view.boldFont, true);
		int line = view.lineHeight;
		String text = "aaaa bbbb cccc";
		
		// 10 px a character: 100 px hold "aaaa bbbb " and the break is at its space.
		assertEquals(2 * line, view.drawWrappedText(g, text, 0, 0, 100, 100, 0, false, ANCHOR));
		assertEquals(8, view.lineEnds[0]);
		assertEquals(10, view.lineStarts[1]);
		// A box one line tall cannot hold both lines and the result turns to -line; with the next
		// flag set it is 0 instead.
		assertEquals(-line, view.drawWrappedText(g, text, 0, 0, 100, line, 0, false, ANCHOR));
		assertEquals(0, view.drawWrappedText(g, text, 0, 0, 100, line, 0, true, ANCHOR));
		assertEquals(line, view.drawWrappedText(g, text, 0, 0, 100, 100, -1, false, ANCHOR));
		
		// A word with no space is cut every 10 characters, whatever break end line 1 had before.
		assertEquals(3 * line, view.drawWrappedText(g, "aaaaaaaaaaaaaaaaaaaaaaaaa", 0, 0, 100, 100, 0, false, ANCHOR));
		// 25 characters cut at 10 give starts 0, 10 and 20, so three lines.
		assertEquals(20, view.lineStarts[2]);
	}
	
	
	@Test
	public void sqrtRoundsDown()
	{
		assertEquals(4, game.sqrt(16));
		// 15 rounds down to 3, since 4 * 4 = 16 is too large; a negative input gives 0.
		assertEquals(3, game.sqrt(15));
		assertEquals(0, game.sqrt(0));
		assertEquals(0, game.sqrt(-4));
	}
	
	
	@Test
	public void forcedFontIsAlwaysAppliedAndUnforcedSkipsAnUnchangedOne()
	{
		MainCanvas view = new MainCanvas();
		view.setTextFont(Image.createImage(10, 10).getGraphics(), view.boldFont, true);
		Graphics fresh = Image.createImage(10, 10).getGraphics();
		// The font is already the current one, but forcing still sets it on a Graphics that has a
		// different font.
		view.setTextFont(fresh, view.boldFont, true);
		assertSame(view.boldFont, fresh.getFont());
		
		Graphics unforced = Image.createImage(10, 10).getGraphics();
		view.setTextFont(unforced, view.boldFont, false);
		// An unforced call with the current font is skipped, so this Graphics keeps its own font.
		assertNotSame(view.boldFont, unforced.getFont());
		Font large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		view.setTextFont(unforced, large, false);
		// A changed font is applied and the line height becomes the font height plus 6.
		assertEquals(large.getHeight() + 6, view.lineHeight);
	}
}
