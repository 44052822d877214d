package DorreVia.Tracking;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.util.ArrayList;
import java.util.Arrays;

public class FociTrackingNew {

	/**
	 * Links the foci of consecutive frames into tracks and plots the result.
	 */
	public static void trackmyFoci(data Data) {
	    
		//read data
		double[] area = Data.area;
		double[] x_coord = Data.x;
		double[] y_coord = Data.y;
		double[] frame = Data.frame;
		Roi[] rois = Data.rois;
	    String ColorSet = Data.ColorSet;
		ImagePlus imp = Data.imp;
		double x_coordmax = 0;
		double y_coordmax = 0;
		int framemax = 0;
		double areasum = 0;
		int MinTrack = Data.MinTrack; //Minimal Track length to be shown on image
		int ConvexL = Data.ConvexL;

		//find max values to create correct space amount -> t objects
		int i;
		// Frame numbers are 1-based: frame f is stored in t[f - 1], so framemax also sets the
		// number of TimePoints.
		for (i = 0; i < x_coord.length; i++) {
			if (x_coord[i] > x_coordmax) {
				x_coordmax = x_coord[i];
			}
			if (y_coord[i] > y_coordmax) {
				y_coordmax = y_coord[i];
			}
			if (frame[i] > framemax) {
				framemax = (int) frame[i];
			}
			areasum = areasum + area[i];
		}

		//Calculate average area and radius
		double AvArea = (areasum / area.length);
		double AvRad = Math.sqrt(AvArea / Math.PI);
		// These area thresholds decide how many earlier foci a focus may link to. With an average
		// area of 10, two_foci is 15 and three_foci is 22.5.
		double two_foci = ((1.5 * areasum) / area.length);
		double three_foci = 1.5 * two_foci;

		//create *objects, 1 per frame
		TimePoint[] t = new TimePoint[framemax];
		for (i = 0; i < framemax; i++) {
			// Each grid is floor(xmax)+1 by floor(ymax)+1 cells, so the focus with the largest
			// coordinate still lands on the last index.
			t[i] = new TimePoint((int) Math.floor(x_coordmax)+1,
					(int) Math.floor(y_coordmax)+1);
		}

		//put each foci in position in objects
		for (i = 0; i < frame.length; i++) {
			// A grid cell holds at most one focus per frame; a later focus in the same cell
			// replaces an earlier one.
			t[(int) frame[i] - 1].alist[(int) Math.floor(x_coord[i])][(int) Math
					.floor(y_coord[i])] = new FociObject(i + 1, x_coord[i],
					y_coord[i], frame[i], rois[i]);
		}

		//space definitions
		int delx = (int) Math.floor(x_coordmax);
		int dely = (int) Math.floor(y_coordmax);

		int iter = 0;
		int startiter = (int) frame[0];
		int enditer = framemax;

		int rangesize = Data.trackRange;
		int gapRange =  Data.gapRange; // distance ->=1
	
		int objnum = 0;
		
		// initiate FOindex housekeeping
		ObjectArray OA = new ObjectArray(enditer);
		OAindices OAi = new OAindices(enditer);

		// Set first row to first frame
		OA.resize(startiter - 1);
		OAi.resize(startiter - 1);

		for (iter = startiter; iter <= enditer; iter++) {
			for (int focus = 0; focus < frame.length; focus++) {
				if (frame[focus] == iter) {

					//initialisation
					if (iter == 0) {
						objnum = objnum + 1;
						
					} else {
						
						FociObject CurrentFoci = new FociObject(focus + 1, x_coord[focus], y_coord[focus], frame[focus], rois[focus]);

						//Grid cell of the current foci
						int ii = (int) Math.floor(x_coord[focus]);
						int jj = (int) Math.floor(y_coord[focus]);

						// Search for neighbour

						int neighbour = 0; //boolean-> is there a neighbour: 0 = false, 1 = true
						int aa = 0;
						int bb = 0;
						int spaceindex = -1; // -1 is the difference between displacement of space dt -> 1 frame previous
						int curSp = 0;

						//variables need in search
							FociObject F;
							double del_x;
							double del_y;
							double distance;
							int range = 1;
						
						int distsize = 0;
						
						// distancelist<Neighbour>
						ArrayList<Neighbour> distancelist = new ArrayList<Neighbour>();
						
						// Iterate over available frames to previous frame
						for (int tt = spaceindex; tt >= -gapRange; tt--) {
							
								
							// Grows a square ring around the focus's cell until a ring holds a
							// neighbour or range exceeds rangesize; with rangesize 3, rings 1 to 3
							// are searched. Frames before frame 1 are never searched.
							while ((neighbour == 0)&&(frame[focus]+tt>=1)) {
								// Search over the border cells of the current range
								
									for (aa = ii - range; aa <= ii
											+ range; aa++) {
										for (bb = jj - range; bb <= jj
												+ range; bb++) {
											if ( (aa >= 0) && (bb >= 0) ) {
												if(( aa <= delx) && ( bb <= dely)){
													// Only the ring border and the centre cell are read,
													// since inner cells were covered by smaller rings.
													if ((aa == ii && bb == jj) ||(aa==ii-range )||(aa==ii+range )||(bb==jj-range )||(bb==jj+range )){//border cell, to be looked for
														F = t[(int) (frame[focus]+tt) - 1].alist[aa][bb];
														if (F != null) {
															del_x = x_coord[focus] - F.x_coord;
															del_y = y_coord[focus] - F.y_coord;
															// Scaled by the number of frames back, so a focus 3
															// pixels away two frames earlier counts as 6.
															distance = Math
																	.sqrt((del_x
																			* del_x + del_y
																			* del_y))
																	* (-tt);
															Neighbour N = new Neighbour(
																	F, distance,
																	aa, bb);
															distancelist.add(N);
															neighbour = 1;
															
															curSp = tt;
														}
													}
												}
											}
										}
									}
									
								range++;
								
								// spaceindex is always -1, so the limit is rangesize itself. range
								// is reset so the next older frame restarts at ring 1.
								if (range > rangesize*(-spaceindex)) { //bigger than defined rangesize
									range = 1;
									
									break;
								}
								
							}// while
						}					
						
						// A focus with no neighbour is not placed in a track here; it only enters
						// one later, as the candidate of a following focus.
						if (neighbour == 1) {
							// sort for minimum range
							distancelist.sort(null);
							distsize = distancelist.size();

							//Sort for found objects
							FociObject[] posobj = new FociObject[0];
							// Larger foci may continue up to three earlier tracks. With exactly
							// two neighbours, a large focus takes both.
							if (distsize > 1) {
								if (area[focus] < two_foci) { // Neighbour is close to only one foci
									posobj = new FociObject[1];
									posobj[0] = distancelist.get(0).getF();
								} else if ((area[focus] < three_foci)||(distsize == 2)) { // Neighbour is close to 2 foci
									posobj = new FociObject[2];
									posobj[0] = distancelist.get(0).getF();
									posobj[1] = distancelist.get(1).getF();
								} else if (distsize > 2) { // multiple foci: take the 3 closest
									posobj = new FociObject[3];
									posobj[0] = distancelist.get(0).getF();
									posobj[1] = distancelist.get(1).getF();
									posobj[2] = distancelist.get(2).getF();
								}
							}
							else{ // distsize = 1
								posobj = new FociObject[1];
								posobj[0] = distancelist.get(0).getF();
							}
							
							Integer[] indicesOAi = new Integer[0];
							
							//find FociObject in OAi and OA; if found change else: adapt
							for (int m = 0; m < posobj.length; m++) {
								// posobj[m] is distancelist entry m, so getdist on entry m is this
								// candidate's distance. find returns the positions on the
								// candidate's frame row that hold it.
								indicesOAi = OAi.find(iter + curSp-1, posobj[m].FOindex);
								if (indicesOAi.length > 0) { // object found, see whether there is just 1 instance, update/create link
									if (indicesOAi.length == 1){
										//check if value is 0 or Foci
										boolean occupied = OAi.get(iter-1,indicesOAi[0]); //if position is occupied or not
										if(occupied == false){ //not occupied
											OAi.set(iter-1, indicesOAi[0], CurrentFoci.FOindex);
											OA.set(iter-1, indicesOAi[0], CurrentFoci);
										}else{ //if occupied -> check distance of previous, position on previous frame
											// The slot on this frame is already taken: the nearer
											// focus keeps the track and the other starts a new
											// one. The new distance carries the frame weighting,
											// the old one does not.
											if (curSp <= -1){
												double x_cur = OA.getreal(iter-1,indicesOAi[0]).x_coord;
												double y_cur = OA.getreal(iter-1,indicesOAi[0]).y_coord;
												double x_1 =  OA.getreal(iter+curSp-1,indicesOAi[0]).x_coord;
												double y_1 =  OA.getreal(iter+curSp-1,indicesOAi[0]).y_coord;
												double del_xold = ((x_cur-x_1)*(x_cur-x_1));
												double del_yold = ((y_cur-y_1)*(y_cur-y_1));
												double dist_old = Math.sqrt(del_xold+del_yold);
												if (distancelist.get(m).getdist() < dist_old){//If distance new is shorter than old -> replace
													OA.add((iter-1),OA.getreal(iter-1,indicesOAi[0]));// move old to a new track
													OAi.add((iter-1), OA.getreal(iter-1,indicesOAi[0]).FOindex);
													OA.set(iter-1, indicesOAi[0], CurrentFoci);
													OAi.set(iter-1, indicesOAi[0], CurrentFoci.FOindex);
												} else { // if it wasn't added.
													OA.add((iter-1),CurrentFoci);// start a new track
													OAi.add((iter-1), CurrentFoci.FOindex);
												}
											}else{//available but replacement not allowed
													OA.add((iter-1),CurrentFoci);// start a new track
													OAi.add((iter-1), CurrentFoci.FOindex);
											}
										}
									}else{ //2+  found.
										// calculate all angles
										double[] theta = new double [indicesOAi.length];
										for (int kk = 0; kk < indicesOAi.length; kk++){
											double x_now =  OA.getreal(iter+curSp-1,indicesOAi[kk]).x_coord;
											double y_now =  OA.getreal(iter+curSp-1,indicesOAi[kk]).y_coord;
											double x_prev =  OA.getreal(iter+curSp-2,indicesOAi[kk]).x_coord;
											double y_prev =  OA.getreal(iter+curSp-2,indicesOAi[kk]).y_coord;
											double vector1 =  Math.sqrt(((x_coord[focus]-x_now)*(x_coord[focus]-x_now))+((y_coord[focus]-y_now)*(y_coord[focus]-y_now)));// || now - current ||
											double vector2 =  Math.sqrt(((x_coord[focus]-x_prev)*(x_coord[focus]-x_prev))+((y_coord[focus]-y_prev)*(y_coord[focus]-y_prev)));
											double dot = (((x_now - x_coord[focus])*(x_prev-x_coord[focus])) + ((y_now - y_coord[focus])*(y_prev-y_coord[focus])));
											theta[kk] = Math.acos(dot/(vector1*vector2));
											//adapt to 1/2 pi
											theta[kk] = Math.abs(theta[kk]-(Math.PI/2));
										}
										double[] thetaori = theta.clone();
										Arrays.sort(theta);
										
										//link to the track with the smallest angle deviation
										for (int sorter = 0; sorter < theta.length; sorter++){
											if (thetaori[sorter] == theta[0]){
												OA.set(iter-1, indicesOAi[sorter], CurrentFoci);
												OAi.set(iter-1, indicesOAi[sorter], CurrentFoci.FOindex);
												
											}
										}
									
									}// done indices check
								} else {
									// The candidate is in no track yet, so a track starts with it
									// on its own row and the current focus on this row.
									OA.add((iter + curSp - 1), posobj[m]);
									OAi.add((iter + curSp - 1), posobj[m].FOindex);
									OA.add((iter - 1), CurrentFoci);
									OAi.add((iter - 1), CurrentFoci.FOindex);
								}
							}
						}

						objnum = objnum + 1;

						// Once every focus is handled, stops scanning the current frame.
						if (objnum == frame.length) {
							IJ.log(frame.length + ", " + objnum);
							break;
						}
					}
					OA.resize((iter - 1));
				    OAi.resize((iter - 1));
				}
			}
		}
		IJ.log("Tracking done!");
		
		PlotDataJoost.plot(OAi, OA, ColorSet, imp);	

			PlotData.plot(OAi, OA, Data.directory, imp, AvRad, MinTrack, ConvexL);
	}

}
