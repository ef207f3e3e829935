// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): a texture; it keeps the bytes as given (any, even empty or null). It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Texture
{
	private byte[] data;
	private boolean isForModel;

	public Texture(byte[] data, boolean isForModel)
	{
		this.data = data;
		this.isForModel = isForModel;
	}
}
