import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM (one MIDlet a JVM), with
 * the game's classes from the system class loader so the tests read the game's own static fields,
 * and presses its keys as a player does.
 */
abstract class Emu
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, GAME_B = '3';

	abstract boolean ok();

	/**
	 * Waits up to ms milliseconds for ok().
	 */
	boolean within(int ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5))
			if (ok())
				return true;
		return ok();
	}

	/**
	 * Starts the MIDlet, waits for the top menu over the demo, then sets the phone's pace to 20 ms
	 * a frame so that a key held 60 ms is one click.
	 */
	static void start() throws Exception
	{
		System.setProperty("micro3d.frame", "0");
		Thread t = new Thread() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "--device", "tennis/device.xml", "--propertiesjad", "target/Tennis.jad", "Tennis"});
			}
		};
		t.setDaemon(true);
		t.start();
		if (!menu(0, 20000))
			throw new IllegalStateException("the top menu did not come up");
		System.setProperty("micro3d.frame", "20");
	}

	/**
	 * Waits for menu n to stand still on the screen.
	 */
	static boolean menu(final int n, int ms) throws Exception
	{
		return new Emu() {
			boolean ok() { return C3D.Seq == 3 && Game.NowMenu == n && Game.NextMenu == n && Game.MenuMoveNow == 0; }
		}.within(ms);
	}

	static void keys(int[] codes) throws Exception
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int i = 0; i < codes.length; i++) {
			d.keyPressed(codes[i]);
			Thread.sleep(60);
			d.keyReleased(codes[i]);
			Thread.sleep(80);
		}
	}

	static void hold(int code, int ms) throws Exception
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(code);
		Thread.sleep(ms);
		d.keyReleased(code);
		Thread.sleep(60);
	}

	static void key(int code) throws Exception
	{
		keys(new int[] {code});
	}

	/**
	 * Stops the game's frames (as an incoming call does) so a test can set state or step frames
	 * itself.
	 */
	static void freeze() throws Exception
	{
		C3D.InComingCall = true;
		Thread.sleep(100);
	}

	static void thaw()
	{
		C3D.InComingCall = false;
	}
}
