// Stand-in for the DIF rule result: success flag, a result value and an optional exception.
package pt.bratevex.dif.rules.objects.rules;

public class RuleResult<T> {

	private boolean success;

	private T result;

	private Exception exception;

	public RuleResult(boolean success) {
		this.success = success;
	}

	public RuleResult(boolean success, T result) {
		this.success = success;
		this.result = result;
	}

	/** A failed result carrying the exception. */
	public RuleResult(Exception exception) {
		this.success = false;
		this.exception = exception;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	@Override
	public String toString() {
		return "RuleResult[success=" + success + ", result=" + result
				+ (exception != null ? ", exception=" + exception.getMessage() : "") + "]";
	}
}
