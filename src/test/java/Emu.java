import java.lang.reflect.Field;

import javax.microedition.lcdui.game.GameCanvas;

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
	/**
	 * Negative codes are the device's arrow, fire and soft keys; GAME_B is the '3' key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, GAME_B = '3';

	abstract boolean ok() throws Exception;

	/**
	 * Waits up to ms milliseconds for ok().
	 */
	boolean within(int ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5))
			if (ok())
				return true;
		// One last look after the deadline, so that a zero wait still checks once.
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
		// This is set only after the menu is up, so loading runs at the launch pace of 0.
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
				// The system class loader makes the MIDlet's C3D and Game the same classes that
				// the tests read.
				Headless.main(new String[] {"--usesystemclassloader", "--device", "tennis/device.xml", "--propertiesjad", "target/Tennis.jad", "Tennis"});
			}
		};
		// A daemon thread lets the JVM end when the tests end.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Waits for menu n to stand still on the screen.
	 */
	static boolean menu(final int n, int ms) throws Exception
	{
		return new Emu() {
			// The menu stands still only when the current and next menu are both n and no slide is
			// under way.
			boolean ok() { return C3D.Seq == 3 && Game.NowMenu == n && Game.NextMenu == n && Game.MenuMoveNow == 0; }
		}.within(ms);
	}

	/**
	 * Waits for ok() while the MIDlet runs; more than 3 seconds is a fault.
	 */
	void await() throws Exception
	{
		if (!new Emu() {
			// An ended MIDlet also ends the wait, so callers do not hang after an exit.
			boolean ok() throws Exception { return Emu.this.ok() || MIDletBridge.getCurrentMIDlet() != C3D.Parent; }
		}.within(3000))
			throw new IllegalStateException("the game stands still");
	}

	/**
	 * Taps each key: pressed and released at once, holding the canvas's lock that getKeyStates
	 * takes, so that the game reads the latched press in exactly one poll: one click, and never the
	 * game's own key repeat, whatever the machine's load. Then waits until the event thread has
	 * handed the key to the canvas (soft keys reach the game that way) and for the polls after
	 * which the game has acted on the key and seen it released.
	 */
	static void keys(int[] codes) throws Exception
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int i = 0; i < codes.length; i++) {
			synchronized (C3D.Parent.GameCanvas) {
				d.keyPressed(codes[i]);
				d.keyReleased(codes[i]);
			}
			events();
			polls(3);
		}
	}

	/**
	 * Waits until the event thread has handled what was queued before.
	 */
	static void events() throws Exception
	{
		final boolean[] done = {false};
		Tennis.gDisplay.callSerially(new Runnable() {
			public void run() { done[0] = true; }
		});
		new Emu() {
			boolean ok() { return done[0]; }
		}.await();
	}

	/**
	 * Waits for n passes of the game's key thread, each of which reads the keys once and then
	 * runs a frame: each time marks the canvas's latched key state with bit 0, which no game key
	 * uses, and waits until the game's getKeyStates has taken it.
	 */
	static void polls(int n) throws Exception
	{
		final Game canvas = C3D.Parent.GameCanvas;
		final Field latched = GameCanvas.class.getDeclaredField("latchedKeyState");
		latched.setAccessible(true);
		for (int i = 0; i < n; i++) {
			synchronized (canvas) {
				// Set under the canvas's lock, as GameCanvas does with its own key state.
				latched.setInt(canvas, latched.getInt(canvas) | 1);
			}
			new Emu() {
				boolean ok() throws Exception { return (latched.getInt(canvas) & 1) == 0; }
			}.await();
		}
	}

	/**
	 * Holds a key for ms milliseconds: every poll in that time sees it, and at least one does.
	 */
	static void hold(int code, int ms) throws Exception
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		synchronized (C3D.Parent.GameCanvas) {
			d.keyPressed(code);
		}
		Thread.sleep(ms);
		d.keyReleased(code);
		polls(3);
	}

	static void key(int code) throws Exception
	{
		keys(new int[] {code});
	}

	/**
	 * Stops the game's frames (as an incoming call does) so a test can set state or step frames
	 * itself. The key thread reads the keys before it looks at InComingCall, so once it has read
	 * them no frame is under way.
	 */
	static void freeze() throws Exception
	{
		C3D.InComingCall = true;
		polls(1);
	}

	static void thaw()
	{
		C3D.InComingCall = false;
	}
}
