// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): an animation table; it keeps the bytes as given (any, even empty or null). It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class ActionTable
{
	private byte[] data;

	public ActionTable(byte[] data)
	{
		this.data = data;
	}
}
