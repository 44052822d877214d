package DorreVia.Tracking;

/** A focus of an earlier frame found near the current focus; neighbours sort nearest first. */
public class Neighbour implements Comparable<Neighbour>
{
	private FociObject F;
	private double dist;

	// a, b: the grid cell where F was found
	Neighbour(FociObject F_, double dist_, int a, int b)
	{
		F = F_;
		dist = dist_;
	}

	public FociObject getF()
	{
		return F;
	}

	public double getdist()
	{
		return dist;
	}

	@Override
	public int compareTo(Neighbour other)
	{
		// Orders by distance alone, so sorting puts the nearest first; equal distances compare as
		// equal.
		return Double.compare(dist, other.dist);
	}
}
