package DorreVia.Tracking;

/** The foci of each track (column) in each frame (row); null is an empty cell. */
public class ObjectArray extends TrackTable<FociObject>
{
	ObjectArray(int nFrames)
	{
		// Padding cells are null: check OAindices before reading a focus.
		super(nFrames, null);
	}
}
