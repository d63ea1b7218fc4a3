/*
 * Checks that the right soft key ends the game: a press and release go through the headless host,
 * and after a second for the game thread to act, the host no longer reports that MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

@RunWith(MIDletRunner.class)
public class ExitTest
{
	@Test
	public void rightSoftKeyDestroysTheMIDlet() throws Exception
	{
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		DisplayAccess host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		host.keyPressed(GameView.KEY_CODE_SOFT_2);
		host.keyReleased(GameView.KEY_CODE_SOFT_2);
		Thread.sleep(1000);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
