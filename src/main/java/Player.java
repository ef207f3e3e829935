import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * One side of the match: the human's control (Calc_Cnt, Calc_Cnt_Serve) and the computer's play
 * (Calc_Com_*). Player 0 keeps to the z > 0 half and player 1 to the z < 0 half, both facing the
 * net. Skills 0..4: speed, power, control, reach, serve, each 0..10.
 */
class Player extends C3DObj
{
	/**
	 * One shadow figure shared by both players.
	 */
	static Figure	ShadowFig;										// 影モデル

	// コート (ネットは z = 0)
	static final int	SINGLE_X	= 1280;							// シングルスライン
	static final int	SERVICE_Z	= 1950;							// サービスライン
	static final int	BASE_Z		= 3650;							// ベースライン
	static final int	HIT_Y		= 800;							// 打てる高さ
	static final int	TOSS_T		= 26;							// トスが手に戻るまでのフレーム

	/**
	 * Length in frames of each motion, by its number in Game.AllMotionFiles.
	 */
	static final int	ActLen[]	= { 20, 20, 12, 12, 12, 12, 8, 8, 8, 8, 8, 8, 8, 10, 10, 20, TOSS_T, 8, 30 };

	Vector3D		WaitPos		= new Vector3D();					// ホームポジション
	String			Name		= "";
	int				ActNo;											// モーション番号
	int				FrameNo;										// フレーム
	int				ActSpeed	= 1;								// 1回に進めるフレーム数
	boolean			IsNowMoving;									// 走っている
	boolean			IsNowShot;										// 振っている
	int				HitInt;											// 次に打てるまでのフレーム

	int				No;
	int				Side;											// 自陣の z の符号
	int				Owner;											// 打った時の BA_Owner
	int				Skill[]		= new int[5];
	int				TossCnt		= -1;								// トスのフレーム (-1: 手の中)
	int				ComWait;										// COM がトスするまで
	int				ComHitT;										// COM がサーブを打つトスのフレーム
	int				ComX, ComZ;										// COM の目標地点

	Player(int n)
	{
		No = n;
		// Player 0's shots carry BA_Owner -1 and player 1's carry 1, the opposite sign of the half
		// each keeps.
		Side = (n == 0) ? 1 : -1;
		Owner = -Side;
	}

	void SetParam(int no)
	{
		for (int i = 0; i < 5; i++)
			Skill[i] = (no < 0) ? C3D.SaveData[8 + i] : Game.Com_Param[no][i];
	}

	int Speed()
	{
		// Skill 0 gives 50 units a frame, skill 10 gives 100.
		return 50 + Skill[0] * 5;
	}

	int Reach()
	{
		// Skill 0 gives 300, skill 10 gives 600.
		return 300 + Skill[3] * 30;
	}


	///
	//	モーション
	///
	void SetAct(int act, int frame)
	{
		ActNo = act;
		FrameNo = frame;
	}

	/**
	 * Runs and stands loop, the toss and the winner's pose hold their last frame, any other motion
	 * (a shot or the serve hit) ends in the ready stance.
	 */
	void CalcAct()
	{
		if (FrameNo < ActLen[ActNo])
			return;
		if (ActNo <= 5 || ActNo == 15) {
			// The modulo keeps any frames past the end, so a run advanced past its 20 frames
			// carries on from the start.
			FrameNo %= ActLen[ActNo];
		} else if (ActNo == 16 || ActNo == 18) {
			FrameNo = ActLen[ActNo] - 1;
		} else {
			SetAct(1, 0);
			IsNowShot = false;
		}
	}

	void AddFrame(int n)
	{
		FrameNo += n;
	}


	///
	//	描画
	///
	void Draw(Graphics3D g3d, int effectNo)
	{
		// The posture's frame is fixed point, 65536 a frame.
		gFigure.setPosture(C3D.Anm[ActNo], 0, FrameNo << 16);
		super.Draw(g3d, effectNo);
	}

	void Render(Graphics3D g3d, int effectNo)
	{
		gFigure.setPosture(C3D.Anm[ActNo], 0, FrameNo << 16);
		super.Render(g3d, effectNo);
	}

	void DrawShadow(Graphics3D g3d)
	{
		ShadowMat.m03 = Pos.x;
		ShadowMat.m13 = 0;
		ShadowMat.m23 = Pos.z;
		PutMat.mul(C3D.gCam, ShadowMat);
		g3d.drawFigure(ShadowFig, 0, 0, Layout, Effect[2]);
	}


