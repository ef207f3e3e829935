// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): a light; it only keeps its values. It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Light
{
	private Vector3D dir;
	private int dirIntensity;
	private int ambIntensity;

	public Light(Vector3D dir, int dirIntensity, int ambIntensity)
	{
		this.dir = dir;
		this.dirIntensity = dirIntensity;
		this.ambIntensity = ambIntensity;
	}
}
