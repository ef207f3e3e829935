/*
 * Boots the game in the emulator once, then checks start-up state, both language files, the saved
 * record, pause and resume, and the full-screen soft keys. All tests read and change the same
 * static game state (C3D, Game, SndMgr, Tennis) through that one running instance. Keys and events
 * go through Emu helpers.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start-up, the language files, saved data, pause and resume, and the soft keys in full screen.
 */
public class StartTest
{
	/**
	 * Runs once for the class, so every test below works on the same started game.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start();
	}

	@Test
	public void startReachesTheTopMenuOverTheDemo() throws Exception
	{
		assertEquals("Now loading", C3D.PrStr[58]);
		assertEquals(30, Game.Com_Param.length);
		assertEquals(3, Game.GamePlayMode);
		assertNotNull("BGM loaded", SndMgr.Phr[0]);
		assertNotNull("effects loaded, with no AMR player", SndMgr.Phr[3]);
		assertNull(SndMgr.Phr[3].itsPlayer);
		// The anonymous Emu supplies the condition: GameSeq must be 4 and BA_ShotC at least 2
		// within the 20000 limit.
		assertTrue("the demo serves and plays", new Emu() {
			boolean ok() { return Game.GameSeq == 4 && Game.BA_ShotC >= 2; }
		}.within(20000));
		assertTrue(Game.FullScreenMode);
	}

	@Test
	public void languageFilesFillEveryTextTheCodeReads() throws Exception
	{
		int used[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 13, 14, 19, 20, 23, 25, 26, 27, 34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 50, 58};
		// Runs French (1) first, then 0, so the texts left loaded afterwards are those of language
		// 0, which the final check expects.
		for (int lang = 1; lang >= 0; lang--) {
			// Cleared first so the length check below proves LanguageChange rebuilt the table.
			Game.Com_Param = null;
			C3D.Parent.LanguageChange(lang);
			assertEquals(lang == 1, Tennis.IsFrench);
			for (int i = 0; i < used.length; i++)
				assertTrue("PrStr " + used[i], C3D.PrStr[used[i]].length() > 0);
			for (int i = 1; i <= 103; i++)
				if (i != 42 && i != 43 && (i < 95 || i > 98))
					assertNotNull("MenuStr " + i, C3D.MenuStr[i]);
			for (int i = 0; i < 30; i++)
				assertTrue(Game.Com_Name[i][0].length() > 0 && Game.Com_Name[i][1].length() > 0);
			assertTrue(Game.HowTo.length > 0 && Game.HowToLines[Game.HowTo.length - 1] > 0);
			assertEquals(30, Game.Com_Param.length);
		}
		assertEquals("Yes", C3D.PrStr[2]);
	}

	@Test
	public void savedDataIsWrittenAndReadBack() throws Exception
	{
		assertTrue("first start writes the record", Arrays.equals(C3D.SaveData, C3D.ReadRS("SAVE")));
		// Spoils one byte in memory; Load must restore it from the stored record.
		byte saved = C3D.SaveData[6];
		C3D.SaveData[6] = 99;
		assertTrue(Game.gGame.Load());
		assertEquals(saved, C3D.SaveData[6]);
	}

	@Test
	public void pauseStopsSoundsAndResumeRestartsTheMusic() throws Exception
	{
		MIDletBridge.getMIDletAccess().pauseApp();
		for (int i = 0; i < 5; i++)
			if (SndMgr.Phr[i] != null && SndMgr.Phr[i].itsPlayer != null)
				assertTrue(SndMgr.Phr[i].itsPlayer.getState() != Player.STARTED);
		assertTrue(Tennis.ReturnPause);
		Phrase bgm = SndMgr.Phr[0];
		MIDletBridge.getMIDletAccess().startApp();
		assertFalse(Tennis.ReturnPause);
		// After resume, slot 0 must hold a new Phrase object, not the one from before the pause.
		assertNotSame("the BGM is loaded again and played", bgm, SndMgr.Phr[0]);
		Emu.events();
		assertFalse("the game goes on", C3D.InComingCall);
	}

	@Test
	public void softKeysWorkInFullScreen() throws Exception
	{
		Emu.key(Emu.FIRE);
		assertTrue(Emu.menu(1, 3000));
		Emu.key(Emu.SOFT1);
		assertTrue("Back leaves the submenu", Emu.menu(0, 3000));
		// The second soft key toggles full screen: it turns it off here and back on below.
		Emu.key(Emu.SOFT2);
		assertFalse("Screen leaves full screen", Game.FullScreenMode);
		Emu.key(Emu.SOFT2);
		assertTrue(Game.FullScreenMode);
	}
}
