/*
 * Takes the second choice of menu 14 from the top menu and checks that the SAVE record's first
 * byte still reads 0. It then picks the entry below and checks that the MIDlet ends and that the
 * byte now reads 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the top menu saves what changed and ends the MIDlet.
 */
public class ExitTest
{
	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception
	{
		Emu.start();
		Emu.keys(new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE});
		assertTrue(Emu.menu(14, 3000));
		Emu.keys(new int[] {Emu.DOWN, Emu.FIRE});
		assertTrue(Emu.menu(0, 3000));
		assertEquals("the language is not saved yet", 0, C3D.ReadRS("SAVE")[0]);
		Emu.keys(new int[] {Emu.DOWN, Emu.FIRE});
		assertTrue("the MIDlet ends", new Emu() {
			boolean ok() { return MIDletBridge.getCurrentMIDlet() != C3D.Parent; }
		}.within(3000));
		assertEquals("Exit saved it", 1, C3D.ReadRS("SAVE")[0]);
	}
}
