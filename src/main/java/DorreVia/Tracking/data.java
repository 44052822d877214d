/*
 * Holds one detection run's per-object measurements (area, position, frame), the source image,
 * output directory and tracking settings for trackmyFoci. Two constructors fill different subsets;
 * fields a constructor skips keep Java defaults, null or 0.
 */
package DorreVia.Tracking;

import ij.ImagePlus;
import ij.gui.Roi;

public class data
{
	// data to be used in argument of trackmyFoci
	double[] area;
	double[] x;
	double[] y;
	double[] frame;
	Roi[] rois;
	String directory;
	double x_max;
	double y_max;
	String ColorSet;
	ImagePlus imp;
	String muSet;
	int trackRange;
	int gapRange;
	int MinTrack;
	int ConvexL;

	// Constructor
	data(double[] area_, double[] x_, double[] y_, double[] frame_, String ColorSet_, ImagePlus imp_, String directory_,
			String muSet_, int TrR, int GR)
	{
		area = area_;
		x = x_;
		y = y_;
		frame = frame_;
		directory = directory_;
		ColorSet = ColorSet_;
		imp = imp_;
		muSet = muSet_;
		trackRange = TrR;
		gapRange = GR;
	}

	/**
	 * Sets ROIs, MinTrack and ConvexL but not muSet.
	 */
	data(double[] area_, double[] x_, double[] y_, double[] frame_, String ColorSet_, ImagePlus imp_, String directory_,
			int TrR, int GR, Roi[] rs, int mint, int CHR)
	{

		area = area_;
		x = x_;
		y = y_;
		frame = frame_;
		directory = directory_;
		ColorSet = ColorSet_;
		imp = imp_;
		rois = rs;
		trackRange = TrR;
		gapRange = GR;

		MinTrack = mint;
		ConvexL = CHR;
	}
}
