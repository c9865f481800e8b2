// Stand-in for the framework's base of CRUD grid stages: the request context, the id of a delete call and error texts.
package pt.bratevex.dif.presentation.views.jsp.entities.crud;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.hibernate.HibernateUtil;

/**
 * Base of a stage that lists and edits the records of {@link #getDataSet()} in a grid. The host injects the context and
 * the "idToDelete" request parameter (sent by the grid's delete call).
 */
public abstract class AbstractCRUDDataSetGrid<T> implements IStageInstance {

	@Context
	protected IDIFContext context;

	@Parameter
	protected String idToDelete;

	public abstract IDataSet<T> getDataSet();

	/** A user-readable text of the exception (the most specific database message). */
	public String getErrorMessage(Exception e) {
		Throwable message = HibernateUtil.getMessage(e, context == null ? null : context.getLanguage());
		return message == null ? String.valueOf(e) : message.getMessage();
	}

	public String getIdToDelete() {
		return idToDelete;
	}
}
