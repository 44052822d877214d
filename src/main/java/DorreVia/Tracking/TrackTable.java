package DorreVia.Tracking;

import java.util.ArrayList;

/** The track table behind ObjectArray and OAindices: row = frame - 1, column = track. */
class TrackTable<T>
{
	final ArrayList<ArrayList<T>> rows = new ArrayList<ArrayList<T>>();
	private final T empty;

	/**
	 * Rows start with no columns; only add and resize give them width.
	 */
	TrackTable(int nFrames, T empty_)
	{
		empty = empty_;
		for (int i = 0; i < nFrames; i++)
			rows.add(new ArrayList<T>());
	}

	/** Appends v to this row only, as a new column. */
	public void add(int row, T v)
	{
		// Rows then differ in width until resize is called.
		rows.get(row).add(v);
	}

	/** After a change to row: pads every row with empty cells to the widest, so the columns stay aligned. */
	public void resize(int row)
	{
		// Width only grows: every row is padded to the widest, whatever row is passed, and nothing
		// is trimmed.
		int width = 0;
		for (ArrayList<T> r : rows)
			width = Math.max(width, r.size());
		for (ArrayList<T> r : rows)
			while (r.size() < width)
				r.add(empty);
	}

	public void set(int row, int col, T v)
	{
		// This does not widen the row: col must be below its width.
		rows.get(row).set(col, v);
	}

	public T getreal(int row, int col)
	{
		return rows.get(row).get(col);
	}
}
