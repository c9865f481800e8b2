/*
 * Checked exception for RAC rules that can carry a second, detailed message alongside the standard
 * one.
 */
package pt.bratevex.siges.rac.rules.utils;

public class RacException extends Exception {

	private static final long serialVersionUID = -5721440762235623530L;

	/**
	 * Starts empty and is replaced only by the two-string constructor or the setter, so the other
	 * constructors leave it as "".
	 */
	private String detailMessage = "";

	public RacException(String message) {
		super(message);
	}

	public RacException(String message, String detailMessage) {
		super(message);
		this.detailMessage = detailMessage;
	}

	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public RacException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see Exception#Exception(Throwable)
	 */
	public RacException(Throwable cause) {
		super(cause);
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
	
}
