/*
 * Wraps one MMAPI Player for a single sound. The constructor creates, realizes and prefetches it
 * so that a later start has less work to do. Any failure is swallowed, which leaves itsPlayer null
 * or only partly prepared.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/******************************************************************************************
	クラス定義
******************************************************************************************/
class Phrase
{
	public Player		itsPlayer;
	
	
	///
	//	FUNCTION
	///
	Phrase(int idx, InputStream in, String type)
	{
		try {
			itsPlayer	= Manager.createPlayer(in, type);
			
			itsPlayer.setLoopCount(1);
			itsPlayer.realize();
			itsPlayer.prefetch();
		} catch(Exception ex) {
		}
	}
	
	void Play(int loop)
	{
		// The volume is applied on every play, so a level set while the sound was stopped still
		// takes effect.
		SetVolume(SndMgr.itsVolume);					// 音量セット
		try {
			// In MMAPI a count of -1 loops without end.
			itsPlayer.setLoopCount(loop);
			itsPlayer.start();
		} catch(Exception ex) {
		}
	}
	
	void SetVolume(int vol)
	{
		// Volume control is optional, so a null result leaves the volume unchanged; so does a
		// format with no player.
		if (itsPlayer == null)
			return;
		VolumeControl ctrl	= (VolumeControl)itsPlayer.getControl("VolumeControl");
		
		if (ctrl != null) {
			if (vol == 0) {
				// 音量0の時は再生を止める
				Stop();
				ctrl.setLevel(vol);
			} else {
				ctrl.setLevel(vol);
			}
		}
	}
	
	void Stop()
	{
		try {
			itsPlayer.stop();
		} catch(Exception ex) {
		}
	}
	
}
