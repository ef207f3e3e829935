/*
 * Runs Player's serve, return and skill code through Game's own frame step, with the game's frames
 * frozen and each frame stepped by the tests. Every test begins a fresh free match with seed 3 and
 * all skills at 5. Reach is then 300 + 5 * 30 = 450 and Speed is 50 + 5 * 5 = 75.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Player through Game's own frame step, with the game's frames stopped and stepped here.
 */
public class PlayerTest
{
	static Player human, com;

	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start();
		// Frozen, no frame runs except the ones the tests step.
		Emu.freeze();
		human = Game.Players[0];
		com = Game.Players[1];
	}

	@Before
	public void match()
	{
		C3D.Rnd.setSeed(3);
		Game.GamePlayMode = 1;
		Game.gGame.GameInit_Game();
		for (int i = 0; i < 5; i++)
			human.Skill[i] = com.Skill[i] = 5;
	}

	/**
	 * The opponent returns a ball from its baseline to land at (0, 2500).
	 */
	static void opponentShot()
	{
		Game.GameSeq = 4;
		Game.Ball.SetGeo(0, 300, -3000, 0);
		// With t = 11 the ball's speed along z is (2500 + 3000) / 11 = 500, straight down the
		// middle.
		com.Shot(0, 2500, 11, false, false, 1);
	}

	static int step(int frames)
	{
		int i = 0;
		// Stops early once the rally is over and GameSeq leaves 4.
		for (; i < frames && Game.GameSeq == 4; i++)
			Game.gGame.paint_game_calc();
		return i;
	}

	@Test
	public void humanWhoNeverSwingsLosesTheRally()
	{
		opponentShot();
		step(200);
		assertEquals(5, Game.GameSeq);
		assertEquals(1, Game.GetPointSide);
		assertEquals(1, Game.Score[1]);
	}

	@Test
	public void humanSwingReturnsTheBallOnlyInReach()
	{
		// At x = 2500 the ball is more than the 450 reach to the side, so the swing misses and
		// player 1 keeps the ball. At x = 0 the swing returns it.
		for (int x = 2500; x >= 0; x -= 2500) {
			Game.gGame.GameInit_Game();
			human.SetGeo(x, 0, 2600, 0);
			opponentShot();
			while (Game.Ball.Pos.z < 2400 || Game.Ball.Pos.y > Player.HIT_Y)
				step(1);
			human.Calc_Cnt(0, C3D.KP_ENTER, -1);
			assertTrue(human.IsNowShot);
			assertEquals(x == 0 ? -1 : 1, Game.BA_Owner);
		}
		// GameInit_Game runs on each pass, so the count is the last opponent's shot plus the one
		// return.
		assertEquals(2, Game.BA_ShotC);
		assertTrue("back over the net", Game.BA_Speed.z < 0);
	}

	@Test
	public void humanServeGoesDiagonallyIntoTheServiceBox()
	{
		human.Calc_Cnt_Serve(0, C3D.KP_ENTER);
		assertEquals(16, human.ActNo);
		// After 8 more calls TossCnt is 9, which puts the ball at 150 + 9 * (130 - 45) = 915.
		for (int i = 0; i < 8; i++)
			human.Calc_Cnt_Serve(0, 0);
		assertTrue("the ball rises from the hand", Game.Ball.Pos.y > 500);
		human.Calc_Cnt_Serve(0, C3D.KP_ENTER);
		assertEquals(4, Game.GameSeq);
		Game.BA_OutShotFlag = false;
		while (Game.BA_Bound == 0)
			step(1);
		assertTrue(Game.Ball.Pos.x < 0 && Game.Ball.Pos.x > -Player.SINGLE_X);
		assertTrue(Game.Ball.Pos.z < 0 && Game.Ball.Pos.z > -Player.SERVICE_Z - 400);
	}

	@Test
	public void tossNotHitIsCaught()
	{
		human.Calc_Cnt_Serve(0, C3D.KP_ENTER);
		// The call that tosses already counts 1, so the 26th call after it takes TossCnt past
		// TOSS_T and the ball is caught.
		for (int i = 0; i <= Player.TOSS_T; i++)
			human.Calc_Cnt_Serve(0, 0);
		assertEquals(-1, human.TossCnt);
		assertEquals(15, human.ActNo);
		assertEquals(0, Game.BA_Attach);
		assertEquals(2, Game.GameSeq);
	}

	@Test
	public void computerReturnsAndBothSidesScoreInTheDemo()
	{
		Game.GamePlayMode = 3;
		Game.gGame.GameInit_Game();
		int longest = 0;
		// Mode 3 puts the computer on both sides.
		for (int i = 0; i < 6000; i++) {
			Game.gGame.paint_game_calc();
			if (Game.BA_ShotC > longest)
				longest = Game.BA_ShotC;
		}
		assertTrue("rallies of several shots", longest >= 4);
		assertTrue(Game.Score[0] > 0 && Game.Score[1] > 0);
	}

	@Test
	public void eachSkillMakesItsDifference()
	{
		int[] low = new int[5], high = new int[5];
		for (int s = 0; s <= 10; s += 10) {
			int[] r = (s == 0) ? low : high;
			// SetParam(-1) reads the human's skills from SaveData[8..12], so speed comes from
			// there. At skill 0 five steps run 50 each to x = 250, and at skill 10 they run 100
			// each to x = 500.
			C3D.SaveData[8] = (byte)s;
			human.SetParam(-1);
			human.IsNowShot = false;
			human.SetGeo(0, 0, 3000, 0);
			for (int i = 0; i < 5; i++)
				human.Calc_Cnt(C3D.KP_RIGHT, 0, -1);
			r[0] = human.Pos.x;
			human.Skill[1] = s;
			Game.Ball.SetGeo(0, 300, 3000, 0);
			// Power shortens the flight from 13 frames to 9, which raises the speed along z.
			human.Return(0, 0, -1);
			r[1] = -Game.BA_Speed.z;
			human.Skill[2] = s;
			// Control lowers the chance of an out from 12 in 100 to 2 in 100.
			for (int i = 0; i < 300; i++) {
				human.Return(0, 0, -1);
				r[2] += Game.BA_OutShotFlag ? 0 : 1;
			}
			human.Skill[3] = s;
			human.SetGeo(0, 0, 3000, 0);
			// The ball is 450 to the side, outside a 300 reach but inside a 600 reach.
			Game.Ball.SetGeo(450, 300, 3000, 0);
			Game.BA_Owner = 1;
			human.HitInt = 0;
			r[3] = human.CanHit() ? 1 : 0;
			human.Skill[4] = s;
			human.SetGeo(700, 0, 3650, 0);
			// Serve lowers the chance of a fault from 15 in 100 to 5 in 100.
			for (int i = 0; i < 300; i++) {
				Game.Ball.SetGeo(800, 1000, 3600, 0);
				human.ServeHit(0);
				r[4] += Game.BA_OutShotFlag ? 0 : 1;
			}
		}
		String[] names = {"speed runs farther", "power hits faster", "control misses less", "reach reaches farther", "serve faults less"};
		for (int i = 0; i < 5; i++)
			assertTrue(names[i], high[i] > low[i]);
	}
}
