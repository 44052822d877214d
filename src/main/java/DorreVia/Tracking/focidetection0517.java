/*
 * Detects objects in a single-channel image sequence with ImageJ and packs their measurements for
 * later tracking. run asks for a file and checks that the image is one channel with at most one
 * non-trivial axis (slices or frames). It then reads limits from a tracking configuration, filters
 * and thresholds a copy into a mask, and runs the particle analyzer plane by plane into a new ROI
 * manager. Next it saves an averaged heat map, reopens the raw image and measures every ROI on it.
 * The static arrays are filled from those measurements and passed to a data object; every run
 * overwrites them.
 */
package DorreVia.Tracking;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.gui.WaitForUserDialog;
import ij.io.OpenDialog;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.util.Calendar;

public class focidetection0517 {
	static ImagePlus imp;
	static ResultsTable rt = ResultsTable.getResultsTable();	
	static RoiManager roiMan = RoiManager.getInstance();				
	public static int nz;
	public static int nt;
					
					public static int TrL;
					public static int TrR;
					public static int GR;
					public static int MinTrack;
					public static int ConvexL;
					
					
					public  int Sizeinframes;
					
					public int B;
					public static int objs;
					public static int Mobjs;		
					public static int numobj;
	
					public static double MinC;
	public static double[] AreaArray; 
	public static double[] XMArray;
	public static double[] YMArray;
	public static double[] SlideArray;
	public static Roi[] RoiArray;

	
	
	
	public static data run() {
		
		
		OpenDialog od = new OpenDialog("Open Image", "");
		if (od.getFileName() == null) return null;
		IJ.run("Close All", "");
		
		Calendar cur = Calendar.getInstance();
		 //current date
		IJ.log("Started at "+ cur.getTime());
		String directory  = od.getDirectory();
		String name = od.getFileName();
		String path = directory + name;
		imp = IJ.openImage(path);
		
		imp.show();
		
		imp = WindowManager.getCurrentImage();
		
		imp.hide();
		
		// Check if imp is 2D with a single channel
		
		int nDeep = imp.getNSlices();
		int nTimes = imp.getNFrames();
		// Example: 1 channel, 1 slice, 50 frames passes; 5 slices by 50 frames fails and falls
		// through to the log message at the end.
		if(imp.getNChannels() <=1 && (nDeep <=1 || nTimes <=1)){

		//Load here all the standard parameters.
				
				
				nz=1;
				// objs, TrR, GR and MinC are overwritten from the configuration below; nz and TrL
				// keep these values.
				objs=10;
				TrL=10;
				TrR=10;
				GR=1;
				MinC=0.5;
				
				Tracking_Configuration TR = new Tracking_Configuration();

				// Entries 0 to 12 are all read; a non-numeric entry among 6 to 12 makes parseInt
				// or parseDouble throw.
				String[] Config = TR.GetConfiguration("TrackingConfiguration");
				if (Config == null) return null;
			
				String bckSet = Config[0];
				String ThresholdSet = Config[1];
				
				String ColorSet = Config[2];
				
				String coSet = Config[3];
			
				String saSet = Config[4];
				
				String muSet = Config[5];
				objs=Integer.parseInt(Config[6]);
				Mobjs=Integer.parseInt(Config[7]);
				TrR=Integer.parseInt(Config[8]);
				GR=Integer.parseInt(Config[9]);
				MinC=Double.parseDouble(Config[10]);
				MinTrack=Integer.parseInt(Config[11]);
				ConvexL=Integer.parseInt(Config[12]);
							
				nDeep = imp.getNSlices();
				IJ.run(imp, "8-bit", "");
				IJ.run(imp, "Set Measurements...", "area center stack redirect=None decimal=5");
				// Low contrast is stretched with 0.35% saturation and burned into the pixels by
				// Apply LUT before blurring.
				if (coSet.equals("Low")) {
					IJ.run(imp, "Enhance Contrast", "saturated=0.35 stack");
					IJ.run(imp, "Apply LUT", "stack");	
					}
					
					for(int B=0; B < 5; B++) { 
					IJ.run(imp, "Gaussian Blur...", "sigma=1 stack");
					}	
					// The 7x7 kernel has a positive core ringed by negatives, so normalized
					// convolution raises small bright spots over their surroundings. Only the High
					// and Low settings set a threshold; any other value goes straight to Convert
					// to Mask.
					if (coSet.equals("High")){		
						IJ.run(imp, "Convolve...", "text1=[0 0 -1 -1 -1 0 0\n"
								+ "0 -1 -1 -1 -1 -1 0\n"
								+ "-1 -1 3 3 3 -1 -1\n"
								+ "-1 -1 3 4 3 -1 -1\n"
								+ "-1 -1 3 3 3 -1 -1\n"
								+ "0 -1 -1 -1 -1 -1 0\n"
								+ "0 0 -1 -1 -1 0 0\n"
								+ "] normalize stack");
					 
					if (ThresholdSet.equals("Manual")) { 
								imp.show();
								IJ.run("Threshold...");
								// Blocks until the user confirms, so the mask below uses the
								// threshold set by hand.
								new WaitForUserDialog("Please press ok after adjusting threshold.").show();
								}			
								else{
									IJ.setAutoThreshold(imp, ThresholdSet+" "+bckSet);
								}
						}
					if (coSet.equals("Low")) {
										if (ThresholdSet.equals("Manual")) { 
										imp.show();
										IJ.run("Threshold...");
										new WaitForUserDialog("Please press ok after adjusting threshold.").show();
								}
						else{
							IJ.setAutoThreshold(imp, ThresholdSet+" "+bckSet);
						}
					}
						
						
						IJ.run(imp, "Options...", "iterations=1 count=1 black edm=Overwrite do=Nothing");
						// a manual threshold is kept for every frame; the other methods are calculated per frame
						IJ.run(imp, "Convert to Mask", "method=" + ThresholdSet.replace("Manual", "Default") + " background=" + bckSet.substring(0, 1).toUpperCase() + bckSet.substring(1) + (ThresholdSet.equals("Manual") ? "" : " calculate") + " black");
						if (muSet.equals("Yes")) {
								IJ.run(imp, "Watershed", "stack");
								}

								ImageProcessor ip = imp.getProcessor();
								
					              // A new manager per run keeps ROIs from earlier runs out of the
					              // arrays built below.
					              if (roiMan == null)
					                  roiMan = new RoiManager();
					              else
					              {
					                  roiMan.close();
					                  roiMan = new RoiManager();
	
					              }

								rt = ResultsTable.getResultsTable();

								rt.reset();
												// Particles are kept only with area between objs and
												// Mobjs and circularity between MinC and 1.0.
												ParticleAnalyzer PA = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER + ParticleAnalyzer.SHOW_RESULTS, ParticleAnalyzer.AREA + ParticleAnalyzer.CENTER_OF_MASS + ParticleAnalyzer.SHAPE_DESCRIPTORS + ParticleAnalyzer.STACK_POSITION, rt, objs,Mobjs, MinC, 1.0);
												ParticleAnalyzer.setRoiManager(roiMan);
	
								// One of nDeep and nTimes is 1 here, so the larger one is the
								// plane count; setSlice is 1-based.
								for (int ss = 0; ss < Math.max(nDeep,nTimes); ss++) {
																imp.setSlice(ss+1);
																PA.analyze(imp, ip);
								}

								ResultsTable rt = focidetection0517.rt;
								TextWindow tw = ResultsTable.getResultsWindow();
								if (tw!=null) tw.setVisible(false);

								int[] dim = imp.getDimensions();

								// dim[3] is slices and dim[4] is frames; averaging the mask over
								// all planes shows how often each pixel was inside an object.
								int max = Math.max(dim[3], dim[4]);

								
									IJ.run(imp, "Z Project...", "start=1 stop="+max+" projection=[Average Intensity]");
									ImagePlus Heat = IJ.getImage();
									Heat.hide();

									IJ.run(Heat, "Fire", "");
									IJ.run(Heat, "Enhance Contrast", "saturated=0.00");
									Heat.setTitle("Heat map cells");
									IJ.saveAs(Heat, "Tiff",directory+ "HeatMap.tif");

									// The raw image is reopened so measurements use original
									// intensities, and the table is reset so row B matches ROI B.
									imp = IJ.openImage(path);
									rt.reset();
									imp.show();
									imp.getWindow().setVisible(false);

									Roi[] rois = roiMan.getRoisAsArray();
									numobj = rois.length;
								   AreaArray = new double[numobj];
								   XMArray = new double[numobj];
								   YMArray = new double[numobj];
								   SlideArray = new double[numobj];
								   RoiArray = new Roi[numobj];

								   // Each Measure appends exactly one row, so after sorting the
								   // ROIs by name, index B addresses the same object in the
								   // manager and the table.
								   roiMan.runCommand("Sort");
								   for(int B=0; B < numobj; B++) { 
								          roiMan.select(imp, B);
								          roiMan.runCommand("Measure");
								          AreaArray[B] = rt.getValue("Area",B); 
								          XMArray[B] = rt.getValue("XM",B);
								          YMArray[B] = rt.getValue("YM",B);
								          RoiArray[B] = roiMan.getSelectedRoisAsArray()[0];

								          // Both branches read the Slice column, which holds the
								          // plane number whether the axis is z or time.
								          if (nDeep>nTimes){
								          SlideArray[B] = rt.getValue("Slice",B);
								          }else{
								               SlideArray[B] = rt.getValue("Slice",B); 
								          }

								   }

								   
								   // Saves the table of raw-image measurements, not the particle
								   // analyzer output, which was reset.
								   IJ.saveAs("Results", directory+"Results.csv");
								   if (saSet.equals("Yes")) {
								   roiMan.runCommand("Save",directory+"RoiSet.zip");
								   }									   
								   // Empties the manager before closing; the ROIs live on only in
								   // RoiArray and the optional zip.
								   roiMan.runCommand("Deselect");
								   roiMan.runCommand("Delete");
								   roiMan.close();
									IJ.log("Detection done!");
									data Data=new data(AreaArray,XMArray,YMArray,SlideArray,ColorSet,imp,directory,TrR,GR,RoiArray,MinTrack,ConvexL);
									
								return Data;
		}
		// Reached only when the dimension check above fails.
		IJ.log("This tracking plugin was developped for 2-dimensional, 1-channel images.\nPlugin is stopping");
		return null;
	}
	
}
