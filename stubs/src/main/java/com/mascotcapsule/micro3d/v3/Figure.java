// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): a model; it keeps its bytes, texture and posture. It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Figure
{
	private byte[] data;
	private Texture texture;
	private ActionTable action;
	private int actionNo;
	private int frame;

	public Figure(byte[] data)
	{
		this.data = data;
	}

	public void setTexture(Texture t)
	{
		texture = t;
	}

	public void setPosture(ActionTable act, int action, int frame)
	{
		this.action = act;
		this.actionNo = action;
		this.frame = frame;
	}
}
