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
	 * a frame so that the frame counts go by as on the phone.
	 */
	static void start() throws Exception
	{
		launch("0");
		if (!menu(0, 20000))
			throw new IllegalStateException("the top menu did not come up");
		System.setProperty("micro3d.frame", "20");
	}

	/**
	 * Starts the MIDlet with the phone's pace at frame milliseconds.
	 */
	static void launch(String frame)
	{
		System.setProperty("micro3d.frame", frame);
		Thread t = new Thread() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "--device", "tennis/device.xml", "--propertiesjad", "target/Tennis.jad", "Tennis"});
			}
		};
		t.setDaemon(true);
		t.start();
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

	/**
	 * Presses each key until the game has read it, then lets it go and waits until the game has
	 * read it released (the frame under way, one that may still see the key, one more), so that
	 * each press is one click whatever the machine's load.
	 */
	static void keys(int[] codes) throws Exception
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int i = 0; i < codes.length; i++) {
			final int bit = (codes[i] == FIRE) ? 0x10000 : (codes[i] == UP) ? 0x1004 : (codes[i] == DOWN) ? 0x8100
				: (codes[i] == LEFT) ? 0x2010 : (codes[i] == RIGHT) ? 0x4040 : (codes[i] == GAME_B) ? 0x200 : 0;
			d.keyPressed(codes[i]);
			if (bit == 0 || !new Emu() {
				boolean ok() { return (C3D.NowSw & bit) == bit; }
			}.within(3000))
				Thread.sleep(60);
			d.keyReleased(codes[i]);
			frames(3);
		}
	}

	static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++) {
			final int c = C3D.Counter;
			new Emu() {
				boolean ok() { return C3D.Counter != c; }
			}.within(3000);
		}
	}

	static void hold(int code, int ms) throws Exception
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(code);
		Thread.sleep(ms);
		d.keyReleased(code);
		frames(3);
	}

	static void key(int code) throws Exception
	{
		keys(new int[] {code});
	}

	/**
	 * Stops the game's frames (as an incoming call does) so a test can set state or step frames
	 * itself. The key thread resets KeyRepeatCounter each round before it paints, so once it has
	 * done so no frame is under way.
	 */
	static void freeze() throws Exception
	{
		C3D.InComingCall = true;
		C3D.KeyRepeatCounter = -1;
		new Emu() {
			boolean ok() { return C3D.KeyRepeatCounter != -1; }
		}.within(5000);
	}

	static void thaw()
	{
		C3D.InComingCall = false;
	}
}
