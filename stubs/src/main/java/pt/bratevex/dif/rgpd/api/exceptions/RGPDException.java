// Stand-in for the DIF personal-data (RGPD) API's checked exception.
package pt.bratevex.dif.rgpd.api.exceptions;

public class RGPDException extends Exception {

	private static final long serialVersionUID = 1L;

	public RGPDException(String message)
	{
		super(message);
	}

	public RGPDException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
