// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): a 3x4 fixed point matrix (rotation 4096 = 1.0, translation in plain units). It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans
{
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	// Identity with zero translation.
	public AffineTrans()
	{
		m00 = 4096;
		m11 = 4096;
		m22 = 4096;
	}

	public AffineTrans(int[][] a)
	{
		set(a);
	}

	// a is 3 rows of 4.
	public void set(int[][] a)
	{
		m00 = a[0][0]; m01 = a[0][1]; m02 = a[0][2]; m03 = a[0][3];
		m10 = a[1][0]; m11 = a[1][1]; m12 = a[1][2]; m13 = a[1][3];
		m20 = a[2][0]; m21 = a[2][1]; m22 = a[2][2]; m23 = a[2][3];
	}

	// this = this * a
	public void mul(AffineTrans a)
	{
		mul(this, a);
	}

	// this = a * b (safe when this is a or b)
	public void mul(AffineTrans a, AffineTrans b)
	{
		int r00 = (int) (((long) a.m00 * b.m00 + (long) a.m01 * b.m10 + (long) a.m02 * b.m20) / 4096);
		int r01 = (int) (((long) a.m00 * b.m01 + (long) a.m01 * b.m11 + (long) a.m02 * b.m21) / 4096);
		int r02 = (int) (((long) a.m00 * b.m02 + (long) a.m01 * b.m12 + (long) a.m02 * b.m22) / 4096);
		int r03 = (int) (((long) a.m00 * b.m03 + (long) a.m01 * b.m13 + (long) a.m02 * b.m23) / 4096 + a.m03);
		int r10 = (int) (((long) a.m10 * b.m00 + (long) a.m11 * b.m10 + (long) a.m12 * b.m20) / 4096);
		int r11 = (int) (((long) a.m10 * b.m01 + (long) a.m11 * b.m11 + (long) a.m12 * b.m21) / 4096);
		int r12 = (int) (((long) a.m10 * b.m02 + (long) a.m11 * b.m12 + (long) a.m12 * b.m22) / 4096);
		int r13 = (int) (((long) a.m10 * b.m03 + (long) a.m11 * b.m13 + (long) a.m12 * b.m23) / 4096 + a.m13);
		int r20 = (int) (((long) a.m20 * b.m00 + (long) a.m21 * b.m10 + (long) a.m22 * b.m20) / 4096);
		int r21 = (int) (((long) a.m20 * b.m01 + (long) a.m21 * b.m11 + (long) a.m22 * b.m21) / 4096);
		int r22 = (int) (((long) a.m20 * b.m02 + (long) a.m21 * b.m12 + (long) a.m22 * b.m22) / 4096);
		int r23 = (int) (((long) a.m20 * b.m03 + (long) a.m21 * b.m13 + (long) a.m22 * b.m23) / 4096 + a.m23);
		m00 = r00; m01 = r01; m02 = r02; m03 = r03;
		m10 = r10; m11 = r11; m12 = r12; m13 = r13;
		m20 = r20; m21 = r21; m22 = r22; m23 = r23;
	}

	private void setRows(int a00, int a01, int a02, int a10, int a11, int a12, int a20, int a21, int a22)
	{
		m00 = a00; m01 = a01; m02 = a02; m03 = 0;
		m10 = a10; m11 = a11; m12 = a12; m13 = 0;
		m20 = a20; m21 = a21; m22 = a22; m23 = 0;
	}

	// Right-handed rotations: positive a turns y toward z (X), z toward x (Y), x toward y (Z).
	public void rotationX(int a)
	{
		int c = Util3D.cos(a);
		int s = Util3D.sin(a);
		setRows(4096, 0, 0, 0, c, -s, 0, s, c);
	}

	public void rotationY(int a)
	{
		int c = Util3D.cos(a);
		int s = Util3D.sin(a);
		setRows(c, 0, s, 0, 4096, 0, -s, 0, c);
	}

	public void rotationZ(int a)
	{
		int c = Util3D.cos(a);
		int s = Util3D.sin(a);
		setRows(c, -s, 0, s, c, 0, 0, 0, 4096);
	}

	// View matrix for a camera at position looking along direction look.
	// Camera z axis = -unit(look) (the camera looks down its -z), x = unit(up x z), y = z x x.
	// If look is zero or parallel to up: identity rotation, translation -position.
	public void lookAt(Vector3D position, Vector3D look, Vector3D up)
	{
		Vector3D z = new Vector3D(-look.x, -look.y, -look.z);
		z.unit();
		long ux = up.x;
		long uy = up.y;
		long uz = up.z;
		long cx = uy * z.z - uz * z.y;
		long cy = uz * z.x - ux * z.z;
		long cz = ux * z.y - uy * z.x;
		double len = Math.sqrt((double) cx * cx + (double) cy * cy + (double) cz * cz);
		if ((z.x == 0 && z.y == 0 && z.z == 0) || len == 0.0)
		{
			setRows(4096, 0, 0, 0, 4096, 0, 0, 0, 4096);
			m03 = -position.x;
			m13 = -position.y;
			m23 = -position.z;
			return;
		}
		int xx = (int) (cx * 4096.0 / len);
		int xy = (int) (cy * 4096.0 / len);
		int xz = (int) (cz * 4096.0 / len);
		int yx = (int) (((long) z.y * xz - (long) z.z * xy) / 4096);
		int yy = (int) (((long) z.z * xx - (long) z.x * xz) / 4096);
		int yz = (int) (((long) z.x * xy - (long) z.y * xx) / 4096);
		setRows(xx, xy, xz, yx, yy, yz, z.x, z.y, z.z);
		long px = position.x;
		long py = position.y;
		long pz = position.z;
		m03 = (int) (-(m00 * px + m01 * py + m02 * pz) / 4096);
		m13 = (int) (-(m10 * px + m11 * py + m12 * pz) / 4096);
		m23 = (int) (-(m20 * px + m21 * py + m22 * pz) / 4096);
	}

	// Returns a new vector: rotation * v / 4096 + translation.
	public Vector3D transform(Vector3D v)
	{
		long x = v.x;
		long y = v.y;
		long z = v.z;
		return new Vector3D(
			(int) ((m00 * x + m01 * y + m02 * z) / 4096 + m03),
			(int) ((m10 * x + m11 * y + m12 * z) / 4096 + m13),
			(int) ((m20 * x + m21 * y + m22 * z) / 4096 + m23));
	}
}
