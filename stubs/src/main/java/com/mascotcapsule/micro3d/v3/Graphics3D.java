// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3): the renderer; bind only keeps the phone's frame pace. It draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	// Start time of the previous bind (shared: one screen).
	private static long lastBind;

	public Graphics3D()
	{
	}

	// Waits until micro3d.frame ms (default 66, 0 = no wait) have passed since the previous bind began.
	public void bind(Graphics g)
	{
		pace();
	}

	private static synchronized void pace()
	{
		int frame = 66;
		String s = System.getProperty("micro3d.frame");
		if (s != null)
		{
			try
			{
				frame = Integer.parseInt(s.trim());
			}
			catch (NumberFormatException e)
			{
				frame = 66;
			}
		}
		long now = System.currentTimeMillis();
		long wait = lastBind + frame - now;
		if (frame > 0 && wait > 0 && wait <= frame)
		{
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			now = System.currentTimeMillis();
		}
		lastBind = now;
	}

	public void release(Graphics g)
	{
	}

	public void flush()
	{
	}

	public void drawFigure(Figure f, int x, int y, FigureLayout layout, Effect3D effect)
	{
	}

	public void renderFigure(Figure f, int x, int y, FigureLayout layout, Effect3D effect)
	{
	}

	public void renderPrimitives(Texture tex, int x, int y, FigureLayout layout, Effect3D effect, int command, int num, int[] vertexCoords, int[] normals, int[] textureCoords, int[] colors)
	{
	}
}
