import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a match rests on: points in paint_game_calc case 4, games and the best of three in
 * case 5, the replay window and the second call. The game's frames are stopped and stepped here.
 */
public class RulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start();
		Emu.freeze();
	}

	@Before
	public void match()
	{
		Game.GamePlayMode = 1;
		Game.gGame.GameInit_Game();
	}

	/**
	 * Ends the rally: the ball bounces twice after a shot by the other side of side, or once
	 * after side's shot marked out by the hitter.
	 */
	static void point(int side, boolean out)
	{
		Game.GameSeq = 4;
		Game.BA_Attach = -1;
		Game.BA_ShotC = 3;
		// Side 0 not out means player 0's shot (owner -1) bounced twice; side 0 with out means
		// player 1's shot (owner 1) was marked out.
		Game.BA_Owner = (side == 0) == out ? 1 : -1;
		Game.BA_Bound = out ? 1 : 2;
		Game.BA_OutShotFlag = out;
		Game.gGame.paint_game_calc();
		assertEquals(side, Game.GetPointSide);
	}

	static void score(int a, int b)
	{
		Game.Score[0] = a;
		Game.Score[1] = b;
	}

	@Test
	public void pointsGoByTwoBouncesAndOuts()
	{
		point(0, false);
		assertEquals(5, Game.GameSeq);
		point(0, true);
		assertEquals("out call", 7, Game.CallNo1);
		assertEquals(2, Game.Score[0]);
		Game.GameSeq = 4;
		// Only the serve was hit, so a two-bounce point is an ace.
		Game.BA_ShotC = 1;
		Game.BA_Owner = 1;
		Game.BA_Bound = 2;
		Game.BA_OutShotFlag = false;
		Game.gGame.paint_game_calc();
		assertEquals("ace", 1, Game.CallNo1);
		assertEquals(1, Game.Score[1]);
	}

	@Test
	public void deuceAndAdvantage()
	{
		// 40-30, so one point for side 1 makes deuce at 3-3; advantage is 4.
		score(3, 2);
		point(1, false);
		assertEquals(3, Game.Score[1]);
		point(0, false);
		assertEquals("advantage", 4, Game.Score[0]);
		assertEquals(0, Game.WinSide);
		point(1, false);
		assertEquals("back to deuce", 3, Game.Score[0]);
		assertEquals(3, Game.Score[1]);
		point(0, false);
		point(0, false);
		assertEquals(-1, Game.WinSide);
		assertEquals(1, Game.GameScore[0]);
		score(2, 3);
		point(1, false);
		assertEquals("40-30 wins", 1, Game.WinSide);
	}

	/**
	 * The human wins the second game from games won, then the call waits out its frames.
	 */
	static void winSecondGame(int human, int opponent)
	{
		Game.GameS = 1;
		Game.GameScore[0] = human;
		Game.GameScore[1] = opponent;
		score(3, 0);
		point(0, false);
		// Lets the game call's wait run out in this one step.
		C3D.Counter = 31;
		Game.gGame.paint_game_calc();
		assertEquals(1, Game.GameMark[1][0]);
	}

	@Test
	public void bestOfThreeMarksTheUnusedGame()
	{
		winSecondGame(1, 0);
		// At two games to none the third game is marked -2; at 1-1 it is marked -1.
		assertEquals(-2, Game.GameMark[2][0]);
		assertEquals(-2, Game.GameMark[2][1]);
		assertEquals("replay of the winning point", 7, Game.GameSeq);
		match();
		winSecondGame(0, 1);
		assertEquals(-1, Game.GameMark[2][0]);
	}

	@Test
	public void replayWindowFollowsTheRingBuffer()
	{
		// ReplayP 250 is one lap past 50, so the window starts just after the write point, at 51.
		Game.ReplayP = 50;
		Game.gGame.GotoReplay();
		assertEquals(0, Game.ReplayStart);
		assertEquals(50, Game.ReplayEnd);
		assertEquals(2, Game.ReplayCounter);
		Game.ReplayP = 250;
		Game.gGame.GotoReplay();
		assertEquals(51, Game.ReplayStart);
		assertEquals(50, Game.ReplayEnd);
		assertEquals(7, Game.GameSeq);
	}

	@Test
	public void betweenTakesTheBoundsInEitherOrder()
	{
		assertTrue(C3D.between(5, 8, 2));
		assertTrue(C3D.between(5, 2, 8));
		assertTrue(C3D.between(8, 8, 2));
		assertFalse(C3D.between(9, 2, 8));
		assertFalse(C3D.between(1, 8, 2));
	}

	@Test
	public void secondCallForDeuceAndGamePoint()
	{
		// Each case is {points 0, points 1, games each, expected CallNo2}; -1 means no second
		// call.
		int[][] cases = {{3, 3, 0, 0}, {3, 1, 0, 4}, {3, 1, 1, 3}, {1, 4, 1, 3}, {2, 1, 0, -1}};
		for (int i = 0; i < cases.length; i++) {
			score(cases[i][0], cases[i][1]);
			Game.GameScore[0] = Game.GameScore[1] = cases[i][2];
			Game.gGame.GotoCall2();
			assertEquals("case " + i, cases[i][3], Game.CallNo2);
			assertEquals(8, Game.GameSeq);
		}
	}
}
