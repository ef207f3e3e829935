/*
 * Extends AffineTrans, starting from the base table, with helpers that multiply rotations or
 * translations onto the right of this matrix. The scratch matrices are shared statics, so every
 * helper overwrites them.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

class CMat extends AffineTrans
{
	static int base[][] = 
	{
		{ 0x00001000, 0x00000000, 0x00000000, 0x00000000 },
		{ 0x00000000, 0x00001000, 0x00000000, 0x00000000 },
		{ 0x00000000, 0x00000000, 0x00001000, 0x00000000 },
	};
	
	static AffineTrans tmp_rot = new AffineTrans(base);
	static AffineTrans tmp_trs = new AffineTrans(base);
	static AffineTrans tmp_scl = new AffineTrans(base);
	
	
	CMat()
	{
		super(base);
	}
	
	void Base()
	{
		set(base);
	}



	void YXZrot(int ry, int rx, int rz)
	{
		// Y / X / Z の順にまわす
		tmp_rot.rotationY(ry);	mul(tmp_rot);
		tmp_rot.rotationX(rx);	mul(tmp_rot);
		tmp_rot.rotationZ(rz);	mul(tmp_rot);
	}
	void Yrot(int rad)
	{
		tmp_rot.rotationY(rad);	mul(tmp_rot);
	}
	

	void Trans(int dx, int dy, int dz)
	{
		// Only the translation column of tmp_trs is ever written, so its other entries keep the
		// base values.
		tmp_trs.m03 = dx;
		tmp_trs.m13 = dy;
		tmp_trs.m23 = dz;
		mul(tmp_trs);
	}

	void SetTrans(int dx, int dy, int dz)
	{
		// Unlike Trans, this replaces the translation column in place and multiplies nothing.
		m03 = dx;
		m13 = dy;
		m23 = dz;
	}
	
}
