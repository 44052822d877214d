package DorreVia.Tracking;

import ij.gui.Roi;

/** One detected focus: its detection number (1-based), centre of mass, frame and ROI. */
public class FociObject
{
	/**
	 * 1-based, so that 0 can mark an empty cell in OAindices.
	 */
	int FOindex;
	double x_coord;
	double y_coord;
	double frame;
	Roi roi;

	FociObject(int FOindex_, double x_coord_, double y_coord_, double frame_, Roi roi_)
	{
		FOindex = FOindex_;
		x_coord = x_coord_;
		y_coord = y_coord_;
		frame = frame_;
		roi = roi_;
	}
}
