// Stand-in for the DIF sort of a dataset query: a direction and a dotted attribute path.
package pt.bratevex.dif.model.dataset;

public class Sort {

	private final SortMode mode;
	private final String attributeName;

	public Sort(SortMode mode, String attributeName)
	{
		this.mode = mode == null ? SortMode.ASCENDING : mode;
		this.attributeName = attributeName;
	}

	public SortMode getMode()
	{
		return mode;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	@Override
	public String toString()
	{
		return attributeName + " " + mode;
	}
}
