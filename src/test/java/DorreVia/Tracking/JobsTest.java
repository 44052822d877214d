/*
 * Drives the three plugin commands through runMacro, as a user would start them from a macro, then
 * checks the files, log lines and overlay they leave behind. spots must run before each Track Foci
 * call because it writes the configuration that the command reads. That configuration sits in the
 * plugins folder shared by every test, and the Tracking Configuration tests overwrite it. csv
 * reads the tracking outputs back as rows of numbers so they can be compared with the paths the
 * spots followed.
 */
package DorreVia.Tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The three commands, started from a macro in ImageJ as a user starts them. */
public class JobsTest extends ImageJTest
{
	/**
	 * A new folder for each test. The outputs land in the folder of the opened image, so each test
	 * only sees files from its own run.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Also sets the width of the MSD, TD and Steps rows: a leading 0 plus one value for each of
	 * lags 1 to 11, so 12 fields.
	 */
	static final int FRAMES = 12;
	// each spot: start x, start y, step x, step y (pixels per frame)
	static final int[][] PATHS = { { 20, 20, 2, 0 }, { 100, 20, 0, 3 }, { 30, 100, 2, -2 } };

	static final String[] OUTPUTS = { "HeatMap.tif", "Results.csv", "RoiSet.zip", "RoiTracks.zip", "TrackSet.zip",
			"Angles.csv", "Locations.csv", "MSD.csv", "TD.csv", "Steps.csv", "TrackHeatMap.tif", "SpeedMap.tif",
			"DirectionMap.tif", "Direction_Histogram.tif", "Weighted_Direction_Histogram.tif" };

	/** Writes the configuration with this threshold method and noise cutoff, and the stack of PATHS. */
	private File spots(String threshold, String noise) throws Exception
	{
		// Every spot covers 37 pixels, which falls inside the object size range of 10 to 500. The
		// spots are at least 40 pixels apart at all times, farther than the track range of 10.
		Files.write(new File(plugins, "TrackingConfiguration.cfg").toPath(), Arrays.asList("Background set at:dark",
				"Thresholding method:" + threshold, "Tracking colors:Object", "Noise cutoff:" + noise, "Save Roi file:Yes",
				"Watershedding:No", "Minimum object size:10", "Maximum object size:500", "Track range:10", "Gap range:5",
				"Minimum circularity:0.5", "Minimum track size:5", "Convex hull track length:5"));
		ImageStack stack = new ImageStack(128, 128);
		for (int f = 0; f < FRAMES; f++)
		{
			ByteProcessor ip = new ByteProcessor(128, 128);
			// Every spot stays inside the 128 by 128 frame; in the last frame (f = 11) the third
			// path is at 30 + 22 = 52, 100 - 22 = 78.
			for (int[] p : PATHS)
				spot(ip, p[0] + f * p[2], p[1] + f * p[3]);
			stack.addSlice(ip);
		}
		File image = tmp.newFile("spots.tif");
		IJ.saveAsTiff(new ImagePlus("spots", stack), image.getPath());
		return image;
	}

	@Test
	public void trackFociTracksEachSpotAndWritesEveryFile() throws Exception
	{
		File image = spots("Default", "High");

		// A null result means that no message dialog came up while the command ran.
		assertNull(runMacro("run(\"Track Foci\", \"open=" + image + "\");"));

		for (String name : OUTPUTS)
			assertTrue(name, new File(tmp.getRoot(), name).isFile());
		// Locations.csv: a row of X per track, blank lines, then a row of Y per track
		List<double[]> rows = csv("Locations.csv");
		// csv drops the blank lines between the two blocks, leaving 3 X rows and then 3 Y rows.
		assertEquals(2 * PATHS.length, rows.size());
		List<double[]> msd = csv("MSD.csv");
		for (int[] p : PATHS)
		{
			double[] x = new double[FRAMES], y = new double[FRAMES];
			for (int f = 0; f < FRAMES; f++)
			{
				// The disc is symmetric about pixel (cx, cy), whose centre lies at cx + 0.5.
				x[f] = p[0] + f * p[2] + 0.5; // centre of mass of the pixels
				y[f] = p[1] + f * p[3] + 0.5;
			}
			// Tracks may come out in any order, so the X row is found by value and the matching Y
			// row sits PATHS.length rows below it.
			int t = 0;
			while (t < PATHS.length && !Arrays.equals(x, rows.get(t)))
				t++;
			assertTrue("no track along " + Arrays.toString(p), t < PATHS.length);
			assertArrayEquals(y, rows.get(PATHS.length + t), 0);
			// At lag 1 the MSD equals the squared step; for the path {30, 100, 2, -2} that is 4 +
			// 4 = 8. Field 0 holds the leading 0.
			assertEquals(p[2] * p[2] + p[3] * p[3], msd.get(t)[1], 1e-9); // lag 1
		}
		// every row: "0," then one value per time lag
		for (String name : new String[] { "MSD.csv", "TD.csv", "Steps.csv" })
			for (double[] row : csv(name))
			{
				assertEquals(name, FRAMES, row.length);
				assertEquals(name, 0, row[0], 0);
			}
		// With "Object" colours each track becomes one polyline in the overlay.
		assertEquals(PATHS.length, WindowManager.getImage("spots.tif").getOverlay().size());
	}

