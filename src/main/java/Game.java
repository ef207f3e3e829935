/*
 * Runs a tennis match and the menus around it on one canvas. run_paint is the per-frame entry. It
 * steps Seq through loading, the menus shown over a computer-only rally (GamePlayMode 3), the
 * match intro and play. During a match paint_game_calc advances the GameSeq state machine (serve,
 * rally, point call, score flip, replay, game and match end), steps the ball and records replay
 * frames. paint_game_paint then draws the 3D scene and the overlays. Nearly all state is static
 * and shared: scores, ball vectors, the replay ring, the menu cursors and slide offsets. Resources
 * must be queued with ResGetReq and fetched with ResDownLoad before Init_Game_2 or ReMakeHumanMdl
 * read the Fig, Tex and Dat slots they fill.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stores itself in gGame when built, so the static loading thread in InitBG can call back into
 * this instance.
 */
class Game extends C3D {

	/**
	 * FullScreenMode is flipped by key bit 0x40000 in run_paint and applied by ChangeScreenMode.
	 * That method also sets AdjustY to 27 in full screen and 0 otherwise, and the menu layouts add
	 * AdjustY to push themselves down.
	 */
	static boolean FullScreenMode = false;
	static int AdjustY = 0;

	/**
	 * Besides the three modes named below, 3 is the computer-only rally that runs behind the
	 * menus; paint_game_calc skips player input and end-of-game handling in that mode.
	 */
	public static int GamePlayMode;//0:tournament 1:free 2:paon

	/**
	 * GameSeq states used here: 1 intro, 2 serve, 4 rally, 5 first call, 6 score flip, 7 replay, 8
	 * second call, 9 scoreboard, 10 match result, 12 quit window, 13 result menus.
	 */
	public static int GameSeq = 0;
	public static int GameSubSeq = 0;
	/**
	 * Snapshot of GameSeq and Counter taken when the quit window (GameSeq 12) opens, restored if
	 * the player declines to quit.
	 */
	protected static int ReserveGameSeq;
	protected static int ReserveCounter;

	/**
	 * Index 0 is the human side (named from PrStr[0], driven by Calc_Cnt); index 1 is the opponent
	 * picked by VsPersonNo.
	 */
	protected static Player Players[] = new Player[2];
	protected static C3DObj Court = new C3DObj();
	protected static C3DObj Wall = new C3DObj();
	protected static C3DObj Net = new C3DObj();
	protected static C3DObj WallMan = new C3DObj();
	protected static C3DObj Logo = new C3DObj();
	/**
	 * Opponent index 0..29 into Com_Param, Com_Name and SprMark; SaveData[21 + n] is 1 once that
	 * opponent is unlocked.
	 */
	protected static int VsPersonNo = 0;

	protected Image SprMark[] = new Image[30];

	protected static int Server = 0;//0:人間 1:相手
	/**
	 * Either 1 or -1, negated after each point; it mirrors the serve x positions in ServeInit and
	 * the serve camera.
	 */
	protected static int ServeLR = 1;
	/**
	 * Index of the game in progress, 0..2, used as the row of GameMark.
	 */
	protected static int GameS = 0;
	/**
	 * Points won in the current game, counted from 0; deuce is held at 3-3. OldScore keeps the
	 * value before the latest point for the flip animation in state 6.
	 */
	protected static int Score[] = new int[2];
	protected static int OldScore[] = new int[2];
	/**
	 * Games won in the match; the first side to 2 takes it.
	 */
	protected static int GameScore[] = new int[2];
	/**
	 * GameMark[game][side]: -1 undecided, 1 won, -2 for the third game when the match ended 2-0.
	 * PaintScoreboard picks a sprite cell from this value.
	 */
	protected static byte GameMark[][] = new byte[3][2];
	/**
	 * WinSide is 0 while no game is won on the current point, -1 when side 0 took the game and 1
	 * when side 1 did. GetPointSide is the side that won the last point.
	 */
	protected static int WinSide = 0;
	protected static int GetPointSide = 0;
	/**
	 * Ring of 100 frames of 14 ints: player 0 x, z, yaw, action, frame; the same five for player
	 * 1; ball x, y, z; and the bounce flag. ReplayP counts frames recorded since the serve.
	 * ReplayCounter is the next frame to play, and ReplayStart and ReplayEnd bound the playback.
	 */
	protected static int ReplayBuf[][];
	protected static int ReplayP = 0;
	protected static int ReplayCounter = 0;
	protected static int ReplayStart = 0;
	protected static int ReplayEnd = 0;
	/**
	 * Like Counter, but run_paint does not advance it while the quit window is open, so the
	 * intro's timeout waits.
	 */
	protected static int RemainCounter = 0;

	/**
	 * Rows of CallSpriteTable to show in states 5 and 8; -1 shows nothing and lets the state end
	 * at once.
	 */
	protected static int CallNo1 = -1;
	protected static int CallNo2 = -1;

	/**
	 * Camera choice during play, cycled 0..2 by KP_VIEW; GameCamDemo reuses it for up to nine demo
	 * angles.
	 */
	protected static int GameView = 0;
	protected static int ReplayCam = 0;
	/**
	 * Cursor in the quit window: 0 is the left choice and confirms quitting, 1 resumes. It starts
	 * at 1.
	 */
	protected static int GameEndCur = 1;
	protected static int TournamentMatch;
	protected static int NumTrainShot;

	/**
	 * Per opponent: entries 0..4 are radar values scaled out of 10 in the vs menu, entry 5 picks a
	 * sprite cell there, and entries 6..11 are passed to ResGetReqHuman as model file, pattern and
	 * palette numbers.
	 */
	protected static byte Com_Param[][];
	protected static String Com_Name[][];

	/**
	 * Each row is x, y, width and height of a cell in Spr[9]; PaintCall centres that cell. Rows 5
	 * and 6 are the match won and lost calls, and row 7 is shown on an out.
	 */
	private static short CallSpriteTable[][] =
	{
		{0,0,220,35},
		{0,35,220,35},
		{0,70,220,35},
		{0,105,220,35},
		{0,140,220,35},
		{0,175,110,35},
		{110,175,110,35},
		{0,210,106,35}
	};

	/**
	 * Motion names requested as motion slots 0..18 by Init_Game_1_ResourceReq; its loop count of
	 * 19 must match this length.
	 */
	static String AllMotionFiles[] =
	{
		"stand","st",
		"run","runl","runr","runb",
		"shotl","shotr",
		"shotu","shotul","shotur",
		"shotdl","shotdr",
		"jumpl","jumpr",
		"sv_stand","sv_catch","sv_shot",
		"guts1",
	};

	/**
	 * BA_Speed is the ball's per-frame velocity. BA_AngSpeed is the spin added to each angle axis
	 * every frame; the constructor sets it to 100 per axis.
	 */
	static Vector3D BA_Speed = new Vector3D();
	static Vector3D BA_AngSpeed = new Vector3D();
	static Vector3D BA_AimPos = new Vector3D();
	static int BA_AimTime = 0;
	static int BA_Owner = 0;
	static int BA_ReturnType = 0;

	/**
	 * BA_Attach is -1 while the ball is free, otherwise the player holding it (ServeInit gives it
	 * to the server). BA_G is the speed lost to gravity each frame. BA_Bound counts floor and wall
	 * bounces since the last shot. BA_V shrinks by 40 percent per floor bounce. BA_ShotC selects
	 * the call after a point.
	 */
	static int BA_Attach = -1;
	static int BA_G = 100;
	static int BA_Bound = 0;
	static int BA_V = 0;
	static int BA_ShotC = 0;
	static int BA_ShotTime = 0;
	static boolean BA_OldBound = false;

	/**
	 * Ring of 100 predicted ball positions, four shorts each: x, y, z and a flag that is 1 while
	 * the prediction is below 800 and before its second bounce. BallPreP counts writes and
	 * BallPreS marks the oldest slot. BallPrePos and BallPreSpeed are the prediction's own copy of
	 * the ball state, so predicting never moves the real ball.
	 */
	static short BallPre[] = new short[4 * 100];
	static int BallPreP = 0;
	static int BallPreS = 0;
	static int BallPreBound = 0;
	static Vector3D BallPrePos = new Vector3D();
	static Vector3D BallPreSpeed = new Vector3D();

	static Figure BA_ShadowFig;
	/**
	 * Set by BallSetSpeed; while true, the first bounce ends the point as out. BA_Stat is 1 only
	 * on the frame of a visible bounce and is stored in the replay.
	 */
	static boolean BA_OutShotFlag = false;
	static int BA_Stat;

	static C3DObj Ball;

	public static String HowTo[][];
	public static int HowToLines[];

	protected static Game gGame;
	/**
	 * Pending skill levels for the level menu, seeded from SaveData[8..12].
	 */
	protected static byte NextSkill[] = new byte[5];

	Game(Tennis parent)
	{
		// Point and game totals are zeroed here as well, since every field they touch is static
		// and would otherwise keep values from an earlier instance.
		super(parent);
		FirstPaint = true;
		MenuConst(parent);
		OldScore[0] = OldScore[1] = 0;
		Score[0] = Score[1] = 0;
		GameScore[0] = GameScore[1] = 0;
		GameS = 0;
		BA_AngSpeed.set(100,100,100);
	}

	/**
	 * Only queues requests; nothing is loaded until ResDownLoad runs, which InitBG does next.
	 * Going by Init_Game_2, kind 1 entries land in Fig and kind 2 in Tex under the given index
	 * (court in Fig[0] and Tex[0], ball in Fig[4]). Renumbering one side means renumbering the
	 * other.
	 */
	void Init_Game_1_ResourceReq()
	{
// resources
		ResGetReq(1, 0, "g/court", -1, 1);
		ResGetReq(2, 0, "g/court", -1, 1);
		ResGetReq(1, 2, "g/l_wall", -1, 1);
		ResGetReq(1, 3, "g/l_man", -1, 1);
		ResGetReq(2, 1, "g/wall-net", -1, 1);
		ResGetReq(1, 1, "g/net", -1, 1);
		ResGetReq(1, 4, "g/ball", -1, 1);
		ResGetReq(1, 5, "g/shadow", -1, 1);
		ResGetReq(1, 6, "g/shadow_ball", -1, 1);
		ResGetReq(1, 7, "g/sonyericsson", -1, 1);
		ResGetReq(2, 4, "g/sonyericsson2", -1, 1);

		// The bound 19 equals AllMotionFiles.length; adding a motion needs both changed.
		for (int i = 0;i < 19;i++)
		{
			ResGetReq(5, i, "a/" + AllMotionFiles[i], -1, 1);
		}

		ResGetReq(12, 0, "g/manbase.bmp",-1,1);
		// Player 0 always uses model file 0 with fixed pattern and palettes. Player 1 gets a
		// placeholder here, which MatchInit_Game replaces for each opponent.
		ResGetReqHuman(0,0,0, 2,1, 2,1);
		ResGetReqHuman(1,0,1, 1,1, 1,1);

		ResGetReq(4, 7, "m/pnt",-1,1);
		ResGetReq(4, 8, "m/gpnt",-1,1);
		// The call and game sprite sheets exist per language; the language menu repeats this
		// choice when IsFrench changes.
		if(Tennis.IsFrench){
			ResGetReq(4, 9, "m/call_f",-1,1);
			ResGetReq(4, 10, "m/game_f",-1,1);
		}else{
			ResGetReq(4, 9, "m/call",-1,1);
			ResGetReq(4, 10, "m/game",-1,1);
		}

		ResGetReq(4, 11, "m/player",-1,1);

		System.gc();
	}

	/**
	 * Must run after the first ResDownLoad, because it reads the Fig, Tex and Dat slots that
	 * download filled. It builds the players, the scene objects and the replay ring.
	 */
	void Init_Game_2()
	{
		Fig[0].setTexture(Tex[0]);
		Fig[2].setTexture(Tex[1]);
		Fig[3].setTexture(Tex[1]);
		Fig[1].setTexture(Tex[1]);
		Fig[4].setTexture(Tex[1]);
		Fig[5].setTexture(Tex[1]);
		Fig[6].setTexture(Tex[1]);
		Fig[7].setTexture(Tex[4]);

		for(int i=0;i<2;i++){
			Players[i] = new Player(i);
		}

		ReMakeHumanMdl(0);
		ReMakeHumanMdl(1);

		// Both shadows are shared figures; Player draws its own, and BallDrawShadow uses
		// BA_ShadowFig.
		Player.ShadowFig = Fig[5];
		BA_ShadowFig = Fig[6];

		for (int i = 0;i < 2;i++)
		{
			// Players wait parked at (-500, 0, -500) until ServeInit places them.
			Players[i].WaitPos.set(-500, 0, -500);
			Players[i].SetGeo(Players[i].WaitPos.x, Players[i].WaitPos.y, Players[i].WaitPos.z, 0);
			Players[i].SetAct(1,0);
			Players[i].Name = "";
		}

		Ball = new C3DObj();
		Ball.SetMdl(Fig[4]);

		Court = new C3DObj();
		Court.SetMdl(Fig[0]);
		Wall = new C3DObj();
		Wall.SetMdl(Fig[2]);
		WallMan = new C3DObj();
		WallMan.SetMdl(Fig[3]);
		Net = new C3DObj();
		Net.SetMdl(Fig[1]);
		Logo = new C3DObj();
		Logo.SetMdl(Fig[7]);

		// The same perspective and a centre from Width and Height are reapplied by
		// ChangeScreenMode when the screen size changes.
		C3DObj.Pers = 341;
		C3DObj.Layout.setPerspective(100, 2048 * 12, C3DObj.Pers);
		C3DObj.Layout.setCenter(Width / 2, Height / 2);


		// Allocated only here; RecordReplay, PlayReplay and the replay camera index into it, so no
		// match may start before Init_Game_2.
		ReplayBuf = new int[100][14];
	}

