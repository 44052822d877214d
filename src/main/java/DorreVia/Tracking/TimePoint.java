package DorreVia.Tracking;

/** The foci of one frame on a grid of unit cells, indexed by floor(x), floor(y); empty cells are null. */
public class TimePoint
{
	FociObject[][] alist;

	TimePoint(int w, int h)
	{
		// Indexed alist[x][y], so w bounds x and h bounds y; each cell holds one focus.
		alist = new FociObject[w][h];
	}
}
