package DorreVia.Tracking;

/** Distance entry of the neighbour search; trackmyFoci only declares an array of it. */
public class DistanceVector
{
}
