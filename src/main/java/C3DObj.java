/*
 * Places and draws one MascotCapsule figure at a position and Y angle. All objects share a static
 * layout whose transform is PutMat, plus static effects and a light that each new object rebuilds.
 * SetGeo builds the object's own Mat, and Draw or Render composes the camera with Mat into PutMat
 * just before drawing, so objects must be drawn one after another.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

class C3DObj
{
	static protected FigureLayout	Layout		= new FigureLayout();			// モデル表示用レイアウト情報
	
	static protected CMat			PutMat		= new CMat();					// 配置用マトリクス
	/**
	 * Index 0 is lit by gLight, index 1 has no light, and index 2 has no light with the Effect3D
	 * boolean flag set.
	 */
	static protected Effect3D		Effect[]	= new Effect3D[3];				// モデル表示用エフェクト情報
	
	static protected Light			gLight;		// 平行光源
	static protected		int		Pers;
	
	protected Vector3D				Pos			= new Vector3D();				// 位置
	protected Vector3D				Ang			= new Vector3D();				// Y
	protected CMat					Mat 		= new CMat();					// 配置用マトリックス
	protected CMat					ShadowMat 	= new CMat();
	
	protected Figure				gFigure;
	
	static	{
		// レイアウト設定
		Layout.setAffineTrans(PutMat);
	}
	
	static void SetCamMat()
	{
		PutMat.Base();				// 基本コピー
		PutMat.mul(C3D.gCam);		// カメラ情報を掛けておく
	}
	
	
	
	
	C3DObj()
	{
		// 平行光源
		Vector3D 	vLight = new Vector3D(-100, +100, 100 );
		vLight.unit();
		gLight = new Light( vLight, 0x1000, 2000 );

		// 陰影エフェクト
		Effect[1] = new Effect3D(null, 0, false, null);
		Effect[0] = new Effect3D(gLight, 0, false, null);

		// 陰影表現なしの場合
		Effect[2] = new Effect3D( null, 0, true, null );
	}
	
	
	///
	//	描画
	///
	void Draw( Graphics3D g3d )
	{
		// The default draw uses effect 1, which is unlit.
		Draw(g3d, 1);
	}

	void Draw( Graphics3D g3d, int effectNo )				// 基本の描画(現在ある場所で描画)
	{
		// Overwrites PutMat with gCam times this object's Mat; the shared Layout reads it during
		// the draw call below.
		PutMat.mul(C3D.gCam, Mat);
		g3d.drawFigure(gFigure, 0, 0, Layout, Effect[effectNo]);
	}
	
	void Render( Graphics3D g3d, int effectNo )				// レンダリング
	{
		PutMat.mul(C3D.gCam, Mat);
		g3d.renderFigure(gFigure, 0, 0, Layout, Effect[effectNo]);
	}
	
	
	///
	//	設定関連
	///
	void SetGeo(int px,int py,int pz,int ay)			// 各種情報設定(位置・向き)
	{
		// オブジェクトの位置を設定
		Pos.x = px;
		Pos.y = py;
		Pos.z = pz;
		
		// 向きを設定
		Ang.y = ay;
		
		///
		//	行列生成
		///
		// 座標原点座標変換
		Mat.Base();
		// 移動行列
		Mat.SetTrans(Pos.x, Pos.y, Pos.z);
		// 回転行列
		Mat.Yrot(ay);
	}
	
	void SetMdl(Figure f)
	{
		gFigure = f;
	}
}
