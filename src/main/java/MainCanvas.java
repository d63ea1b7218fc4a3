/*
 * Shows one text entry from textLines at a time, with cursorX choosing the entry and cursorY the
 * line shown on top. The run loop handles each new key press once, keeps the cursor in bounds,
 * paints synchronously and sleeps out the rest of frameDelay. paint leaves lineCount behind for
 * the next down press. hideNotify stores the position and the constructor reads it back, so
 * textLines must be loaded before the loop indexes it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class MainCanvas extends GameView
{
	MainCanvas()
	{
		// Full screen, so that the soft keys reach keyPressed
		setFullScreenMode(true);
		// Eleven slots, the same size the tests use; as they show, bit 0x01 marks a press not yet
		// handled and 0x02 a key still held.
		keyStates = new byte[11];
		random = new Random();
		loadText();
		
		// The saved entry and line; with no saved store the first entry's first line
		int[] position = new int[] {cursorX, cursorY};
		// loadState overwrites only as many ints as the record holds, so the current cursor values
		// act as defaults; the empty byte arrays ask for nothing more.
		loadState(position, new byte[0], new byte[0], new byte[0]);
		cursorX = position[0];
		cursorY = position[1];
	}
	
	
	public void run()
	{
		while (true)
		{
			startTime = System.currentTimeMillis();
			
			// Each press is handled once: its 0x01 bit is cleared here.
			for (int slot = 0; slot <= KEY_SLOT_SOFT_2; ++slot)
			{
				if ((keyStates[slot] & 0x01) == 0) {continue;}
				// Only the press bit goes; the 0x02 held bit stays until release, so holding a key
				// moves the cursor just once.
				keyStates[slot] &= 0xFE;
				
				switch (slot)
				{
					case 0: // 2, up
					if (cursorY > 0) {--cursorY;}
					break;
					
					case KEY_SLOT_DOWN: // 8, down; lineCount is left by the last paint
					if (cursorY < lineCount - 1) {++cursorY;}
					break;
					
					case KEY_SLOT_LEFT: // 4, left
					if (cursorX > 0) {--cursorX; cursorY = 0;}
					break;
					
					case KEY_SLOT_RIGHT: // 6, right
					if (cursorX < textLines.length - 1) {++cursorX; cursorY = 0;}
					break;
					
					case KEY_SLOT_SOFT_2: // Right soft key leaves the game
					magneticjoe.instance.destroyApp(true);
					// Returning ends the game thread after the MIDlet is destroyed.
					return;
					
					default: break;
				}
			}
			
			repaint();
			// Waiting for the paint means lineCount is current before the next frame and the paint
			// time counts toward the frame.
			serviceRepaints();
			
			elapsedTime = System.currentTimeMillis() - startTime;
			// A frame that took 20 ms of a 50 ms frameDelay sleeps 30 ms; a slower frame does not
			// sleep at all.
			if (elapsedTime < frameDelay)
			{
				try {Thread.sleep(frameDelay - elapsedTime);}
				catch (InterruptedException e) {}
			}
		}
	}
	
	
	public void paint(Graphics g)
	{
		g.setColor(0x102040);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Each paint gets a fresh Graphics, so the font is forced.
		setTextFont(g, boldFont, true);
		g.setColor(0xFFFFFF);
		// The 4 px margins take 8 px off each side of the box.
		drawWrappedText(g, textLines[cursorX], 4, 4, getWidth() - 8, getHeight() - 8, cursorY, false, Graphics.TOP | Graphics.LEFT);
	}
	
	
	protected void hideNotify()
	{
		// Only the two cursor ints are stored.
		saveState(new int[] {cursorX, cursorY}, new byte[0], new byte[0], new byte[0]);
	}
}
