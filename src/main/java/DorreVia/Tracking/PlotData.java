package DorreVia.Tracking;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * ImageJ Plugin for Object tracking.
 * <p>
 * This class performs operations on the tracking data.
 * */
public class PlotData {
	/**
	 * Rows are tracks and columns are frames; in MSDmatrix column j holds lag j + 1.
	 */
	static double[][] MSDmatrix; //Mean Squared Displacement
	static double[][] Distmatrix; //Total Displacement
	static double[][] Movematrix;
	static float[][] XMatrix;
	static float[][] YMatrix;
	static Roi[][] RoiMatrix;
	static double[] AvDis; //Average total Displacement
	static double[] AvMSD; //Average Mean Squared Displacement

	/**
	 * Plots the Total Displacement of all objects per frame, and calculates and plots the Mean of this Total Displacement.
	 * It creates the Heatmap by calling the SpeedHeatMap class.
	 * It also writes output files for the Distance, Steps, MSD and XY-coordinates of the tracks.
	 * @param OAi OAindices
	 * @param OA Objectarray
	 * @param dir Directory to save output
	 * @param imp Imagestack of original image
	 * @param AvRad AverageRadius of the foci
	 * @param MinTrack Minimal length of track shown
	 * @param ConvexL length of segment used in convex Hull
	 */
	
