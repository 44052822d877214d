package DorreVia.Tracking;

import static org.junit.Assert.assertArrayEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that link foci into tracks, run through trackmyFoci as Track Foci runs it after detection. */
public class TrackingRulesTest extends ImageJTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Tracks the foci {x, y, frame} (all of one size) and returns the X of each track in each frame, 0 where it has none. */
	private float[][] track(double[][] foci, int gapRange)
	{
		int n = foci.length;
		double[] area = new double[n], x = new double[n], y = new double[n], frame = new double[n];
		Roi[] rois = new Roi[n];
		for (int i = 0; i < n; i++)
		{
			area[i] = 37;
			x[i] = foci[i][0];
			y[i] = foci[i][1];
			frame[i] = foci[i][2];
			rois[i] = new OvalRoi(x[i] - 3, y[i] - 3, 7, 7);
		}
		ImagePlus imp = IJ.createImage("foci", "8-bit black", 128, 128, (int) frame[n - 1]);
		FociTrackingNew.trackmyFoci(new data(area, x, y, frame, "none", imp, tmp.getRoot() + File.separator, 10,
				gapRange, rois, 0, 5));
		return PlotData.XMatrix;
	}

	@Test
	public void aSpotMissingForAFrameStaysOneTrack()
	{
		float[][] tracks = track(new double[][] { { 20.5, 20.5, 1 }, { 24.5, 20.5, 3 }, { 26.5, 20.5, 4 }, { 28.5, 20.5, 5 } }, 2);
		assertArrayEquals(new float[][] { { 20.5f, 0, 24.5f, 26.5f, 28.5f } }, tracks);
	}

	@Test
	public void aCloserFocusTakesOverTheTrackAndTheFartherOneStartsANewTrack()
	{
		// frame 3: the farther focus comes first and is linked, then the closer one takes its place
		float[][] tracks = track(new double[][] { { 50.5, 50.5, 1 }, { 52.5, 50.5, 2 }, { 50.5, 47.5, 3 }, { 54.5, 50.5, 3 },
				{ 48.5, 45.5, 4 }, { 56.5, 50.5, 4 } }, 1);
		assertArrayEquals(new float[][] { { 50.5f, 52.5f, 54.5f, 56.5f }, { 0, 0, 50.5f, 48.5f } }, tracks);
	}
}
