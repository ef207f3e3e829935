// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): fixed point sin/cos (4096 a turn, 4096 = 1.0). It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Util3D
{
	// Quarter turn table, entries 0..1024 inclusive.
	private static final int[] QUARTER = new int[1025];

	static
	{
		for (int i = 0; i <= 1024; i++)
		{
			double v = Math.sin(i * Math.PI / 2048.0) * 4096.0;
			QUARTER[i] = (int) (v + 0.5);
		}
	}

	public static int sin(int a)
	{
		a &= 4095;
		if (a < 1024)
		{
			return QUARTER[a];
		}
		if (a < 2048)
		{
			return QUARTER[2048 - a];
		}
		if (a < 3072)
		{
			return -QUARTER[a - 2048];
		}
		return -QUARTER[4096 - a];
	}

	public static int cos(int a)
	{
		return sin(a + 1024);
	}
}
