/*
 * Launches at 66 ms a frame and waits for Seq 2 with SeqWait set. It then taps the first soft key
 * and expects the MIDlet to end, with ForceExit set and Seq still 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The Cancel soft key on the loading screen ends the MIDlet.
 */
public class LoadingCancelTest
{
	@Test
	public void cancelWhileLoadingExits() throws Exception
	{
		Emu.launch("66");
		assertTrue(new Emu() {
			boolean ok() { return C3D.Seq == 2 && C3D.SeqWait; }
		}.within(10000));
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		Emu.key(Emu.SOFT1);
		assertTrue("the MIDlet ends", new Emu() {
			boolean ok() { return MIDletBridge.getCurrentMIDlet() != midlet; }
		}.within(5000));
		assertTrue(C3D.ForceExit);
		assertEquals(2, C3D.Seq);
	}
}
