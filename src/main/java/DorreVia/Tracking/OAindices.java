package DorreVia.Tracking;

import java.util.ArrayList;

/** The FOindex of each focus of ObjectArray, cell for cell alike; 0 is an empty cell. */
public class OAindices extends TrackTable<Integer>
{
	public int sizeofOAindices; // number of rows (frames)

	OAindices(int nFrames)
	{
		super(nFrames, 0);
		sizeofOAindices = nFrames;
	}

	/** The columns of this row that hold value. */
	public Integer[] find(int row, int value)
	{
		ArrayList<Integer> cols = new ArrayList<Integer>();
		// Each Integer cell is unboxed against the int, so cells compare by number, not by
		// identity.
		for (int col = 0; col < rows.get(row).size(); col++)
			if (rows.get(row).get(col) == value)
				cols.add(col);
		return cols.toArray(new Integer[0]);
	}

	/** True when the cell is occupied. */
	public boolean get(int row, int col)
	{
		// The padding that resize adds is 0, so a padded cell reads as unoccupied.
		return getreal(row, col) != 0;
	}

	/** The number of columns (tracks) of this row; all rows have it after resize. */
	public int size(int row)
	{
		return rows.get(row).size();
	}
}
