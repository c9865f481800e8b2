/*
 * Checked exception for the RAI rules that can carry an extra detail text alongside the usual
 * message and cause.
 */
package pt.bratevex.siges.rai.rules.utils;

public class RAIException extends Exception {

	private static final long serialVersionUID = -5721440762235623530L;

	/**
	 * Starts as an empty string, so it only changes through the two-string constructor or the
	 * setter.
	 */
	private String detailMessage = "";
	
	public RAIException(String message) {
		super(message);		
	}
	
	public RAIException(String message, String detailMessage) {
		super(message);
		this.detailMessage = detailMessage;
	}
	
	public RAIException(String message, Throwable cause) {
		super(message, cause);		
	}
	
	public RAIException(Throwable cause) {
		super(cause);		
	}
	
	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

}