	///
	//	移動
	///
	/**
	 * Moves by (mx, mz) inside its own half and the walls, with the run motion of the direction
	 * as the player sees it.
	 */
	void Run(int mx, int mz)
	{
		int act;
		// The larger axis picks the motion, and a tie goes sideways; multiplying by Side makes the
		// choice as the player sees it.
		if (C3D.abs(mx) >= C3D.abs(mz))
			act = (mx * Side < 0) ? 3 : 4;
		else
			act = (mz * Side < 0) ? 2 : 5;
		if (!IsNowMoving || ActNo != act)
			SetAct(act, 0);
		IsNowMoving = true;
		// z is clipped as Side * z, so player 1 stays between -5200 and -200 and never reaches the
		// net.
		SetGeo(C3D.clip(Pos.x + mx, -3000, 3000), 0, Side * C3D.clip(Side * (Pos.z + mz), 200, 5200), Ang.y);
	}

	void RunTo(int x, int z)
	{
		int sp = Speed();
		// Each axis is clipped on its own, so a diagonal step can cover sp on both axes.
		int mx = C3D.clip(x - Pos.x, -sp, sp);
		int mz = C3D.clip(z - Pos.z, -sp, sp);
		if (mx == 0 && mz == 0)
			StopRun(1);
		else
			Run(mx, mz);
	}

	void StopRun(int act)
	{
		if (IsNowMoving) {
			IsNowMoving = false;
			SetAct(act, 0);
		}
	}

	/**
	 * Resets the player for a new point.
	 */
	void Calc_Com_Play_Init()
	{
		// The home spot is 250 inside the player's own baseline: z = 3400 for player 0 and -3400
		// for player 1.
		WaitPos.set(0, 0, Side * (BASE_Z - 250));
		ComX = WaitPos.x;
		ComZ = WaitPos.z;
		ComWait = 10 + C3D.Rnd(15);
		TossCnt = -1;
	}

	/**
	 * Between points: a running player stops.
	 */
	void Calc_Com_Etc()
	{
		StopRun(0);
	}


	///
	//	サーブ
	///
	void Calc_Cnt_Serve(int now, int click)
	{
		if (TossCnt < 0) {
			int dx = 0;
			if ((now & C3D.KP_LEFT) == C3D.KP_LEFT) dx = -1;
			if ((now & C3D.KP_RIGHT) == C3D.KP_RIGHT) dx = 1;
			if (dx != 0) {
				// Along the baseline, on the half of the court the serve is from.
				int s = (Pos.x < 0) ? -1 : 1;
				SetGeo(s * C3D.clip(s * (Pos.x + dx * Side * Speed() / 2), 100, SINGLE_X - 100), 0, Pos.z, Ang.y);
			}
			if ((click & C3D.KP_ENTER) == C3D.KP_ENTER)
				Toss();
		} else if ((click & C3D.KP_ENTER) == C3D.KP_ENTER) {
			int ax = 0;
			if ((now & C3D.KP_LEFT) == C3D.KP_LEFT) ax = -1;
			if ((now & C3D.KP_RIGHT) == C3D.KP_RIGHT) ax = 1;
			ServeHit(ax);
			return;
		}
		CalcToss();
	}

	void Calc_Com_Play_Serve()
	{
		if (TossCnt < 0) {
			// The computer tosses after ComWait + 1 frames.
			if (--ComWait < 0)
				Toss();
		} else if (TossCnt >= ComHitT) {
			ServeHit(C3D.Rnd(3) - 1);
			return;
		}
		CalcToss();
	}

	void Toss()
	{
		TossCnt = 0;
		ComHitT = 10 + C3D.Rnd(6);
		SetAct(16, 0);
	}

	/**
	 * Keeps the held ball at the hand; during the toss it rises and falls back, and is caught when
	 * not hit.
	 */
	void CalcToss()
	{
		// TossCnt counts 1..26; past TOSS_T the ball is caught and the stand motion plays.
		if (TossCnt >= 0 && ++TossCnt > TOSS_T) {
			TossCnt = -1;
			SetAct(15, 0);
		}
		// The height is 150 + t(130 - 5t), which peaks near 995 at t = 13 and is back to 150 at t
		// = 26 = TOSS_T, the hand.
		Game.Ball.SetGeo(Pos.x + Side * 120, (TossCnt < 0) ? 50 : 150 + TossCnt * (130 - 5 * TossCnt), Pos.z - Side * 60, 0);
	}

