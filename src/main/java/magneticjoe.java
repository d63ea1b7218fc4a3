/*
 * Starts the game as a MIDlet: the constructor creates the MainCanvas, shows it and runs it on its
 * own thread. Pausing calls the canvas's hideNotify, and destroying clears the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class magneticjoe extends MIDlet {
	protected void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}
	
	public magneticjoe() {
		instance = this;
		display = Display.getDisplay(this);
		game = new MainCanvas();
		Thread thread = new Thread(game);
		display.setCurrent(game);

		thread.start();
	}
	
	protected void pauseApp() {
		game.hideNotify();
	}
	
	public static void main(String args[]) {
	}
	
	protected void startApp() {
	}

	MainCanvas game;
	Display display;
	static magneticjoe instance;
}