	/**
	 * Queues model n into Fig slot 8+n and its pattern and four palettes into Dat slots 1+n, 3+n,
	 * 5+n, 9+n and 7+n. Each number is offset into a shared pattern or palette file by a fixed
	 * base (0, 3, 12, 9, 0); for example palNo0 = 2 reads entry 5 of g/mt.pals.
	 */
	void ResGetReqHuman(int n,int fileNo,int patNo,int palNo0,int palNo1,int palNo2,int palNo3){
		ResGetReq(1, 8+n, "g/man"+pack0str(fileNo,2),-1,1);
		ResGetReq(12, 1+n, "g/mt.pats",0+patNo,1);
		ResGetReq(12, 3+n, "g/mt.pals",3+palNo0,1);
		ResGetReq(12, 5+n, "g/mt.pals",12+palNo1,1);
		ResGetReq(12, 9+n, "g/mt.pals",9+palNo2,1);
		ResGetReq(12, 7+n, "g/mt.pals",0+palNo3,1);
	}

	/**
	 * Drops texture, figure and the player's link, then collects, so the old opponent's data is
	 * gone before the next download allocates the new one.
	 */
	void FreeHumanMdl(int n){
		Tex[2+n] = null;
		Fig[8+n] = null;
		Players[n].SetMdl(null);
		System.gc();
	}

	/**
	 * Builds player n's skin: the pattern and four palettes are written into the shared Dat[0]
	 * bitmap, which becomes a new Texture. The source bytes are then released. It needs the Dat
	 * slots queued by ResGetReqHuman(n, ...) to have been downloaded first, and it empties them,
	 * so each download supports one call.
	 */
	void ReMakeHumanMdl(int n){
		BmpPatWrite(Dat[0], 128, 128,Dat[1+n],64,64,64,0);
		BmpPalWrite(Dat[0], Dat[3+n], 64, 0);
		BmpPalWrite(Dat[0], Dat[5+n], 64, 128);
		BmpPalWrite(Dat[0], Dat[9+n], 64, 64);
		BmpPalWrite(Dat[0], Dat[7+n], 64, 192);
		// The old texture is released and collected before the new one is built, so both never sit
		// in memory together.
		Tex[2+n] = null;
		System.gc();
		Tex[2+n] = new Texture(Dat[0], true);
		Dat[1+n] = null;
		Dat[3+n] = null;
		Dat[5+n] = null;
		Dat[9+n] = null;
		Dat[7+n] = null;
		Fig[8+n].setTexture(Tex[2+n]);
		Players[n].SetMdl(Fig[8+n]);
		System.gc();
	}


	/**
	 * Picks the opponent for this match, reloads its model, and sets both players' parameters
	 * before serving.
	 */
	protected void MatchInit_Game()
	{
		GameView = 0;
		PerticleErace();
		BA_Attach = 0;

		if(GamePlayMode == 0){
			// Tournament opponents follow in blocks of five per level: level SaveData[3] = 2 and
			// match 3 give opponent 13. Meeting one unlocks it through SaveData[21 + n] and clears
			// SaveData[7].
			VsPersonNo = (SaveData[3]*5 + TournamentMatch)%30;
			if(SaveData[7] != -1){
				SetSaveData(7,-1);
			}
			if(SaveData[21 + VsPersonNo] != 1){
				SetSaveData(21 + VsPersonNo, 1);
			}
			Save();
		}else if(GamePlayMode == 2){
			int rest = 0;
			int i,j;
			for(i=0;i<30;i++){
				if(SaveData[21 + i] == 1){
					rest++;
				}
			}
			i = 0;
			j=0;
			int s = Rnd(rest);
			while(j<30){
				if(SaveData[21 + j] == 1){
					if(i==s){
						VsPersonNo  = j;
					}
					i++;
				}
				j++;
			}
			VsPersonNo%=30;
		}

		// Frees, requeues, downloads and rebuilds player 1 in that order; ReMakeHumanMdl needs the
		// freshly downloaded Dat slots.
		FreeHumanMdl(1);
		ResGetReqHuman(1,Com_Param[VsPersonNo][6],Com_Param[VsPersonNo][7],
				Com_Param[VsPersonNo][8],Com_Param[VsPersonNo][9],
				Com_Param[VsPersonNo][10],Com_Param[VsPersonNo][11]);
		ResDownLoad(LoadingBar,LoadingBar);
		ReMakeHumanMdl(1);

		// -1 is passed for the human side; the opponent gets its index into Com_Param.
		Players[0].SetParam(-1);
		Players[0].Name = PrStr[0];
		Players[1].SetParam(VsPersonNo);
		Players[1].Name = Com_Name[VsPersonNo][0];

		ServeInit();
		Players[0].SetAct(0,0);
		Players[1].SetAct(0,0);

	}

	/**
	 * Starts a whole match: games and marks are reset, then the first game and serve. In mode 2
	 * the opponent serves first, otherwise the human does.
	 */
	protected void GameInit_Game()
	{
		NumTrainShot = 0;
		if(GamePlayMode == 2){
			Server = 1;
		}else{
			Server = 0;
		}
		ServeLR = 1;
		for(int i=0;i<2;i++){
			GameScore[i] = 0;
			for(int j=0;j<3;j++){
				GameMark[j][i] = -1;
			}
		}
		GameS = 0;
		GameInit_1Game();
		ServeInit();
	}

	/**
	 * Resets only what belongs to one game, so games won and GameMark survive between games.
	 */
	protected void GameInit_1Game()
	{
		ReplayP = 0;
		for(int i=0;i<2;i++){
			Score[i] = 0;
			OldScore[i] = 0;
		}
		CallNo1 = -1;
		CallNo2 = -1;
	}

	/**
	 * Places both players for a serve and enters GameSeq 2 with the ball held by the server. It
	 * clears per-point counters, replay position and motion flags. Every later point and game
	 * starts here.
	 */
	protected void ServeInit()
	{
		int serv = Server;
		int lr = ServeLR;
		PerticleErace();
		ReplayP = 0;
		int a = 1;
		if(serv == 0){
			a = 1;
		}else{
			a = 0;
		}

		Players[0].Calc_Com_Play_Init();
		Players[1].Calc_Com_Play_Init();

		// The server stands on its own baseline at x = ±700 by ServeLR, and the receiver
		// diagonally across at ±600. The far side is negative z, and the angle 4096 * 2 / 4 turns
		// that player half a turn to face the net.
		if(serv == 0){
			Players[serv].SetGeo(lr*700, 0, 3650, 0);
			Players[a].SetGeo(-600*lr, 0, -3150, 4096 * 2 / 4);
		}else{
			Players[serv].SetGeo(-lr*700, 0, -3650, 4096 * 2 / 4);
			Players[a].SetGeo(600*lr, 0, 3150, 0);
		}

		Players[serv].SetAct(15, 0);
		Players[a].SetAct(1,0);
		GameSeq = 2;
		GameSubSeq = 0;
		BA_Attach = serv;
		BA_ShotC = 0;
		Counter = 0;
		RemainCounter = 0;
		Players[0].IsNowMoving = false;
		Players[1].IsNowMoving = false;
		Players[0].IsNowShot = false;
		Players[1].IsNowShot = false;
		Players[0].HitInt = 0;
		Players[1].HitInt = 0;
		System.gc();
	}

	/**
	 * Runs one frame of game logic and drawing, then handles the quit window drawn on top while
	 * GameSeq is 12.
	 */
	protected void PaintGame(Graphics g)
	{
		paint_game_calc();
		paint_game_paint(g);

		if (GameSeq == 12)
		{
			PaintYesNoWindow(g, PrStr[1], GameEndCur);
			if ((ClickSw & KP_ENTER) == KP_ENTER)
			{
				if (GameEndCur == 0)
				{
					// During the intro (Seq 8) the match is reinitialised before dropping to the
					// menus, so the demo rally starts from a fresh serve.
					if(Seq == 8){
						GameSeq = 0;
						GameInit_Game();
						GameSeq = 2;
						GameSubSeq = 0;
						Seq = 3;
					}else{
						Seq = 3;
						if(ReserveGameSeq == 2){
							GameSeq = 2;
							GameSubSeq = 0;
						}else{
							GameSeq = 4;
						}
					}

					// Menu 13 shows no items; setting NextMenu starts a slide to the vs menu after
					// a free match, otherwise to menu 1. Mode 3 lets the rally keep playing as the
					// demo behind it.
					NowMenu =13;

					if(GamePlayMode == 1){
						NextMenu = 5;
					}else{
						NextMenu = 1;
					}
					GamePlayMode = 3;
					MenuMoveNowReq = -1;
					Counter = 0;
					RemainCounter=0;
					SndMgr.BGMSet2("s/bgm1",-1);
					return;
				}
				// Declining restores the saved state. Counter is set one below the saved value
				// because run_paint adds one after this frame.
				GameSeq = ReserveGameSeq;
				Counter = ReserveCounter-1;
			}

			if ((NowSw & KP_LEFT) == KP_LEFT)
			{
				GameEndCur = 0;
			}
			if ((NowSw & KP_RIGHT) == KP_RIGHT)
			{
				GameEndCur = 1;
			}
		}
	}

