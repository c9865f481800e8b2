// Stand-in for the DIF dataset exception: a dataset feature that a dataset kind does not offer.
package pt.bratevex.dif.model.dataset;

public class UnsupportedDataSetFeature extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedDataSetFeature(String message)
	{
		super(message);
	}
}
