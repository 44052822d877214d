package DorreVia.Tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The rules that link foci into tracks, run through trackmyFoci as Track Foci runs it after detection. */
public class TrackingRulesTest extends ImageJTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule // a message left unanswered fails the test
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * Tracks the foci {x, y, frame} or {x, y, frame, area} (area 37 if not given), keeping the tracks longer
	 * than minTrack, and returns the X of each track in each frame, 0 where it has none.
	 */
	private float[][] track(double[][] foci, int gapRange, int minTrack)
	{
		int n = foci.length;
		double[] area = new double[n], x = new double[n], y = new double[n], frame = new double[n];
		Roi[] rois = new Roi[n];
		for (int i = 0; i < n; i++)
		{
			// 37 is the pixel count of the disc that JobsTest draws, so all foci are alike in
			// size.
			area[i] = foci[i].length > 3 ? foci[i][3] : 37;
			x[i] = foci[i][0];
			y[i] = foci[i][1];
			frame[i] = foci[i][2];
			// A 7×7 oval centred on the focus.
			rois[i] = new OvalRoi(x[i] - 3, y[i] - 3, 7, 7);
		}
		// One slice per frame up to the frame of the last focus, so foci must be listed in frame
		// order.
		ImagePlus imp = IJ.createImage("foci", "8-bit black", 128, 128, (int) frame[n - 1]);
		FociTrackingNew.trackmyFoci(new data(area, x, y, frame, "none", imp, tmp.getRoot() + File.separator, 10,
				gapRange, rois, minTrack, 5));
		// A static field that each run overwrites: read it straight after tracking.
		return PlotData.XMatrix;
	}

	@Test
	public void aSpotMissingForAFrameStaysOneTrack()
	{
		// Frame 2 is empty; with a gap range of 2, the 4-pixel step across it is still linked.
		float[][] tracks = track(new double[][] { { 20.5, 20.5, 1 }, { 24.5, 20.5, 3 }, { 26.5, 20.5, 4 }, { 28.5, 20.5, 5 } }, 2, 0);
		assertArrayEquals(new float[][] { { 20.5f, 0, 24.5f, 26.5f, 28.5f } }, tracks);
		// its outline in TrackSet.zip: every focus, the empty frame left out
		RoiManager rm = new RoiManager(true);
		rm.open(new File(tmp.getRoot(), "TrackSet.zip").getPath());
		assertArrayEquals(new float[] { 20.5f, 24.5f, 26.5f, 28.5f }, rm.getRoi(0).getFloatPolygon().xpoints, 0);
	}

	@Test
	public void aLargeFocusWithTwoTracksNearbyEndsBoth()
	{
		// the merged focus has more than three times the area of the others
		float[][] tracks = track(new double[][] { { 40.5, 50.5, 1 }, { 60.5, 50.5, 1 }, { 50.5, 50.5, 2, 300 } }, 1, 0);
		assertArrayEquals(new float[][] { { 40.5f, 50.5f }, { 60.5f, 50.5f } }, tracks);
	}

	@Test
	public void anglesOfATrackHeadingLeft() throws Exception
	{
		// steps of 4 to the left, 0.05 down then 0.05 up: directions -179.28 and 179.28 degrees
		track(new double[][] { { 29.05, 5.05, 1 }, { 25.05, 5.1, 2 }, { 21.05, 5.05, 3 } }, 1, 0);
		String[] row = Files.readAllLines(new File(tmp.getRoot(), "Angles.csv").toPath()).get(2).split(",");
		// This is about 0.716 degrees. Plain means of the numbers would give 0 for the direction
		// and 358.57 for the turn, so the wrap at ±180 must be handled.
		double step = Math.toDegrees(Math.atan2(0.05, 4));
		assertEquals(180, Math.abs(Double.parseDouble(row[0])), 1e-3); // average direction
		assertEquals(2 * step, Double.parseDouble(row[1]), 1e-3); // average turn
		assertEquals(-180 + step, Double.parseDouble(row[2]), 1e-3);
		assertEquals(180 - step, Double.parseDouble(row[3]), 1e-3);
	}

	@Test
	public void noTrackLongerThanTheMinimumTrackSizeIsSaid()
	{
		IJ.log("\\Clear");
		// A track of two foci with a minimum of 5 keeps nothing, giving an empty matrix.
		assertArrayEquals(new float[0][], track(new double[][] { { 20.5, 20.5, 1 }, { 22.5, 20.5, 2 } }, 1, 5));
		assertTrue(IJ.getLog().contains("No track is longer than the minimum track size: 5"));
	}

	@Test
	public void aCloserFocusTakesOverTheTrackAndTheFartherOneStartsANewTrack()
	{
		// frame 3: the farther focus comes first and is linked, then the closer one takes its place
		float[][] tracks = track(new double[][] { { 50.5, 50.5, 1 }, { 52.5, 50.5, 2 }, { 50.5, 47.5, 3 }, { 54.5, 50.5, 3 },
				{ 48.5, 45.5, 4 }, { 56.5, 50.5, 4 } }, 1, 0);
		// From 52.5, 50.5 the farther focus lies 3.61 away and the closer one 2. In frame 4, each
		// track picks its nearest focus, 2.83 and 2 away.
		assertArrayEquals(new float[][] { { 50.5f, 52.5f, 54.5f, 56.5f }, { 0, 0, 50.5f, 48.5f } }, tracks);
	}
}
