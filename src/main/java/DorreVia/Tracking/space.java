package DorreVia.Tracking;

/** The search space of the tracking grid (delx by dely cells); trackmyFoci only constructs it. */
public class space
{
	space(int delx, int dely)
	{
	}
}