	public static void plot(OAindices OAi, ObjectArray OA, String dir, ImagePlus imp, double AvRad, int MinTrack, int ConvexL) {
		// OAi.size(0) serves as the track count and sizeofOAindices as the frame count throughout.
		MSDmatrix = new double[OAi.size(0)][OAi.sizeofOAindices];
		Distmatrix = new double[OAi.size(0)][OAi.sizeofOAindices];
		Movematrix = new double[OAi.size(0)][OAi.sizeofOAindices];
		XMatrix = new float[OAi.size(0)][OAi.sizeofOAindices];
		YMatrix = new float[OAi.size(0)][OAi.sizeofOAindices];
		RoiMatrix = new Roi[OAi.size(0)][OAi.sizeofOAindices];
		AvDis = new double [OAi.sizeofOAindices];
		AvMSD = new double [OAi.sizeofOAindices];
		
		int m,p,ii,jj;
		double maxDist = 0;
		double maxMSD = 0;
		RoiManager sortRoi = new RoiManager();
		int countRois = 0;
		imp.hide();
		
		//Put all XY-coordinates in XMatrix and YMatrix and all Rois in roiMatrix, for easy access in other methods
		for (ii=0;ii<OAi.size(0);ii++){//ii = objectnumber
				for(jj=0;jj<OAi.sizeofOAindices;jj++){// jj = frame/time
					// A value of 0 in OAi marks a frame in which the track has no focus.
					if (OAi.getreal(jj, ii) != 0){
						XMatrix[ii][jj] = (float) OA.getreal(jj, ii).x_coord;
						YMatrix[ii][jj] = (float) OA.getreal(jj, ii).y_coord;
						RoiMatrix[ii][jj] = OA.getreal(jj, ii).roi;
						sortRoi.addRoi(OA.getreal(jj, ii).roi);
						// The manager is new and empty, so the ROI just added sits at index
						// countRois.
						sortRoi.select(countRois);
						sortRoi.runCommand("Rename","Obj "+ ii +", Part " + jj);
						countRois++;
					}
				}
		}
		
		//Remove tracks not longer than minimal length:
		int ncounter = 0;
		int[] XMind = new int[OAi.size(0)];
		for (int i=0;i<OAi.size(0);i++){//i = objectnumber
			int counter = 0;
			for(int j=0;j<OAi.sizeofOAindices;j++){// j = frame/time
				// A point with x equal to 0 is not counted, since 0 also marks an empty slot. Only
				// tracks with more than MinTrack points are kept: MinTrack 3 needs 4.
				if (XMatrix[i][j]>0){
					counter++;
				}
			}	
			if (counter > MinTrack){
				ncounter++;
				XMind[i]=1;
			}
		}
		float[][] nXMatrix = new float[ncounter][OAi.sizeofOAindices];
		float[][] nYMatrix = new float[ncounter][OAi.sizeofOAindices];
		int counter =0;
		for (int i=0; i<OAi.size(0);i++){
			if (XMind[i]>0){				
				// The kept rows are the same arrays, not copies.
				nXMatrix[counter] = XMatrix[i];
				nYMatrix[counter] = YMatrix[i];
	            counter++;
			}
		}
		XMatrix = nXMatrix;
		YMatrix = nYMatrix;
		sortRoi.runCommand("Save",dir + "RoiTracks.zip");
		sortRoi.close();
		imp.show();
		
		//Calculate values per object in ii 
		for (ii=0;ii<OAi.size(0);ii++){//ii = objectnumber
			m = 1;//m = index of lag between frames
			//Calculate Values per timelag in series jj
			for (jj=0;jj<OAi.sizeofOAindices-1;jj++){// jj = frame/time i.e. counts all timelags up to the series-1
				p = 0;//p counts series for MSD calculation
				double summsd = 0;//sums de squared difference (Mean Squared Displacement)
				//Loop to calculate values over each series jj, using difference m
				for (int k=0;k<OAi.sizeofOAindices-m;k++){//frame OAi.sizeofOAindices counts each series
					// Pairs points m frames apart in the same track. For x = 0, 1, 3 in frames 0
					// to 2, lag 1 gives (1 + 4) / 2 = 2.5 and lag 2 gives 9. With no pair, p is 0
					// and the entry is NaN.
					if ((OAi.getreal(k, ii) != 0) && (OAi.getreal(k+m,ii) != 0)){
						p++;
						double x_val = OA.getreal(k, ii).x_coord;
						double y_val = OA.getreal(k, ii).y_coord;
						double x_val_next = OA.getreal(k+m, ii).x_coord;
						double y_val_next = OA.getreal(k+m, ii).y_coord;
						summsd = summsd + (((x_val-x_val_next)*(x_val-x_val_next))+((y_val-y_val_next)*(y_val-y_val_next)));
					}
				}
				MSDmatrix[ii][jj] = summsd/p;
				
				if (MSDmatrix[ii][jj] > maxMSD){
					maxMSD = MSDmatrix[ii][jj];
				}
				m++;	
				
				//Total Displacement
				double prevd;
				if (jj == 0){
					prevd = 0;					
				}else{
					prevd = Distmatrix[ii][jj-1];
				}				
				
				// Cumulative path length. It stays 0 until the track starts. After the first
				// missing step it becomes NaN and stays NaN, since NaN + d is NaN and NaN == 0 is
				// false. Movematrix keeps 0 for missing steps.
				if ((OAi.getreal(jj, ii) != 0) && (OAi.getreal(jj+1, ii) != 0)){
					Distmatrix[ii][jj] = prevd+(Math.sqrt(((((OA.getreal(jj,ii).x_coord)-(OA.getreal(jj+1, ii).x_coord))*((OA.getreal(jj,ii).x_coord)-(OA.getreal(jj+1, ii).x_coord)))+(((OA.getreal(jj,ii).y_coord)-(OA.getreal(jj+1,ii).y_coord))*((OA.getreal(jj,ii).y_coord)-(OA.getreal(jj+1,ii).y_coord))))));
					Movematrix[ii][jj] = (Math.sqrt(((((OA.getreal(jj,ii).x_coord)-(OA.getreal(jj+1, ii).x_coord))*((OA.getreal(jj,ii).x_coord)-(OA.getreal(jj+1, ii).x_coord)))+(((OA.getreal(jj,ii).y_coord)-(OA.getreal(jj+1,ii).y_coord))*((OA.getreal(jj,ii).y_coord)-(OA.getreal(jj+1,ii).y_coord))))));
					if (Distmatrix[ii][jj] > maxDist){
						maxDist  = Distmatrix[ii][jj];
					}
				}else{
					if (prevd == 0){
						Distmatrix[ii][jj] = prevd;
					}else{
						Distmatrix[ii][jj] = Double.NaN;
					}
				}
			}		
		}
		
		//Keep only the tracks longer than the minimal length
		double[][] nDistmatrix = new double[ncounter][OAi.sizeofOAindices];
		double[][] nMovematrix = new double[ncounter][OAi.sizeofOAindices];
		double[][] nMSDmatrix = new double[ncounter][OAi.sizeofOAindices];

		counter = 0;
		for (int i=0; i<OAi.size(0);i++){
			if (XMind[i]>0){				
				nDistmatrix[counter] = Distmatrix[i];
				nMovematrix[counter] = Movematrix[i];
				nMSDmatrix[counter] = MSDmatrix[i];
	            counter++;
			}
		}
		Distmatrix = nDistmatrix;
		Movematrix = nMovematrix;
		MSDmatrix = nMSDmatrix;		
		
		IJ.log("MSDmatrix done!");
		// Checked before plotting, because Distmatrix[0] would not exist.
		if (ncounter == 0) {
			IJ.log("No track is longer than the minimum track size: " + MinTrack);
			return;
		}
		
		//Plot values of total displacement
		double[] xval = new double[OAi.sizeofOAindices];
		for (m=0; m<OAi.sizeofOAindices;m++){
			xval[m]=m;
		}
		
		Plot plot = new Plot("Total Displacement","dt","Displacement", xval, Distmatrix[0]);
		// The x range stops at the last written column.
		plot.setLimits(0, OAi.sizeofOAindices-2, 0, maxDist);
		int iter = 1;
			//Plot all Values
			for (iter = 1; iter < Distmatrix.length; iter++) {
				plot.addPoints(xval, Distmatrix[iter], Plot.LINE);
				plot.draw();
			}
			//Average
		
			for (int j=0;j<OAi.sizeofOAindices;j++){
				double sumd = 0;
				int k=0;
				for (int i=0;i<ncounter;i++){
					// NaN fails >= 0, so ended tracks drop out of the mean, while tracks not yet
					// started count as 0.
					if (Distmatrix[i][j] >= 0){
						k++;
						sumd = sumd + Distmatrix[i][j];
					}
				}
				if (k>0){
					AvDis[j] = sumd/k;					
				}else{
					AvDis[j] = 0;
				}
				
				sumd = 0;
			}
			
			//Add to graph
			plot.setLineWidth(2);
			plot.setColor(Color.red);
			plot.addPoints(xval, AvDis,Plot.LINE);
			plot.setColor(Color.black);
			plot.show();
	
		// MSD Plot
		
		int iter2 = 1;

		Plot plot2 = new Plot("MSD", "dt", "Displacement", xval, MSDmatrix[0]);
		plot2.setLimits(0, OAi.sizeofOAindices-2, 0, maxMSD);
		
		//Plot all Values in Plot2
		for (iter2 = 1; iter2 < MSDmatrix.length; iter2++) {
			plot2.addPoints(xval, MSDmatrix[iter2], Plot.LINE);
			plot2.draw();
		}
		//Calculate Average MSD and Plot the Average in plot2
		double[] AvMSD = new double[OAi.sizeofOAindices];

		int k;
		double sumd = 0;
		for (int j=0;j<OAi.sizeofOAindices-1;j++){
			k=0;
			for (int i=0;i<MSDmatrix.length;i++){
				// Unlike the displacement mean, both zero and NaN MSD values are left out here.
				if (MSDmatrix[i][j] > 0){
					 k++;
					 sumd = sumd +MSDmatrix[i][j];
				}				
			}
			if (k>0){
				AvMSD[j] = sumd / k;					
			}else{
				AvMSD[j] = 0;
			}
			sumd = 0;
		}
		
		plot2.setLineWidth(2);
		plot2.setColor(Color.red);
		plot2.addPoints(xval, AvMSD,Plot.LINE);
		plot2.setColor(Color.BLACK);
		plot2.show();


		
		//HeatMap calls SpeedHeatMap class to create an image showing where the spots move, and how far they move that way.
		
		SpeedHeatMap SHM = new SpeedHeatMap();
		try {
			// Exceptions are only logged, so the CSV files are still written.
			SHM.run(XMatrix,YMatrix,imp,AvRad,dir,ConvexL);
		} catch (Exception e) {
			IJ.log(e.toString());
		}

        try {
            // dir is joined by plain concatenation and must end with a separator. One try covers
            // all four files, so one failure skips the rest.
            PrintWriter out = new PrintWriter(dir +"Locations.csv");
            
            //Seperator in excel setting to split the input data correctly
            out.println("\"sep=,\"");

            //Write (String)XMatrix and (String)YMatrix arrays as X and Y matrices, using comma's as separators
            out.println(Arrays.deepToString(XMatrix).replace("[", "").replace("],","\n").replace("]]", ""));
            // A blank gap separates the X block from the Y block. Values stay comma-and-space
            // separated, with no leading 0.
            out.println("\n\n");
            out.println(Arrays.deepToString(YMatrix).replace("[", "").replace("],","\n").replace("]]", ""));

            out.close();
            
            // A row [2.5, 9.0, 0.0] becomes 0,2.5,9.0: the leading 0 is lag 0 and the dropped
            // trailing 0.0 is the unwritten column. NaN entries become empty cells.
            PrintWriter out2 = new PrintWriter(dir +"MSD.csv");
            
            //Seperator in excel setting to split the input data correctly
            out2.println("\"sep=,\"");
            
            //Remove Not a Number values, and put a 0 at start of each line to account for first X-axis variable.
            String MSDout = "0,"+Arrays.deepToString(MSDmatrix).replace("[[","").replace("[","").replace(", 0.0]]", "").replace(", 0.0],","\n0,").replace("NaN", "").replace(" ", "");
            
            //Write MSD output to file
            out2.println(MSDout);
            
            out2.close();
            
            // Same layout as MSD.csv, but NaN stays in the text.
            PrintWriter out3 = new PrintWriter(dir+"TD.csv");
            
            //Seperator in excel setting to split the input data correctly
            out3.println("\"sep=,\"");
            
            //Replace end double-square brackets by single brackets, and put a 0 at start of each line to account for first X-axis variable.
            String DistOut = "0,"+Arrays.deepToString(Distmatrix).replace("[[", "").replace("[","").replace(", 0.0]]", "").replace(", 0.0]","\n0").replace(" ", "");
            
            //Write Distance output to file
            out3.println(DistOut);
            out3.close();
            
            // Step lengths in the same layout; missing steps appear as 0.0.
            PrintWriter out4 = new PrintWriter(dir+"Steps.csv");
            
            //Seperator in excel setting to split the input data correctly
            out4.println("\"sep=,\"");
            
            //Replace end double-square brackets by single brackets, and put a 0 at start of each line to account for first X-axis variable.
            String MoveOut = "0,"+Arrays.deepToString(Movematrix).replace("[[", "").replace("[","").replace(", 0.0]]", "").replace(", 0.0]","\n0").replace(" ", "");
            
            //Write Steps output to file
            out4.println(MoveOut);
            
            out4.close();
           
        } catch (Exception e) {
        	IJ.log(e.toString());
		}
	}

}
