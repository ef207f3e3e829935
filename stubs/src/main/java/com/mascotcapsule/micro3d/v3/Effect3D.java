// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): render effects; it only keeps its values. It draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D
{
	private Light light;
	private int shading;
	private boolean isEnvMap;
	private Texture tex;

	public Effect3D(Light light, int shading, boolean isEnvMap, Texture tex)
	{
		this.light = light;
		this.shading = shading;
		this.isEnvMap = isEnvMap;
		this.tex = tex;
	}
}
