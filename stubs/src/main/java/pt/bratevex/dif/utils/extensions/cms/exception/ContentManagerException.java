// Stand-in for the DIF content manager's checked exception.
package pt.bratevex.dif.utils.extensions.cms.exception;

public class ContentManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContentManagerException(String message)
	{
		super(message);
	}

	public ContentManagerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
