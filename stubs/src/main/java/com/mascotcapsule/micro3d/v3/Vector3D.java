// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): a 3D integer vector (fixed point 4096 = 1.0 where it matters). It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Vector3D
{
	public int x;
	public int y;
	public int z;

	public Vector3D()
	{
	}

	public Vector3D(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// Scales the vector to length 4096; a zero vector stays zero.
	public void unit()
	{
		double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (len == 0.0)
		{
			return;
		}
		x = (int) (x * 4096.0 / len);
		y = (int) (y * 4096.0 / len);
		z = (int) (z * 4096.0 / len);
	}
}
