/*
 * Base game canvas that owns the shared resources, save data and input state for the program, and
 * supplies drawing, math and loading helpers to subclasses. The constructor loads or creates the
 * persistent save record, applies its language slot, builds the soft-key commands, and then starts
 * a thread that never ends. Each tick, that thread snapshots the key bitmasks, rebuilds them from
 * getKeyStates, sleeps for Sleep milliseconds and calls the subclass's run_paint. Resources are
 * loaded in two steps: ResGetReq queues requests in parallel arrays, and ResDownLoad drains the
 * queue into Fig, Tex, Spr, Anm, Dat or SndMgr.Phr while it advances LoadingBar. Particles, the
 * camera and the key masks live in static fields that every instance and the thread share.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

abstract class C3D extends GameCanvas implements CommandListener {
	C3D(Tennis parent) {
		// Passing true suppresses key events for game-action keys, so those keys reach the code
		// only through getKeyStates, while the soft keys still arrive at keyPressed.
		super(true);
		SndMgr.SoundInit(this);
		NowSw = 0;
		NowSwStack = 0;
		ClickSw = 0;
		OldClickSw = 0;
		ClickSwStack = 0;
		RepeatSw = 0;
		setCommandListener(this);
		Parent = parent;
		Width = this.getWidth();
		Height = this.getHeight();
		Width = 240;
		Height = 266;
		// Slot 5 is the camera up vector that CamCalc passes to lookAt; the other slots are filled
		// in by Set_LookAt and CamCalc.
		for (int i = 0; i < 6; i++)
			CVecs[i] = new Vector3D();
		CVecs[5].set(0, 4096, 0);
		for (int i = 0; i < TmpMat.length; i++)
			TmpMat[i] = new CMat();
		for (int i = 0; i < TmpV.length; i++)
			TmpV[i] = new Vector3D();
		// Defaults are written first, so that a failed Load still leaves a complete record for
		// Save to write.
		InitSaveData();
		if (!Load()) {
			//記憶に内容が存在しない時の処理
			NeedSave = true;
			Save();
		}
		// Slot 0 holds the language index. An out-of-range stored value is reset to 0 before
		// LanguageChange gets it.
		if (SaveData[0] >= Tennis.NumOfLanguages)
			SaveData[0] = 0;
		parent.LanguageChange(SaveData[0]);
		TimeLockTournamentCheck(SaveData[4]);

		//Commandの登録
		SetCom(-1, -1);
		ReMakeCommandValue();
		SetCom(-1, -1);

		Thread KeyCheckThread = new Thread() {
			public void run() {
				while (true) {
					// NowSwStack keeps the previous tick's held keys so that KeyCheckForGameCanvas
					// can detect rising edges. NowSw is then rebuilt from scratch.
					NowSwStack = NowSw;
					NowSw = 0;
					OldClickSw = ClickSw;
					// commandAction runs on the UI thread and ORs soft-key bits into ClickSwStack.
					// The lock makes the move into ClickSw and the reset happen as one step, so no
					// bit is lost between them.
					synchronized (C3D.this) {
						ClickSw = ClickSwStack;
						ClickSwStack = 0;
					}
					KeyCheckForGameCanvas();
					try {
						Thread.sleep(Sleep);
						Thread.yield();
					} catch (InterruptedException e) {
					}
					// While an incoming call is flagged, input is still polled but nothing is
					// painted.
					if (!InComingCall)
						run_paint();
				}
			}
		};
		KeyCheckThread.start();
	}

	abstract void run_paint();

	/**
	 * Values above 5 are ignored. Otherwise slot 3 takes i, and SetSaveData flags a save only if
	 * slot 7 differs. The result is true only when slot 3 changed.
	 */
	boolean TimeLockTournamentCheck(int i) {
		if (i > 5)
			return false;
		if (i != SaveData[3]) {
			SaveData[3] = (byte) i;
			SetSaveData(7, i);
			return true;
		}
		return false;
	}

	/**
	 * The box is at least 100 pixels wide and at most Width-2, and 51 pixels high. It is filled
	 * with every other row to give a striped backdrop. Sel 0 draws PrStr[2] in white and PrStr[3]
	 * in grey; any other value swaps the two colours.
	 */
	void PaintYesNoWindow(Graphics g, String Text, int Sel) {
		int fw = Fonts[0].stringWidth(Text);
		int w = (fw + 10) <= 100 ? 100 : (fw + 10);
		if (w > Width - 2) w = Width - 2;
		int h = 15 + 8 + 28;
		int x = (Width - w) / 2;
		int y = (Height - h) / 2;
		g.setColor(0x888888);
		for (int i = 0; i < h; i += 2)
			g.fillRect(x, y + i, w, 1);
		g.setColor(0xffffff);
		g.drawRect(x, y, w, h);

		y -= 2 * Tennis.ChineseFont;
		PaintBold(g, Text, x + (w - fw) / 2, y + 7, 0, 0, 0xffffff, 0x9d);
		if (Sel == 0) {
			PaintBold(g, PrStr[2], x + (w - 100) / 2 + 16, y + 27, 0, 0, 0xffffff, 0x9d);
			PaintBold(g, PrStr[3], x + (w - 100) / 2 + 16 + 48, y + 27, 0, 0, 0x888888, 0x9d);
		} else {
			PaintBold(g, PrStr[2], x + (w - 100) / 2 + 16, y + 27, 0, 0, 0x888888, 0x9d);
			PaintBold(g, PrStr[3], x + (w - 100) / 2 + 16 + 48, y + 27, 0, 0, 0xffffff, 0x9d);
		}
	}

	/**
	 * Slot 0 is not touched here, so the language index keeps whatever SaveData already holds.
	 * Slots 21–35 are set to 1 and slots 36–50 to 0.
	 */
	void InitSaveData() {
		SaveData[1] = 1;
		SaveData[2] = 0;
		SaveData[3] = 0;
		SaveData[4] = 0;
		SaveData[5] = 0;
		SaveData[6] = 10;
		SaveData[7] = -1;
		for (int i = 0; i < 5; i++)
			SaveData[8 + i] = 0;
		for (int i = 21; i < 51; i++) {
			if (i < 36)
				SaveData[i] = 1;
			else
				SaveData[i] = 0;
		}
		SaveData[21] = 1;
		// 13-20: 現在時刻(ミリ秒, 64bit)
		l2b(GetNowTime(), SaveData, 13);
	}

	/**
	 * The stored value is cast to a byte. NeedSave is raised only when the slot actually changes,
	 * so repeated identical writes cause no store write.
	 */
	void SetSaveData(int idx, int val) {
		if (SaveData[idx] != val) {
			SaveData[idx] = (byte) val;
			NeedSave = true;
		}
	}

	void Save() {
		WriteRS(SaveData, "SAVE");
	}

	/**
	 * On success, the whole array is replaced by the record's bytes, so its length becomes that of
	 * the stored record.
	 */
	boolean Load() {
		byte[] dat = ReadRS("SAVE");
		if (dat != null) {
			SaveData = dat;
			return true;
		}
		return false;
	}

	// 各種必須システム変数
	protected static Tennis Parent;
	protected static Graphics3D g3 = new Graphics3D();
	protected static int Width;

	protected static int Height;
	public static int Seq = 0;
	public static int Counter = 0;
	public static int Sleep = 2;
	protected static boolean SeqWait = false;

	/**
	 * Scratch objects shared through statics, allocated once in the constructor so that per-frame
	 * code can reuse them instead of allocating.
	 */
	protected static CMat TmpMat[] = new CMat[10];
	protected static Vector3D TmpV[] = new Vector3D[10];

	static String PrStr[];
	static String MenuStr[];
	static Random Rnd = new Random();
	static Font Fonts[] = new Font[3];
	static int FontHeights[] = new int[3];
	static boolean ForceExit = false;
	/**
	 * One-element normal and colour arrays handed to renderPrimitives in PerticlePaint.
	 */
	static int Normals[] = {0, 0, 1};
	static int Colors[] = {0, 0, 0xff};
	static boolean InComingCall = false;

	//ローディングバー
	static int LoadingBar = 0;
	static int LoadingBar_BallS = 0;
	static int LoadingBar_BallV = 10;
	static int LoadingBar_BallTable[] = {0, 13, 26, 13};

	//パーティクル
	private static boolean Per[] = new boolean[200];
	/**
	 * Particle i uses PerV[3i..3i+2] for its position and PerS[3i..3i+2] for its velocity; Per[i]
	 * marks it live. NumPerticle is how many slots are drawn, and EffectiveNumPerticle counts the
	 * live ones.
	 */
	private static int PerV[] = new int[200 * 3];
	private static int PerS[] = new int[200 * 3];
	private static int PerticlePat;
	private static int EffectiveNumPerticle = 0;
	private static int NumPerticle = 0;
	/**
	 * One parameter row per pattern, chosen by PerticlePat % 4. Element 2 is advanced by 768
	 * modulo 4096 on every particle update.
	 */
	static int PerT[][] =
	{
		{
			40, 40, 0, 180, 0, 195, 15, 0
		},
		{
			20, 20, 0, 180, 0, 195, 15, 0
		},
		{
			20, 20, 0, 160, 0, 175, 15, 0
		},
		{
			100, 100, 0, 160, 0, 175, 15, 0
		},
	};

	protected static Figure Fig[] = new Figure[10];
	protected static Texture Tex[] = new Texture[5];
	protected static Image Spr[] = new Image[14];
	protected static ActionTable Anm[] = new ActionTable[19];

	/**
	 * Raw byte blobs stored by request type 12. The next fields form a 100-slot request queue kept
	 * as parallel arrays, indexed from DLReqBufP.
	 */
	protected static byte Dat[][] = new byte[11][];
	private static int NowNumRequests = 0;
	private static int DLReqBufP = 0;
	private static byte[] DLReqBuf_Type = new byte[100];
	private static short[] DLReqBuf_ArrayNo = new short[100];
	private static String DLReqBuf_Name[] = new String[100];
	private static byte[] DLReqBuf_Loc = new byte[100];
	private static byte[] DLReqBuf_Arg0 = new byte[100];
	/**
	 * Indexed by x*256/y for 0 < x ≤ y, as GetAngle does. Values are in units where 4096 is a full
	 * turn.
	 */
	static short AtanTbl[] =
	{
		1, 3, 6, 8, 11, 14, 16, 19, 21, 24, 26, 29, 31, 34, 36, 39, 41, 44,
		47, 49, 52, 54, 57, 59, 62, 64, 67, 69, 72, 74, 77, 79, 82, 84,
		87, 89, 92, 94, 97, 99, 102, 104, 107, 109, 112, 114, 117, 119,
		122, 124, 126, 129, 131, 134, 136, 139, 141, 144, 146, 148,
		151, 153, 156, 158, 160, 163, 165, 168, 170, 172, 175, 177,
		179, 182, 184, 186, 189, 191, 193, 196, 198, 200, 203, 205,
		207, 210, 212, 214, 216, 219, 221, 223, 226, 228, 230, 232, 234,
		237, 239, 241, 243, 246, 248, 250, 252, 254, 257, 259, 261,
		263, 265, 267, 269, 272, 274, 276, 278, 280, 282, 284, 286,
		288, 290, 293, 295, 297, 299, 301, 303, 305, 307, 309, 311, 313,
		315, 317, 319, 321, 323, 325, 327, 329, 331, 333, 334, 336,
		338, 340, 342, 344, 346, 348, 350, 352, 353, 355, 357, 359, 361,
		363, 365, 366, 368, 370, 372, 374, 375, 377, 379, 381,
		383, 384, 386, 388, 390, 391, 393, 395, 396, 398, 400, 402, 403,
		405, 407, 408, 410, 412, 413, 415, 417, 418, 420, 421, 423,
		425, 426, 428, 429, 431, 433, 434, 436, 437, 439, 440, 442, 444,
		445, 447, 448, 450, 451, 453, 454, 456, 457, 459, 460, 462,
		463, 464, 466, 467, 469, 470, 472, 473, 475, 476, 477, 479, 480,
		482, 483, 484, 486, 487, 488, 490, 491, 493, 494, 495, 497,
		498, 499, 500, 502, 503, 504, 506, 507, 508, 510, 511, 512, 513
	};
	/**
	 * Second and third results of CalcXPos: the projected point, in the caller's units.
	 */
	static int retX, retZ;
	static AffineTrans gCam = new AffineTrans();
	/**
	 * Divisor CamCalc applies to the remaining distance. It must not be 0.
	 */
	static int CDelta = 1;
	// 0:カメラ位置 1:注視点 2,3:それぞれの目標 4:視線方向 5:上方向
	static Vector3D CVecs[] = new Vector3D[6];
	/**
	 * Set by SetSaveData and by the constructor when no record exists. SaveData holds 128 bytes,
	 * and slots 13–20 hold a big-endian millisecond time.
	 */
	static boolean NeedSave = false;
	static byte[] SaveData = new byte[128];

	/**
	 * Com holds the KeyCom indices shown in soft-key slots 0 and 1, or -1 for none. Each
	 * CommandTable row gives the PrStr index of the label, the Command type and the priority.
	 */
	static private Command KeyCom[] = new Command[4];
	static private int Com[] = {-1, -1};
	static private int CommandTable[][] = {
		{
			4, Command.BACK, 1
		},
		{
			5, Command.BACK, 1
		},
		{
			6, Command.SCREEN, 1
		},
		{
			7, Command.BACK, 1
		},
	};

	/**
	 * Key bitmasks that use the KP_ constants. NowSw is keys held this tick, and ClickSw is keys
	 * newly pressed plus soft-key bits. RepeatSw mirrors NowSw only after a key has been held long
	 * enough.
	 */
	public static int NowSw = 0;
	public static int NowSwStack = 0;
	public static int RepeatSw = 0;
	public static int ClickSw = 0;
	public static int ClickSwStack = 0;
	public static int OldClickSw = 0;
	public static int KeyRepeatCounter = 0;

	// 各種基本関数
	static void PaintBold(Graphics g, String Text, int x, int y, int fi, int vw, int c, int sc) {
		// Draws up to three layers. First comes a shadow at (+2,+2) in colour sc, then an outline
		// at the four orthogonal one-pixel offsets in colour c, then the text in colour vw. A
		// negative sc or c skips that layer.
		g.setFont(Fonts[fi]);
		if (sc >= 0) {
			g.setColor(sc);
			g.drawString(Text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (c >= 0) {
			g.setColor(c);
			for (int i = -1; i <= 1; i++)
				for (int j = -1; j <= 1; j++)
					if (!(i != 0 && j != 0 || i == 0 && j == 0))
						g.drawString(Text, x + i, y + j, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(vw);
		g.drawString(Text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reduces a random int modulo n, so n must be nonzero.
	 */
	static int Rnd(int n) {
		return abs(Rnd.nextInt()) % n;
	}

	/**
	 * For example, clip(15, 0, 10) gives 10 and clip(-3, 0, 10) gives 0.
	 */
	static int clip(int v, int low, int high) {
		return v < low ? low : v > high ? high : v;
	}

	static int abs(int num) {
		return num < 0 ? -num : num;
	}

	/**
	 * Squared distance, with no square root. Compare it against a squared threshold.
	 */
	static int len_pow(Vector3D v0, Vector3D v1) {
		int x = v0.x - v1.x;
		int y = v0.y - v1.y;
		int z = v0.z - v1.z;
		return x * x + y * y + z * z;
	}

	/**
	 * Zero counts as positive and gives 1.
	 */
	static int sign(int num) {
		return num < 0 ? -1 : 1;
	}

	/**
	 * True when v lies in the closed range between low and high, in either order. For example,
	 * between(5, 8, 3) takes the first branch because 5 < 8, and since 5 ≥ 3 it returns true.
	 */
	static boolean between(int v, int low, int high) {
		if (v < low) {
			if (!(v < high || high > low))
				return true;
		} else {
			if (!(v > high && v > low))
				return true;
		}
		return false;
	}

	/**
	 * Signed shortest turn from angle0 to angle1 on a 4096-unit circle. For example, 100 to 4000
	 * gives 3900, which exceeds 0x800, so the result is -196. Going from 4000 to 100 gives -3900 &
	 * 0xfff = 196.
	 */
	static int GetAngleSpeed(int angle0, int angle1) {
		int ret = angle1 - angle0;
		ret = ret & 0xfff;
		if (ret > 0x800)
			ret = ret - 0x1000;
		return ret;
	}

	/**
	 * Angle 0 points along +y and 1024 along +x. Other quadrants are folded into the first by
	 * recursive calls. For example, GetAngle(5, 0) takes the y ≤ 0 branch and returns 1024 +
	 * GetAngle(0, 5) = 1024.
	 */
	static int GetAngle(int x, int y) {
		if (x == 0)
			return y >= 0 ? 0 : 0x800;
		if (x > 0) {
			if (y > 0) {
				// When x > y the ratio exceeds 256, so x and y are swapped and the result is
				// mirrored about 1024 to stay inside the table.
				long l = (long) (x * 256) / (long) y;
				if (l > 256)
					return 1024 - GetAngle(y, x);
				return AtanTbl[(int) l];
			}
			return 1024 + GetAngle(-y, x);
		}
		if (y > 0)
			return 4096 - GetAngle(-x, y);
		return 2048 + GetAngle(-x, -y);
	}

	// 各種必須メソッド
	protected void SetLoadingBar(int p) {
		LoadingBar = p;
	}

	/**
	 * Spr[0] is the frame and Spr[1] the fill. The fill is clipped to a 94×4 window and drawn
	 * right-anchored, so it slides in from the left as LoadingBar grows.
	 */
	protected void PaintLoadingBar(Graphics g, int y, boolean Ball) {
		int Lx0 = (Width - Spr[0].getWidth()) / 2;

		g.drawImage(Spr[0], Lx0, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(Lx0 + 4, y + 3, 4 + 90, 4);
		// At LoadingBar 100 the right edge is Lx0+98, so the window is full. At 50 it is
		// Lx0+4+94-47 = Lx0+51. At 0 it is Lx0+4 and nothing shows.
		g.drawImage(Spr[1], Lx0 + 4 + 94 - (100 - LoadingBar) * 94 / 100, y + 3, Graphics.TOP | Graphics.RIGHT);
		g.setClip(0, 0, Width, Height);
		g.setColor(0x000000);
		String Lstr = PrStr[58];
		int Lsw = Fonts[0].stringWidth(Lstr);
		g.setFont(Fonts[0]);
		g.drawString(Lstr, (Width - Lsw) / 2, y + 16, Graphics.TOP | Graphics.LEFT);

		// The ball height falls by one speed unit per paint. On landing, the speed is reversed and
		// scaled to 80%; for example, -12 becomes 9.
		if (Ball == true) {
			int m2x = 100;
			int m2y = y - 20;

			int XNow = m2x;
			int YNow = m2y - LoadingBar_BallS;
			LoadingBar_BallS += LoadingBar_BallV;
			LoadingBar_BallV -= 1;
			if (LoadingBar_BallS < 0) {
				LoadingBar_BallS = 0;
				LoadingBar_BallV = -80 * LoadingBar_BallV / 100;
			}
			// Both draws clip to one 13×13 cell of Spr[2]. The first shows a second-row cell
			// chosen by height divided by 20, capped at 2. The second shows a first-row cell
			// cycling through columns 0, 13, 26, 13 with Counter.
			g.setClip(XNow, YNow, 13, 13);
			int Tai = LoadingBar_BallS / 20;
			if (Tai > 2)
				Tai = 2;
			g.drawImage(Spr[2], XNow - 13 * Tai, YNow - 13, Graphics.TOP | Graphics.LEFT);
			XNow = m2x;
			YNow = m2y - LoadingBar_BallS;
			g.setClip(XNow, YNow, 13, 13);
			g.drawImage(Spr[2], XNow - LoadingBar_BallTable[Counter % 4], YNow, Graphics.TOP | Graphics.LEFT);

			g.setColor(0x000000);
			g.setClip(0, 0, Width, Height);
			g.setFont(Fonts[0]);

		}

	}

	/**
	 * The stream starts with a table of 8-byte entries, each an int offset from the stream start
	 * and an int length. Entry num is read and its bytes are returned.
	 */
	static byte[] ISCatRead(InputStream stream, int num) throws Exception {
		InputStream is = null;
		DataInputStream dis = null;
		byte[] data;
		try {
			is = stream;
			dis = new DataInputStream(is);
			int p = 0;
			// p tracks the bytes consumed so far, so that skipBytes can reach an absolute offset.
			// For example, with num 2, 16 bytes are skipped, the entry is read at 16–23, and
			// Loff-24 more bytes are skipped.
			dis.skipBytes(8 * num);
			p += 8 * num;
			int Loff = dis.readInt();
			p += 4;
			int Llen = dis.readInt();
			p += 4;
			byte[] Ldat = new byte[Llen];
			dis.skipBytes(Loff - p);
			for (int i = 0; i < Llen; i++)
				Ldat[i] = dis.readByte();
			is.close();
			is = null;
			data = Ldat;
		} finally {
			if (is != null)
				is.close();
		}
		return data;
	}

	/**
	 * The header holds 30 offset/length pairs. Only the lengths are used, so the 30 images must
	 * follow the header back to back in entry order. Imas needs at least 30 slots. Any exception
	 * gives false.
	 */
	boolean MarkRead(String fn, Image[] Imas) {
		boolean Ret = false;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(fn));
			int[] Loff = new int[30];
			int[] Llen = new int[30];
			int p = 0;
			for (int i = 0; i < 30; i++) {
				Loff[i] = dis.readInt();
				p += 4;
				Llen[i] = dis.readInt();
				p += 4;
			}
			for (int i = 0; i < 30; i++) {
				byte[] Ldat = new byte[Llen[i]];
				dis.readFully(Ldat, 0, Llen[i]);
				Imas[i] = Image.createImage(Ldat, 0, Ldat.length);
			}
			dis.close();
			dis = null;
			Ret = true;
		} catch (Exception e) {
			Ret = false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
					Ret = false;
				}
			}

		}
		return Ret;
	}

	/**
	 * Hides every particle by zeroing both counts. The arrays are left unchanged.
	 */
	static void PerticleErace() {
		NumPerticle = EffectiveNumPerticle = 0;
	}

	/**
	 * Every particle starts at (x,y,z). Its velocity is the given vector scaled by a random 0–79%
	 * plus jitter of about ±10 per axis. num must not exceed 200.
	 */
	static void PerticleStart1(int x, int y, int z, int Vx, int Vy, int Vz, int pat, int num) {
		NumPerticle = num;
		for (int i = 0; i < 200; i++) {
			if (i < num) {
				PerV[3 * i] = x;
				PerV[3 * i + 1] = y;
				PerV[3 * i + 2] = z;
				int c = abs(Rnd.nextInt()) % 80;
				PerS[3 * i] = Vx * c / 100 + abs(Rnd.nextInt()) % 20 - 10;
				PerS[3 * i + 1] = Vy * c / 100 + abs(Rnd.nextInt()) % 20 - 10;
				PerS[3 * i + 2] = Vz * c / 100 + abs(Rnd.nextInt()) % 20 - 10;
				Per[i] = true;
			}
		}
		PerticlePat = pat;
		EffectiveNumPerticle = num;
	}

	/**
	 * Marks all 200 slots as drawn and fills only Start_Num up to Start_Num+Total_Num. Each filled
	 * particle gets a random direction in the x-y plane, a random magnitude and no z speed.
	 */
	static void PerticleStart2(int x, int y, int z, int num, int Start_Num, int Total_Num) {
		EffectiveNumPerticle = NumPerticle = 200;
		for (int i = Start_Num; i < Start_Num + Total_Num; i++) {
			PerV[3 * i] = x;
			PerV[3 * i + 1] = y;
			PerV[3 * i + 2] = z;
			int d = Rnd(4096);
			int c = Rnd(15);
			PerS[3 * i] = Util3D.sin(d) * c / 1024;
			PerS[3 * i + 1] = Util3D.cos(d) * c / 1024;
			PerS[3 * i + 2] = 0;
			Per[i] = true;
		}
		PerticlePat = num;
	}

	/**
	 * Each tick, a live particle below y = 0 is parked at (30000,-100,0) and counted out. The
	 * others move by their velocity, and their y speed drops by 5.
	 */
	void PerticleCalc() {
		for (int i = 0; i < NumPerticle; i++) {
			if (PerV[3 * i + 1] < 0 && Per[i] == true) {
				PerV[3 * i + 0] = 30000;
				PerV[3 * i + 1] = -100;
				PerV[3 * i + 2] = 0;
				EffectiveNumPerticle--;
				Per[i] = false;
			} else {
				PerV[3 * i + 0] += PerS[3 * i + 0];
				PerV[3 * i + 1] += PerS[3 * i + 1];
				PerV[3 * i + 2] += PerS[3 * i + 2];
				PerS[3 * i + 1] -= 5;
			}
		}
		PerT[PerticlePat % 4][2] = (PerT[PerticlePat % 4][2] + 768) % 4096;
	}

	/**
	 * Moves all 200 slots with no liveness check, adding 10 to each y speed, and advances only
	 * pattern row 0.
	 */
	void PerticleCalc2() {
		for (int i = 0; i < 200; i++) {
			PerV[3 * i + 0] += PerS[3 * i + 0];
			PerV[3 * i + 1] += PerS[3 * i + 1];
			PerV[3 * i + 2] += PerS[3 * i + 2];
			PerS[3 * i + 1] += 10;
		}
		PerT[0][2] = (PerT[0][2] + 768) % 4096;
	}

	/**
	 * Patterns 0–3 and 4–7 share the same PerT rows and differ only in one render flag bit.
	 */
	void PerticlePaint() {
		if (EffectiveNumPerticle <= 0)
			return;
		if (PerticlePat < 4)
			g3.renderPrimitives(Tex[1], 0, 0,
			                    C3DObj.Layout,
			                    C3DObj.Effect[2],
			                    0x5000000
			                    | 0x1000
			                    | 0x10
			                    | 8
			                    | 0x40
			                    , NumPerticle, PerV, Normals, PerT[PerticlePat % 4], Colors);
		else
			g3.renderPrimitives(Tex[1], 0, 0,
			                    C3DObj.Layout,
			                    C3DObj.Effect[2],
			                    0x5000000
			                    | 0x1000
			                    | 0x10
			                    | 8
			                    | 0x20
			                    , NumPerticle, PerV, Normals, PerT[PerticlePat % 4], Colors);

	}

	/**
	 * Drops references to figures, textures, animations and sounds before the garbage collector
	 * runs. Spr and Dat are kept.
	 */
	protected void ResRelease() {
		int i;
		for (i = 0; i < Fig.length; i++)
			Fig[i] = null;
		for (i = 0; i < Tex.length; i++)
			Tex[i] = null;
		for (i = 0; i < Anm.length; i++)
			Anm[i] = null;
		for (i = 0; i < 5; i++)
			SndMgr.Phr[i] = null;
		System.gc();
	}

	/**
	 * Processes every queued request in slot order, loading each into the array selected by its
	 * type and slot number, then clears the slot and moves the loading bar from min_p toward
	 * max_p. If Loc is not 1, no file is read, and Dat keeps the previous request's bytes. Sound
	 * types open their own stream for Phrase instead of reading into Dat.
	 */
	protected void ResDownLoad(int min_p, int max_p) {
		// The request count is captured at the start so that progress can be measured against it
		// while NowNumRequests counts down.
		int MaxNumRequests = NowNumRequests;
		byte[] Dat = null;
		String ext = "";
		// The whole queue is scanned, and slots with type 0 are treated as empty.
		for (int i = 0; i < DLReqBuf_Type.length; i++) {
			if (ForceExit)
				return;
			Thread.yield();
			String fn = "";
			if (DLReqBuf_Type[i] != 0) {
				if (DLReqBuf_Loc[i] == 1) {
					switch (DLReqBuf_Type[i]) {
					case 1:
						ext = "mbac";
						break;
					case 2:
					case 3:
						ext = "bmp";
						break;
					case 4:
						ext = "png";
						break;
					case 5:
						ext = "mtra";
						break;
					case 7:
						ext = "wav";
						break;
					case 8:
						ext = "amr";
						break;
					case 9:
						ext = "mid";
						break;
					case 11:
						ext = "imy";
						break;
					case 12:
						ext = "";
						break;
					}

					fn = "";
					if (ext.equals(""))
						fn = DLReqBuf_Name[i];
					else
						fn = DLReqBuf_Name[i] + "." + ext;

					// サウンドはPhrase側でストリームから読む
					if (!(DLReqBuf_Type[i] == 7
							|| DLReqBuf_Type[i] == 8
							|| DLReqBuf_Type[i] == 9
							|| DLReqBuf_Type[i] == 10
							|| DLReqBuf_Type[i] == 11)) {
						try {
							if (DLReqBuf_Arg0[i] < 0)
								Dat = ISRead(getClass().getResourceAsStream(fn), 0);
							else
								Dat = ISCatRead(getClass().getResourceAsStream(fn), DLReqBuf_Arg0[i]);
						} catch (Exception e) {
						}
					}
				}
				// map is the destination index in the array for this type, and it must lie within
				// that array's length.
				short map = DLReqBuf_ArrayNo[i];
				switch (DLReqBuf_Type[i]) {
				case 1:
					try {
						Fig[map] = new Figure(Dat);
					} catch (Exception e) {
					}
					break;
				case 2:
					Tex[map] = new Texture(Dat, true);
					break;
				case 3:
					Tex[map] = new Texture(Dat, false);
					break;
				case 4:
					Spr[map] = Image.createImage(Dat, 0, Dat.length);
					break;
				case 5:
					Anm[map] = new ActionTable(Dat);
					break;
				case 12:
					C3D.Dat[map] = Dat;
					break;
				case 7:
					SndMgr.Phr[map] = new Phrase(map, getClass().getResourceAsStream(fn), "audio/x-wav");
					break;
				case 8:
					SndMgr.Phr[map] = new Phrase(map, getClass().getResourceAsStream(fn), "audio/amr");
					break;
				case 9:
					SndMgr.Phr[map] = new Phrase(map, getClass().getResourceAsStream(fn), "audio/midi");
					break;
				case 10:
					SndMgr.Phr[map] = new Phrase(map, getClass().getResourceAsStream(fn), "audio/x-tone-seq");
					break;
				case 11:
					SndMgr.Phr[map] = new Phrase(map, getClass().getResourceAsStream(fn), "audio/imelody");
					break;
				}

				// The slot is reset to its empty state before progress is updated, so a later
				// ResGetReq can reuse it after DLReqBufP returns to 0.
				DLReqBuf_Type[i] = 0;
				DLReqBuf_ArrayNo[i] = -1;
				DLReqBuf_Name[i] = "";
				DLReqBuf_Arg0[i] = -1;
				DLReqBuf_Loc[i] = 0;
				NowNumRequests--;
				// For example, with min_p 20, max_p 80 and 4 requests, the first completed request
				// gives (4-3)*60/4+20 = 35, and the last gives 80.
				int Lp2 = MaxNumRequests == 0 ? max_p : ((MaxNumRequests - NowNumRequests) * (max_p - min_p) / MaxNumRequests + min_p);
				if (Lp2 > max_p)
					Lp2 = max_p;
				SetLoadingBar(Lp2);
			}
		}
		DLReqBufP = 0;
	}

	/**
	 * Appends one request at DLReqBufP. Mode is the type code that ResDownLoad switches on. A
	 * negative num reads the whole file; otherwise num selects an ISCatRead entry. Only loc 1
	 * reads from the resource. The result is always true.
	 */
	protected boolean ResGetReq(int mode, int no, String fn, int num, int loc) {
		DLReqBuf_Type[DLReqBufP] = (byte) mode;
		DLReqBuf_ArrayNo[DLReqBufP] = (short) no;
		DLReqBuf_Name[DLReqBufP] = fn;
		DLReqBuf_Arg0[DLReqBufP] = (byte) num;
		DLReqBuf_Loc[DLReqBufP] = (byte) loc;
		DLReqBufP++;
		NowNumRequests++;
		return true;
	}

	/**
	 * The store is created if absent. An empty store has no record 1, so getRecord throws and null
	 * is returned, which tells the constructor to write defaults.
	 */
	static byte[] ReadRS(String filename) {
		RecordStore rs = null;
		byte[] dat = null;
		try {
			rs = RecordStore.openRecordStore(filename, true);
			dat = rs.getRecord(1);

			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e2) {
			}
			return null;
		}
		return dat;
	}

	public static void WriteRS(byte[] raw, String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			// The first write creates record 1. Later writes overwrite it. Failures are silently
			// ignored.
			if (rs.getNumRecords() == 0)
				rs.addRecord(raw, 0, raw.length);
			else
				rs.setRecord(1, raw, 0, raw.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the stream to its end in 1 KB chunks after optionally skipping zeroSkip bytes, and
	 * closes the stream on both success and failure.
	 */
	static byte[] ISRead(InputStream stream, int zeroSkip) throws Exception {
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			is = stream;
			System.gc();
			baos = new ByteArrayOutputStream(1024);
			if (zeroSkip > 0)
				is.skip(zeroSkip);
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0)
				baos.write(buf, 0, n);
			System.gc();
			byte[] b = baos.toByteArray();
			baos.close();
			baos = null;
			is.close();
			is = null;
			return b;
		} finally {
			if (baos != null)
				baos.close();
			if (is != null)
				is.close();
		}
	}

	/**
	 * Left-pads with zeros to line digits. For example, (42, 5) gives "00042". Negative numbers
	 * and numbers longer than line are returned as they are.
	 */
	static String pack0str(int num, int line) {
		String Lstr = "";
		if (num < 0)
			return Lstr + num;
		int keta = 1;
		int Lnum = num;
		while (Lnum >= 10) {
			Lnum /= 10;
			keta++;
		}
		for (int Li = 0; Li < line - keta; Li++)
			Lstr = Lstr + "0";
		Lstr = Lstr + num;
		return Lstr;
	}

	/**
	 * Writes l big-endian into bs[org..org+7]. b2l reverses it.
	 */
	public static void l2b(long l, byte[] bs, int org) {
		bs[org + 0] = (byte) (0xffL & (l >> 56));
		bs[org + 1] = (byte) (0xffL & (l >> 48));
		bs[org + 2] = (byte) (0xffL & (l >> 40));
		bs[org + 3] = (byte) (0xffL & (l >> 32));
		bs[org + 4] = (byte) (0xffL & (l >> 24));
		bs[org + 5] = (byte) (0xffL & (l >> 16));
		bs[org + 6] = (byte) (0xffL & (l >> 8));
		bs[org + 7] = (byte) (0xffL & (l >> 0));
	}

	public static long b2l(byte[] bs, int org) {
		return
		(
		        (0xffL & bs[org + 0]) << 56 |
		        (0xffL & bs[org + 1]) << 48 |
		        (0xffL & bs[org + 2]) << 40 |
		        (0xffL & bs[org + 3]) << 32 |
		        (0xffL & bs[org + 4]) << 24 |
		        (0xffL & bs[org + 5]) << 16 |
		        (0xffL & bs[org + 6]) << 8 |
		        (0xffL & bs[org + 7]) << 0
		);
	}

	static long GetNowTime() {
		return new Date().getTime();
	}

	/**
	 * Projects P onto the line from S0 to S1 in the x-z plane. Inputs are divided by 10 first to
	 * keep products small. The return is the position in thousandths: 0 at S0, 1000 at S1, and
	 * values outside that range are possible.
	 */
	public static int CalcXPos(int S0x_, int S0z_, int S1x_, int S1z_, int Px_, int Pz_) {
		int S0x = S0x_ / 10;
		int S0z = S0z_ / 10;
		int S1x = S1x_ / 10;
		int S1z = S1z_ / 10;
		int Px = Px_ / 10;
		int Pz = Pz_ / 10;
		int AX = (S1x - S0x);
		int AZ = (S1z - S0z);
		if (AX == 0 && AZ == 0) {
			retX = 0;
			retZ = 0;
			return 0;
		}
		// For example, with S0 = (0,0), S1 = (1000,0) and P = (500,300), the scaled values are AX
		// = 100 and Px = 50, giving a ratio of 100*50*1000/10000 = 500 and retX = 500, retZ = 0.
		int ratio = (AX * (Px - S0x) + AZ * (Pz - S0z)) * 1000 / (AX * AX + AZ * AZ);
		retX = AX * ratio / 1000 + S0x;
		retZ = AZ * ratio / 1000 + S0z;
		retX *= 10;
		retZ *= 10;
		return ratio;
	}

	/**
	 * Dt must be nonzero. A value of 1 makes the next CamCalc snap to the targets.
	 */
	void Set_LookAt(int Fx, int Fy, int Fz, int Ux, int Uy, int Uz, int Dt) {
		CVecs[2].set(Fx, Fy, Fz);
		CVecs[3].set(Ux, Uy, Uz);
		CDelta = Dt;
	}

	/**
	 * Each call closes 1/CDelta of the remaining gap. For example, from 0 toward 100 with CDelta
	 * 4, the position goes 25, then 43. The view direction is recomputed from the eased position
	 * and target.
	 */
	void CamCalc() {
		CVecs[0].x += (CVecs[2].x - CVecs[0].x) / CDelta;
		CVecs[0].y += (CVecs[2].y - CVecs[0].y) / CDelta;
		CVecs[0].z += (CVecs[2].z - CVecs[0].z) / CDelta;
		CVecs[1].x += (CVecs[3].x - CVecs[1].x) / CDelta;
		CVecs[1].y += (CVecs[3].y - CVecs[1].y) / CDelta;
		CVecs[1].z += (CVecs[3].z - CVecs[1].z) / CDelta;
		CVecs[4].set(CVecs[1].x - CVecs[0].x, CVecs[1].y - CVecs[0].y, CVecs[1].z - CVecs[0].z);
		gCam.lookAt(CVecs[0], CVecs[4], CVecs[5]);
	}

	// NowSw / ClickSw / RepeatSw のキーのビット
	static final int KP_UP = 0x1004;
	/**
	 * Each constant is a mask, and several set more than one bit, so a test with & matches if any
	 * of its bits is present.
	 */
	static final int KP_DOWN = 0x8100;
	static final int KP_RIGHT = 0x4040;
	static final int KP_LEFT = 0x2010;
	static final int KP_ENTER = 0x10000;
	static final int KP_CLEAR = 0x80;
	static final int KP_VIEW = 0x200;
	static final int KP_CD = 0x400;

	/**
	 * A key adds its bit to ClickSw only on the tick it goes from released to pressed. ClickSw was
	 * already refilled with the soft-key bits by the thread.
	 */
	public void KeyCheckForGameCanvas() {
		int keys = getKeyStates();

		if ((keys & GameCanvas.UP_PRESSED) != 0) {
			if ((NowSwStack & KP_UP) == 0)
				ClickSw |= KP_UP;
			NowSw |= KP_UP;
		} else
			NowSw &= ~KP_UP;

		if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
			if ((NowSwStack & KP_DOWN) == 0)
				ClickSw |= KP_DOWN;
			NowSw |= KP_DOWN;
		} else
			NowSw &= ~KP_DOWN;

		if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
			if ((NowSwStack & KP_LEFT) == 0)
				ClickSw |= KP_LEFT;
			NowSw |= KP_LEFT;
		} else
			NowSw &= ~KP_LEFT;

		if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
			if ((NowSwStack & KP_RIGHT) == 0)
				ClickSw |= KP_RIGHT;
			NowSw |= KP_RIGHT;
		} else
			NowSw &= ~KP_RIGHT;

		if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
			if ((NowSwStack & KP_ENTER) == 0)
				ClickSw |= KP_ENTER;
			NowSw |= KP_ENTER;
		} else
			NowSw &= ~KP_ENTER;

		if ((keys & GameCanvas.GAME_A_PRESSED) != 0) {
			if ((NowSwStack & KP_CLEAR) == 0)
				ClickSw |= KP_CLEAR;
			NowSw |= KP_CLEAR;
		} else
			NowSw &= ~KP_CLEAR;

		if ((keys & GameCanvas.GAME_B_PRESSED) != 0) {
			if ((NowSwStack & KP_VIEW) == 0)
				ClickSw |= KP_VIEW;
			NowSw |= KP_VIEW;
		} else
			NowSw &= ~KP_VIEW;

		if ((keys & GameCanvas.GAME_C_PRESSED) != 0) {
			if ((NowSwStack & KP_CD) == 0)
				ClickSw |= KP_CD;
			NowSw |= KP_CD;
		} else
			NowSw &= ~KP_CD;

		// GAME_C と GAME_D は同じビットを使う
		if ((keys & GameCanvas.GAME_D_PRESSED) != 0) {
			// GAME_C and GAME_D share KP_CD, so releasing D clears the bit only if C is not also
			// held.
			if ((NowSwStack & KP_CD) == 0)
				ClickSw |= KP_CD;
			NowSw |= KP_CD;
		} else if ((keys & GameCanvas.GAME_C_PRESSED) == 0)
			NowSw &= ~KP_CD;

		// RepeatSw becomes nonzero once the same nonempty key set has been held for more than 7
		// consecutive ticks, and stays set while it is held.
		if (NowSwStack == NowSw && NowSw != 0)
			KeyRepeatCounter++;
		else
			KeyRepeatCounter = 0;
		if (KeyRepeatCounter > 7)
			RepeatSw = NowSw;
		else
			RepeatSw = 0;
	}

	/**
	 * Draws the w×h region at (sx,sy) of Spr[no] at (x,y). The clip is left set, so the caller
	 * must reset it.
	 */
	void ClipPut(Graphics g, int no, int x, int y, int sx, int sy, int w, int h) {
		g.setClip(x, y, w, h);
		g.drawImage(Spr[no], x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
	}

	void CenterPutX(Graphics g, Image img, int y) {
		int w = img.getWidth();
		g.drawImage(img, (Width - w) / 2, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * 1078 equals 54 + 256×4, the start of the pixel data after the header and the 256-entry
	 * palette that BmpPalWrite addresses. Rows are counted from the start of the data, and
	 * dst_width_b is the stride of a row in bytes.
	 */
	void BmpPatWrite(byte[] bmp_dst, int dst_width_b, int hosei, byte[] bytes, int PatWidth, int PatHeight, int x, int y) {
		int s_ptr = 0;
		int d_ptr = dst_width_b * y + 1078;
		for (int j = 0; j < PatHeight; j++) {
			for (int i = 0; i < PatWidth; i++) {
				bmp_dst[d_ptr + x + i] = bytes[s_ptr + i];
			}
			d_ptr += dst_width_b;
			s_ptr += PatWidth;
		}
	}

	/**
	 * Copies Pnum three-byte entries into the four-byte palette slots from index Pbase. The fourth
	 * byte of each slot is left unchanged.
	 */
	void BmpPalWrite(byte[] bmp, byte[] Pal, int Pnum, int Pbase) {
		int bpos = 4 * Pbase + 54;
		int ppos = 0;

		for (int j = 0; j < Pnum; j++) {
			bmp[bpos + 0] = Pal[ppos + 0];
			bmp[bpos + 1] = Pal[ppos + 1];
			bmp[bpos + 2] = Pal[ppos + 2];
			bpos += 4;
			ppos += 3;
		}
	}

	/**
	 * Rebuilds every Command with the current PrStr labels. ReMakeCommandKey does this while
	 * restoring the shown slots.
	 */
	void ReMakeCommandValue() {
		for (int i = 0; i < KeyCom.length; i++)
			KeyCom[i] = new Command(PrStr[CommandTable[i][0]], CommandTable[i][1], CommandTable[i][2]);
	}

	void ReMakeCommandKey() {
		int bp0 = Com[0];
		int bp1 = Com[1];
		SetCom(-1, -1);
		ReMakeCommandValue();
		SetCom(bp0, bp1);
	}

	/**
	 * Does nothing if the same pair is already shown. Otherwise, it removes the shown commands,
	 * then adds p0 and p1, skipping any that are -1.
	 */
	void SetCom(int p0, int p1) {
		if (Com[0] == p0 && Com[1] == p1)
			return;
		boolean shown = false;
		for (int i = 1; i >= 0; i--)
			if (Com[i] != -1)
				shown = true;
		if (shown)
			for (int i = 1; i >= 0; i--)
				if (Com[i] != -1)
					removeCommand(KeyCom[Com[i]]);
		Com[0] = p0;
		if (p0 != -1)
			addCommand(KeyCom[p0]);
		Com[1] = p1;
		if (p1 != -1)
			addCommand(KeyCom[p1]);
	}

	/**
	 * Vibrates only when save slot 2 is 1. Lms is in units of 100 ms.
	 */
	public static void VibrationOn(int Lms) {
		if (SaveData[2] == 1)
			Tennis.gDisplay.vibrate(Lms * 100);
	}

	/**
	 * A duration of 0 stops any running vibration.
	 */
	public static void VibrationOff() {
		Tennis.gDisplay.vibrate(0);
	}

	// 16進数の1文字を数値に変換
	private static int AscByteToI(byte b) {
		// For example, '7' gives 7 and 'B' gives 11. Only digits and uppercase letters give hex
		// values.
		if ((b & 0xff) <= '9')
			return (b & 0xff) - '0';
		return (b & 0xff) - 'A' + 10;
	}

	/**
	 * In full screen the soft keys come to the canvas as key codes -6 and -7; they stand for the
	 * commands shown in slots 0 and 1.
	 */
	protected void keyPressed(int keyCode) {
		// Both soft-key paths go through commandAction, so they set the same bits.
		if (keyCode == -6 && Com[0] != -1)
			commandAction(KeyCom[Com[0]], this);
		if (keyCode == -7 && Com[1] != -1)
			commandAction(KeyCom[Com[1]], this);
	}

	/**
	 * Slot 0 maps to 0x20000 and slot 1 to 0x40000. A command that is not currently shown adds no
	 * bit. The bits reach ClickSw on the key thread's next tick.
	 */
	public void commandAction(Command c, Displayable s) {
		int k = 0;
		if (Com[0] != -1)
			if (KeyCom[Com[0]] == c)
				k = 0x20000;
		if (Com[1] != -1)
			if (KeyCom[Com[1]] == c)
				k = 0x40000;
		synchronized (this) {
			ClickSwStack |= k;
		}
	}

}
