/*
 * Checked exception for the FUC module that carries an optional detail text on top of the standard
 * message and cause.
 */
package pt.bratevex.siges.entities.fuc;

public class FucException extends Exception {

	private static final long		serialVersionUID	= -5721440762235623530L;

	/**
	 * Defaults to an empty string, so it is null only when null is passed to the two-argument
	 * constructor or to the setter.
	 */
	private String					detailMessage		= "";

	public FucException(String message) {

		super(message);

	}

	public FucException(String message, String detail) {

		super(message);

		this.detailMessage = detail;
	}

	public FucException(String message, Throwable cause) {

		super(message, cause);

	}

	public FucException(Throwable cause) {

		super(cause);

	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
}