	@Test
	public void trackFociWithAManualThresholdShowsTheImageAndMakesTheMask() throws Exception
	{
		File image = spots("Manual", "Low");
		imageAtDialog = null;

		// The Manual method waits in a dialog titled "Action Required"; runMacro answers it OK and
		// records the image that is current at that moment.
		assertNull(runMacro("run(\"Track Foci\", \"open=" + image + "\");", "Action Required")); // no message from Convert to Mask

		assertNotNull(imageAtDialog); // for the Threshold tool
		assertEquals(2 * PATHS.length, csv("Locations.csv").size());
	}

	@Test
	public void trackFociStopsOnATwoChannelImage() throws Exception
	{
		ImageStack stack = new ImageStack(128, 128);
		stack.addSlice(new ByteProcessor(128, 128));
		stack.addSlice(new ByteProcessor(128, 128));
		ImagePlus imp = new ImagePlus("two", stack);
		imp.setDimensions(2, 1, 1);
		File image = tmp.newFile("two.tif");
		IJ.saveAsTiff(imp, image.getPath());

		assertNull(runMacro("run(\"Track Foci\", \"open=" + image + "\");"));

		assertTrue(IJ.getLog().contains("2-dimensional, 1-channel images.\nPlugin is stopping"));
		assertNull(WindowManager.getWindow("Exception"));
		// The command stops before writing any output, so only the input file is left in the
		// folder.
		assertArrayEquals(new String[] { "two.tif" }, tmp.getRoot().list());

		// no image chosen in the file dialog
		assertNull(runMacro("run(\"Track Foci\");", "Open Image"));
		assertNull(WindowManager.getWindow("Exception"));
	}

	/**
	 * The keys map in order to background, threshold method, colours, noise, Save Roi,
	 * watershedding, minimum and maximum size, track range, gap range, circularity and minimum
	 * track size. Each test appends its own convex hull length to set_3=.
	 */
	static final String SETTINGS = "light=light which=Otsu select=timed high=Low do=No do_0=Yes minimum=12 maximum=400"
			+ " set=8 set_0=3 set_1=0.7 set_2=6 set_3=";

	@Test
	public void trackingConfigurationWritesTheSettingsAndLogsThem() throws Exception
	{
		IJ.log("\\Clear");
		assertNull(runMacro("run(\"Tracking Configuration\", \"" + SETTINGS + "4\");"));

		List<String> cfg = Files.readAllLines(new File(plugins, "TrackingConfiguration.cfg").toPath());
		assertEquals(Arrays.asList("Background set at:light", "Thresholding method:Otsu", "Tracking colors:timed",
				"Noise cutoff:Low", "Save Roi file:No", "Watershedding:Yes", "Minimum object size:12",
				"Maximum object size:400", "Track range:8", "Gap range:3", "Minimum circularity:0.7",
				"Minimum track size:6", "Convex hull track length:4"), cfg);
		// Every configuration line is also written to the log, in the same order.
		assertEquals(String.join("\n", cfg) + "\n", IJ.getLog());

		// the settings dialog cancelled: the saved settings stay
		runMacro("run(\"Tracking Configuration\");", "Settings");
		assertEquals(cfg, Files.readAllLines(new File(plugins, "TrackingConfiguration.cfg").toPath()));
	}

