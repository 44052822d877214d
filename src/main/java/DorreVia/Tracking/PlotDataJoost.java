package DorreVia.Tracking;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.Colors;
import ij.process.FloatPolygon;

import java.awt.Color;

/**
 * Draws the tracks on the image as an overlay, in the track colour of the configuration:
 * "Object" gives each track its own colour, "timed" colours each step by its frame,
 * a colour name gives all tracks that colour and "none" draws nothing.
 */
public class PlotDataJoost
{
	public static void plot(OAindices OAi, ObjectArray OA, String ColorSet, ImagePlus imp)
	{
		// This returns before setOverlay, so an overlay already on the image stays.
		if (ColorSet.equals("none"))
			return;
		boolean timed = ColorSet.equals("timed");
		// A name that is not a colour gives white; "Object" and "timed" never use this value.
		Color colour = Colors.getColor(ColorSet, Color.white);
		Calibration cal = imp.getCalibration();
		Overlay overlay = new Overlay();
		// The width of row 0 stands for all rows, which holds only after resize.
		int nTracks = OAi.size(0);
		int nFrames = OAi.sizeofOAindices;
		for (int col = 0; col < nTracks; col++)
		{
			FloatPolygon track = new FloatPolygon();
			for (int row = 0; row < nFrames; row++)
			{
				if (OAi.get(row, col))
				{
					// the centres of mass are calibrated: back to pixels
					float x = (float) cal.getRawX(OA.getreal(row, col).x_coord);
					float y = (float) cal.getRawY(OA.getreal(row, col).y_coord);
					int last = track.npoints - 1;
					// A frame without a focus adds no point, so a gap is drawn as one straight
					// step from the last point.
					if (timed && last >= 0)
					{
						Line step = new Line(track.xpoints[last], track.ypoints[last], x, y);
						// Hue runs from 0 to 0.8, so the last frames do not wrap back to red; with
						// 10 frames, row 5 gives 0.4.
						step.setStrokeColor(Color.getHSBColor(0.8f * row / nFrames, 1f, 1f));
						overlay.add(step);
					}
					track.addPoint(x, y);
				}
			}
			// A track of a single point is never drawn, in either mode.
			if (!timed && track.npoints > 1)
			{
				Roi line = new PolygonRoi(track, Roi.POLYLINE);
				// Hues spread evenly over the tracks: 4 tracks get 0, 0.25, 0.5 and 0.75.
				if (ColorSet.equals("Object"))
					line.setStrokeColor(Color.getHSBColor((float) col / nTracks, 1f, 1f));
				else
					line.setStrokeColor(colour);
				overlay.add(line);
			}
		}
		imp.setOverlay(overlay);
	}
}
