/**
 * Static sound manager over five Phrase slots, with slot 0 used for background music. SoundInit
 * must be called before BGMSet2, because C3DCanvas starts as null. SetVolume maps menu levels 0 to
 * 3 onto 0, 30, 60 and 100 and passes other values through. For example, SetVolume(2) pushes 60 to
 * each loaded slot and stores it. SoundPlay then reapplies 60, which passes through unchanged, and
 * it plays nothing while the volume is 0.
 */
class SndMgr
{
	protected static int			itsVolume		= 100;				// ボリューム値
	protected static C3D			C3DCanvas		= null;				// 親キャンバス
	protected static Phrase 		Phr[]			= new Phrase[5];	// ボイス

	static {
		for (int idx = 0; idx < 5; idx++)
			Phr[idx] = null;
	}

	/**
		初期化
	*/
	public static void SoundInit( C3D p )
	{
		C3DCanvas 	= p;									// 親を設定
	}

	public static void SetVolume(int v)
	{
		switch (v) {
			case 0:
				v = 0;
				break;
			case 1:
				v = 30;
				break;
			case 2:
				v = 60;
				break;
			case 3:
				v = 100;
				break;
		}
		
		for (int idx = 0; idx < 5; idx++) {
			if (Phr[idx] != null)
				Phr[idx].SetVolume(v);
		}
		itsVolume = v;
	}

	public static void SoundPlayWithVibration(int index, int id, int loop)
	{
		C3D.VibrationOn(loop);
		SoundPlay(index, id, loop);
	}
	
	public static void SoundPlay(int index, int id, int loop)
	{
		if ((Phr[id] != null) && (itsVolume != 0)) {
			SetVolume(itsVolume);
			Phr[id].Play(loop);							// 音の再生
		}
	}

	public static void SoundStop(int id)
	{
		if (Phr[id] != null)
			Phr[id].Stop();
	}

	public static void BGMStop()
	{
		SoundStop(0);
	}

	public static void AllSoundStop()
	{
		for (int idx = 0; idx < 5; idx++)
			if (Phr[idx] != null)
				Phr[idx].Stop();
	}

	public static void BGMSet2(String no, int loop)
	{
		BGMStop();
		
		C3DCanvas.ResGetReq(9, 0, no, 1, 1);
		C3DCanvas.ResDownLoad(C3DCanvas.LoadingBar, C3DCanvas.LoadingBar);
		
		SoundPlay(0, 0, loop);
	}
}
