/*
 * Checked exception for these rules that can carry, besides the usual message and cause, a
 * separate detail text readable through getDetailMessage.
 */
package pt.bratevex.siges.rap.rules.utils;

public class RAPException extends Exception {
	private static final long serialVersionUID = -5721440762235623530L;
	
	
	/**
	 * Starts as an empty string and only changes through the two-string constructor or the setter,
	 * so the other constructors leave it empty, not null.
	 */
	private String detailMessage = "";
	
	public RAPException(String message) {
		super(message);
	}
	
	public RAPException(String message, String detailMessage) {
		super(message);
		this.detailMessage = detailMessage;
	}
	 
	public RAPException(String message, Throwable cause) {
		super(message, cause);	
	}
	 
	public RAPException(Throwable cause) {
		super(cause);
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
	
}
