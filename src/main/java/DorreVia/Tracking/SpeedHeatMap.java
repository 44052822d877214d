/*
 * Turns a set of tracks, given as per-track X and Y coordinate arrays in calibrated units, into
 * movement maps and statistics. Each step between two recorded points is painted as a rad-wide
 * line into sum images (step length, step count, three colour weights, angle) and binned into
 * unweighted and length-weighted 360-bin direction histograms, while each track's mean heading and
 * mean turn are gathered. The sums are then divided by the step count to give per-pixel means.
 * Results go to dir as Angles.csv, two histogram TIFFs, TrackSet.zip of track polylines,
 * TrackHeatMap, SpeedMap and DirectionMap.
 */
package DorreVia.Tracking;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.ImageCalculator;
import ij.plugin.RGBStackMerge;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.PrintWriter;

import org.apache.commons.lang3.ArrayUtils;

public class SpeedHeatMap
{
	/**
	 * dir must end with a path separator because file names are appended to it directly; a point
	 * lying exactly at (0,0) counts as missing, and any step touching it is skipped.
	 */
	public void run(float[][] XM, float[][] YM, ImagePlus imp, double rad,
			String dir, int ConvexL)
	{
		Calibration cal = imp.getCalibration();

		ImagePlus imp2 = IJ.createImage("summed", "16-bit black", imp.getWidth(), imp.getHeight(), 1);
		ImagePlus imp3 = IJ.createImage("Track Heat Map", "16-bit black", imp.getWidth(), imp.getHeight(), 1);
		ImagePlus imp5 = IJ.createImage("Red Direction", "16-bit black", imp.getWidth(), imp.getHeight(), 1);
		ImagePlus imp6 = IJ.createImage("Green Direction", "16-bit black", imp.getWidth(), imp.getHeight(), 1);
		ImagePlus imp7 = IJ.createImage("Blue Direction", "16-bit black", imp.getWidth(), imp.getHeight(), 1);
		ImagePlus imp20 = IJ.createImage("All Direction", "16-bit black", imp.getWidth(), imp.getHeight(), 1);

		imp2.setCalibration(cal);
		imp3.setCalibration(cal);
		imp5.setCalibration(cal);

		ImageProcessor ip2 = imp2.getProcessor();
		ImageProcessor ip3 = imp3.getProcessor();
		ImageProcessor ip5 = imp5.getProcessor();
		ImageProcessor ip6 = imp6.getProcessor();
		ImageProcessor ip7 = imp7.getProcessor();
		ImageProcessor ip20 = imp20.getProcessor();

		RoiManager rm2 = new RoiManager(true);
		rm2.setVisible(true);

		// Directional Histogram based on Weighted and Unweighted angles
		int[] DirHist = new int[360];
		int[] DirHistWeighted = new int[360];
		double[] AvTrackAngles = new double[XM.length];
		double[][] TrackAngles = new double[XM.length][0];
		double[] DeltaAngles = new double[XM.length];

		for (int i = XM.length - 1; i >= 0; i--)
		{
			float[] XMT = XM[i];
			float[] YMT = YM[i];
			double sumSin = 0; // the mean direction is that of the summed unit steps
			double sumCos = 0;

			double sumDAngle = 0;
			int nAngles = 0;
			TrackAngles[i] = new double[XM[i].length];
			double prevAngle = 0;
			// Steps are walked from the end of each track back to its start; step j joins point j
			// to point j+1.
			for (int j = XM[i].length - 2; j >= 0; j--)
			{
				if (!((XM[i][j] == 0 && YM[i][j] == 0) || (XM[i][j + 1] == 0 && YM[i][j + 1] == 0)))
				{
					// Step length in calibrated units, truncated to int; it is both the speed
					// weight and the histogram weight.
					int dis = (int) Math.sqrt((XM[i][j] - XM[i][j + 1]) * (XM[i][j] - XM[i][j + 1]) + (YM[i][j] - YM[i][j + 1])
							* (YM[i][j] - YM[i][j + 1]));

					// Dividing by pixelWidth moves the step into pixel space for painting; Y is
					// also divided by pixelWidth, not pixelHeight.
					Line S1 = new Line(XM[i][j] / cal.pixelWidth, YM[i][j] / cal.pixelWidth, XM[i][j + 1] / cal.pixelWidth, YM[i][j + 1]
							/ cal.pixelWidth);

					double angle = S1.getFloatAngle(XM[i][j], YM[i][j], XM[i][j + 1], YM[i][j + 1]);
					int Radd = 0;
					int Gadd = 0;
					int Badd = 0;

					TrackAngles[i][j] = angle;
					double DAngle = Math.abs(angle - prevAngle); // turn from the step before
					if (DAngle > 180)
						DAngle = 360 - DAngle;
					prevAngle = angle;
					// The first valid step has no earlier step, so its turn is not summed; across
					// a skipped step, prevAngle still holds the last valid angle.
					if (nAngles > 0)
						sumDAngle += DAngle;
					sumSin += Math.sin(Math.toRadians(angle));
					sumCos += Math.cos(Math.toRadians(angle));
					nAngles++;

					// Examples: 0 degrees goes to bin 179, -90 to bin 89 and 180 to bin 359.
					int bin = ((int) Math.floor(angle) + 539) % 360; // angles just above -180 share the bin of 180
					DirHist[bin]++;
					DirHistWeighted[bin] += dis;

					// Each colour weight runs from 0 to 240 and peaks at one third of the circle:
					// red at 0, green at 120, blue at -120; e.g. angle -150 gives blue 240 +
					// (-30)*2 = 180 and green 60.
					if (angle > -120 && angle < 120)
					{
						// Red is strongest at 0 degrees and fades out towards +/-120
						Radd = (int) (240 - 2 * Math.abs(angle));
					}

					if (angle < 0 || angle > 120)
					{
						if (angle > 120)
						{
							Badd = (int) ((angle - 120) * 2);
						}
						else if (angle < -120)
						{
							Badd = (int) (240 + (120 + angle) * 2);
						}
						else
						{
							Badd = (int) (Math.abs(angle) * 2);
						}
					}

					if (angle > 0 || (angle < -120))
					{
						if (angle < 120 && angle > 0)
						{
							Gadd = (int) (angle * 2);
						}
						else if (angle > 0 && angle < 180)
						{
							Gadd = (int) (240 - (angle - 120) * 2);
						}
						else if (angle < -120)
						{
							Gadd = (int) (Math.abs((angle + 120) * 2));
						}
					}

					// Line width is a static ImageJ setting, so contains() below tests the
					// rad-wide band around the step; the scan box is the line bounds widened by
					// rad and clipped to the image.
					Line.setWidth((int) rad);
					imp2.setRoi(S1);

					Rectangle R1 = S1.getBounds();

					int kstart = (int) Math.max(R1.x - rad, 0);
					int kend = (int) Math.min(R1.x + R1.width + rad, imp.getWidth());
					int lstart = (int) Math.max(R1.y - rad, 0);
					int lend = (int) Math.min(R1.y + R1.height + rad, imp.getHeight());
					for (int k = kstart; k < kend; k++)
					{
						for (int l = lstart; l < lend; l++)
						{
							if (S1.contains(k, l))
							{
								// Each covered pixel gains the step length, a count of one, the
								// three colour weights and angle+180 (0 to 360), so dividing by
								// ip3 later gives per-pixel means.
								ip2.set(k, l, dis + ip2.getPixel(k, l));
								ip3.set(k, l, 1 + ip3.get(k, l));
								ip5.set(k, l, Radd + ip5.get(k, l));
								ip6.set(k, l, Gadd + ip6.get(k, l));
								ip7.set(k, l, Badd + ip7.get(k, l));
								ip20.set(k, l, (int) angle + 180 + ip20.get(k, l));
							}
						}
					}
				}
				else
				{
					// drop the empty (0,0) point from the track outline
					if (XM[i][j] == 0 && YM[i][j] == 0)
					{
						// ArrayUtils.remove returns a shorter copy, so only the outline arrays
						// lose the point; XM and YM, which the loop reads, keep every index.
						XMT = ArrayUtils.remove(XMT, j);
						YMT = ArrayUtils.remove(YMT, j);
					}
					else if (XMT[j + 1] == 0 && YMT[j + 1] == 0)
					{
						XMT = ArrayUtils.remove(XMT, j + 1);
						YMT = ArrayUtils.remove(YMT, j + 1);
					}
				}
			}

			// Circular mean of unit steps: e.g. steps at 170 and -170 degrees give about 180, not
			// 0; NaN when the track had no valid step.
			AvTrackAngles[i] = (nAngles > 0 ? Math.toDegrees(Math.atan2(sumSin, sumCos)) : Double.NaN);
			// Mean turn between consecutive valid steps, e.g. angles 10, 30, 20 give turns 20 and
			// 10, so 15; with one or no valid step this is 0/0, NaN.
			DeltaAngles[i] = (sumDAngle / Math.max(nAngles - 1, 0));

			Roi cRoi = new PolygonRoi(XMT, YMT, XMT.length, Roi.POLYLINE);

			cRoi.setName("" + i);
			rm2.addRoi(cRoi);

		}

		try
		{
			// One row per track: mean angle, mean turn, then one value per point, where skipped
			// steps and the final point stay 0. The sep line tells spreadsheet programs the
			// delimiter; write errors are only logged.
			PrintWriter out = new PrintWriter(dir + "Angles.csv");
			out.println("\"sep=,\"");
			out.println("Average Angle, Average Angle Change, Angles");
			for (int i = 0; i < AvTrackAngles.length; i++)
			{
				out.print(AvTrackAngles[i] + ",");
				out.print(DeltaAngles[i] + ",");
				for (int j = 0; j < TrackAngles[i].length; j++)
				{
					out.print(TrackAngles[i][j] + ",");
				}
				out.print("\n");
			}
			out.close();
		} // try
		catch (Exception e)
		{
			IJ.log(e.toString());
		}

		// Translate histograms to Images
		int DirHistMax = 0;
		int DirHistWeighMax = 0;

		for (int i = 0; i < 360; i++)
		{
			if (DirHist[i] > DirHistMax)
			{
				DirHistMax = DirHist[i];
			}
			if (DirHistWeighted[i] > DirHistWeighMax)
			{
				DirHistWeighMax = DirHistWeighted[i];
			}
		}

		// Canvases are square with side 2*max+1, so a bar as long as the largest count fits from
		// the centre in any direction.
		ImagePlus PH = IJ.createImage("Untitled", "8-bit black", (DirHistMax * 2 + 1), ((DirHistMax * 2 + 1)), 1);
		ImagePlus PH2 = IJ.createImage("Untitled", "RGB black", (DirHistMax * 2 + 1), ((DirHistMax * 2 + 1)), 1);
		ImagePlus PH3 = IJ.createImage("Untitled", "8-bit black", (DirHistWeighMax * 2 + 1), ((DirHistWeighMax * 2 + 1)), 1);
		ImagePlus PH4 = IJ.createImage("Untitled", "RGB black", (DirHistWeighMax * 2 + 1), ((DirHistWeighMax * 2 + 1)), 1);

		// The gradients use grey-to-white colours; colours are then reset to white on black so
		// Fill paints the bars white.
		IJ.setForegroundColor(100, 100, 100);
		IJ.setBackgroundColor(255, 255, 255);
		IJ.run(PH2, "Radial Gradient", "");
		IJ.run(PH4, "Radial Gradient", "");

		IJ.setForegroundColor(255, 255, 255);
		IJ.setBackgroundColor(0, 0, 0);

		for (int i = 0; i < 360; i++)
		{
			// Unweighted
			if (DirHist[i] != 0)
			{
				// Each nonzero bin becomes a one-pixel-high bar as wide as its count, rotated by
				// the bin index in degrees and filled, building a rose plot.
				IJ.run(PH, "Specify...", "width=" + DirHist[i] + " height=1 x=" + (DirHistMax + 1) + " y=" + (DirHistMax + 1));
				IJ.run(PH, "Rotate...", "rotate angle=" + i);
				IJ.run(PH, "Fill", "slice");
			}
			// Weighted
			if (DirHistWeighted[i] != 0)
			{
				IJ.run(PH3, "Specify...", "width=" + DirHistWeighted[i] + " height=1 x=" + (DirHistWeighMax + 1) + " y="
						+ (DirHistWeighMax + 1));
				IJ.run(PH3, "Rotate...", "rotate angle=" + i);
				IJ.run(PH3, "Fill", "slice");
			}
		}
		IJ.run(PH, "Rotate... ", "angle=180 grid=1 interpolation=Bilinear");
		IJ.run(PH3, "Rotate... ", "angle=180 grid=1 interpolation=Bilinear");
		ImageCalculator ic = new ImageCalculator();
		// ANDing the white bars with the radial gradient shades them by distance from the centre;
		// the result replaces PH.
		ic.run("AND", PH, PH2);

		PH.show();
		IJ.run(PH, "8-bit", "");
		IJ.run(PH, "Enhance Contrast", "saturated=0.0");
		IJ.run(PH, "Fire", "");

		IJ.saveAs(PH, "Tiff", dir + "Direction_Histogram.tif");

		ic.run("AND", PH3, PH4);
		IJ.run(PH3, "8-bit", "");
		IJ.run(PH3, "Enhance Contrast", "saturated=0.0");
		IJ.run(PH3, "Fire", "");

		IJ.saveAs(PH3, "Tiff", dir + "Weighted_Direction_Histogram.tif");
		rm2.runCommand("Save", dir + "TrackSet.zip");

		CH_tracks ct = new CH_tracks();
		// The ROI set is saved first, then the polylines and ConvexL go to CH_tracks.
		ct.Convexes(ConvexL, rm2);
		IJ.run(imp2, "Enhance Contrast", "saturated=0.0");
		IJ.run(imp3, "Enhance Contrast", "saturated=0.0");

		IJ.run(imp2, "Fire", "");
		IJ.run(imp3, "Fire", "");

		ic = new ImageCalculator();
		// Per pixel, summed step length over step count gives the mean step length of the tracks
		// crossing it; the colour and angle sums are averaged the same way.
		ImagePlus imp4 = ic.run("Divide create 32-bit", imp2, imp3);

		imp5 = ic.run("Divide create 32-bit", imp5, imp3);
		imp6 = ic.run("Divide create 32-bit", imp6, imp3);
		imp7 = ic.run("Divide create 32-bit", imp7, imp3);
		imp20 = ic.run("Divide create 32-bit", imp20, imp3);

		// 240 is the largest weight any channel receives, so this fixed range keeps the three
		// channels on one scale.
		IJ.setMinAndMax(imp5, 0, 240);
		IJ.setMinAndMax(imp6, 0, 240);
		IJ.setMinAndMax(imp7, 0, 240);
		imp5.setTitle("Red Direction");
		imp6.setTitle("Green Direction");
		imp7.setTitle("Blue Direction");

		// create color wheel

		ImagePlus imp10 = IJ.createImage("wheel", "8-bit black", 100, 100, 1);
		// Inside radius 50 each pixel gets its polar angle scaled to 0-255, shown with the
		// Spectrum LUT; the mask disc then cuts off the corners by AND.
		IJ.run(imp10, "Macro...", "code=[if (d>=00 && d<=50) v=floor(a*256/2/PI)]");

		imp10.show();
		IJ.run("Spectrum");
		IJ.run(imp10, "RGB Color", "");

		ImagePlus msk = IJ.createImage("mask", "8-bit black", 100, 100, 1);
		IJ.run(msk, "Macro...", "code=[if (d>00 && d<50) v=255]");
		IJ.run(msk, "RGB Color", "");

		ic = new ImageCalculator();
		imp10 = ic.run("AND", imp10, msk);
		// Add Image below finds the wheel by its window title, so it has to be shown; getImage
		// fetches that shown window.
		imp10 = IJ.getImage();

		imp20.show();

		ImagePlus[] stack =
		{ imp5, imp6, imp7 };
		ImagePlus rgb = RGBStackMerge.mergeChannels(stack, false);
		rgb.show();
		// Stack to RGB opens a new image, taken as the active one, and the wheel is pasted at its
		// top-left corner.
		IJ.run(rgb, "Stack to RGB", "");
		ImagePlus imp9 = IJ.getImage();
		IJ.run(imp9, "Add Image...", "image=wheel x=0 y=0 opacity=100 zero");
		rgb.hide();
		rgb.close();

		// Save the outputs, then hide and close the working windows.
		IJ.saveAs(imp3, "Tiff", dir + "TrackHeatMap.tif");
		IJ.run(imp4, "Enhance Contrast", "saturated=0.0");
		IJ.run(imp4, "Fire", "");
		imp4.setTitle("Speed Map");
		imp9.setTitle("Direction Map");
		IJ.saveAs(imp4, "Tiff", dir + "SpeedMap.tif");
		IJ.saveAs(imp9, "Tiff", dir + "DirectionMap.tif");

		imp9.hide();

		rm2.close();
		msk.hide();
		imp20.hide();

		imp4.close();
		imp3.close();
		imp5.close();
		imp6.close();
		imp7.close();
		imp9.close();
		msk.close();
		imp10.hide();

	}

}
