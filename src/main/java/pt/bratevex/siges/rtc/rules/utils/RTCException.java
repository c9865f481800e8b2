/*
 * Checked exception for RTC errors that can carry an extra detail message besides the standard
 * one; detailMessage starts empty and only the two-string constructor or the setter changes it.
 */
package pt.bratevex.siges.rtc.rules.utils;

public class RTCException extends Exception {

	private static final long serialVersionUID = -5721440762235623530L;
	
	private String detailMessage = "";
	
	public RTCException(String message) {
		super(message);
	}
	
	public RTCException(String message, String detailMessage) {
		super(message);
		this.detailMessage = detailMessage;
	}
	
	public RTCException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public RTCException(Throwable cause) {
		super(cause);
	}
	
	public String getDetailMessage() {
		return detailMessage;
	}
	
	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
}
