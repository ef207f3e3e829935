// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): view settings (matrix, perspective, centre); it only keeps them. It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout
{
	private AffineTrans affine;
	private int near;
	private int far;
	private int angle;
	private int cx;
	private int cy;

	public FigureLayout()
	{
	}

	public void setAffineTrans(AffineTrans a)
	{
		affine = a;
	}

	public void setPerspective(int near, int far, int angle)
	{
		this.near = near;
		this.far = far;
		this.angle = angle;
	}

	public void setCenter(int cx, int cy)
	{
		this.cx = cx;
		this.cy = cy;
	}
}
