/*
 * Provides the shared base for the game's canvas: a subclass supplies paint and run, while this
 * class turns key events into flag bytes in keyStates, loads resources and the language text
 * table, lays out wrapped shadowed text, and saves or loads game state in one record. The key
 * handlers and game code share keyStates. drawWrappedText relies on setTextFont having set
 * lineHeight, and textLines is empty until loadText runs. saveState and loadState must get arrays
 * of the same lengths so the packed bytes line up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

abstract class GameView extends Canvas implements Runnable
{
    final static int STATE_NONE = -1;
    final static int STATE_IDLE = 0;
    
    // Indexes into keyStates; slot 0 is up
    static final int KEY_SLOT_DOWN = 1;
    static final int KEY_SLOT_LEFT = 2;
    static final int KEY_SLOT_RIGHT = 3;
    static final int KEY_SLOT_FIRE = 4;
    static final int KEY_SLOT_SOFT_1 = 5;
    static final int KEY_SLOT_SOFT_2 = 6;
    static final int KEY_SLOT_POUND = 7;
    static final int KEY_SLOT_8 = 8;
    static final int KEY_SLOT_NUM0 = 9;
    static final int KEY_SLOT_ANY = 10;
    static final int KEY_SLOT_11 = 11;
    
    // Negative key codes
    static final int KEY_CODE_UP = -1;
    static final int KEY_CODE_DOWN = -2;
    static final int KEY_CODE_LEFT = -3;
    static final int KEY_CODE_RIGHT = -4;
    static final int KEY_CODE_FIRE = -5;
    static final int KEY_CODE_SOFT_1 = -6;
    static final int KEY_CODE_SOFT_2 = -7;
    
	final static String SAVE_STORE_NAME = "save";
    
	static final boolean isDebug = false;
	static int sceneCount = 0;
	static int screenWidth = 320, screenHeight = 240;
	static int instanceCount = 0;
    
    short[] pattern = new short[]
	{
		0x0019, 0x0019, -0x0032, -0x004B, 0x0032
	};
    
    /**
     * A subclass must allocate this with at least 11 entries before any key event arrives, since
     * the handlers write up to index KEY_SLOT_ANY.
     */
    byte keyStates[];
	Image background;
	int timer = 120;
	final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Random random;
	int speed = 9;
	/**
	 * Computed in 16.16 fixed point: (1000 << 16) / 9 = 7281777, and shifting right by 16 gives
	 * 111 for the default speed of 9.
	 */
	int frameDelay = (1000 << 16) / speed >> 16;

	int score;
	byte lives = 1;
	byte mode = 3;
	Image image;
	Font currentFont = null;
	/**
	 * Stays 0 until setTextFont runs; drawWrappedText divides by it when text overflows, so a font
	 * must be applied first.
	 */
	int lineHeight = 0;
	String resPath = "/res_s700";
	String soundPath = "/snd_2_full";
	String dataPath = "/data";
	String langPath = "/lang_en";
	int menuIndex = -3;
	int cursorX, cursorY = 0;

	Graphics graphics = null;

	int lineCount;
	/**
	 * Start and inclusive end character indices of each line laid out by drawWrappedText; one call
	 * can lay out at most 100 lines.
	 */
	int lineStarts[] = new int[100];
	int lineEnds[] = new int[100];

	long startTime;
	long elapsedTime;
    
	RecordStore recordStore = null;
	String[] textLines;
    
    public int nextRandom(int bound)
	{
		// Java's % keeps the sign of the dividend, so with bound 10 the result ranges from -9 to
		// 9.
		return random.nextInt() % bound;
	}
    
    
    public int nextInt(int bound) // Non-negative random number below bound
	{
		return Math.abs(random.nextInt()) % bound;
	}
    
    
    /**
     * Opens the resource twice: once to measure it by skipping, then again to read it into an
     * array of that size. Returns null for a null path, a missing or empty resource, or any
     * exception. A resource longer than 32768 bytes comes back cut to its first 32768.
     */
    public static byte[] readResource(String resourcePath)
	{
		if (resourcePath == null) {return null;}
		try
		{
			InputStream sizeStream = Runtime.getRuntime().getClass().getResourceAsStream(resourcePath);
			if (sizeStream == null) {return null;}
			int resourceSize, byteCount = 0, offset = 0;
			
			// Measure the resource size by skipping (at most 32 KB)
			resourceSize = (int)sizeStream.skip(32768);
			
			sizeStream.close();
			
			if (resourceSize < 1) {return null;}
			
			InputStream resourceStream = Runtime.getRuntime().getClass().getResourceAsStream(resourcePath);
			byte[] buffer = new byte[resourceSize];
			
			// read can return fewer bytes than asked for, so the loop repeats until the buffer is
			// full or the stream ends.
			do
			{
				byteCount = resourceStream.read(buffer, offset, buffer.length - offset);
				offset += byteCount;
			}
			while ((byteCount != -1) && (offset < buffer.length));
			
			resourceStream.close();
			
			return buffer;
		} catch (Exception e)
		{
			return null;
		}
	}
	
	
	/**
	 * Integer Newton iteration that stops once the estimate no longer shrinks, giving the floor of
	 * the square root: for 10 the estimates run 10, 5, 3, then 3 again, so it returns 3.
	 */
	public int sqrt(int input)
    {
        if (input <= 0)
        {
            return 0;
        }
        int n = input;
        while (true)
        {
            int n2 = (n + input / n) >> 1;
            if (n2 >= n)
            {
                return n;
            }
            n = n2;
        }
    }
	
	
    public abstract void paint(Graphics g);
    
    
    public void keyPressed(int key)
    {
        // Codes 1, 2, 5, 6 and 20 to 22 are rewritten to the negative codes so the second switch
        // handles both forms with one set of cases.
        switch (key)
        {
            case 1: // UP
            key = KEY_CODE_UP; break;
            
            case 2: // LEFT
            key = KEY_CODE_LEFT; break;
            
            case 6: // DOWN
            key = KEY_CODE_DOWN; break;
            
            case 5: // RIGHT
            key = KEY_CODE_RIGHT; break;
            
            case 22: // Soft 2
            key = KEY_CODE_SOFT_2; break;
            
            case 21: // Soft 1
            key = KEY_CODE_SOFT_1; break;
            
            case 20:
            key = KEY_CODE_FIRE; break;
            
            default: break;
		}
        
        // Every press, mapped or not, marks KEY_SLOT_ANY. The value 0x03 sets bits 0 and 1;
        // keyReleased clears only bit 1.
        keyStates[KEY_SLOT_ANY] = 0x03;
        
        switch (key)
        {
            case KEY_NUM5:
            case KEY_CODE_FIRE: keyStates[KEY_SLOT_FIRE] = 0x03; break;
            
            case KEY_NUM6:
            case KEY_CODE_RIGHT: keyStates[KEY_SLOT_RIGHT] = 0x03; break;
            
            case KEY_NUM4:
            case KEY_CODE_LEFT: keyStates[KEY_SLOT_LEFT] = 0x03; break;
            
            // Keypad corners set two slots: 7 is left plus down, 1 is left plus up, 9 is right
            // plus down and 3 is right plus up.
            case KEY_NUM7:
            keyStates[KEY_SLOT_LEFT] = 0x03; // falls through
            case KEY_NUM8:
            case KEY_CODE_DOWN: keyStates[KEY_SLOT_DOWN] = 0x03; break;
            
            case KEY_NUM1:
            keyStates[KEY_SLOT_LEFT] = 0x03; // falls through
            case KEY_NUM2:
            case KEY_CODE_UP: keyStates[0] = 0x03; break;
            
            case KEY_CODE_SOFT_2: keyStates[KEY_SLOT_SOFT_2] = 0x03; break;
            
            case KEY_CODE_SOFT_1: keyStates[KEY_SLOT_SOFT_1] = 0x03; break;
            
            case KEY_POUND:
            keyStates[KEY_SLOT_POUND] = 0x03;
            break;
            
            case KEY_NUM0:
            keyStates[KEY_SLOT_NUM0] = 0x03;
			break;
			
            case KEY_NUM9:
            keyStates[KEY_SLOT_RIGHT] = 0x03;
            keyStates[KEY_SLOT_DOWN] = 0x03;
            break;
            
            case KEY_NUM3:
            keyStates[KEY_SLOT_RIGHT] = 0x03;
            keyStates[0] = 0x03;
            break;
            
            default: break;
        }
	}
	
    
    public void keyReleased(int key)
	{
		// The same rewriting as in keyPressed; the two tables must stay in step, or a release
		// would not clear the slot its press set.
		switch (key)
		{
            case 1: key = KEY_CODE_UP; break;
            case 2: key = KEY_CODE_LEFT; break;
            case 6: key = KEY_CODE_DOWN; break;
            case 5: key = KEY_CODE_RIGHT; break;
            case 22: key = KEY_CODE_SOFT_2; break;
            case 21: key = KEY_CODE_SOFT_1; break;
            case 20: key = KEY_CODE_FIRE; break;
            
            default: break;
		}
        
        // Mask 0xFD clears only bit 1, so a slot reads 0x03 while held and 0x01 after release,
        // until other code clears bit 0.
        keyStates[KEY_SLOT_ANY] &= 0xFD;
        
        switch (key)
        {
            case KEY_NUM5:
            case KEY_CODE_FIRE:
            keyStates[KEY_SLOT_FIRE] &= 0xFD;
            break;
            
            case KEY_NUM6:
            case KEY_CODE_RIGHT:
            keyStates[KEY_SLOT_RIGHT] &= 0xFD;
            break;
            
            case KEY_NUM4:
            case KEY_CODE_LEFT:
            keyStates[KEY_SLOT_LEFT] &= 0xFD;
            break;
            
            case KEY_NUM7:
            keyStates[KEY_SLOT_LEFT] &= 0xFD; // falls through
            case KEY_NUM8:
            case KEY_CODE_DOWN:
            keyStates[KEY_SLOT_DOWN] &= 0xFD;
            break;
            
            case KEY_NUM1:
			keyStates[KEY_SLOT_LEFT] &= 0xFD; // falls through
            case KEY_NUM2:
            case KEY_CODE_UP:
            keyStates[0] &= 0xFD;
			break;
            
            case KEY_CODE_SOFT_2:
            keyStates[KEY_SLOT_SOFT_2] &= 0xFD;
            break;
            
            case KEY_CODE_SOFT_1:
            keyStates[KEY_SLOT_SOFT_1] &= 0xFD;
            break;
            
            case KEY_POUND:
            keyStates[KEY_SLOT_POUND] &= 0xFD;
            break;
            
            case KEY_NUM0:
            keyStates[KEY_SLOT_NUM0] &= 0xFD;
            break;
            
            case KEY_NUM9:
            keyStates[KEY_SLOT_RIGHT] &= 0xFD;
            keyStates[KEY_SLOT_DOWN] &= 0xFD;
            break;
            
            case KEY_NUM3:
            keyStates[KEY_SLOT_RIGHT] &= 0xFD;
            keyStates[0] &= 0xFD;
            break;
            
            default: break;
		}
	}
	
	
	public void setTextFont(Graphics graphics, Font font, boolean force)
    {
		// With force set the font is always applied; without it an unchanged font is skipped.
		if (!force && (currentFont == font))
		{
            return;
		}
		graphics.setFont(font);
		currentFont = font;
		lineHeight = font.getHeight() + 6;
	}
    
    
    // Each character is counted as 10 pixels wide

	public int drawWrappedText(Graphics graphics, String text, int left, int top, int width, int maxHeight, int startLine, boolean drawOnlyIfFits, int anchor) // Returns (height) of drawn text, -(height) if it doesn't fit completely, or 0 if it doesn't fit and drawOnlyIfFits is set
	{
		// Works in two passes. Layout records each line's start and inclusive end, breaking after
		// the last space or newline when the next 10-pixel character would pass width, or mid-word
		// if the line has no break yet. Drawing then prints each line in black one pixel down and
		// right, then in the current color. xa is the current character's width and xb the running
		// line width.
		int nextCharIdx = 0, xa = 0, xb = 0;
		lineCount = 0;
		lineStarts[0] = lineEnds[0] = 0;
		
		int lastCharIdx = text.length();
        char nextChar;
        
        // Layout stops once the lines after startLine exceed maxHeight, except with a negative
        // startLine, which needs every line counted first.
        while ((nextCharIdx < lastCharIdx) && ((((lineCount - startLine) * lineHeight) <= maxHeight) || (startLine < 0)))
		{
            nextChar = text.charAt(nextCharIdx);
			xa = 10;

			if ((nextChar == ' ') || (nextChar == '\n')) {lineEnds[lineCount] = nextCharIdx - 1;}
			if      (nextChar == '\n')                   {xa = width + 1;}
			
			// Example with width 35 and text "ab cd": a and b bring xb to 20, the space records
			// end index 1 and brings xb to 30, then c would make 40, so the next line starts at
			// index 3, giving the lines "ab" and "cd".
			if ((xa + xb) > width)
			{
				if (lineEnds[lineCount] == 0)
				{
					lineEnds[lineCount] = nextCharIdx - 1;
					lineStarts[++lineCount] = nextCharIdx;
					lineEnds[lineCount] = 0;
				}
				else
				{
					// Rewinds to two past the recorded end, skipping the space, so characters
					// already measured after it are measured again on the new line.
					nextCharIdx = lineStarts[++lineCount] = lineEnds[lineCount - 1] + 2;
					lineEnds[lineCount] = 0;
				}
                xb = 0;
            }
            else {++nextCharIdx; xb += xa;}
			
		}
        if (nextCharIdx > lineStarts[lineCount]) {lineEnds[lineCount++] = nextCharIdx - 1;}
        
		if (startLine < 0) {startLine += lineCount;}
		if (((lineCount - startLine) * lineHeight) > maxHeight)
		{
			if (drawOnlyIfFits) {return 0;}
			// Keeps only the lines that fit: maxHeight 50 with lineHeight 20 leaves 2 lines after
			// startLine. xb = -1 marks the truncation so the height is returned negated.
			lineCount = ((maxHeight / lineHeight) + startLine);
			xb = -1;
		}

		for (int i = startLine; i < lineCount; ++i)
		{
			int color = graphics.getColor();
			graphics.setColor(0x000000);
			graphics.drawString(text.substring(lineStarts[i], lineEnds[i] + 1), (left + 1), (1 + top + (lineHeight * (i - startLine))), anchor);
			graphics.setColor(color);
			graphics.drawString(text.substring(lineStarts[i], lineEnds[i] + 1), left, (top + (lineHeight * (i - startLine))), anchor);
		}

		xa = (lineCount - startLine) * lineHeight;
		if (xb == -1) {return -xa;}
		return xa;
	}
    
    
    public void loadText()
	{
		// Reads the file as 16-bit little-endian characters. Each CR LF pair ends one entry of
		// textLines, and the text after the last pair becomes the final entry: A, CR, LF, B gives
		// the entries A and B.
		byte[] textBytes = readResource(langPath + "/text.txt");
		int charTotal = textBytes.length / 2;
		char textChars[] = new char[charTotal + 2];
		// This local array shadows the field of the same name and marks where each entry starts in
		// textChars.
		int lineStarts[] = new int[charTotal + 2];
        
		boolean workDone = false;
		boolean isEOF = false;
		int charIdx = 0, lineCount = 0;
		int charCode;
        
		lineStarts[lineCount++] = 0;
		// Little-endian 16-bit characters, skipping the first two bytes
		for (int i = 2; i < charTotal * 2; i+=2)
		{
			charCode = (0xFF & textBytes[i]) + ((0xFF & textBytes[i + 1]) << 8);
            
            textChars[charIdx++] = (char)charCode;
			
			// Escapes are rewritten in place as soon as their second character arrives: a
			// backslash followed by n becomes one newline, and a doubled backslash becomes one
			// backslash.
			if (charIdx > 1)
            {
                if (textChars[charIdx - 2] == '\\')
                {
                    if (textChars[charIdx - 1] == 'n') // "\n" escape
                    {
                        textChars[charIdx - 2] = '\n'; // Insert new line
                        --charIdx;
                    }
                    else if (textChars[charIdx - 1] == '\\') {--charIdx;} // "\\" escape
                }
                else if ((textChars[charIdx - 2] == '\r') && (textChars[charIdx - 1] == '\n')) // \r\n ends a text line
                {
                    charIdx -= 2;
                    lineStarts[lineCount++] = charIdx;
                }
            }
		}
		// Closing index, so every entry's range runs from lineStarts[i] to lineStarts[i + 1].
		lineStarts[lineCount] = charIdx;
		
        textLines = new String[lineCount]; // Cache whole text
        for (int i = 0; i < lineCount; ++i)
		{
			textLines[i] = "";
			for (int k = lineStarts[i]; k < lineStarts[i + 1]; ++k)
			{
                textLines[i] += textChars[k];
			}
		}
		
		System.out.println("Text: " + lineCount);
	}
    
    
    
    /**
     * Packs each int as four big-endian bytes, then every byte of bytesA, bytesB and bytesC in
     * that order, into a single record. Errors are printed rather than thrown, and the store is
     * closed in finally.
     */
    public void saveState(int[] ints, byte[] bytesA, byte[] bytesB, byte[] bytesC)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
            
			int recordsCount = recordStore.getNumRecords();
            
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                
                for (int i = 0; i < ints.length; i++) {dataStream.writeInt(ints[i]);}
                for (int i = 0; i < bytesA.length; i++) {dataStream.writeByte(bytesA[i]);}
                for (int i = 0; i < bytesB.length; i++) {dataStream.writeByte(bytesB[i]);}
                for (int i = 0; i < bytesC.length; i++) {dataStream.writeByte(bytesC[i]);}
                
                byte[] outBuffer = byteStream.toByteArray();
                
				// An empty store gets the record added; otherwise record id 1 is overwritten, the
				// id the record store gives the first record added.
				if (recordsCount == 0) // Create new data record
                {
                    recordStore.addRecord(outBuffer, 0, outBuffer.length);
                }
                else recordStore.setRecord(1, outBuffer, 0, outBuffer.length); // Update existing
            }
            catch (IOException ioexception) {System.out.println("IOException: " + ioexception);}
            
            finally {recordStore.closeRecordStore();}
        }
        catch (RecordStoreFullException rsfe) {System.out.println(rsfe);}
        catch (RecordStoreNotFoundException rsne) {System.out.println(rsne);}
        catch (RecordStoreException rse) {System.out.println(rse);}
    }
    
    
    
    /**
     * Reads the record in the order saveState wrote it and fills the arrays in place.
     */
    public void loadState(int[] ints, byte[] bytesA, byte[] bytesB, byte[] bytesC)
    {
        try {
            // Opened without create, so if nothing was ever saved, the not-found exception is
            // printed and the arrays keep their contents.
            recordStore = RecordStore.openRecordStore(SAVE_STORE_NAME, false);
            
            try { // Read saved data
                
                byte[] packedData = recordStore.getRecord(1);
				
                DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(packedData));
                
                // A record shorter than the arrays ends in an EOFException, which is printed, and
                // the values read before it are already overwritten.
                for (int i = 0; i < ints.length; i++) {ints[i] = dataStream.readInt();}
                for (int i = 0; i < bytesA.length; i++) {bytesA[i] = dataStream.readByte();}
                for (int i = 0; i < bytesB.length; i++) {bytesB[i] = dataStream.readByte();}
                for (int i = 0; i < bytesC.length; i++) {bytesC[i] = dataStream.readByte();}
            }
            catch (IOException e)
            {
                System.out.println(e);
            }
            finally {recordStore.closeRecordStore();}
        }
        catch (RecordStoreNotFoundException e)
        {
            System.out.println(e);
        }
        catch (RecordStoreException e)
        {
            System.out.println(e);
        }
    }
	
    
    public abstract void run();
}
