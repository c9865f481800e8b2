// Stand-in for the framework's REST answer of a grid action: success flag, message and the changed record.
package pt.bratevex.dif.presentation.restfull;

/**
 * Answer to a REST action (POST/PUT/DELETE) of a grid. The data is usually the changed record; the JSON writer renders it
 * with the grid's fields and calculated fields.
 */
public class RESTfullResponse {

	private Object data;

	private String message;

	private Boolean success;

	public RESTfullResponse(Boolean success, Object data) {
		this(null, success, data);
	}

	public RESTfullResponse(String message, Boolean success, Object data) {
		this.message = message;
		this.success = success;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}
}
