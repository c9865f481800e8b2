/*
 * Checked exception for report rules, carrying an optional detail text beside the standard
 * message.
 */
package pt.bratevex.siges.ruo.rules.utils;

public class RUOException extends Exception {

	private static final long serialVersionUID = -5721440762235623530L;
	
	/**
	 * Stays empty unless the two-string constructor or the setter supplies a value.
	 */
	private String detailMessage = "";
	
	public RUOException(String message) {
		super(message);
	}
		
	public RUOException(String message, String detailMessage) {
		super(message);
		this.detailMessage = detailMessage;
	}
		
	public RUOException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public RUOException(Throwable cause) {
		super(cause);
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
		
}
