/*
 * The constructor starts the host before the parent runner ever sees a test class, so every test
 * class with this runner runs against a game that is already up and shown.
 */
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game in MicroEmulator's headless host and runs the test class in the MIDlet's class
 * loader, so that its tests reach the game's classes as the host loaded them.
 */
public class MIDletRunner extends BlockJUnit4ClassRunner
{
	public MIDletRunner(Class<?> testClass) throws Exception
	{
		super(startGame(testClass.getName()));
	}
	
	
	static Class<?> startGame(String testClassName) throws Exception
	{
		// Record stores are kept in memory, so the tests' saves and deletes never persist past the
		// run.
		Headless.main(new String[] {"--rms", "memory", "magneticjoe"});
		MIDletClassLoader loader = (MIDletClassLoader)MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// The loader has to know the test class before loading it, so that the class and the game
		// classes it uses are defined by the same loader.
		loader.addClassURL(testClassName);
		// JUnit's annotation and the host's classes must stay the ones the runner and host use.
		for (Class<?> shared : new Class<?>[] {Test.class, MIDletBridge.class, MIDletAccess.class, DisplayAccess.class})
		{
			loader.disableClassPreporcessing(shared);
		}
		// The runner builds its tests from this class, not from the one the application loader
		// gave.
		return loader.loadClass(testClassName);
	}
}