	/**
	 * Serves into the diagonal service box, aim shifted by ax (-1 left, 1 right); a fault lands
	 * past the service line.
	 */
	void ServeHit(int ax)
	{
		int s = (Pos.x < 0) ? -1 : 1;
		// The aim is on the other x half from the server, at 300 or 1000 from the centre with ax,
		// clipped to 150..1130.
		int tx = -s * C3D.clip(650 - ax * Side * s * 350, 150, SINGLE_X - 150);
		int tz = 1450 + C3D.Rnd(400);
		// The fault chance is 15 - serve skill in 100 draws: 15 at skill 0 and 5 at skill 10.
		boolean out = C3D.Rnd(100) < 15 - Skill[4];
		if (out)
			tz = SERVICE_Z + 200 + C3D.Rnd(500);
		TossCnt = -1;
		SetAct(17, 0);
		IsNowShot = true;
		// The flight takes 11 frames at serve skill 0, 10 at skill 5 and 8 at skill 10; -Side puts
		// the target on the other half.
		Shot(tx, -Side * tz, 11 - Skill[4] * 3 / 10, out, true, Owner);
		// GameSeq 4 is the rally that paint_game_calc steps.
		Game.GameSeq = 4;
	}


	///
	//	ラリー
	///
	/**
	 * The human: arrows run, FIRE swings; a swing returns the ball in its first frames when the
	 * ball is in reach, aimed by the arrows held.
	 */
	void Calc_Cnt(int now, int click, int owner)
	{
		// Counts down the 10 frames that Shot sets after this player's hit.
		if (HitInt > 0) HitInt--;
		int dx = 0;
		int dz = 0;
		if ((now & C3D.KP_LEFT) == C3D.KP_LEFT) dx--;
		if ((now & C3D.KP_RIGHT) == C3D.KP_RIGHT) dx++;
		if ((now & C3D.KP_UP) == C3D.KP_UP) dz++;
		if ((now & C3D.KP_DOWN) == C3D.KP_DOWN) dz--;

		if (!IsNowShot) {
			if (dx != 0 || dz != 0) {
				// 7/10 is close to 1/sqrt(2), so a diagonal run covers about the same distance as
				// a straight one.
				int sp = (dx != 0 && dz != 0) ? Speed() * 7 / 10 : Speed();
				// UP runs toward the net for either side, and the arrows follow the player's own
				// view.
				Run(dx * Side * sp, -dz * Side * sp);
			} else {
				StopRun(1);
			}
			if ((click & C3D.KP_ENTER) == C3D.KP_ENTER)
				Swing();
		}
		// Only the first 5 frames of a swing can hit the ball; after a hit, BA_Owner is the
		// hitter's and CanHit stays false.
		if (IsNowShot && FrameNo < 5 && CanHit())
			Return(dx, dz, owner);
	}

	/**
	 * The computer: runs to the first point of the ball's predicted path on its side that it can
	 * reach in time, returns the ball when it is in reach, and goes home while its own shot is away.
	 */
	void Calc_Com_Play()
	{
		if (HitInt > 0) HitInt--;
		if (IsNowShot)
			return;
		// The computer chases only a free ball from the other side that is not already marked out.
		if (Game.BA_Attach == -1 && Game.BA_Owner != Owner && !Game.BA_OutShotFlag) {
			if (CanHit()) {
				Swing();
				Return(C3D.Rnd(3) - 1, C3D.Rnd(3) - 1, Owner);
				return;
			}
			int sp = Speed();
			int r = Reach() / 2;
			// BallPre is a ring of 100 predicted frames, 4 ints each; the scan covers at most 99
			// of them and none from before the shot.
			int start = Game.BallPreP - 99;
			if (start < Game.BA_ShotTime) start = Game.BA_ShotTime;
			for (int k = start; k < Game.BallPreP; k++) {
				int c = (k % 100) * 4;
				// Only entries flagged 1 at [3] with z on this player's half count.
				if (Game.BallPre[c + 3] == 1 && Game.BallPre[c + 2] * Side > 0) {
					// Stands 150 to one side so the ball comes at lx = 150, on the side of motion
					// 7.
					ComX = Game.BallPre[c] - Side * 150;
					ComZ = Game.BallPre[c + 2];
					int d = C3D.abs(ComX - Pos.x);
					if (d < C3D.abs(ComZ - Pos.z)) d = C3D.abs(ComZ - Pos.z);
					// Stops at the first point whose largest axis distance, less half the reach,
					// can be run in the frames since the shot; if none qualifies, the last
					// candidate stays the target.
					if (d - r <= sp * (k + 1 - Game.BA_ShotTime))
						break;
				}
			}
			RunTo(ComX, ComZ);
		} else {
			RunTo(WaitPos.x, WaitPos.z);
		}
	}

