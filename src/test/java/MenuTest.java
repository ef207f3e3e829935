/*
 * Walks the menus with Emu's key taps and checks SaveData, the SAVE record and the game's cursor
 * fields after each step. Before each test, top() backs out to menu 0 and moves its cursor to the
 * first entry, so that each key list below starts from the same place.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus: skill points, how to play, options and language, with the keys.
 */
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start();
	}

	@Before
	public void top() throws Exception
	{
		for (int i = 0; i < 3 && !Emu.menu(0, 1000); i++)
			Emu.key(Emu.SOFT1);
		assertTrue(Emu.menu(0, 1000));
		// The cursor may still be lower from the last test.
		while (Game.gGame.CurY[0] != 0)
			Emu.key(Emu.UP);
	}

	static void go(int[] keys, int menu) throws Exception
	{
		Emu.keys(keys);
		assertTrue("menu " + menu, Emu.menu(menu, 3000));
	}

	@Test
	public void skillPointsMoveAndSaveOnlyOnYes() throws Exception
	{
		go(new int[] {Emu.FIRE}, 1);
		go(new int[] {Emu.DOWN, Emu.FIRE}, 2);
		// Two RIGHTs and one LEFT leave one point on skill 0, so the free points fall from 10 to
		// 9.
		Emu.keys(new int[] {Emu.RIGHT, Emu.RIGHT, Emu.LEFT});
		assertEquals(1, Game.NextSkill[0]);
		assertEquals(9, Game.gGame.GetPoint);
		// Two more points go to skill 1, leaving 7, and FIRE asks for confirmation with sub mode
		// 1.
		Emu.keys(new int[] {Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.FIRE});
		assertEquals(1, Game.gGame.MenuSubMode);
		// The confirmation's cursor starts on No, so nothing is saved.
		Emu.key(Emu.FIRE);
		assertEquals("No keeps the saved skills", 0, C3D.SaveData[9]);
		// FIRE asks again and LEFT moves to Yes, which writes the skills and the 7 points left.
		Emu.keys(new int[] {Emu.FIRE, Emu.LEFT, Emu.FIRE});
		assertEquals(1, C3D.SaveData[8]);
		assertEquals(2, C3D.SaveData[9]);
		assertEquals(7, C3D.SaveData[6]);
		assertTrue(Arrays.equals(C3D.SaveData, C3D.ReadRS("SAVE")));
		// LEFT cannot take skill 1 below the 2 already saved.
		Emu.keys(new int[] {Emu.LEFT});
		assertEquals("saved points stay", 2, Game.NextSkill[1]);
	}

	@Test
	public void howToPlayPagesTurnAndScroll() throws Exception
	{
		go(new int[] {Emu.DOWN, Emu.FIRE}, 3);
		// Scrolling starts at -7, so a value above it shows that the page moved.
		Emu.hold(Emu.DOWN, 300);
		assertTrue("scrolls down", Game.gGame.CurScrY[3] > -7);
		// Turning the page resets its scroll to -7.
		Emu.key(Emu.RIGHT);
		assertEquals(1, Game.gGame.CurX[3]);
		assertEquals(-7, Game.gGame.CurScrY[3]);
		// LEFT on the first page leaves for menu 0.
		go(new int[] {Emu.LEFT, Emu.LEFT}, 0);
		go(new int[] {Emu.FIRE}, 3);
		for (int i = 1; i < Game.HowTo.length; i++)
			Emu.key(Emu.RIGHT);
		assertEquals(Game.HowTo.length - 1, Game.gGame.CurX[3]);
		// RIGHT on the last page leaves as well.
		go(new int[] {Emu.RIGHT}, 0);
	}

	@Test
	public void optionsSaveVolumeVibrationAndReset() throws Exception
	{
		go(new int[] {Emu.DOWN, Emu.DOWN, Emu.FIRE}, 4);
		go(new int[] {Emu.FIRE}, 6);
		// The setting chosen here is stored as 3 in SaveData[1] and sets the sound volume to 100.
		go(new int[] {Emu.UP, Emu.UP, Emu.FIRE}, 4);
		assertEquals(3, C3D.SaveData[1]);
		assertEquals(100, SndMgr.itsVolume);
		go(new int[] {Emu.DOWN, Emu.FIRE}, 7);
		go(new int[] {Emu.UP, Emu.FIRE}, 4);
		assertEquals("vibration on", 1, C3D.SaveData[2]);
		assertEquals(1, C3D.ReadRS("SAVE")[2]);

		// Set straight in SaveData so that the reset has something to undo.
		C3D.SaveData[3] = 2;
		go(new int[] {Emu.DOWN, Emu.FIRE}, 8);
		go(new int[] {Emu.FIRE}, 4);
		assertEquals("No keeps the level", 2, C3D.SaveData[3]);
		go(new int[] {Emu.FIRE}, 8);
		go(new int[] {Emu.UP, Emu.FIRE}, 10);
		assertEquals(0, C3D.SaveData[3]);
		go(new int[] {Emu.FIRE}, 0);

		go(new int[] {Emu.FIRE}, 4);
		// Reset all puts SaveData[1] and SaveData[2] back and writes the record.
		go(new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE}, 9);
		go(new int[] {Emu.UP, Emu.FIRE}, 10);
		assertEquals("reset all", 1, C3D.SaveData[1]);
		assertEquals(0, C3D.SaveData[2]);
		assertEquals(1, C3D.ReadRS("SAVE")[1]);
	}

	static String backLabel() throws Exception
	{
		// Reads the private static KeyCom by reflection and takes the label of its first Command.
		Field f = C3D.class.getDeclaredField("KeyCom");
		f.setAccessible(true);
		return ((Command[])f.get(null))[0].getLabel();
	}

	@Test
	public void languageSwitchesTextSpritesAndSoftKeys() throws Exception
	{
		// The old sprite is kept so the test can see that the language switch loads a new one.
		Image call = C3D.Spr[9];
		go(new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE}, 14);
		go(new int[] {Emu.DOWN, Emu.FIRE}, 0);
		assertEquals(1, C3D.SaveData[0]);
		assertTrue(C3D.NeedSave);
		assertTrue(Tennis.IsFrench);
		assertEquals("Oui", C3D.PrStr[2]);
		assertNotSame("French calls are loaded", call, C3D.Spr[9]);
		assertEquals("Retour", backLabel());
		go(new int[] {Emu.FIRE}, 14);
		go(new int[] {Emu.UP, Emu.FIRE}, 0);
		assertFalse(Tennis.IsFrench);
		assertEquals("Back", backLabel());
	}
}
