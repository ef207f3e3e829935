/*
 * Plays matches from the top menu with Emu's key taps while the game's frames run on their own.
 * finishMatch freezes the frames to set the score one rally from the end, so a test reaches the
 * result screens in a few presses. Before each test, top() backs out of whatever match or menu the
 * last test left and reseeds the game's random numbers.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match and the three ways into it: tournament, free match and rally challenge, played with
 * the keys.
 */
public class MatchTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start();
	}

	@Before
	public void top() throws Exception
	{
		C3D.Rnd.setSeed(7);
		// Seq other than 3 means a match is still on: SOFT1 asks to quit, and LEFT then FIRE
		// confirm, as matchServesPlaysAndQuits checks.
		if (C3D.Seq != 3)
			Emu.keys(new int[] {Emu.SOFT1, Emu.LEFT, Emu.FIRE});
		// Up to three SOFT1 taps back out of nested menus.
		for (int i = 0; i < 3 && !Emu.menu(0, 1000); i++)
			Emu.key(Emu.SOFT1);
		assertTrue(Emu.menu(0, 1000));
	}

	static void waitSeq(final int seq, final int gameSeq) throws Exception
	{
		assertTrue("Seq " + seq + " GameSeq " + gameSeq, new Emu() {
			boolean ok() { return C3D.Seq == seq && Game.GameSeq == gameSeq; }
		}.within(5000));
	}

	/**
	 * Plays the current point out for the given side, then presses FIRE through the calls,
	 * replay and scoreboard until the match has left Seq 9.
	 */
	static void finishMatch(int winner) throws Exception
	{
		// The frames stay frozen so that none of them runs while these fields are only half set.
		Emu.freeze();
		// Score 3-0 in the second game with one game won, and the ball has bounced twice after the
		// winner's shot (Owner -1 is player 0's, 1 is player 1's). The next frame gives the winner
		// the point, the game and the match.
		Game.Score[winner] = 3;
		Game.Score[1 - winner] = 0;
		Game.GameScore[winner] = 1;
		Game.GameScore[1 - winner] = 0;
		Game.GameS = 1;
		Game.GameSeq = 4;
		Game.BA_Attach = -1;
		Game.BA_Owner = (winner == 0) ? -1 : 1;
		Game.BA_Bound = 2;
		Game.BA_OutShotFlag = false;
		Emu.thaw();
		// FIRE skips the calls, the replay and the scoreboard, and ten taps bound the loop.
		for (int i = 0; i < 10 && C3D.Seq == 9; i++)
			Emu.key(Emu.FIRE);
		assertEquals(3, C3D.Seq);
	}

	@Test
	public void matchServesPlaysAndQuits() throws Exception
	{
		Emu.keys(new int[] {Emu.FIRE});
		assertTrue(Emu.menu(1, 3000));
		Emu.key(Emu.FIRE);
		waitSeq(8, 1);
		// The opponent is number SaveData[3] * 5.
		assertEquals(Game.Com_Name[C3D.SaveData[3] * 5][0], Game.Players[1].Name);
		Emu.key(Emu.FIRE);
		waitSeq(9, 2);
		// The FIRE before may already have started the toss, and a FIRE during the toss would hit
		// the serve, so FIRE is pressed only while the ball is still in hand.
		if (Game.Players[0].TossCnt < 0)
			Emu.key(Emu.FIRE);
		assertTrue("FIRE tosses", new Emu() {
			boolean ok() { return Game.Players[0].TossCnt >= 4; }
		}.within(2000));
		assertEquals(0, Game.BA_Attach);
		// FIRE during the toss hits the serve: the ball is free, owned by player 0's Owner -1, and
		// is the rally's first shot.
		Emu.key(Emu.FIRE);
		assertEquals("FIRE serves", 4, Game.GameSeq);
		assertEquals(-1, Game.BA_Attach);
		assertEquals(-1, Game.BA_Owner);
		assertEquals(1, Game.BA_ShotC);

		int view = Game.GameView;
		Emu.key(Emu.GAME_B);
		assertEquals((view + 1) % 3, Game.GameView);
		Emu.key(Emu.SOFT2);
		assertFalse(Game.FullScreenMode);
		// SOFT1 asks to quit, and LEFT then FIRE return to menu 1 with the demo's play mode 3
		// behind it.
		Emu.key(Emu.SOFT1);
		assertEquals("Quit asks", 12, Game.GameSeq);
		Emu.keys(new int[] {Emu.LEFT, Emu.FIRE});
		assertTrue(Emu.menu(1, 3000));
		assertEquals(3, Game.GamePlayMode);
		Emu.key(Emu.SOFT2);
	}

	@Test
	public void tournamentWinAndLoss() throws Exception
	{
		Emu.freeze();
		C3D.SaveData[3] = 3;
		C3D.SaveData[4] = 3;
		Emu.thaw();
		Emu.key(Emu.FIRE);
		assertTrue(Emu.menu(1, 3000));
		Emu.key(Emu.FIRE);
		waitSeq(8, 1);
		// 15 is 3 * 5, and meeting the opponent writes its unlock byte at 21 + 15 to the record.
		assertEquals(15, Game.VsPersonNo);
		assertEquals("a met opponent is unlocked and saved", 1, C3D.ReadRS("SAVE")[21 + 15]);
		Emu.key(Emu.FIRE);
		waitSeq(9, 2);
		// Four wins are counted already, so this one is the fifth.
		Game.TournamentMatch = 4;
		int points = C3D.SaveData[6];
		finishMatch(0);
		assertTrue("the fifth win congratulates", Emu.menu(12, 5000));
		// The fifth win adds 5 points, raises SaveData[3] to 4 and writes all of SaveData.
		assertEquals(points + 5, C3D.SaveData[6]);
		assertEquals(4, C3D.SaveData[3]);
		assertTrue(Arrays.equals(C3D.SaveData, C3D.ReadRS("SAVE")));

		Emu.key(Emu.FIRE);
		assertTrue(Emu.menu(0, 3000));
		assertTrue("the demo rally goes on", new Emu() {
			boolean ok() { return Game.GameSeq == 4 || Game.GameSeq == 2; }
		}.within(3000));
		assertNotNull(SndMgr.Phr[0]);

		Emu.key(Emu.FIRE);
		assertTrue(Emu.menu(1, 3000));
		Emu.key(Emu.FIRE);
		waitSeq(8, 1);
		// The next opponent is 20, which is 4 * 5.
		assertEquals(20, Game.VsPersonNo);
		Emu.key(Emu.FIRE);
		waitSeq(9, 2);
		finishMatch(1);
		assertTrue("a loss leads to menu 11", Emu.menu(11, 5000));
	}

	@Test
	public void freeMatchAgainstAnUnlockedOpponent() throws Exception
	{
		Emu.keys(new int[] {Emu.FIRE});
		assertTrue(Emu.menu(1, 3000));
		Emu.keys(new int[] {Emu.DOWN, Emu.DOWN, Emu.FIRE});
		assertTrue(Emu.menu(5, 3000));
		// Opponent 16's unlock byte is 0, so FIRE leaves the sub mode at 0.
		Emu.keys(new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.FIRE});
		assertEquals(0, C3D.SaveData[21 + 16]);
		assertEquals("a locked opponent cannot be chosen", 0, Game.gGame.MenuSubMode);
		// UP moves to an unlocked opponent, number 13 as asserted below, which FIRE accepts.
		Emu.keys(new int[] {Emu.UP, Emu.FIRE});
		assertEquals(1, Game.gGame.MenuSubMode);
		Emu.keys(new int[] {Emu.LEFT, Emu.FIRE});
		waitSeq(8, 1);
		assertEquals(1, Game.GamePlayMode);
		assertEquals(13, Game.VsPersonNo);
		assertEquals(Game.Com_Name[13][0], Game.Players[1].Name);
		Emu.key(Emu.FIRE);
		waitSeq(9, 2);
		finishMatch(0);
		assertTrue(Emu.menu(5, 5000));
	}

	@Test
	public void rallyChallengeCountsReturns() throws Exception
	{
		Emu.keys(new int[] {Emu.FIRE});
		assertTrue(Emu.menu(1, 3000));
		// The fourth entry of menu 1 starts play mode 2 against an opponent already unlocked.
		Emu.keys(new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE});
		waitSeq(8, 1);
		assertEquals(2, Game.GamePlayMode);
		assertEquals(1, C3D.SaveData[21 + Game.VsPersonNo]);
		Emu.key(Emu.FIRE);
		assertTrue("the opponent serves", new Emu() {
			boolean ok() { return C3D.Seq == 9 && Game.GameSeq == 4 && Game.BA_Owner == 1; }
		}.within(5000));
		Emu.freeze();
		// The human meets the ball where it comes down and swings.
		for (int i = 0; i < 100 && Game.BA_Owner == 1; i++) {
			Game.gGame.paint_game_calc();
			if (Game.Ball.Pos.z > 0 && Game.Ball.Pos.y < 600)
				Game.Players[0].SetGeo(Game.Ball.Pos.x, 0, Game.Ball.Pos.z, 0);
			Game.Players[0].Calc_Cnt(0, C3D.KP_ENTER, -1);
		}
		assertEquals(1, Game.NumTrainShot);
		// Two bounces after player 1's shot give the opponent the point.
		Game.BA_Owner = 1;
		Game.BA_Bound = 2;
		Game.BA_OutShotFlag = false;
		Game.gGame.paint_game_calc();
		assertEquals("the opponent's point clears the count", 0, Game.NumTrainShot);
		assertEquals("and serves again", 2, Game.GameSeq);
		assertEquals(1, Game.Server);
		Emu.thaw();
		Emu.keys(new int[] {Emu.SOFT1, Emu.LEFT, Emu.FIRE});
	}
}
