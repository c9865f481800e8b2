// Stand-in for the DIF dataset exception: checked failure of a dataset read or write.
package pt.bratevex.dif.model.dataset;

public class DataSetException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSetException(String message)
	{
		super(message);
	}

	public DataSetException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DataSetException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
