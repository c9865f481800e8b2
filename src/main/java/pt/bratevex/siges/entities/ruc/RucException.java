/*
 * Checked exception for RUC code that can carry a separate detail message along with the usual
 * message and cause.
 */
package pt.bratevex.siges.entities.ruc;

public class RucException extends Exception {

	private static final long serialVersionUID = -5721440762235623530L;
	
	/**
	 * Starts empty rather than null, and only the two-string constructor or the setter changes it.
	 */
	private String detailMessage = "";
	
	public RucException(String message) {
		super(message);
	}
	
	public RucException(String message, String detailMessage) {
		super(message);
		this.detailMessage = detailMessage;
	}
	
	
	
	public RucException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public RucException(Throwable cause) {
		super(cause);
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
	

}