	boolean CanHit()
	{
		C3DObj b = Game.Ball;
		int r = Reach();
		// The z window grows by half the ball's z speed so that a fast ball cannot step past the
		// player between two frames.
		return HitInt == 0 && Game.BA_Attach == -1 && Game.BA_Owner != Owner
			&& b.Pos.y < HIT_Y && b.Pos.z * Side > 0
			&& C3D.abs(b.Pos.x - Pos.x) < r && C3D.abs(b.Pos.z - Pos.z) < r + C3D.abs(Game.BA_Speed.z) / 2;
	}

	/**
	 * Starts the shot motion that fits where the ball is: high, low or far to a side.
	 */
	void Swing()
	{
		C3DObj b = Game.Ball;
		int lx = (b.Pos.x - Pos.x) * Side;
		// Motion 6 is for a ball on the player's negative x side and 7 for the other; a high ball
		// near the body gives 8 (the smash in Return), otherwise high gives 9/10, low 11/12, and
		// wide beyond 2/3 of reach 13/14.
		int act = (lx < 0) ? 6 : 7;
		if (b.Pos.y > 500)
			act = (C3D.abs(lx) < 150) ? 8 : act + 3;
		else if (b.Pos.y < 150)
			act += 5;
		else if (C3D.abs(lx) > Reach() * 2 / 3)
			act += 7;
		SetAct(act, 0);
		IsNowShot = true;
		IsNowMoving = false;
	}

	/**
	 * Returns the ball deep into the other half, aim ax (-1 left, 1 right) and az (-1 short, 1
	 * deep) as the hitter sees it, scattered and sometimes out by its control.
	 */
	void Return(int ax, int az, int owner)
	{
		// The scatter is 480 at control 0 and 80 at control 10: ±sc across and ±sc/2 in depth.
		int sc = (12 - Skill[2]) * 40;
		int tx = C3D.clip(ax * Side * 700 + C3D.Rnd(2 * sc + 1) - sc, 150 - SINGLE_X, SINGLE_X - 150);
		// Depth is 1900, 2600 or 3300 by az, clipped to 900..3500, inside the baseline.
		int tz = C3D.clip(2600 + az * 700 + C3D.Rnd(sc + 1) - sc / 2, 900, BASE_Z - 150);
		// The out chance is 12 - control in 100 draws.
		boolean out = C3D.Rnd(100) < 12 - Skill[2];
		if (out) {
			if (C3D.Rnd(2) == 0)
				tx = C3D.sign(tx) * (SINGLE_X + 150 + C3D.Rnd(400));
			else
				tz = BASE_Z + 150 + C3D.Rnd(500);
		}
		boolean smash = (ActNo == 8);
		// The flight takes 13 frames at power 0 and 9 at power 10, and a smash is 2 frames faster.
		Shot(tx, -Side * tz, 13 - Skill[1] * 4 / 10 - (smash ? 2 : 0), out, smash, owner);
	}

	/**
	 * Sends the ball from where it is to land on (tx, tz) after t frames.
	 */
	void Shot(int tx, int tz, int t, boolean out, boolean loud, int owner)
	{
		C3DObj b = Game.Ball;
		int vx = (tx - b.Pos.x) / t;
		// vy is chosen so the height falls to 0 after t frames with the drop growing by BA_G each
		// frame (total BA_G*t(t-1)/2); integer division can leave it short by part of a frame's
		// step.
		int vy = (Game.BA_G * t * (t - 1) / 2 - b.Pos.y) / t;
		int vz = (tz - b.Pos.z) / t;
		Game.BallSetSpeed(vx, vy, vz, (int)Math.sqrt(vx * vx + vy * vy + vz * vz), out);
		Game.BA_Attach = -1;
		Game.BA_Owner = owner;
		Game.BA_Bound = 0;
		Game.BA_ShotC++;
		// This player cannot hit again for 10 frames.
		HitInt = 10;
		// The rally challenge (mode 2) counts only player 0's shots.
		if (Game.GamePlayMode == 2 && No == 0)
			Game.NumTrainShot++;
		// Mode 3, the demo, plays silently.
		if (Game.GamePlayMode != 3) {
			if (loud)
				SndMgr.SoundPlayWithVibration(3, 3, 1);
			else
				SndMgr.SoundPlay(4, 4, 1);
		}
	}
}
