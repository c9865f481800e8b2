// Stand-in for the DIF web framework: failure in the request controller.
package pt.bratevex.dif.exception.controller;

public class ControllerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ControllerException(String message) {
		super(message);
	}

	public ControllerException(String message, Throwable cause) {
		super(message, cause);
	}
}
