/*
 * Measures the local shape of each polyline in the open ROI Manager: run passes a fixed window
 * length to Convexes, which slides that window along the polyline's points and logs the maximum
 * Feret diameter and area of each window's convex hull, one "feret,area" line per window. A dashed
 * line separates polylines, and other ROI types are logged with their type code.
 */
package DorreVia.Tracking;

import ij.IJ;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;
import ij.process.ImageStatistics;

import java.awt.Polygon;

public class CH_tracks implements PlugIn{
	

	public void run(String arg) {
		//Get the existing RoiManager
		RoiManager RM = RoiManager.getInstance2();
		int CH_length = 5; //length of segments used to calculate Convex hulls
		
		if (RM == null){
			//No RoiManager open
			IJ.showMessage("ROI Manager needed");
		}else{
			Convexes(CH_length , RM);
		}

	}

	
	public void Convexes(int CH_length, RoiManager rm){
		Roi[] FullRoi = rm.getRoisAsArray();
		
		int i = 0;
		int j = 0;
		int k = 0;
		
		for (i = 0; i < FullRoi.length; i++){
			Roi CurROI = FullRoi[i];
			if (CurROI.getType() == Roi.POLYLINE){
				Polygon CurPoly = CurROI.getPolygon();

				// Each start j in 0..npoints-CH_length-1 gives one window, so 7 points with length
				// 5 yields windows starting at 0 and 1.
				if (CurPoly.npoints > CH_length){
					for (j = 0; j < (CurPoly.npoints - CH_length); j++){
						int[] templistofX = new int[CH_length];
						int[] templistofY = new int[CH_length];
						for(k = 0; k < CH_length;k++){
							templistofX[k] = CurPoly.xpoints[k+j];
							templistofY[k] = CurPoly.ypoints[k+j];
						}
						
						PolygonRoi Convexroi = new PolygonRoi(templistofX, templistofY, CH_length, Roi.POLYLINE);
						
						if (Convexroi.getConvexHull() != null){
							PolygonRoi ConvexPoly = new PolygonRoi(Convexroi.getConvexHull(), Roi.POLYGON);
							
							// Index 0 of getFeretValues is the largest caliper diameter.
							double maxferet = ConvexPoly.getFeretValues()[0];
							ImageStatistics statRoi = ConvexPoly.getStatistics();
							IJ.log(maxferet+","+statRoi.area);
							
						} else{
							IJ.log("0");
						}
					}
					IJ.log("---------------");
				}
			} else {
				IJ.log("ROI "+i+" is not a polyline: Type "+CurROI.getType());
			}
		}		
	
	}
	
	

}
