// Stand-in for the "Radial Gradient" command that SpeedHeatMap runs: it is not part of
// ImageJ 1.x and no registry serves it. Installed as plugins/Radial_Gradient.class, ImageJ
// lists it as Plugins > Radial Gradient. Fills the whole image with a radial gradient from
// the foreground colour at the centre to the background colour at the edge.

import ij.ImagePlus;
import ij.gui.Toolbar;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;

public class Radial_Gradient implements PlugInFilter
{
	public int setup(String arg, ImagePlus imp)
	{
		return DOES_ALL;
	}

	public void run(ImageProcessor ip)
	{
		Color fg = Toolbar.getForegroundColor();
		Color bg = Toolbar.getBackgroundColor();
		int w = ip.getWidth();
		int h = ip.getHeight();
		double xc = (w - 1) / 2.0;
		double yc = (h - 1) / 2.0;
		double edge = Math.max(Math.min(xc, yc), 1);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				double t = Math.min(Math.hypot(x - xc, y - yc) / edge, 1);
				ip.setColor(new Color(mix(fg.getRed(), bg.getRed(), t), mix(fg.getGreen(), bg.getGreen(), t),
						mix(fg.getBlue(), bg.getBlue(), t)));
				ip.drawPixel(x, y);
			}
		}
	}

	private static int mix(int from, int to, double t)
	{
		return (int) Math.round(from + (to - from) * t);
	}
}