	@Test
	public void trackingConfigurationKeepsConvexHullLengthWithinMinimumTrackSize() throws Exception
	{
		// A hull length of 9 is more than the minimum track size of 6, so it is cut to 6 and a
		// message is shown; the message text is checked exactly as the command shows it.
		assertEquals("Convex lenght cannot exceed minimum track length\nConvexL set at 6.",
				runMacro("run(\"Tracking Configuration\", \"" + SETTINGS + "9\");"));

		List<String> cfg = Files.readAllLines(new File(plugins, "TrackingConfiguration.cfg").toPath());
		assertEquals("Convex hull track length:6", cfg.get(12));
	}

	@Test
	public void chTracksLogsTheConvexHullOfEachWindowOfAPolyline() throws Exception
	{
		IJ.log("\\Clear");
		RoiManager rm = RoiManager.getRoiManager();
		rm.reset();
		// The first hull is a 100 by 50 rectangle plus a triangle with area 2500, giving 7500. The
		// second has corners (100,0), (150,100), (50,100), (0,50), which by the shoelace formula
		// gives 8750.
		rm.addRoi(new PolygonRoi(new int[] { 0, 100, 100, 0, 50, 150, 150 }, new int[] { 0, 0, 50, 50, 100, 100, 0 }, 7,
				Roi.POLYLINE));
		// A rectangle, roi type 0, so the command logs it as not a polyline.
		rm.addRoi(new Roi(0, 0, 10, 10));

		assertNull(runMacro("run(\"CH tracks\");"));
		rm.close();

		// windows of 5 points: points 0-4, then 1-5; "maxFeret,area" of their convex hulls
		String[] log = IJ.getLog().split("\n");
		assertEquals(4, log.length);
		double[][] hulls = { { Math.sqrt(100 * 100 + 50 * 50), 7500 }, { Math.sqrt(150 * 150 + 50 * 50), 8750 } };
		for (int j = 0; j < 2; j++)
		{
			String[] values = log[j].split(",");
			assertEquals(hulls[j][0], Double.parseDouble(values[0]), 1e-6);
			// The area is a count of pixels, so it is only near the exact polygon area.
			assertEquals(hulls[j][1], Double.parseDouble(values[1]), 0.02 * hulls[j][1]); // pixels inside the hull
		}
		assertEquals("---------------", log[2]);
		assertEquals("ROI 1 is not a polyline: Type 0", log[3]);
	}

	@Test
	public void chTracksNeedsARoiManager() throws Exception
	{
		// getInstance2 returns the open manager or null; closing it leaves the command with no
		// manager to use.
		RoiManager rm = RoiManager.getInstance2();
		if (rm != null)
			rm.close();
		assertEquals("ROI Manager needed", runMacro("run(\"CH tracks\");"));
	}

	private static void spot(ByteProcessor ip, int cx, int cy)
	{
		// Fills the pixels within a distance of sqrt(12) of the centre: 7 + 2·7 + 2·5 + 2·3 = 37
		// pixels.
		for (int y = cy - 3; y <= cy + 3; y++)
			for (int x = cx - 3; x <= cx + 3; x++)
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= 12)
					ip.set(x, y, 200);
	}

	/** The rows of numbers of an output file, its "sep=," line and blank lines left out; an empty field is NaN. */
	private List<double[]> csv(String name) throws Exception
	{
		List<double[]> rows = new ArrayList<double[]>();
		for (String line : Files.readAllLines(new File(tmp.getRoot(), name).toPath()))
		{
			if (line.trim().isEmpty() || line.startsWith("\"sep"))
				continue;
			// The limit of -1 keeps trailing empty fields, so the row length counts every column
			// that the length checks rely on.
			String[] fields = line.split(",", -1);
			double[] row = new double[fields.length];
			for (int i = 0; i < fields.length; i++)
				row[i] = fields[i].trim().isEmpty() ? Double.NaN : Double.parseDouble(fields[i]);
			rows.add(row);
		}
		return rows;
	}
}
