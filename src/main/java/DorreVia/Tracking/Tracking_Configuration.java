/*
 * Asks the user for detection and tracking settings, writes them as label:value lines to a .cfg
 * file in the ImageJ plugins folder, and reads them back. SetConfiguration returns the thirteen
 * values in dialog order, or null on cancel. GetConfiguration strips each line to the text after
 * its first colon, falling back to the dialog when no file exists. The plugin entry runs the
 * dialog, then reads and logs the saved file.
 */
package DorreVia.Tracking;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class Tracking_Configuration implements PlugIn
{

	@Override
	public void run(String arg)
	{
		// Reading back right after saving echoes each saved line to the log; the returned array is
		// not used.
		String[] Config = SetConfiguration("TrackingConfiguration");
		if (Config == null)
			return;
		GetConfiguration("TrackingConfiguration");
	}

	public String[] SetConfiguration(String title)
	{
		String Pdir = IJ.getDirectory("plugins");

		String[] coChoice =
		{ "High", "Low" };
		String[] bckChoice =
		{ "dark", "light" };
		String[] ThresholdOption =
		{ "Manual", "Default","Huang", "Intermodes", "IsoData", "Li", "MaxEntropy", "Mean", "MinError", "Minimum",
				"Moments", "Otsu", "Percentile", "RenyiEntropy", "Shanbag", "Triangle", "Yen" };
		String[] ColorOption =
		{ "Object", "timed", "black", "cyan", "blue", "green", "yellow", "orange", "red", "magenta", "white", "none" };
		String[] saChoice =
		{ "Yes", "No" };
		String[] muChoice =
		{ "Yes", "No" };

		// Defaults shown in the dialog; the same variables then take the entered values.
		int objs = 10;
		int Mobjs = 500;
		int TrR = 10;
		int GR = 5;
		double MinC = 0.5;
		int MinTrack = 5;
		int ConvexL = 5;

		GenericDialog gd = new GenericDialog("Settings");

		gd.addChoice("Light or dark background", bckChoice, bckChoice[0]);
		gd.addChoice("Which thresholding method do you want to use", ThresholdOption, ThresholdOption[1]);
		gd.addChoice("Select the color of your tracks", ColorOption, ColorOption[ColorOption.length - 1]);
		gd.addChoice("High or low signal to noise; cutoff=3", coChoice, coChoice[0]);
		gd.addChoice("Do you want the detected foci saved as ROI file?", saChoice, saChoice[0]);
		gd.addChoice("Do you want watershedding?", muChoice, muChoice[1]);
		gd.addNumericField("minimum object size:", objs, 0);
		gd.addNumericField("maximum object size:", Mobjs, 0);
		gd.addNumericField("Set track range:", TrR, 0);
		gd.addNumericField("Set gap range:", GR, 0);
		gd.addNumericField("Set minimum circulartity:", MinC, 2);
		gd.addNumericField("Set minimum track size:", MinTrack, 0);
		gd.addNumericField("Set convex hull track length:", ConvexL, 0);

		gd.showDialog();
		if (gd.wasCanceled())
			return null;

		// The getNext calls must follow the add order exactly, or values land in the wrong
		// variables.
		String bckSet = gd.getNextChoice();
		String ThresholdSet = gd.getNextChoice();
		String ColorSet = gd.getNextChoice();
		String coSet = gd.getNextChoice();
		String saSet = gd.getNextChoice();
		String muSet = gd.getNextChoice();
		// Numeric fields are cast to int, so 7.9 becomes 7; only MinC keeps decimals.
		objs = (int) gd.getNextNumber();
		Mobjs = (int) gd.getNextNumber();
		TrR = (int) gd.getNextNumber();
		GR = (int) gd.getNextNumber();
		MinC = gd.getNextNumber();
		MinTrack = (int) gd.getNextNumber();
		ConvexL = (int) gd.getNextNumber();

		// ConvexL is capped at MinTrack, e.g. 8 with a minimum track size of 5 becomes 5.
		if (ConvexL > MinTrack)
		{
			IJ.showMessage("Convex lenght cannot exceed minimum track length\n" + "ConvexL set at " + MinTrack + ".");
			ConvexL = MinTrack;
		}

		// Indexes 0-12 follow dialog order; if the file cannot be opened, a message is shown and
		// the array is still returned with its entries null.
		String[] Config = new String[13];

		try
		{
			PrintWriter writer = new PrintWriter(Pdir + title + ".cfg", "UTF-8");
			writer.println("Background set at:" + bckSet);
			Config[0] = bckSet;
			writer.println("Thresholding method:" + ThresholdSet);
			Config[1] = ThresholdSet;
			writer.println("Tracking colors:" + ColorSet);
			Config[2] = ColorSet;
			writer.println("Noise cutoff:" + coSet);
			Config[3] = coSet;
			writer.println("Save Roi file:" + saSet);
			Config[4] = saSet;
			writer.println("Watershedding:" + muSet);
			Config[5] = muSet;
			writer.println("Minimum object size:" + objs);
			Config[6] = "" + objs;
			writer.println("Maximum object size:" + Mobjs);
			Config[7] = "" + Mobjs;
			writer.println("Track range:" + TrR);
			Config[8] = "" + TrR;
			writer.println("Gap range:" + GR);
			Config[9] = "" + GR;
			writer.println("Minimum circularity:" + MinC);
			Config[10] = "" + MinC;
			writer.println("Minimum track size:" + MinTrack);
			Config[11] = "" + MinTrack;
			writer.println("Convex hull track length:" + ConvexL);
			Config[12] = "" + ConvexL;
			writer.close();
		} // try
		catch (IOException e)
		{
			IJ.showMessage("Currently unable to write the configuration\n"
					+ "Please try again after restarting imageJ");
		}

		return Config;
	}

	public String[] GetConfiguration(String title)
	{
		String Pdir = IJ.getDirectory("plugins");

		ArrayList<String> configList = new ArrayList<String>();
		BufferedReader BR;
		try
		{
			BR = new BufferedReader(new FileReader(Pdir + title + ".cfg"));

			String line = BR.readLine();

			while (line != null)
			{
				configList.add(line);
				line = BR.readLine();
			} // readLine
		} // try

		catch (FileNotFoundException ex)
		{
			// A missing file opens the dialog, whose result, or null on cancel, is returned; other
			// read errors are only logged and the lines read so far are used.
			IJ.log("There is no configuration, creating a configuration");
			return SetConfiguration(title);
		} // catch
		catch (Exception e)
		{
			IJ.log(e.toString());
		} // catch

		String[] Config = new String[configList.size()];
		for (int i = 0; i < configList.size(); i++)
		{
			// Keeps the text after the first colon, e.g. "Track range:10" gives "10"; a line with
			// no colon is kept whole because indexOf returns -1.
			Config[i] = configList.get(i).substring(configList.get(i).indexOf(":") + 1);
			IJ.log(configList.get(i));
		}

		return Config;
	}
}
