// Stand-in for the framework's combo box answer fed by a dataset: the rows' ids and a description field.
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.ajax.BeanValues;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.ajax.JSONRawData;
import pt.bratevex.dif.presentation.ajax.JSONResponseWriter;

/**
 * Answers {"success":true,"total":N,"result":[{"id":rowId,"description":..}]}. The key is the entity's id (an SQL row's
 * "ID" column); the description is a (dotted) field. A request parameter {@code query} (type-ahead text) filters the
 * description with LIKE.
 */
public class JSONResponseDataSetComboBox<T> implements IJSONResponse {

	private final IDataSet<T> dataSet;

	private final String descriptionField;

	private final List<Filter> filters = new ArrayList<Filter>();

	private Query<T> query;

	private final boolean sortByDescription;

	public JSONResponseDataSetComboBox(IDataSet<T> dataSet, String descriptionField) {
		this(dataSet, descriptionField, false);
	}

	/** @param sortByDescription true: the choices are sorted by their description */
	public JSONResponseDataSetComboBox(IDataSet<T> dataSet, String descriptionField, boolean sortByDescription) {
		this.dataSet = dataSet;
		this.descriptionField = descriptionField;
		this.sortByDescription = sortByDescription;
	}

	public JSONResponseDataSetComboBox(IDIFContext context, IDataSet<T> dataSet, String descriptionField) {
		this(dataSet, descriptionField, false);
	}

	public void addFilter(Filter filter) {
		if (filter != null)
			filters.add(filter);
	}

	public JSONRawData getRawData(IDIFContext context) throws Exception {
		return new JSONRawData(rows(context));
	}

	/** Replaces the dataset's query (its filters and sorts are kept; added filters still apply). */
	public void setQuery(Query<T> query) {
		this.query = query;
	}

	public String toJSON(IDIFContext context) {
		try {
			List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
			for (Object row : rows(context)) {
				Object key = BeanValues.isEntity(row) ? BeanValues.getId(row) : BeanValues.get(row, "id");
				records.add(JSONResponseComboBox.record(key, BeanValues.get(row, descriptionField)));
			}
			return JSONResponseComboBox.write(null, records);
		} catch (Exception e) {
			e.printStackTrace();
			return JSONResponseWriter.error(e);
		}
	}

	private List<T> rows(IDIFContext context) throws Exception {
		Query<T> q = query != null ? query : dataSet.query();
		for (Filter filter : filters)
			q.addFilter(filter);

		Object typed = context == null || context.getRequest() == null ? null : context.getRequest().getParameter("query");
		String text = JSONResponseDataSetGrid.text(typed);
		if (!JSONResponseDataSetGrid.isBlank(text))
			q.addFilter(new Filter(descriptionField, FilterType.LIKE, text.trim()));

		if (sortByDescription || (query == null && q.getSorts().isEmpty()))
			q.sortBy(descriptionField, SortMode.ASCENDING);

		List<T> rows = q.asList();
		return rows;
	}
}