	/**
	 * Advances the match by one frame: reads view and quit keys, steps the ball and its
	 * prediction, and runs the current GameSeq state. It then animates both players, records
	 * replay and moves the camera. Nothing advances while the quit window is open.
	 */
	protected void paint_game_calc()
	{
		if (GameSeq == 12)
		{
			return;
		}
		if (GamePlayMode != 3)
		{
			if ((ClickSw & KP_VIEW) == KP_VIEW)
			{
				GameView = (GameView + 1) % 3;
			}
			// Key bit 0x20000 opens the quit window, saving the state to return to.
			if ((ClickSw & 0x20000) == 0x20000)
			{
				ReserveGameSeq = GameSeq;
				ReserveCounter = Counter;
				GameEndCur = 1;
				GameSeq = 12;
			}
		}

		// During replay the ball is not simulated; PlayReplay sets its position from the ring.
		if (GameSeq != 7)
		{
			BallExec();
			BallPreCalc(3);
		}

		switch (GameSeq)
		{
			case 1:
				Players[0].Calc_Com_Etc();
				Players[1].Calc_Com_Etc();
				break;
			case 2:
				// In the demo the computer serves for side 0; otherwise the human's keys drive the
				// serve.
				if (Server == 0)
				{
					if (GamePlayMode == 3)
					{
						Players[0].Calc_Com_Play_Serve();
					}
					else
					{
						Players[0].Calc_Cnt_Serve(NowSw, ClickSw);
					}
				}
				else
				{
					Players[1].Calc_Com_Play_Serve();
				}
				break;
			// A point ends when the ball has bounced twice, crediting the side picked by
			// BA_Owner's sign (negative gives side 0). It also ends on the first bounce of a shot
			// flagged out, which credits the other side. An out overrides a double bounce on the
			// same frame.
			case 4:{
				boolean out = false;
				boolean score = false;
				if (BA_Bound >= 2)
				{
					score = true;
				}
				if (BA_Bound >= 1 && BA_OutShotFlag)
				{
					score = false;
					out = true;
				}

				if (score || out) {
					System.gc();
					WinSide = 0;
					CallNo2 = -1;
					for (int i = 0;i < 2;i++)
					{
						OldScore[i] = Score[i];
					}
					if (score) {
						if (BA_Owner < 0) {
							GetPointSide = 0;
						} else {
							GetPointSide = 1;
						}
					} else {
						if (BA_Owner < 0) {
							GetPointSide = 1;
						} else {
							GetPointSide = 0;
						}
					}

					Score[GetPointSide]++;
					if (GetPointSide == 1){
						NumTrainShot = 0;
					}

					// Deuce is held at 3-3: from 3-3, winning one point gives 4-3 (advantage), and
					// losing the next gives 4-4, clamped back to 3-3.
					if (Score[0] == Score[1] && Score[0] >= 3)
					{
						Score[0] = 3;
						Score[1] = 3;
					}
					// A game is won at 5 points, or at 4 while the other side has at most 2. So
					// 4-2 wins, 4-3 does not, and 5-3 does.
					if (Score[0] != Score[1]) {
						if (Score[0] >= 5 || (Score[0] == 4 && Score[1] <= 2))
						{
							WinSide = -1;
						}
						if (Score[1] >= 5 || (Score[1] == 4 && Score[0] <= 2))
						{
							WinSide = 1;
						}
						if (WinSide == -1)
						{
							GameScore[0]++;
						} else if (WinSide == 1)
						{
							GameScore[1]++;
						}
					}

					// A double bounce after one or two shots shows call 1 or 2. Any other shot
					// count shows nothing (CallNo1 -1), and an out always shows call 7.
					CallNo1 = -1;
					if (score) {
						if (BA_ShotC == 1)
						{
							CallNo1 = 1;
						}
						if (BA_ShotC == 2)
						{
							CallNo1 = 2;
						}
					} else {
						CallNo1 = 7;
					}
					// Sounds play only in tournament and free play: tune bgm3 when the human takes
					// a game, effect 2 when the opponent does, and effect 1 for an ordinary point.
					if(GamePlayMode!=3 && GamePlayMode != 2){
						if (WinSide != 0)
						{
							if (WinSide == -1)
							{
								SndMgr.BGMSet2("s/bgm3", 1);
							}
							else
							{
								SndMgr.SoundPlay(1, 1, 2);
							}
						}
						else
						{
							SndMgr.SoundPlay(1, 1, 1);
						}
					}
					// Action 18 is set only for the side that just won a game; the rest return to
					// action 1.
					if (WinSide == 0)
					{
						Players[0].SetAct(1, 0);
						Players[1].SetAct(1, 0);
					}
					else if (WinSide == -1)
					{
						Players[0].SetAct(18, 0);
						Players[1].SetAct(1, 0);
					}
					else
					{
						Players[1].SetAct(18, 0);
						Players[0].SetAct(1, 0);
					}

					// In the demo and in mode 2 a point goes straight to the next serve from the
					// other half; other modes go on to the calls, score and replay.
					if(GamePlayMode==3 || GamePlayMode == 2)
					{
						ServeLR *= -1;
						ServeInit();
					}
					else
					{
						GameSeq = 5;
					}
					Counter = 0;
					RemainCounter = 0;
				}
				// Players keep moving only if no point ended this frame, since ServeInit may
				// already have placed them.
				if (GameSeq == 4)
				{
					if (GamePlayMode == 3)
					{
						Players[0].Calc_Com_Play();
					}
					else
					{
						Players[0].Calc_Cnt(NowSw, ClickSw, -1);
					}
					Players[1].Calc_Com_Play();
				}
				break;
			}


			// Waits for 30 frames, Enter, or at once when there is no call. A won game is then
			// marked in GameMark and the replay starts; otherwise the score flip follows.
			case 5:
				if (Counter > 30 || CallNo1 < 0 || (ClickSw & KP_ENTER) == KP_ENTER)
				{
					if (WinSide != 0) {
						if (WinSide == -1)
						{
							GameMark[GameS][0] = 1;
						}
						else
						{
							GameMark[GameS][1] = 1;
						}

						// A 2-0 match also marks the unplayed third game with -2, so the
						// scoreboard shows it as skipped.
						if (GameScore[0] >= 2 || GameScore[1] >= 2)
						{
							if (GameS == 1) {
								GameMark[2][0] = -2;
								GameMark[2][1] = -2;
							}
						}
						GotoReplay();
					}
					else
					{
						GameSeq = 6;
					}
					Counter = 0;
					RemainCounter = 0;
				}
				Players[0].Calc_Com_Etc();
				Players[1].Calc_Com_Etc();
				break;

			// After 20 frames of the score flip, points won by the human always get a replay. An
			// opponent's point goes straight to the second call when Rnd(2) returns nonzero.
			case 6:
				if (Counter > 20)
				{
					if (GetPointSide != 0 && Rnd(2) != 0)
					{
						GotoCall2();
					}
					else
					{
						GotoReplay();
					}
				}
				Players[0].Calc_Com_Etc();
				Players[1].Calc_Com_Etc();
				break;

			case 7:
				// The replay runs until ReplayCounter reaches ReplayEnd in the ring, or Enter cuts
				// it short; then a won game shows the scoreboard and any other point the second
				// call.
				if ((ReplayCounter % ReplayBuf.length) != ReplayEnd
						&& (ClickSw & KP_ENTER) != KP_ENTER)
				{
					break;
				}
				if (WinSide != 0)
				{
					GameSeq = 9;
					if (WinSide == -1)
					{
						Players[0].SetAct(18, 0);
						Players[1].SetAct(1, 0);
					}
					else
					{
						Players[1].SetAct(18, 0);
						Players[0].SetAct(1, 0);
					}
				}
				else
				{
					GotoCall2();
				}

				Counter = 0;
				RemainCounter = 0;
				break;

			// The second call ends after 20 frames, on Enter, or at once if there is none; the
			// next serve comes from the other half.
			case 8:
				if (CallNo2 < 0 || Counter > 20 || (ClickSw & KP_ENTER) == KP_ENTER)
				{
					ServeLR *= -1;
					ServeInit();
					Counter = 0;
					RemainCounter = 0;
				}
				Players[0].Calc_Com_Etc();
				Players[1].Calc_Com_Etc();
				break;

			// On Enter the serve passes to the other side and GameS moves to the next game. Play
			// continues until one side has two games, and then the result state follows.
			case 9:
				if ((ClickSw & KP_ENTER) == KP_ENTER)
				{
					if(Server == 0){
						Server = 1;
					}else{
						Server = 0;
					}

					GameS++;
					Counter = 0;
					RemainCounter = 0;
					if(GameScore[0] < 2 && GameScore[1] < 2)
					{
						ServeLR = 1;
						GameInit_1Game();
						ServeInit();
					}
					else
					{
						GameSeq = 10;
					}
				}
				Players[0].Calc_Com_Etc();
				Players[1].Calc_Com_Etc();
				break;

			// A lost match leads to result menu 11. A won tournament final (match 4) leads to menu
			// 12, and earlier rounds go to Seq 7 for the next match. A won free match returns to
			// the vs menu over a demo rally.
			case 10:
				if (Counter > 20 || (ClickSw & KP_ENTER) == KP_ENTER)
				{
					if (GameScore[0] < GameScore[1])
					{
						Seq = 3;
						NowMenu = 13;
						NextMenu = 11;
						GamePlayMode = 3;
						GameSeq = 13;
						MenuMoveNowReq = -1;
						Counter=0;
						RemainCounter=0;
						return;
					}
					switch (GamePlayMode)
					{
						case 0:
							if (TournamentMatch >= 4)
							{
								Seq = 3;
								GameSeq = 13;
								NowMenu = 13;
								NextMenu = 12;
								GamePlayMode = 3;
								MenuMoveNowReq = -1;
								// Winning a tournament adds 5 to SaveData[6], the pool of points
								// the level menu lets the player spend on skills.
								SetSaveData(6, SaveData[6]+5);
								SndMgr.BGMSet2("s/bgm2", 1);
								Counter = 0;
								RemainCounter=0;

								// Raises SaveData[4] to the next level while it is at most 5, then
								// saves.
								int lv = SaveData[3]+1;
								if(lv<=5){
									SaveData[4] = (byte)lv;
								}
								TimeLockTournamentCheck(lv);
								Save();
								return;
							}
							else
							{
								Seq = 7;
								TournamentMatch++;
								if(TournamentMatch>4){
									TournamentMatch = 4;
								}
							}
							break;

						case 1:
							Seq = 3;
							GameSeq = 4;
							NowMenu = 13;
							GamePlayMode = 3;
							NextMenu = 5;
							MenuMoveNowReq = -1;
							Counter = 0;
							RemainCounter=0;
							SndMgr.BGMSet2("s/bgm1",-1);
							break;
					}
				}
				Players[0].Calc_Com_Etc();
				Players[1].Calc_Com_Etc();
				break;

			case 13:
				Players[0].Calc_Com_Etc();
				Players[1].Calc_Com_Etc();
				break;
		}

		// Players animate in every state, including the result menus, so the scene stays alive
		// behind them.
		Players[1].CalcAct();
		Players[0].CalcAct();
		if (NowMenu != 12)
		{
			PerticleCalc();
		}
		// Only serve and rally frames are recorded, so a replay shows the point from serve to its
		// end.
		if (GameSeq == 2 || GameSeq == 4)
		{
			RecordReplay();
		}

		Players[1].AddFrame(Players[1].ActSpeed);
		Players[0].AddFrame(Players[0].ActSpeed);

		// The demo has its own cameras; during the quit window the camera keeps following the
		// saved state.
		if(GamePlayMode == 3){
			GameCamDemo();
		}else if(GameSeq == 12){
			GameCamGame(ReserveGameSeq);
		}else{
			GameCamGame(GameSeq);
		}
		CamCalc();
	}

	/**
	 * Sets the replay range and enters state 7. Before the ring wraps it plays slot 0 to ReplayP.
	 * After wrapping it starts just past the newest frame: ReplayP = 130 gives start 31 and end
	 * 30, covering the last 100 frames. Two PlayReplay calls put players and ball in place before
	 * the first replay frame is drawn.
	 */
	void GotoReplay()
	{
		PerticleErace();
		if (ReplayP < ReplayBuf.length) {
			ReplayStart = 0;
			ReplayEnd = ReplayP;
		} else {
			ReplayStart = (ReplayP + 1) % ReplayBuf.length;
			ReplayEnd = (ReplayStart - 1 + ReplayBuf.length) % ReplayBuf.length;
		}
		ReplayCounter = ReplayStart;
		GameSeq = 7;
		Counter = 0;
		RemainCounter = 0;
		PlayReplay();
		PlayReplay();
	}

	/**
	 * Chooses the call shown before the next serve: 0 at 3-3. If the leader is one point from the
	 * game (4 points, or 3 against at most 2), it shows 3 when the leader already has a game and 4
	 * otherwise. The game point check overrides the 3-3 call. Example: 3-1 with side 0 holding no
	 * game gives call 4.
	 */
	void GotoCall2(){
		CallNo2 = -1;
		if (Score[0] == 3 && Score[1] == 3)
		{
			CallNo2 = 0;
		}
		int w;
		int l;
		if (Score[0] > Score[1]) {
			w = 0;
			l = 1;
		} else {
			w = 1;
			l = 0;
		}

		if (Score[w] >= 4 || (Score[w] >= 3 && Score[l] <= 2))
		{
			if (GameScore[w] >= 1) {
				CallNo2 = 3;
			} else {
				CallNo2 = 4;
			}
		}
		GameSeq = 8;
		Counter = 0;
		RemainCounter = 0;
	}

	/**
	 * Copies one recorded frame onto the players and the ball and advances ReplayCounter. A stored
	 * bounce flag replays the bounce effect at the ball's ground position.
	 */
	void PlayReplay()
	{
		int j = ReplayCounter % ReplayBuf.length;
		Players[0].SetGeo(ReplayBuf[j][0], 0, ReplayBuf[j][1], ReplayBuf[j][2]);
		Players[0].ActNo = ReplayBuf[j][3];
		Players[0].FrameNo = ReplayBuf[j][4];
		Players[1].SetGeo(ReplayBuf[j][5], 0, ReplayBuf[j][6], ReplayBuf[j][7]);
		Players[1].ActNo = ReplayBuf[j][8];
		Players[1].FrameNo = ReplayBuf[j][9];

		Ball.SetGeo(ReplayBuf[j][10], ReplayBuf[j][11], ReplayBuf[j][12], 0);

		if(ReplayBuf[j][13] == 1){
			PerticleStart1(Ball.Pos.x, 0, Ball.Pos.z, 0, 40, 0, 7, 20);
		}

		ReplayCounter = ReplayCounter + 1;
	}

	/**
	 * ReplayP is raised before writing, so the first frame after a serve lands in slot 1 and slot
	 * ReplayP always holds the newest frame.
	 */
	void RecordReplay()
	{
		ReplayP = ReplayP + 1;
		int i = ReplayP % ReplayBuf.length;
		ReplayBuf[i][0] = Players[0].Pos.x;
		ReplayBuf[i][1] = Players[0].Pos.z;
		ReplayBuf[i][2] = Players[0].Ang.y;
		ReplayBuf[i][3] = Players[0].ActNo;
		ReplayBuf[i][4] = Players[0].FrameNo;
		ReplayBuf[i][5] = Players[1].Pos.x;
		ReplayBuf[i][6] = Players[1].Pos.z;
		ReplayBuf[i][7] = Players[1].Ang.y;
		ReplayBuf[i][8] = Players[1].ActNo;
		ReplayBuf[i][9] = Players[1].FrameNo;
		// A held ball is stored at height -1000. PaintSorted skips drawing it below 100, and
		// GameCamGame switches to the player camera when it sees the value.
		if (BA_Attach != -1)
		{
			ReplayBuf[i][10] = 0;
			ReplayBuf[i][11] = -1000;
			ReplayBuf[i][12] = 0;
		}
		else
		{
			ReplayBuf[i][10] = Ball.Pos.x;
			ReplayBuf[i][11] = Ball.Pos.y;
			ReplayBuf[i][12] = Ball.Pos.z;
		}
		ReplayBuf[i][13] = BA_Stat;
	}

