/*
 * MIDlet entry point. The constructor reads the JAD properties for mode, encoding, language files
 * and font count, and it builds fonts and the language menu entries before the game canvas is
 * used. LanguageChange fills the game's text tables from a language file split into sections at
 * "-----" lines, then loads the computer-player parameters through ReadCom. pauseApp and startApp
 * share ReturnPause so that background music restarts on resume during play mode 3.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/******************************************************************************************
	メイン
******************************************************************************************/
public class Tennis extends MIDlet
{
	static Display		gDisplay;							// 表示部
	Game				GameCanvas;							// ゲーム画面
	public static boolean	ReturnPause = false;
	
	
	// 各国語設定
	public static	int		NumOfLanguages;					// 言語の数
	public static	int		NumOfFonts;						// フォントの設定
	public static	String	LanguageFiles[];				// 言語ファイル名
	public static	String	Encode;							// 内部エンコード

	public static	int		ChineseFont					= 0;
	protected		static	boolean		IsFrench		= false;
	
	
	
	
	///
	//	基本関数
	///
	public Tennis()													// コンストラクタ
	{
		gDisplay	= Display.getDisplay(this);
		
		// エンコード設定
		if (getAppProperty("Mode").equals("CHINESE"))
			ChineseFont = 1;
		else
			ChineseFont = 0;
		
		Encode = getAppProperty("Encode");	
		
		// 言語ファイル
		NumOfLanguages	= Integer.parseInt(getAppProperty("Languages"));
		LanguageFiles	= new String[NumOfLanguages];
		
		// TXTファイルのセット
		for (int idx = 0; idx < NumOfLanguages; idx++)
			LanguageFiles[idx] = getAppProperty("Txt_File" + idx);
			
		// フォント設定
		int font_type = Font.STYLE_BOLD;
		NumOfFonts = Integer.parseInt(getAppProperty("Fonts"));
		// A font count of 0, 1 or 2 gives three medium fonts, and any other count gives small,
		// medium and large.
		switch (NumOfFonts) {
			case 0:
			case 1:
				C3D.Fonts[0] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_MEDIUM);
				C3D.Fonts[1] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_MEDIUM);
				C3D.Fonts[2] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_MEDIUM);
				break;
			case 2:
				C3D.Fonts[0] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_MEDIUM);
				C3D.Fonts[1] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_MEDIUM);
				C3D.Fonts[2] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_MEDIUM);
				break;
			default: {
				C3D.Fonts[0] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_SMALL);
				C3D.Fonts[1] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_MEDIUM);
				C3D.Fonts[2] = Font.getFont(Font.FACE_MONOSPACE, font_type, Font.SIZE_LARGE);
				break;
			}
		}			
		// Font heights are cached once here so that later layout does not query them.
		for (int idx = 0; idx < C3D.Fonts.length; idx++) C3D.FontHeights[idx] = C3D.Fonts[idx].getHeight();
		
		
		GameCanvas = new Game(this);									// ゲーム画面
		Game.MenuArgs[15][1] = new int[NumOfLanguages][3];
		for (int idx = 0; idx < NumOfLanguages; idx++) {
			Game.MenuArgs[15][1][idx][0] = 256;
			// Each language takes a consecutive pair of numbers after 100; for example, language 2
			// gets 104 and 105.
			Game.MenuArgs[15][1][idx][1] = 100 + 2 * idx;				// テキストアドレス
			Game.MenuArgs[15][1][idx][2] = 101 + 2 * idx;
		}
	}
	
	public void startApp()
	{
		// Showing the canvas again when it is already shown would hide it once more after it is
		// shown (MicroEmulator queues the hide), and the game would stay stopped.
		if (gDisplay.getCurrent() != GameCanvas)
			gDisplay.setCurrent(GameCanvas);
		// ReturnPause stays set until a resume finds play mode 3, and only then does the BGM
		// restart with endless looping.
		if (ReturnPause && (Game.GamePlayMode == 3)) {
			SndMgr.BGMSet2("s/bgm1", -1);
			
			ReturnPause = false;
		}
	}
	
	public void pauseApp()		// 一時停止
	{
		SndMgr.AllSoundStop();									// 再生中の音を止める
		ReturnPause = true;
	}
	
	public void destroyApp(boolean UNCOND)		// 本当に終わる時
	{
	}
	
	public void Exit()									// 終わり
	{
		SndMgr.AllSoundStop();									// 再生中の音を止める
		// vibrate(0) stops any running vibration before the app exits.
		gDisplay.vibrate(0);
		if (Game.NeedSave)
			GameCanvas.Save();
		ExitCore();
	}
	
	public void ExitCore()							// 終わり(中核)
	{
		destroyApp(false);										// 終わりコールバック
		notifyDestroyed();
	}
	
	public boolean ReadCom(String fname)
	{
		DataInputStream Stream = null;
		try {
			// The file holds a 4-byte header, a short record count, then 12 bytes per record; a
			// count of 3 means 36 bytes after the 6-byte header.
			Stream = new DataInputStream(getClass().getResourceAsStream(fname));
			
			// 先頭の4バイトを読み飛ばす
			Stream.readInt();
			// データ数の読み込み
			int DatNum = Stream.readShort();
			
			Game.Com_Param = new byte[DatNum][12];
			// データ読み込み
			for (int idx = 0; idx < DatNum; idx++) {
				for (int idx2 = 0; idx2 < 12; idx2++)
					Game.Com_Param[idx][idx2] = Stream.readByte();
			}
		} catch (Exception e) {
			// Any read error, including a missing resource, returns false and leaves Com_Param
			// allocated but possibly only partly filled.
			return false;
		} finally {
			try {
				Stream.close();
			} catch (Exception e) {
			}
		}
		return true;
	}
	
	///
	//	言語の変更
	///
	public void LanguageChange(int lang)
	{
		// フランス語判定
		if ((ChineseFont == 0) && (lang == 1)) 
			IsFrench = true;
		else
			IsFrench = false;
			
		InputStream	txt_data	= getClass().getResourceAsStream(LanguageFiles[lang]);
		
		///
		//	データ読み込み
		///
		Game.PrStr = new String[59];
		Game.MenuStr = new String[110];
		Game.Com_Name = new String[30][];
		for (int idx = 0; idx < 30; idx++) Game.Com_Name[idx] = new String[2];
		try {
			// ファイル内容を一気に呼び込む
			byte[] buff = C3D.ISRead(txt_data, 0);
			
			// 一行ずつ判断する
			
			int p;
			int lb_cnt = 0;
			
			byte[] work;
			int	line_start = 0;
			int cnt = 0;
			do {
				p = line_start;
				
				while (true) {
					if (p >= buff.length) break;
					
					if (buff[p] == '\n') {
						// 0x0a が改行なので、行末の1バイトを除いて取り込む
				
						// 変換エンコードにしたがって
						String file_str;
						
						// The byte before '\n' is dropped as well, so "AB\r\n" yields "AB".
						work = new byte[p - line_start - 1];
						for (int idx = 0; idx < p - line_start - 1; idx++) work[idx] = buff[line_start + idx];
						
						if (Encode.equals("NONE")) {
							// "NONE" decodes with the platform's default charset, and any other
							// value is used as the charset name.
							file_str = new String(work);
						} else {
							file_str = new String(work, Encode);
						}
						
						// 各データとして設定
						if (file_str.startsWith("(NULL)")) file_str = "";
						// Each separator moves on to the next section and restarts the line index
						// at 0.
						if (file_str.startsWith("-----")) {
							lb_cnt ++;
							cnt = 0;
						} else {
							switch (lb_cnt) {
								case 0:				// 文書
									if (cnt < 59) Game.PrStr[cnt] = file_str;
									break;
								
								case 1:				// メニュー
									if (cnt < 110) Game.MenuStr[cnt] = file_str;
									break;
									
								case 2:				// 選手名
									if (cnt < 30 * 2) Game.Com_Name[cnt/2][cnt % 2] = file_str;
									break;
									
								case 3:				// TIPS数
									// This section's single line gives the number of tips, and
									// each tip gets 30 empty lines and a line count of 0.
									Game.HowTo = new String[Integer.parseInt(file_str)][];
									Game.HowToLines = new int[Integer.parseInt(file_str)];
									for (int idx = 0; idx < Game.HowTo.length; idx++) {
										Game.HowToLines[idx] = 0;
										Game.HowTo[idx] = new String[30];
										for (int idx2 = 0; idx2 < Game.HowTo[idx].length; idx2++)
											Game.HowTo[idx][idx2] = "";
									}
									break;
								
								default:
									{
										// Sections from the fifth on are tips in order, so a sixth
										// section (lb_cnt 5) fills tip 1, and HowToLines keeps the
										// last line index plus 1.
										int tp_idx = lb_cnt - 4;
										int tp_line_no = cnt;
										Game.HowTo[tp_idx][tp_line_no] = file_str;
										Game.HowToLines[tp_idx] = tp_line_no+1;
									}
									break;
							}
							
							cnt ++;
						}
						
						// 次回の読み込み開始点を更新する
						line_start = p+1;
						
						// The inner scan stops after each stored line; a final line with no '\n'
						// is never stored.
						break;
					} else {
						p ++;
					}
				}
			} while (p < buff.length-1);
		} catch (Exception e) {
		}


		// Computer parameters load even when text parsing failed, and the result is ignored.
		ReadCom("Cpu.dat");
	}

	
}