	/**
	 * Clears to the sky colour and draws the 3D scene for the current state, then the 2D overlay
	 * for that state. In mode 2 it adds the shot counter.
	 */
	private void paint_game_paint(Graphics g)
	{
		g.setColor(0xa6cade);
		g.fillRect(0, 0, Width, Height);

		if (GamePlayMode == 3)
		{
			PaintSorted(g);
		}
		else
		{
			switch (GameSeq)
			{
				case 1:
					PaintIntro(g);
					break;

				case 7:
					PlayReplay();
					PaintSorted(g);
					break;

				case 11:
					PaintPlay(g);
					break;

				default:
					PaintPlay(g);
					break;
			}
		}

		switch (GameSeq)
		{
			case 1:
				// d is the right edge of the two face sprites, growing 20 pixels a frame from 0 to
				// 60, so they slide in from the left edge within three frames.
				int d = Counter * 20;
				if (d > 60)
				{
					d = 60;
				}
				g.setColor(0xaaaaaa);
				// Grey scanlines every second row form a band across the middle, widened by 8 rows
				// when ChineseFont is 1.
				int c = Height / 2 - 20 - Tennis.ChineseFont*4;
				for (int i = 0;i < 40 + Tennis.ChineseFont*4*2;i += 2)
				{
					g.fillRect(0, c + i, Width, 1);
				}
				g.setColor(0x000000);
				g.fillRect(0, c, Width, 1);
				g.fillRect(0, c + 40 + Tennis.ChineseFont*4*2, Width, 1);
				Font f = Fonts[2];
				String s = Players[1].Name;
				PaintBold(g, s, 44 - f.stringWidth(s) / 2, 43, 2, 0x000000, 0xffffff, 0x000000);
				s = Players[0].Name;
				PaintBold(g, s, 44 - f.stringWidth(s) / 2, Height / 2 + 70 - 7, 2, 0x000000, 0xffffff, 0x000000);
				g.drawImage(SprMark[VsPersonNo], d, 10, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(Spr[11],d, Height/2+30, Graphics.TOP | Graphics.RIGHT);
				switch (GamePlayMode)
				{
					case 0://Tournament
						s = PrStr[8 + SaveData[3]];
						f = Fonts[0];
						PaintBold(g, s, (Width - f.stringWidth(s)) / 2, Height / 2 - 20 + 4 - Tennis.ChineseFont*2-3, 0, 0xff, 0xFFFFFF, 0x00);
						String ms;
						// Matches 3 and 4 have their own labels; matches 0..2 use strings 25..27
						// followed by string 36.
						switch (TournamentMatch)
						{
							case 3:
								ms = PrStr[35];//"準決勝";
								break;

							case 4:
								ms = PrStr[34];//"決勝";
								break;

							default:
								ms = "" + PrStr[24 + TournamentMatch + 1] + PrStr[36];//"回戦";
								break;

						}
						PaintBold(g, ms, (Width - f.stringWidth(ms)) / 2 + 30, Height / 2 + 20 - FontHeights[0] - 4 + Tennis.ChineseFont*2+3, 0, 0xff, 0xFFFFFF, 0x00);
						break;

					case 1://Free
						s = PrStr[37];//"フリー対戦";
						f = Fonts[2];
						PaintBold(g, s, (Width - f.stringWidth(s)) / 2, Height / 2 - FontHeights[2] / 2, 2, 0xff0000, 0xffffff, 0x000000);
						break;

				case 2://Paon
						s = PrStr[38];//"パオン戦";
						f = Fonts[2];
						PaintBold(g, s, (Width - f.stringWidth(s)) / 2, Height / 2 - FontHeights[2] / 2, 2, 0xff, 0xffffff, 0x000000);
						break;
				}
				break;

			case 5:
				if (CallNo1 >= 0)
				{
					PaintCall(g, CallNo1);
				}
				break;

			case 6:
				// Each side's point count is a 61×48 cell of Spr[7], column score % 3 and row
				// score / 3. A changed score rolls: q moves up 9 pixels a frame, the old cell
				// shows in the top q2 rows and the new cell below. At Counter 3 that is 21 old
				// rows and 27 new; from Counter 6 only the new cell shows.
				int top = (Height - 60) / 2;
				for (int i = 0;i < 2;i++)
				{
					int left = (Width - 183) / 2 + i * 122;
					g.setClip(left, top, 61, 48);
					if (OldScore[i] != Score[i])
					{
						int q = Counter * 9;
						int q2 = 48 - q;
						if (q2 < 0)
						{
							q2 = 0;
						}
						if (q2 > 0)
						{
							g.setClip(left, top, 61, q2);
							g.drawImage(Spr[7], left - 61 * (OldScore[i] % 3), top - q - 48 * (OldScore[i] / 3), Graphics.TOP | Graphics.LEFT);
						}
						g.setClip(left, top + q2, 61, 48 - q2);
						g.drawImage(Spr[7], left - 61 * (Score[i] % 3), top + q2 - 48 * (Score[i] / 3), Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.drawImage(Spr[7], left - 61 * (OldScore[i] % 3), top - 48 * (OldScore[i] / 3), Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, Width, Height);

					PaintBold(g, Players[i].Name, left + 30 - Fonts[2].stringWidth(Players[i].Name) / 2, top + 48 + 5, 2, 0x000000, 0xffffff, 0x9d5d27);
				}
				{
					int left = (Width - 183) / 2 + 61;
					g.setClip(left, top, 61, 48);
					g.drawImage(Spr[7], left - 122, top - 48, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, Width, Height);
				}
				break;

			case 7:
				// The replay label in Spr[10] blinks, drawn on even frames only.
				if (Counter % 2 == 0)
				{
					g.setClip(0, 5, 110, 41);
					g.drawImage(Spr[10], 0, 5, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, Width, Height);
				break;

			case 8:
				if (CallNo2 >= 0)
				{
					PaintCall(g, CallNo2);
				}
				break;

			case 9:
				PaintScoreboard(g);
				break;

			case 10:
				if (GameScore[0] > GameScore[1])
				{
					PaintCall(g, 5);
				}
				else
				{
					PaintCall(g, 6);
				}
				break;
		}


		if (GamePlayMode == 2)
		{
			if (GameSeq != 1)
			{
				// Draws NumTrainShot as four 12-pixel digits from a strip in Spr[10], 41 pixels
				// up, capped at 9999. Digits are taken least significant first into slots 3 down
				// to 0, so 123 shows as 0, 1, 2, 3.
				int v = NumTrainShot;
				if (v > 9999)
				{
					v = 9999;
				}
				int left = Width - 48;
				int top = 3;
				for (int i = 3;i >= 0;i--)
				{
					g.setClip(left + i * 12, top, 12, 14);
					g.drawImage(Spr[10], left + i * 12 - v % 10 * 12, top - 41, Graphics.TOP | Graphics.LEFT);
					v /= 10;
				}
				g.setClip(0, 0, Width, Height);
			}
		}
	}

	/**
	 * Picks the camera for a game state; seq is passed in so the quit window can keep the camera
	 * of the saved state.
	 */
	void GameCamGame(int seq)
	{
		switch (seq)
		{
			case 2:
				if (Server == 0)
				{
					Set_LookAt(ServeLR * 1084, 800, 5480, 0, 0, -4000, 1);
				}
				else
				{
					Set_LookAt(ServeLR * 1084, 800, 5480, 0, 0, -4000, 1);
				}
				break;

			// Replay cameras change every 30 frames, chosen by Rnd(3); camera 3 follows player 0
			// while the replayed ball is held and is left again once the ball is in play.
			case 7:
				if (Counter % 30 == 0)
				{
					ReplayCam = Rnd(3);
				}
				if (ReplayBuf[ReplayCounter % ReplayBuf.length][11] == -1000)
				{
					ReplayCam = 3;
				}
				else
				{
					if (ReplayCam == 3)
					{
						ReplayCam = Rnd(3);
					}
				}
				switch (ReplayCam)
				{
					case 1:
						Set_LookAt(-3000, 2000, 0, Ball.Pos.x, Ball.Pos.y, Ball.Pos.z, 1);
						break;
					case 2:
						Set_LookAt(3000, 1000, 0, Ball.Pos.x, Ball.Pos.y, Ball.Pos.z, 1);
						break;
					case 3:
						Set_LookAt(0, 800, 0, Players[0].Pos.x, 300, Players[0].Pos.z, 1);
						break;
					default:
						Set_LookAt(0, 500, BA_Owner * 5000, Ball.Pos.x, Ball.Pos.y, Ball.Pos.z, 1);
						break;
				}
				break;

			default:
				switch (GameView)
				{
					case 0:
						Set_LookAt(Players[0].Pos.x, 1900, Players[0].Pos.z + 3000, Players[0].Pos.x, 0, 0, 4);
						break;
					case 1:
						Set_LookAt(Players[0].Pos.x, 750, Players[0].Pos.z + 1500, Players[0].Pos.x, 0, 0, 2);
						break;
					case 2:
						Set_LookAt(0, 4000, 10000, 0, 0, -2000, 2);
						break;
				}
				break;
		}
	}

	/**
	 * In result menus 11 and 12 the camera circles the side that won the last game, at the end
	 * given by -5300 * WinSide. The last argument is 1 on the first frame and 10 after. Otherwise
	 * it picks one of nine views of players or ball every 30 frames.
	 */
	void GameCamDemo()
	{
		if (NowMenu == 11 || NowMenu == 12)
		{
			int ob = 0;
			if (WinSide < 0)
			{
				ob = 0;
			}
			else
			{
				ob = 1;
			}

			if (Counter % 40 == 0)
			{
				GameView = Rnd(3);
			}

			int inter = 10;
			if (Counter == 0)
			{
				inter = 1;
			}
			switch (GameView)
			{
				case 1:
					Set_LookAt(-3100, 100, -5300 * WinSide, Players[ob].Pos.x, 300, Players[ob].Pos.z, inter);
					break;
				case 2:
					Set_LookAt(3100, 3000, -5300 * WinSide, Players[ob].Pos.x, 300, Players[ob].Pos.z, inter);
					break;
				default:
					Set_LookAt(0, 500, 0, Players[ob].Pos.x, 300, Players[ob].Pos.z, inter);
					break;
			}
		}
		else
		{
			if (Counter % 30 == 0)
			{
				GameView = Rnd(9);
			}
			switch (GameView)
			{
				case 0:
					Set_LookAt(Players[0].Pos.x, 300, Players[0].Pos.z + 1000, 0, 0, -4000, 10);
					break;
				case 1:
					Set_LookAt(Players[1].Pos.x, 300, Players[1].Pos.z - 1000, 0, 0, 4000, 10);
					break;
				case 2:
					Set_LookAt(-3100, 100, -5300, Players[0].Pos.x, 300, Players[0].Pos.z, 10);
					break;
				case 3:
					Set_LookAt(3100, 3000, -5300, Players[0].Pos.x, 300, Players[0].Pos.z, 10);
					break;
				case 4:
					Set_LookAt(-3100, 3000, 5300, Players[1].Pos.x, 300, Players[1].Pos.z, 10);
					break;
				case 5:
					Set_LookAt(3100, 100, 5300, Players[1].Pos.x, 300, Players[1].Pos.z, 10);
					break;
				case 6:
					Set_LookAt(0, 500, 0, Players[1].Pos.x, 300, Players[1].Pos.z, 10);
					break;
				case 7:
					Set_LookAt(0, 500, 0, Players[0].Pos.x, 300, Players[0].Pos.z, 10);
					break;
				case 8:
					Set_LookAt(0, 500, 0, Ball.Pos.x, Ball.Pos.y, Ball.Pos.z, 10);
					break;
			}
		}
	}

	/**
	 * Draws the 190×80 board from the top of Spr[8], each name centred in an 89×32 box, then a
	 * 22×22 mark per game. A won game uses the cell at row 80 and a skipped game (-2) the cell 22
	 * pixels to its right; -1 draws nothing.
	 */
	void PaintScoreboard(Graphics g)
	{
		int left = (Width - 190) / 2;
		int top = 82;
		g.setClip(left, top, 190, 80);
		g.drawImage(Spr[8], left, top, Graphics.TOP | Graphics.LEFT);
		for (int i = 0;i < 2;i++)
		{
			int th = FontHeights[2];
			int tw = Fonts[2].stringWidth(Players[i].Name);
			int x = (89 - tw) / 2;
			int y = (32 - th) / 2;
			g.setClip(0, 0, Width, Height);
			PaintBold(g, Players[i].Name, left + 2 + x, top + 16 + 32 * i + y - 4, 2, 0xffffff, 0xff, 0x000000);
			for (int j = 0;j < 3;j++)
			{
				int sx = 98 + j * 32;
				int sy = 19 + i * 32;
				g.setClip(left + sx, top + sy, 22, 22);
				switch (GameMark[j][i])
				{
					case -1:
						break;
					case -2:
						g.drawImage(Spr[8], left + sx - 22, top + sy - 80, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						g.drawImage(Spr[8], left + sx, top + sy - 80, Graphics.TOP | Graphics.LEFT);
						break;

				}
			}
		}
	}

	/**
	 * Draws in a fixed back-to-front order: court, then particles flushed before the walls,
	 * shadows, far player, net, ball and near player. The ball and its shadow are skipped while
	 * the ball is held below the set heights, which hides the -1000 replay marker.
	 */
	void PaintSorted(Graphics g)
	{
		Court.Draw(g3);
		C3DObj.SetCamMat();

		if(NowMenu != 12){
			PerticlePaint();
			g3.flush();
		}

		Wall.Draw(g3);
		Logo.Draw(g3);
		WallMan.Draw(g3);
		if (BA_Attach < 0 || Ball.Pos.y >= 0)
		{
			BallDrawShadow(g3);
		}
		Players[1].DrawShadow(g3);
		Players[0].DrawShadow(g3);
		Players[1].Render(g3, 0);
		Net.Render(g3, 2);
		if (BA_Attach < 0 || Ball.Pos.y >= 100)
		{
			Ball.Render(g3, 0);
		}
		Players[0].Render(g3, 0);
		g3.flush();
	}

	/**
	 * Orders the free ball by z against the far player, the net at z = 0 and the near player, so
	 * the nearer object is drawn later. A ball behind the far player goes first, one in front of
	 * the near player goes last, and otherwise the net is drawn before or after it by which half
	 * it is in.
	 */
	void PaintPlay(Graphics g)
	{
		Court.Draw(g3);
		Wall.Draw(g3);
		Logo.Draw(g3);
		WallMan.Draw(g3);
		if (BA_Attach < 0)
		{
			BallDrawShadow(g3);
		}
		Players[1].DrawShadow(g3);
		Players[0].DrawShadow(g3);
		C3DObj.SetCamMat();
		PerticlePaint();
		g3.flush();
		if (BA_Attach < 0)
		{
			if (Players[1].Pos.z > Ball.Pos.z)
			{
				Ball.Draw(g3, 0);
				Players[1].Draw(g3, 1);
				Net.Draw(g3, 2);
				Players[0].Draw(g3, 0);
			}
			else if (Players[0].Pos.z < Ball.Pos.z)
			{
				Players[1].Draw(g3, 1);
				Net.Draw(g3, 2);
				Players[0].Draw(g3, 0);
				Ball.Draw(g3, 0);
			}
			else
			{
				Players[1].Draw(g3, 1);
				if (Ball.Pos.z < 0)
				{
					Ball.Draw(g3, 0);
					Net.Draw(g3, 2);
				}
				else
				{
					Net.Draw(g3, 2);
					Ball.Draw(g3, 0);
				}
				Players[0].Draw(g3, 0);
			}
		}
		else
		{
			Players[1].Draw(g3, 1);
			Net.Draw(g3, 2);
			Players[0].Draw(g3, 0);
		}
	}

	/**
	 * Orbits the camera around the opponent: the angle turns 30 units a frame and the camera rises
	 * and closes in with Counter. The projection centre is moved to a quarter of the height for
	 * this view and set back to the middle afterwards.
	 */
	void PaintIntro(Graphics g)
	{
		C3DObj.Layout.setCenter(Width / 2, Height / 4);
		TmpMat[0].Base();
		TmpMat[0].SetTrans(Players[1].Pos.x, Players[1].Pos.y, Players[1].Pos.z);
		TmpMat[0].Yrot((-Counter * 30 + 2048 - 24 * 51) & 4095);
		TmpV[0].set(0, 260 + Counter * 15, 800 - Counter * 5);
		Vector3D v = TmpMat[0].transform(TmpV[0]);
		Set_LookAt(v.x, v.y, v.z, Players[1].Pos.x, Players[1].Pos.y + 500, Players[1].Pos.z, 1);

		CamCalc();
		Court.Draw(g3);
		Wall.Draw(g3);
		Logo.Draw(g3);
		WallMan.Draw(g3);
		Players[1].Draw(g3, 0);

		C3DObj.Layout.setCenter(Width / 2, Height / 2);
		g.setClip(0, 0, Width, Height);
	}

	/**
	 * typ indexes CallSpriteTable; the clip shows only that cell of Spr[9], centred on screen.
	 */
	protected void PaintCall(Graphics g, int typ)
	{
		short bx = CallSpriteTable[typ][0];
		short by = CallSpriteTable[typ][1];
		short pw = CallSpriteTable[typ][2];
		short ph = CallSpriteTable[typ][3];
		int left = (Width - pw) / 2;
		int top = (Height - ph) / 2;
		g.setClip(left, top, pw, ph);
		g.drawImage(Spr[9], left - bx, top - by, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, Width, Height);
	}

	/**
	 * Starts a shot. The velocity is set, and the prediction is reset to the ball's current
	 * position and speed and run 15 steps ahead. BallPreCalc then extends it 3 steps each frame.
	 * BA_V keeps the absolute value of v.
	 */
	static void BallSetSpeed(int x, int y, int z, int v, boolean out)
	{
		BA_Speed.x = x;
		BA_Speed.y = y;
		BA_Speed.z = z;
		BA_V = abs(v);

		BallPrePos.x = Ball.Pos.x;
		BallPrePos.y = Ball.Pos.y;
		BallPrePos.z = Ball.Pos.z;

		BallPreSpeed.x = BA_Speed.x;
		BallPreSpeed.y = BA_Speed.y;
		BallPreSpeed.z = BA_Speed.z;

		BallPreP = 0;
		BallPreS = 0;
		BA_ShotTime = 0;
		BallPreBound = 0;
		BallPreCalc(15);
		BA_OutShotFlag = out;
	}

	/**
	 * Steps the free ball one frame. Floor bounces damp BA_V by 40 percent and add to BA_Bound,
	 * with an effect and sound only on a fresh bounce while BA_V is still above 10. From 50 that
	 * gives effects at 30 and 18 but not at 10. Walls at z ±5300 and x ±3100 reflect the speed.
	 */
	void BallExec()
	{
		BA_Stat = 0;
		if (BA_Attach != -1)
		{
			BA_OldBound = false;
			return;
		}

		if (BallExecCore(Ball.Pos, BA_Speed))
		{
			BA_V = BA_V * 60 / 100;

			BA_Bound++;

			if (!BA_OldBound && BA_V > 10)
			{
				PerticleStart1(Ball.Pos.x, 0, Ball.Pos.z, 0, 40, 0, 7, 20);
				BA_Stat = 1;
				if(GamePlayMode!=3){
					SndMgr.SoundPlay(2, 2, 1);
				}
			}
			BA_OldBound = true;
		}
		else
		{
			BA_OldBound = false;
		}
		// A wall returns half the speed, capped at 30 either way, and counts as a bounce: a speed
		// of -80 becomes 40 and then 30.
		if (Ball.Pos.z < -5300 && BA_Speed.z < 0)
		{
			Ball.Pos.z = -5300;
			BA_Speed.z = -BA_Speed.z * 50 / 100;
			BA_Speed.z = clip(BA_Speed.z, -30, 30);
			BA_Bound++;
		}
		if (Ball.Pos.z > 5300 && BA_Speed.z > 0)
		{
			Ball.Pos.z = 5300;
			BA_Speed.z = -BA_Speed.z * 50 / 100;
			BA_Speed.z = clip(BA_Speed.z, -30, 30);
			BA_Bound++;
		}

		if (Ball.Pos.x < -3100 && BA_Speed.x < 0)
		{
			Ball.Pos.x = -3100;
			BA_Speed.x = -BA_Speed.x * 50 / 100;
			BA_Speed.x = clip(BA_Speed.x, -30, 30);
			BA_Bound++;
		}
		if (Ball.Pos.x > 3100 && BA_Speed.x > 0)
		{
			Ball.Pos.x = 3100;
			BA_Speed.x = -BA_Speed.x * 50 / 100;
			BA_Speed.x = clip(BA_Speed.x, -30, 30);
			BA_Bound++;
		}
		// The matrix is built from the current angles before spin is added, so drawing lags the
		// angles by one frame. Each axis then wraps into 0..4095.
		Ball.Mat.Base();
		Ball.Mat.SetTrans(Ball.Pos.x, Ball.Pos.y, Ball.Pos.z);
		Ball.Mat.YXZrot(Ball.Ang.y, Ball.Ang.x, Ball.Ang.z);
		Ball.Ang.x += BA_AngSpeed.x;
		Ball.Ang.y += BA_AngSpeed.y;
		Ball.Ang.z += BA_AngSpeed.z;
		Ball.Ang.x = Ball.Ang.x & 4095;
		Ball.Ang.y = Ball.Ang.y & 4095;
		Ball.Ang.z = Ball.Ang.z & 4095;

		BA_AimTime--;
		BA_ShotTime++;
	}

	/**
	 * One Euler step shared by the ball and its prediction: move, then lose BA_G from the vertical
	 * speed. Below height 10 while falling it clamps to 10, reverses and keeps 70 percent of the
	 * vertical speed (capped at 70), and keeps 60 percent horizontally. s.y = -150 gives 105,
	 * capped to 70. Returns true only on that bounce.
	 */
	static boolean BallExecCore(Vector3D p, Vector3D s)
	{
		p.x += s.x;
		p.y += s.y;
		p.z += s.z;
		s.y -= BA_G;
		if (p.y < 10 && s.y < 0)
		{
			p.y = 10;
			s.y = s.y * -70 / 100;
			if (s.y > 70)
			{
				s.y = 70;
			}
			s.x = s.x * 60 / 100;
			s.z = s.z * 60 / 100;
			return true;
		}
		return false;
	}

	/**
	 * Extends the prediction by up to a steps into the ring. Once 100 entries exist, each write
	 * that reaches BallPreS pushes BallPreS past it and stops the loop. After that each call adds
	 * one entry and BallPreS stays on the oldest.
	 */
	static void BallPreCalc(int a)
	{
		for(int i=0;i<a;i++){
			if (BallExecCore(BallPrePos, BallPreSpeed))
			{
				BallPreBound++;
			}

			int c = (BallPreP % 100) * 4;
			BallPre[0 + c] = (short) BallPrePos.x;
			BallPre[1 + c] = (short) BallPrePos.y;
			BallPre[2 + c] = (short) BallPrePos.z;
			BallPre[3 + c] = 0;
			if (BallPrePos.y < 800 && BallPreBound < 2)
			{
				BallPre[3 + c] = 1;
			}

			BallPreP = BallPreP + 1;
			if (BallPreP % 100 == BallPreS)
			{
				BallPreS++;
				BallPreS = BallPreS % 100;
				break;
			}
		}
	}

	/**
	 * Puts the shadow on the ground under the ball by copying only x and z into its matrix, with
	 * height 0.
	 */
	void BallDrawShadow(Graphics3D g3)
	{
		Ball.ShadowMat.m03 = Ball.Pos.x;
		Ball.ShadowMat.m13 = 0;
		Ball.ShadowMat.m23 = Ball.Pos.z;
		C3DObj.PutMat.mul(gCam, Ball.ShadowMat);
		g3.drawFigure(BA_ShadowFig, 0, 0, Ball.Layout, Ball.Effect[2]);
	}

	/**
	 * Also copies the saved skill levels into NextSkill, so the level menu starts from them.
	 */
	void MenuConst(Tennis tennis)
	{
		gGame = this;
		for(int i=0;i<NextSkill.length;i++)
		{
			NextSkill[i] = SaveData[8+i];
		}
	}

	/**
	 * Queues the menu music, sounds and sprites for the second half of loading; the mark sprites
	 * are read at once into SprMark.
	 */
	void Init_Menu(){
		ResGetReq(9, 0, "s/bgm1", 1, 1);
		ResGetReq(8, 2, "s/ball",-1,1);
		ResGetReq(8, 3, "s/serv_smash",-1,1);
		ResGetReq(8, 4, "s/paan",-1,1);
		ResGetReq(8, 1, "s/kansei",-1,1);
		ResGetReq(4, 4, "m/title00",-1,1);
		ResGetReq(4, 5, "m/wow",-1,1);
		ResGetReq(4, 6, "m/bar",-1,1);
		ResGetReq(4, 13, "m/free_rader",-1,1);
		ResGetReq(4, 12, "m/free",-1,1);
		System.gc();
		MarkRead("m/mark.pngs",SprMark);
		System.gc();
	}

	/**
	 * Runs one frame for the current Seq: loading (0 to 2), menus over the demo rally (3 and 10),
	 * mode choice (4 to 6), match setup and intro (7, 8) and play (9). Counter always advances
	 * after drawing, and the 0x40000 key toggles full screen.
	 */
	protected void run_paint()
	{
		Graphics g = getGraphics();
		g3.bind(g);
		switch (Seq)
		{
			case 0:
				// Loads only the loading-screen sprites synchronously, so the loading screen can
				// show before the rest loads.
				ResRelease();
				ResGetReq(4, 0, "m/loading",-1,1);
				ResGetReq(4, 1, "m/loading_bar",-1,1);
				ResGetReq(4, 3, "m/wowlogo",-1,1);
				ResGetReq(4, 2, "m/loadingball",-1,1);

				ResDownLoad(LoadingBar, LoadingBar);
				g.setColor(0xffffff);
				g.fillRect(0, 0, Width, Height);
				CenterPutX(g, Spr[3], (Height - Spr[3].getHeight()) / 2 - 30);
				PaintLoadingBar(g, Height * 4 / 5, true);
				Seq = Seq + 1;
				SetLoadingBar(0);
				break;

			case 1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, Width, Height);
				CenterPutX(g, Spr[3], (Height - Spr[3].getHeight()) / 2 - 30);
				SetLoadingBar(0);
				PaintLoadingBar(g, Height * 4 / 5, true);
				SeqWait = true;
				// The rest of the loading runs on the InitBG thread; SeqWait stays true until it
				// finishes or is told to stop.
				InitBG(0);
				SetCom(3, -1);
				Seq = Seq + 1;
				break;

			case 2:
				g.setClip(0, 0, Width, Height);
				g.setColor(0xffffff);
				g.fillRect(0, 0, Width, Height);
				if(Tennis.ReturnPause){
					CenterPutX(g, Spr[3], (Height - Spr[3].getHeight()) / 2 - 30);
					Tennis.ReturnPause = false;
				}
				CenterPutX(g, Spr[3], (Height - Spr[3].getHeight()) / 2 - 30);
				PaintLoadingBar(g, Height * 4 / 5, true);

				// Until loading ends, key bit 0x20000 asks the thread to stop. Afterwards the app
				// either exits or frees the loading sprites and starts the demo rally in mode 3
				// behind the menus.
				if (!SeqWait)
				{
					if (ForceExit)
					{
						SetCom(-1, -1);
						g3.release(g);
						Parent.ExitCore();
						return;
					}
					GamePlayMode = 3;
					Spr[3] = null;
					Spr[2] = null;
					Spr[0] = null;
					Spr[1] = null;
					System.gc();
					Seq = Seq + 1;
					GameSeq = 0;
					MatchInit_Game();
					GameInit_Game();
					SndMgr.SoundPlay(0, 0, -1);
					SetCom(-1, -1);
					FullScreenMode = true;
					ChangeScreenMode(FullScreenMode);
				}else{
					if ((ClickSw & 0x20000) == 0x20000){
						ForceExit = true;
					}
				}
				break;

			case 3:
				PaintGame(g);
				PaintMenu(g);
				break;

			case 4:
				GamePlayMode = 1;
				Seq = 7;
				break;

			case 5:
				GamePlayMode = 2;
				Seq = 7;
				break;

			case 6:
				// Each new tournament starts at match 0.
				GamePlayMode = 0;
				Seq = 7;
				TournamentMatch = 0;
				break;


			case 7:
				// Loads the opponent and shows the intro (GameSeq 1); Seq 8 then waits for it.
				MatchInit_Game();
				SetCom(1, 2);
				SndMgr.BGMSet2("s/bgm4", 1);
				GameSeq = 1;
				Counter = 0;
				RemainCounter = 0;
				Seq = Seq + 1;
				break;

			case 8:
				// The intro ends after 30 counted frames or Enter, but never while the quit window
				// is open.
				if (GameSeq != 12 && (RemainCounter > 30 || (ClickSw & KP_ENTER) == KP_ENTER))
				{
					GameSeq = 0;
					GameInit_Game();
					Seq = Seq + 1;
				}
				PaintGame(g);
				break;

			case 9:
				PaintGame(g);
				break;

			case 10:
				PaintGame(g);
				PaintMenu(g);
				break;
		}
		g3.release(g);

		Counter++;
		// RemainCounter is held while the quit window is open, so timeouts keyed to it pause.
		if (GameSeq != 12)
		{
			RemainCounter++;
		}

		if((ClickSw & 0x40000) == 0x40000){
			FullScreenMode = !FullScreenMode;
			ChangeScreenMode(FullScreenMode);
		}
		flushGraphics();
	}

	static int InitBGMode = 0;
	/**
	 * Loads game and menu resources on a new thread, checking ForceExit between steps. A stop
	 * request or the end of loading clears SeqWait, which releases Seq 2. The loading bar goes to
	 * 50 after the game resources and to 100 after the menu ones. Only mode 0 loads anything.
	 */
	static void InitBG(int m)
	{
		InitBGMode = m;
		Thread a = new Thread()
		{
			public boolean CheckForceExit(){
				if(ForceExit){
					SeqWait = false;
					return true;
				}
				return false;
			}
			public void run()
			{
				try
				{
					// The short sleep and the yields give other threads a chance to run between
					// the heavy steps.
					Thread.sleep(1);
					Thread.yield();
				}
				catch (InterruptedException ex)
				{
				}
				if (InitBGMode == 0)
				{
					if(CheckForceExit()){return;}
					gGame.SetLoadingBar(0);
					if(CheckForceExit()){return;}
					gGame.Init_Game_1_ResourceReq();
					if(CheckForceExit()){return;}
					gGame.ResDownLoad(0, 50);
					if(CheckForceExit()){return;}
					gGame.SetLoadingBar(50);
					if(CheckForceExit()){return;}
					Thread.yield();
					gGame.Init_Game_2();
					if(CheckForceExit()){return;}
					Thread.yield();
					gGame.Init_Menu();
					if(CheckForceExit()){return;}
					Thread.yield();
					gGame.ResDownLoad(50, 100);
					if(CheckForceExit()){return;}
					Thread.yield();
					gGame.SetLoadingBar(100);
					SndMgr.SetVolume(SaveData[1]);
				}
				SeqWait = false;
			}
		};
		a.start();
	}

	String TopComment;

	static int ExplainCounter;
	static int TopCommentCounter;

	/**
	 * Draws the top menu: the title image and a one-line ticker between two rules, then the items
	 * and the bottom image. On the first paint the ticker picks its text: one of four random
	 * strings when SaveData[7] is negative, otherwise the string chosen by SaveData[7].
	 */
	void paint_menu_top(Graphics g, int n, boolean input, boolean isFirst)
	{
		int baseY = 0;
		int h = 0;
		if (isFirst)
		{
			if (SaveData[7] < 0)
			{
				TopComment = PrStr[20 + Rnd(4)];//"対戦相手にも試合がある・・・";
			}
			else
			{
				TopComment = PrStr[14 + SaveData[7]];
			}
			TopCommentCounter = 0;
		}

		g.setClip(0, 0, Width, Height);
		baseY = 1;
		g.drawImage(Spr[4], (Width - Spr[4].getWidth()) / 2 + MMB(n, baseY), baseY + AdjustY / 2, Graphics.TOP | Graphics.LEFT);

		h = 24;

		baseY = 81+AdjustY*2/3;
		g.setColor(0xffffff);
		g.setClip(0 + MMB(n,baseY), baseY, Width, h + 1);
		int tw = Fonts[0].stringWidth(TopComment);
		g.setFont(Fonts[0]);
		g.drawLine(0 + MMB(n,baseY), baseY, Width, baseY);
		g.drawLine(0 + MMB(n,baseY), baseY + h, Width, baseY + h);
		g.setColor(0xff0000);
		// The ticker starts at the right edge and moves left 5 pixels a frame, wrapping once fully
		// off screen. With Width 240 and tw 160 the cycle is 400 pixels, or 80 frames.
		g.drawString(TopComment, -(TopCommentCounter * 5 % (Width + tw)) + Width + MMB(n,baseY), baseY + 1 - Tennis.ChineseFont, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);

		if (input)
		{
			input_menu_core(0);
		}
		paint_menu_core(g, n, 0, baseY + h + AdjustY/2);

		baseY = Height - 18;
		g.drawImage(Spr[5], (Width - Spr[5].getWidth()) / 2 + MMB(n,baseY), baseY, Graphics.TOP | Graphics.LEFT);
		TopCommentCounter++;
	}

	/**
	 * Per-letter wobble: letter i shifts by CongW and CongH entries chosen from Counter + i, so
	 * neighbours move out of step.
	 */
	byte CongW[] = {-1,0,+1,0};
	byte CongH[] = {-2,-1,0,1,2,1,0,-1};

	/**
	 * Per language, each letter cell is x, y in Spr[9] and the advance to the next letter.
	 */
	int CongraSpr_Letter[][][] =
	{
		{
			{106,211,14},{119,211,14},{132,211,14},{145,211,14},{158,211,14},
			{106,226,14},{119,226,14},{132,226,14},{145,226,14},{158,226,14},{171,226,6},{184,226,6},
		},
		{
			{106,211,14},{119,211,14},{132,211,14},{145,211,14},{158,211,14},
			{106,226,14},{119,226,14},{132,226,14},{145,226,14},{158,226,6},{171,226,6},
		},
	};
	/**
	 * Letter indices spelling the banner in each language (16 and 14 letters).
	 */
	int CongraSpr_String[][] =
	{
		{0,1,2,3,4,5,6,7,8,5,6,10,1,2,9,11},
		{0,1,2,9,3,9,4,5,4,9,6,7,8,10}
	};

	int GetPoint = 0;
	int CurX[] = new int[16];
	int CurY[] = new int[16];
	int CurScrY[] = new int[16];
	int MenuSubMode = 0;

	/**
	 * Draws the wobbling congratulations banner with sprite particles rising behind it, and takes
	 * input for menu 12.
	 */
	void paint_menu_congraturation(Graphics g, int n, boolean input, boolean isFirst)
	{
		g.setClip(0, 0, Width, Height);
		int lang = 0;
		if (Tennis.IsFrench)
		{
			lang = 1;
		}

		int charCount = CongraSpr_String[lang].length;

		int left = 0;
		for (int i = 0;i < charCount;i++)
		{
			int l = CongraSpr_String[lang][i];
			left += CongraSpr_Letter[lang][l][2];
		}
		left = (Width - left) / 2 + MMB(n,25);

		for (int i = 0;i < charCount;i++)
		{
			// The cycle lasts charCount + 5 frames. In the first charCount frames one letter at a
			// time is hidden. The whole word is hidden at charCount + 1, charCount + 3 and
			// charCount + 4, and shown at charCount and charCount + 2. English cycles every 21
			// frames.
			int e = (Counter) % (charCount + 5);
			int cpf = CongraSpr_String[lang][i];

			if (i == e || e == charCount + 1
				|| e == charCount + 3 || e == charCount + 4)
			{
			}
			else
			{
				int w = left + CongW[(Counter + i) % 4];
				int h = 15 + CongH[(Counter + i) % 8];
				g.setClip(w, h, 13, 15);
				g.drawImage(Spr[9], w - CongraSpr_Letter[lang][cpf][0], h - CongraSpr_Letter[lang][cpf][1], Graphics.TOP | Graphics.LEFT);
			}
			left += CongraSpr_Letter[lang][cpf][2];
		}

		// OK takes the menu back to the top over the demo rally, with its music.
		if (input && input_menu_core(12) == 0)
		{
			SndMgr.BGMSet2("s/bgm1",-1);
			GameSeq = 4;
		}

		int y1 = Height - 80-AdjustY/2;
		g.setClip(0,0,Width,Height);

		if(Counter % 5 == 0){
			PerticleStart2(Rnd(2000)-1000,Rnd(2000)-1000,4000,0, 100*(Counter/5 % 2), 100);
		}
		C3DObj.PutMat.Base();
		PerticleCalc2();
		PerticlePaint();
		g3.flush();

		paint_menu_core(g, n, 12, y1);
	}

	/**
	 * Draws menu no: title lines from MenuArgs[no][0][1] above baseY, items below it, then the
	 * explanation bar for the selected item. Without three title lines, the lines stack upward
	 * from baseY in steps of 3 * fh / 2 - 1. Items are fh + 1 apart, and the selected one is
	 * green.
	 */
	void paint_menu_core(Graphics g, int n, int no, int baseY)
	{
		int fh = FontHeights[1];
		g.setClip(0, 0, Width, Height);
		if (MenuArgs[no][0].length >= 2 && MenuArgs[no][0][1].length >= 1)
		{
			for (int i = 0;i < MenuArgs[no][0][1].length;i++)
			{
				String s = MenuStr[MenuArgs[no][0][1][i]];
				int tw = Fonts[1].stringWidth(s);
				int x = (Width - tw) / 2;
				int y;
				if (MenuArgs[no][0][1].length == 3)
				{
					y = (baseY - fh * 1) / 2;
				}
				else
				{
					y = baseY - (3 * fh / 2 - 1) * (MenuArgs[no][0][1].length - i);
				}
				int col = 0xffffff;
				int edge;
				if (i == 0)
				{
					edge = -1;
				}
				else
				{
					edge = 0;
				}
				int shadow = -1;
				if (Tennis.ChineseFont == 1)
				{
					edge = -1;
				}
				// the first title line gets the title bar behind it
				if (i == 0 && tw != 0)
				{
					g.drawImage(Spr[6], (Width - Spr[6].getWidth()) / 2 + MMB(n,y), y, Graphics.TOP | Graphics.LEFT);
				}
				PaintBold(g, s, x + MMB(n,y), y, 1, col, shadow, edge);
			}
		}
		for (int i = 0;i < MenuArgs[no][1].length;i++)
		{
			String s = MenuStr[MenuArgs[no][1][i][1]];
			int x = (Width - Fonts[1].stringWidth(s)) / 2;
			int y = baseY + i * (fh + 1);
			int col;
			int shadow;
			int edge;
			if (i == CurY[no])
			{
				col = 0x00ff00;
				shadow = 0xffffff;
				edge = 0;
			}
			else
			{
				col = 0xff;
				shadow = 0xffffff;
				edge = 0;
			}
			if (Tennis.ChineseFont == 1)
			{
				edge = -1;
				if (i != CurY[no])
				{
					shadow = -1;
				}
			}
			else
			{
				shadow = -1;
			}
			PaintBold(g, s, x + MMB(n,y), y, 1, col, shadow, edge);
		}
		int ey;
		if (no == 0)
		{
			// The top menu raises its explanation bar 6 pixels higher than the others.
			ey = Height - 18 - 20 - 4 - 2;
		}
		else
		{
			ey = Height - 18 - 20;
		}
		PaintExplanation(g, n, no, ey);
	}

	/**
	 * Radar layout: entry 0 is the centre and entries 1..5 the five corners, relative to the radar
	 * sprite.
	 */
	int[][] RaderGeo =
	{
		{58,58},
		{58,13},
		{101,44},
		{85,95},
		{31,95},
		{15,44},
	};

	/**
	 * Maps NowMenu to the MenuArgs row; 13 and 14 use rows 14 and 15, so menu 13 shows the empty
	 * row 14.
	 */
	byte MpToMnTable[] = {0,1,2,3,4,5,6,7,8,9,10,11,12,14,15};
	static int MenuMoveCounter = 0;
	/**
	 * A slide starts when NextMenu differs from NowMenu; MenuMoveNowReq gives its direction, +1
	 * for going back and -1 for going forward.
	 */
	static int NowMenu = 0;
	static int NextMenu = 0;
	static int MenuMoveNow = 0;
	static int MenuMoveNowReq = 0;
	static boolean FirstPaint = true;
	
	/**
	 * Index 0 holds the leaving page and 1 the arriving page: slide offset, direction, in or out,
	 * and the row the stagger is measured from.
	 */
	int MenuMove[] = new int[2];
	int MenuMoveDir[] = new int[2];
	int MenuMoveIn[] = new int[2];
	int MenuPullNo[] = new int[2];
	
	// per menu: {{back menu, y}, title string numbers}, then items {action flags, string, explanation string}
	static int MenuArgs[][][][] =
	{
		{
			{
				{-1,140},
				{
					0
				}
			},
			{
				{513 , 1, 2},
				{515 , 3, 4},
				{516 , 5, 6},
				{526 , 7, 8},
				{4096 , 9, 10}
			}
		},
		{
			{
				{0 , 100},
				{11}
			},
			{
				{1030 , 12, 13},
				{514 , 14, 15},
				{517 , 16, 17},
				{1029 , 18, 19},
				{256 , 20, 21}
			}
		},
		{
			{
				{1 , 0},
				{22}
			},
			{
				{0 , 23, 24},
				{0 , 25, 26},
				{0 , 27, 28},
				{0 , 29, 30},
				{0 , 31, 32}
			}
		},
		{
			{
				{0 , 0}
			}
		},
		{
			{
				{0 , 70},
				{33}
			},
			{
				{518 , 34, 35},
				{519 , 36, 37},
				{520 , 38, 39},
				{521 , 40, 41},
				{256 , 44, 45}
			}
		},
		{
			{
				{1 , 0}
			}
		},
		{
			{
				{4 , 120},
				{46}
			},
			{
				{260 , 47, 48},
				{260 , 49, 50},
				{260 , 51, 52},
				{260 , 53, 54},
			}
		},
		{
			{
				{4 , 140},
				{55}
			},
			{
				{260, 56, 57},
				{260 , 58, 59},
			}
		},
		{
			{
				{4 , 140},
				{60,61,62,63}
			},
			{
				{522 , 64, 65},
				{260 , 66, 67},
			}
		},
		{
			{
				{4 , 140},
				{68,69,70,71}
			},
			{
				{522 , 72, 73},
				{260 , 74, 75},
			}
		},
		{
			{
				{4 , 140},
				{76,77}
			},
			{
				{512 , 78, 79},
			}
		},
		{
			{
				{0 , 140},
				{80,81,82,83,84}
			},
			{
				{512 , 85, 86},
			}
		},
		{
			{
				{0 , 90},
				{87,88,89,90,91,92}
			},
			{
				{512 , 93, 94},
			}
		},
		{
			{
				{-1 , 140},
			},
			{
				{0 ,95, -1},
				{1 ,96, -1},
			}
		},
		{
			{
				{-1 , 0},
			},
			{
			}
		},
		{
			{
				{0 , 70},
				{99}
			},
			{
			}
		},
	};

	/**
	 * Horizontal offset for a menu row at y = b. Rows lag the page by half their distance from
	 * MenuPullNo, giving a staggered slide. The clamp keeps a leaving row from moving backwards
	 * and an arriving row from overshooting 0. Example: an arriving page sliding right at step 3
	 * has MenuMove 60, and a row at b = 100 gives 10, clamped to 0.
	 */
	int MMB(int n, int b){
		int s = MenuMove[n];
		s = s - MenuMoveDir[n]*abs(MenuPullNo[n] - b)/2;
		if(MenuMoveIn[n]*MenuMoveDir[n] < 0){
			if(s < 0){
				s = 0;
			}
		}else{
			if(s > 0){
				s = 0;
			}
		}
		return s;
	}

	/**
	 * Moves the cursor with wraparound and restarts the explanation ticker when it changes.
	 * Returns the row on Enter, otherwise -1.
	 */
	int input_menu_core(int no)
	{
		int os = CurY[no];
		if ((ClickSw & KP_UP) == KP_UP || (RepeatSw & KP_UP) == KP_UP)
		{
			CurY[no]--;
		}
		if ((ClickSw & KP_DOWN) == KP_DOWN || (RepeatSw & KP_DOWN) == KP_DOWN)
		{
			CurY[no]++;
		}
		if (CurY[no] > MenuArgs[no][1].length - 1)
		{
			CurY[no] = 0;
		}
		if (CurY[no] < 0)
		{
			CurY[no] = MenuArgs[no][1].length - 1;
		}

		if (os != CurY[no])
		{
			ExplainCounter = 0;
		}

		if ((ClickSw & KP_ENTER) == KP_ENTER)
		{
			// The item's first number holds flags over a low byte. 0x200 goes to menu low-byte
			// sliding forward, and 0x100 goes back. 0x400 sets Seq to the low byte, and 0x1000
			// exits. So 513 goes to menu 1, 1030 sets Seq 6 for a tournament, and 256 returns to
			// menu 0.
			int go = MenuArgs[no][1][CurY[no]][0];
			if ((go & 0x200) == 0x200)
			{
				NextMenu = go & 0xff;
				MenuMoveNowReq = -1;
			}
			if ((go & 0x100) == 0x100)
			{
				NextMenu = go & 0xff;
				MenuMoveNowReq = 1;
			}
			if ((go & 0x400) == 0x400)
			{
				Seq = go & 0xff;
				if(Seq == 7){
					GamePlayMode = 0;
				}
			}

			if ((go & 0x1000) == 0x1000)
			{
				SetCom(-1,-1);
				Parent.Exit();
			}

			return CurY[no];
		}
		else if ((ClickSw & 0x20000) == 0x20000)
		{
			// The back key follows the menu's own back target; only the top menu, whose target is
			// -1, exits the app from here.
			if (MenuArgs[no][0][0][0] >= 0)
			{
				NextMenu = MenuArgs[no][0][0][0];
				MenuMoveNowReq = 1;
			}
			else
			{
				if (no == 0)
				{
					Parent.Exit();
				}
			}
		}
		return -1;
	}

	/**
	 * Draws a 23-pixel bar whose text scrolls left 8 pixels a frame from the right edge and wraps
	 * once it has fully passed.
	 */
	void PaintExplanation(Graphics g, int n, String s, int y)
	{
		g.setClip(0+MMB(n,y), 0, Width, Height);
		g.setColor(0x000000);
		g.fillRect(0+MMB(n,y), y, Width, 23);
		g.setColor(0xffffff);
		g.drawLine(0+MMB(n,y), y, Width, y);
		g.setFont(Fonts[0]);
		int w = Fonts[0].stringWidth(s);
		g.drawString(s, -(ExplainCounter * 8 % (Width + w)) + Width+MMB(n,y), y + 1 - Tennis.ChineseFont, Graphics.TOP | Graphics.LEFT);
		g.drawLine(0+MMB(n,y), y + 23, Width, y + 23);
		ExplainCounter++;
	}

	void PaintExplanation(Graphics g, int n, int no, int y){
		// Menus with fewer items than the cursor row, such as the empty ones, get no bar.
		if(MenuArgs[no][1].length > CurY[no]){
			PaintExplanation(g, n, MenuStr[MenuArgs[no][1][CurY[no]][2]], y);
		}
	}

	/**
	 * Skill allocation: five rows of ten boxes, red up to the saved level and green up to the
	 * pending one. Right spends a point up to 10. Left refunds only down to the saved level, so
	 * saved skill can't be sold back. Enter asks to confirm only when something changed; yes
	 * writes the levels and remaining points to the save.
	 */
	void paint_menu_level(Graphics g, int n, boolean input, boolean isFirst)
	{
		if (isFirst)
		{
			CurX[13] = 1;
			GetPoint = SaveData[6];
			for (int i = 0;i < 5;i++)
			{
				NextSkill[i] = SaveData[8 + i];
			}
			MenuSubMode = 0;
		}
		g.setClip(0, 0, Width, Height);
		g.setColor(0xffffff);
		int dw = 3;
		int baseY = 20+AdjustY;
		g.drawRect(dw + MMB(n,baseY), baseY, Width - 9, 180);
		g.drawRect(dw * 2+ MMB(n,baseY), baseY + 3, Width - 9, 180);
		int sx = 100;
		int sy = 55+AdjustY;

		for (int i = 0;i < 5;i++)
		{
			int y = sy + i * 30;
			for (int j = 0;j < 10;j++)
			{
				int x = sx + 12 * j+ MMB(n,baseY);
				g.setColor(0x000000);
				g.drawRect(x + 1, y + 1, 9, 15);
				if (j < SaveData[8 + i])
				{
					g.setColor(0xdd0000);
					g.fillRect(x, y, 10, 16);
				}
				else if (j < NextSkill[i])
				{
					g.setColor(0x00dd00);
					g.fillRect(x, y, 10, 16);
				}
				g.setColor(0xffffff);
				g.drawRect(x, y, 9, 15);
			}
			if (i == CurY[2])
			{
				PaintBold(g, PrStr[46 + i], sx - 80+MMB(n,baseY), y - 3, 1, 0x00ff00, 0xffffff, 0x000000);
			}
			else
			{
				PaintBold(g, PrStr[46 + i], sx - 80+MMB(n,baseY), y - 3, 1, 0x000000, 0xffffff, 0x000000);
			}
		}
		PaintBold(g, "" + PrStr[39] + GetPoint + PrStr[40], Width / 2+MMB(n,baseY-21), sy - 21 - 5, 1, 0xff, 0xffffff, 0x000000);
		if (MenuSubMode == 1)
		{
			PaintYesNoWindow(g, PrStr[41], CurX[13]);

			if (input)
			{
				if ((NowSw & KP_LEFT) == KP_LEFT)
				{
					CurX[13] = 0;
				}
				if ((NowSw & KP_RIGHT) == KP_RIGHT)
				{
					CurX[13] = 1;
				}
				if ((ClickSw & KP_ENTER) == KP_ENTER)
				{
					if (CurX[13] == 0)
					{
						for (int i = 0;i < 5;i++)
						{
							SetSaveData(8 + i, NextSkill[i]);
						}
						SetSaveData(6, GetPoint);
						Save();
						MenuSubMode--;
					}
					else
					{
						MenuSubMode--;
					}
				}
			}
			PaintExplanation(g, n, PrStr[42], Height - 20);
		}
		else
		{
			if (input)
			{
				if ((ClickSw & KP_LEFT) == KP_LEFT)
				{
					if (NextSkill[CurY[2]] > SaveData[8 + CurY[2]])
					{
						NextSkill[CurY[2]]--;
						GetPoint += 1;
					}
				}

				if ((ClickSw & KP_RIGHT) == KP_RIGHT)
				{
					if (GetPoint >= 1 && NextSkill[CurY[2]] < 10)
					{
						NextSkill[CurY[2]]++;
						GetPoint -= 1;
					}
				}

				if ((ClickSw & KP_UP) == KP_UP || (RepeatSw & KP_UP) == KP_UP)
				{
					CurY[2]--;
					if (CurY[2] < 0)
					{
						CurY[2] = 4;
					}
				}
				if ((ClickSw & KP_DOWN) == KP_DOWN || (RepeatSw & KP_DOWN) == KP_DOWN)
				{
					CurY[2]++;
					if (CurY[2] > 4)
					{
						CurY[2] = 0;
					}
				}

				if ((ClickSw & KP_ENTER) == KP_ENTER)
				{
					int ch = 0;
					for (int i = 0;i < 5;i++)
					{
						if (NextSkill[i] != SaveData[8 + i])
						{
							ch = 1;
						}
					}
					if (ch != 0)
					{
						MenuSubMode = 1;
						CurX[13] = 1;
					}
				}

				if ((ClickSw & 0x20000) == 0x20000)
				{
					NextMenu = MenuArgs[2][0][0][0];
					MenuMoveNowReq = 1;
				}
			}
			PaintExplanation(g, n, 2, Height - 18 - 20 - 4);
		}
	}

	/**
	 * Opponent grid of 3 columns by 10 rows, of which h rows are visible from CurScrY[5]: 7 in
	 * full screen, otherwise 6. The panel shows the picked opponent's face, name, a radar and an
	 * explanation. Locked opponents show fixed cells of sprite 12 and a blinking string. Enter on
	 * an unlocked one opens a confirmation.
	 */
	void paint_menu_vs(Graphics g, int n, boolean input, boolean isFirst)
	{
		int y = 0;
		int baseY = AdjustY/3;
		if (isFirst)
		{
			MenuSubMode = 0;
			CurX[13] = 0;
		}

		int h;
		if(FullScreenMode){
			h = 7;
		}else{
			h = 6;
		}

		g.setColor(0xffffff);
		for (int i = 0;i < h;i++)
		{
			for (int j = 0;j < 3;j++)
			{
				y = 21 - 7 -2 -2;
				y = 34 * i + y + baseY;
				int x = 3 + j * 34;
				int no = (CurScrY[5] + i) * 3 + j;
				if (SaveData[21 + no] == 0)
				{
					ClipPut(g, 12,
					    x + MMB(n,y), y,
						36, 44,
						32, 32);
					g.setClip(0, 0, Width, Height);
				}
				else
				{
					g.setClip(0, 0, Width, Height);
					g.drawImage(SprMark[no], x + MMB(n,y), y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		int sx = 112;
		int sy = 94+AdjustY*3/2;
		int no = CurY[5] * 3 + CurX[5];
		byte d[] = Com_Param[no];
		g.drawImage(Spr[13], sx + MMB(n,sy), sy, Graphics.TOP | Graphics.LEFT);
		if (SaveData[21 + no] == 0)
		{
			if (Counter % 2 == 0)
			{
				g.setColor(0xff0000);
				g.setFont(Fonts[1]);
				int lw = Fonts[1].stringWidth(PrStr[43]);
				int lh = FontHeights[1];
				g.drawString(PrStr[43], RaderGeo[0][0] + sx+MMB(n,sy) - lw / 2, RaderGeo[0][0] + sy - lh / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			g.setColor(0xff0000);

			for (int i = 0;i < 5;i++)
			{
				int b = d[i];

				// Each of the five values (0..10) scales its corner's offset from the centre. A
				// value of 5 toward corner (58, 13) gives y = 5 * -45 / 10 + 58 = 36, since Java
				// truncates -22.5 to -22. Each line joins one value to the next, the last back to
				// the first.
				int x = b * (RaderGeo[i + 1][0] - RaderGeo[0][0]) / 10 + RaderGeo[0][0] + sx;
				int yy = b * (RaderGeo[i + 1][1] - RaderGeo[0][1]) / 10 + RaderGeo[0][1] + sy;
				b = d[(i + 1) % 5];
				int x2 = b * (RaderGeo[(i + 1) % 5 + 1][0] - RaderGeo[0][0]) / 10 + RaderGeo[0][0] + sx;
				int y2 = b * (RaderGeo[(i + 1) % 5 + 1][1] - RaderGeo[0][1]) / 10 + RaderGeo[0][1] + sy;
				g.drawLine(x+MMB(n,sy), yy, x2+MMB(n,sy), y2);
			}
		}

		g.setClip(0 + MMB(n,0), 0, Width, Height);
		if (SaveData[21 + no] == 1)
		{
			int w = Fonts[2].stringWidth(Com_Name[no][0]);
			int x = 105 + (Width - 105 - w) / 2;
			PaintBold(g, Com_Name[no][0], x+MMB(n,60), 52+AdjustY/2, 2, 0x000000, 0xffffff, 0x9d5d27);
			ClipPut(g, 12, 156+MMB(n,83) + 32, 77+AdjustY/2, 11*d[5], 31, 11, 13);
		}
		else
		{
			ClipPut(g, 12, 156+ MMB(n,83), 77+AdjustY/2, 66, 31, 11, 13);
		}

		ClipPut(g, 12, 110+MMB(n,77) + 32, 77+AdjustY/2, 0, 18, 46, 13);

		// The down arrow shows while rows remain below the visible ones, the up arrow while rows
		// are hidden above.
		if(CurScrY[5] < 10 - h){
			ClipPut(g, 12, 46+MMB(n,205), 17 - 4 + Counter % 2 + 34 * h - 2 -2 +baseY, 0, 80,13, 13);
		}

		if(CurScrY[5] > 0){
			ClipPut(g, 12, 46+MMB(n,8), 2 - Counter % 2 - 2 -2+baseY, 13, 80,13, 13);
		}

		int x5 = 1 + CurX[5] * 34;
		int y5 = 8 + (CurY[5] - CurScrY[5]) * 34+baseY;
		ClipPut(g, 12,
		    x5 + MMB(n,y5),
			y5,
			0, 44,
			36, 36);

		int y6 = Height - 18 - 20 - 4;
		if (SaveData[21 + no] == 1)
		{
			PaintExplanation(g,n, Com_Name[no][1], y6);
		}
		else
		{
			PaintExplanation(g, n, PrStr[44], y6);
		}

		int k = 156;
		int l=16+AdjustY/2;
		if (SaveData[21 + no] == 0)
		{
			ClipPut(g, 12,
			    k + MMB(n,l), l,
				36, 44,
				32, 32);
			g.setClip(0, 0, Width, Height);
		}
		else
		{
			g.drawImage(SprMark[no], k + MMB(n,l), l, Graphics.TOP | Graphics.LEFT);
		}

		if (MenuSubMode == 1)
		{
			PaintYesNoWindow(g, PrStr[45], CurX[13]);
			input_menu_vs_ok();

		}
		else
		{
			if (input)
			{
				input_menu_vs(h);
			}
		}
	}

	/**
	 * Left from column 0 moves to column 2 of the row above unless already on the first row, and
	 * right from column 2 wraps down unless on row 9. The cursor is then clipped to the grid. The
	 * view scrolls one row at a time to keep the cursor visible.
	 */
	void input_menu_vs(int h)
	{
		if ((ClickSw & KP_LEFT) == KP_LEFT || (RepeatSw & KP_LEFT) == KP_LEFT)
		{
			CurX[5]--;
			if (CurX[5] < 0)
			{
				if (CurScrY[5] + CurY[5] > 0)
				{
					CurX[5] = 2;
					CurY[5]--;
				}
			}
		}
		if ((ClickSw & KP_RIGHT) == KP_RIGHT || (RepeatSw & KP_RIGHT) == KP_RIGHT)
		{
			CurX[5]++;
			if (CurX[5] >= 3)
			{
				if (CurY[5] < 9)
				{
					CurX[5] = 0;
					CurY[5]++;
				}
			}
		}
		if ((ClickSw & KP_UP) == KP_UP || (RepeatSw & KP_UP) == KP_UP)
		{
			CurY[5]--;
		}
		if ((ClickSw & KP_DOWN) == KP_DOWN || (RepeatSw & KP_DOWN) == KP_DOWN)
		{
			CurY[5]++;
		}
		CurY[5] = clip(CurY[5], 0, 9);
		CurX[5] = clip(CurX[5], 0, 2);

		if (CurY[5] - CurScrY[5] > h - 1)
		{
			CurScrY[5]++;
		}
		if (CurY[5] < CurScrY[5])
		{
			CurScrY[5]--;
		}

		if ((ClickSw & 0x20000) == 0x20000)
		{
			NextMenu = MenuArgs[5][0][0][0];
			MenuMoveNowReq = 1;
			return;
		}

		int b = CurY[5] * 3 + CurX[5];
		if (SaveData[21 + b] == 1)
		{
			if ((ClickSw & KP_ENTER) == KP_ENTER)
			{
				CurX[13] = 1;
				MenuSubMode++;
			}
		}
	}

	/**
	 * Yes starts a free match against the picked opponent through Seq 4; no closes the dialog.
	 */
	void input_menu_vs_ok()
	{
		{
			if ((ClickSw & KP_LEFT) == KP_LEFT)
			{
				CurX[13]--;
				if (CurX[13] < 0)
				{
					CurX[13] = 0;
				}
			}
			if ((ClickSw & KP_RIGHT) == KP_RIGHT)
			{
				CurX[13]++;
				if (CurX[13] > 1)
				{
					CurX[13] = 1;
				}
			}
			if ((ClickSw & KP_ENTER) == KP_ENTER)
			{
				if (CurX[13] == 0)
				{
					Seq = 4;
					VsPersonNo = CurY[5] * 3 + CurX[5];
					VsPersonNo %= 30;
				}
				else
				{
					MenuSubMode--;
				}
			}
		}
	}

	/**
	 * Handles every menu with no page of its own. On the first paint the cursor comes from the
	 * save for the volume, vibration, language and confirmation pages. When an item is chosen, it
	 * applies that page's setting.
	 */
	void paint_menu_general(Graphics g, int n, int p, boolean input, boolean isFirst)
	{
		int y = 0;
		int no = MpToMnTable[p];
		y = MenuArgs[no][0][0][1];
		if (isFirst)
		{
			switch (no)
			{
				case 1:
					if (NowMenu == 0)
					{
						CurY[no] = 0;
					}
					break;

				case 4:
					if (NowMenu == 0)
					{
						CurY[no] = 0;
					}
					break;

				case 6:
					// Volume row 0 is level 3 and row 3 is level 0, so the stored level is 3 -
					// row.
					CurY[no] = 3 - SaveData[1];
					break;

				case 7:
					CurY[no] = 1 - SaveData[2];
					break;

				case 8:
				case 9:
					CurY[no] = 1;
					break;

				case 15:
					CurY[no] = SaveData[0];
					break;
			}
		}
		paint_menu_core(g,n,no,y+AdjustY);

		if (input)
		{
			int out = input_menu_core(no);
			if (out != -1)
			{
				switch (no)
				{
					case 6:
						if(SaveData[1] != 3 - CurY[no]){
							SetSaveData(1, 3 - CurY[no]);
							Save();
							SndMgr.SetVolume(SaveData[1]);
							if(SaveData[1] != 0){
								SndMgr.SoundPlay(0, 0, -1);
								SndMgr.SetVolume(SaveData[1]);
							}
						}
						break;

					case 7:
						if(SaveData[2] != 1 - CurY[no] ){
							SetSaveData(2, 1 - CurY[no]);
							Save();
						}
						VibrationOn(3);
						break;

					case 8:
						if(out == 0){
							SetSaveData(3, 0);
							Save();
						}
						break;

					case 9:
						if(out == 0){
							// Reinitialises the save but restores the long value stored from byte
							// 13 when it is earlier than GetNowTime(); the save is then forced
							// out.
							long d = b2l(SaveData,13);
							InitSaveData();
							if(d < GetNowTime()){
								l2b(d,SaveData,13);
							}
							NeedSave = true;
							Save();
						}
						break;

					case 11:
					case 12:
						if(out==0){
							SndMgr.BGMSet2("s/bgm1",-1);
							if(GameSeq != 4){
								GameSeq = 4;
							}
						}
						break;

					case 15:
						if(SaveData[0] != CurY[no]){
							SetSaveData(0, CurY[no]);
							// The call and game sheets are reloaded only when the IsFrench flag
							// actually changes, because only those two sheets have per-language
							// files.
							boolean old = Tennis.IsFrench;
							Parent.LanguageChange(CurY[no]);
							if(old != Tennis.IsFrench){
								Spr[9] = null;
								Spr[10] = null;
								System.gc();
								if(Tennis.IsFrench){
									ResGetReq(4, 9, "m/call_f",-1,1);
									ResGetReq(4, 10, "m/game_f",-1,1);
								}else{
									ResGetReq(4, 9, "m/call",-1,1);
									ResGetReq(4, 10, "m/game",-1,1);
								}
								ResDownLoad(LoadingBar, LoadingBar);

							}
							ReMakeCommandKey();
						}
						break;
				}
			}
		}
	}

	/**
	 * Shows how-to page CurX[3], scrolled by CurScrY[3] from -7 up to mxc in 20-pixel steps while
	 * up or down is held. A page that fits keeps mxc at -7, so it can't scroll. Left from the
	 * first page or right from the last returns to the top menu.
	 */
	void paint_menu_howto(Graphics g, int n, boolean input, boolean isFirst)
	{
		int baseX = 10;
		int baseY = 10;
		if (isFirst)
		{
			CurX[3] = 0;
			CurScrY[3] = -7;
		}
		g.setClip(0, 0, Width, Height);
		g.setColor(0x666666);

		g.fillRect(baseX + MMB(n,baseY), baseY, Width - baseX * 2, Height - baseY * 2);
		g.setColor(0xffffff);

		g.drawRect(baseX + MMB(n,baseY), baseY, Width - baseX * 2, Height - baseY * 2);
		g.setClip(baseX + MMB(n,baseY) + 3, baseY + 3, Width - baseX * 2 - 3 - 3, Height - baseY * 2 - 3 - 3);
		g.setFont(Fonts[0]);

		int h = FontHeights[0];
		int max = CurX[3];
		int mxc = HowToLines[max] * h - (Height - baseY * 2 - 3 - 3);
		if ((7 + HowToLines[max] * h) < (Height - baseY * 2 - 3 - 3))
		{
			mxc = -7;
		}

		for (int i = 0;i < HowTo[max].length;i++)
		{
			String s = HowTo[max][i];

			int x = baseX * 2;
			int y = baseY + 3 + i * h - CurScrY[3];

			g.drawString(s, x + MMB(n,baseY), y, Graphics.TOP | Graphics.LEFT);
		}

		if (-CurScrY[3] < 0)
		{
			ClipPut(g, 12, Width / 2+MMB(n,baseY) - 6, baseY - 6 + Counter % 2, 13, 80,13, 13);
		}
		if (-CurScrY[3] + HowToLines[max] * h > (Height - baseY * 2 - 3 - 3))
		{
			ClipPut(g, 12, Width / 2+MMB(n,baseY) - 6, Height - baseY - 6 + Counter % 2, 0, 80,13, 13);
		}

		if (input)
		{
			if ((ClickSw & KP_LEFT) == KP_LEFT || (RepeatSw & KP_LEFT) == KP_LEFT)
			{
				CurX[3]--;
				if (CurX[3] < 0)
				{
					CurX[3] = 0;
					NextMenu = 0;
					MenuMoveNowReq = 1;
				}
				CurScrY[3] = -7;
			}
			else if ((ClickSw & KP_RIGHT) == KP_RIGHT || (ClickSw & KP_ENTER) == KP_ENTER || (RepeatSw & KP_RIGHT) == KP_RIGHT)
			{
				CurX[3]++;
				if (CurX[3] >= HowTo.length)
				{
					CurX[3] = HowTo.length - 1;
					NextMenu = 0;
					MenuMoveNowReq = -1;
				}
				CurScrY[3] = -7;
			}
			else
			{
				if ((NowSw & KP_UP) == KP_UP)
				{
					CurScrY[3] -= 20;
				}
				if ((NowSw & KP_DOWN) == KP_DOWN)
				{
					CurScrY[3] += 20;
				}
			}

			if (CurScrY[3] < -7)
			{
				CurScrY[3] = -7;
			}
			if (CurScrY[3] > mxc)
			{
				CurScrY[3] = mxc;
			}
			if ((ClickSw & 0x20000) == 0x20000)
			{
				NextMenu = MenuArgs[3][0][0][0];
				MenuMoveNowReq = 1;
			}
		}
	}

	/**
	 * Runs menu slides. A slide starts when NextMenu differs; the leaving and arriving pages then
	 * move 120 pixels a frame with input off. When MenuMoveCounter * 120 passes 2 * Width (step 5
	 * at Width 240) the new menu takes over. Otherwise the current menu is painted with input, and
	 * isFirst is set on its first paint.
	 */
	void PaintMenu(Graphics g)
	{
		if (MenuMoveNow == 0 && NowMenu != NextMenu)
		{
			MenuMoveCounter = 0;
			MenuMoveNow = MenuMoveNowReq;
			Counter = 0;
			RemainCounter = 0;
			FirstPaint = true;
		}
		if (MenuMoveNow != 0)
		{
			if (MenuMoveNow > 0)
			{
				MenuMove[0] = 120*MenuMoveCounter;
				MenuMoveDir[0] = 1;
				MenuMoveIn[0] = -1;
				MenuPullNo[0] = 0;
				MenuMove[1] = 120 * MenuMoveCounter - 2 * 150;
				MenuMoveDir[1] = 1;
				MenuMoveIn[1] = 1;
				MenuPullNo[1] = 0;
			}
			else
			{
				MenuMove[0] = -MenuMoveCounter*120;
				MenuMoveDir[0] = -1;
				MenuMoveIn[0] = -1;
				MenuPullNo[0] = 0;
				MenuMove[1] = -MenuMoveCounter * 120 + Width;
				MenuMoveDir[1] = -1;
				MenuMoveIn[1] = 1;
				MenuPullNo[1] = 0;
			}
		}

		if (MenuMoveCounter*120 > 2 * Width)
		{
			NowMenu = NextMenu;
			MenuMoveNow = 0;
			MenuMove[0] = 0;
			MenuMove[1] = 0;
		}
		else
		{
			MenuMoveCounter++;
		}

		if (MenuMoveNow != 0)
		{
			SetCom(-1,-1);
			PaintMenuWithNo(g, NowMenu, false,0,false);
			if (FirstPaint)
			{
				PaintMenuWithNo(g, NextMenu, false,1,true);
				FirstPaint = false;
			}
			else
			{
				PaintMenuWithNo(g, NextMenu, false,1,false);
			}
		}
		else
		{
			if(NowMenu == 0){
				SetCom(1,2);
			}else{
				SetCom(0,2);
			}
			if (FirstPaint)
			{
				PaintMenuWithNo(g, NowMenu, true,0,true);
				FirstPaint = false;
			}
			else
			{
				PaintMenuWithNo(g, NowMenu, true,0,false);
			}
		}
	}

	/**
	 * Menus 0, 2, 3, 5 and 12 have their own painters; all others go through paint_menu_general.
	 */
	void PaintMenuWithNo(Graphics g, int no, boolean input, int n, boolean isFirst)
	{
		switch (no)
		{
			case 0:
				paint_menu_top(g,n,input,isFirst);
				break;

			case 2:
				paint_menu_level(g,n,input,isFirst);
				break;

			case 3:
				paint_menu_howto(g,n,input,isFirst);
				break;

			case 5:
				paint_menu_vs(g,n,input,isFirst);
				break;

			case 12:
				paint_menu_congraturation(g,n,input,isFirst);
				break;

			default:
				paint_menu_general(g,n,no,input,isFirst);
				break;
		}
	}

	/**
	 * Both modes are 240 wide; only the height changes (320 or 266). The projection is recentred
	 * and AdjustY set to match.
	 */
	void ChangeScreenMode(boolean full){
		setFullScreenMode(full);
		if(full){
			Width = 240;
			Height = 320;
			C3DObj.Layout.setPerspective(100, 2048 * 12, C3DObj.Pers);
			C3DObj.Layout.setCenter(Width / 2, Height / 2);
			AdjustY = 27;
		}else{
			Width = 240;
			Height = 266;
			C3DObj.Layout.setPerspective(100, 2048 * 12, C3DObj.Pers);
			C3DObj.Layout.setCenter(Width / 2, Height / 2);
			AdjustY = 0;
		}
	}

	/**
	 * On return, menu music resumes in Seq 3 except in the intro and result states.
	 */
	protected void showNotify(){
		InComingCall = false;
		if(Seq == 3 && GameSeq != 1 && GameSeq != 13){
			SndMgr.BGMSet2("s/bgm1",-1);
		}
	}

	/**
	 * All sound stops while hidden, and InComingCall is raised until showNotify clears it.
	 */
	protected void hideNotify(){
		SndMgr.AllSoundStop();
		InComingCall = true;
	}

}
