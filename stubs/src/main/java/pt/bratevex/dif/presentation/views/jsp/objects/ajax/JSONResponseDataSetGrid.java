// Stand-in for the framework's server side of a data grid: list/page/sort/filter a dataset, calculated fields, REST CRUD.
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.ajax.BeanValues;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.ajax.JSONRawData;
import pt.bratevex.dif.presentation.ajax.JSONResponseWriter;
import pt.bratevex.dif.presentation.ajax.JSONValues;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Server side of a grid over a dataset (entities or SQL rows).
 * <p>
 * Listing (any request that is not a REST PUT/POST/DELETE) answers {"success":true,"total":N,"result":[rows]}; a row has
 * one key per field (FK paths keep their dots, e.g. "tableInstituic.descInstituic") plus one per calculated field. The
 * request may carry:
 * <ul>
 * <li>paging: {@code start} + {@code limit} (0-based offset), or {@code page} (1-based) + {@code limit};</li>
 * <li>sorting: {@code sort}=field + {@code dir}=ASC|DESC, or {@code sort}=[{"property":field,"direction":"DESC"},..]; a
 * calculated field sorts by its getOrderByField() (null = not sortable); without a sort the default sorts apply;</li>
 * <li>filters: a parameter named like a field (dots as underscores, e.g. {@code tableInstituic_codeInstituic}) filters that
 * field by equality, unless it is blank or "-1" (the screens' "all") or the stage already filters that field;
 * {@code filter}=[{"property":..,"value":..,"operator":"eq|like|in"}] likewise.</li>
 * </ul>
 * REST calls (the host sets the request's RESTAction and puts the raw JSON body under the parameter "_body"; the record id
 * is the request parameter "id", else the body's "id"): an answer set with {@link #setActionResponse} wins; else, when
 * enabled with {@link #setHandleRESTActions}, POST inserts, PUT updates and DELETE deletes the record on the dataset; the
 * answer is {"success":..,"message":..,"total":0|1,"result":[changed row with fields and calculated fields]}.
 */
public class JSONResponseDataSetGrid<T> implements IJSONResponse {

	/** The request parameter holding a REST call's raw body. */
	public static final String BODY_PARAMETER = "_body";

	private Map<String, String> bodyAttributes;

	private final Map<String, AbstractCalcField> calcFields = new LinkedHashMap<String, AbstractCalcField>();

	private IDIFContext context;

	private final IDataSet<T> dataSet;

	private final List<Sort> defaultSorts = new ArrayList<Sort>();

	private Set<String> editableFields;

	private RESTfulExecutor executor;

	private String[] fields;

	private final List<String> fieldsToExcludeFromExport = new ArrayList<String>();

	private final List<Filter> filters = new ArrayList<Filter>();

	private boolean handleDelete;

	private boolean handleGet;

	private boolean handleInsert;

	private boolean handleUpdate;

	private final List<Object[]> joins = new ArrayList<Object[]>();

	private RESTfullResponse actionResponse;

	private boolean actionResponseSet;

	/** A grid of all the plain attributes of the rows. */
	public JSONResponseDataSetGrid(IDataSet<T> dataSet) {
		this(dataSet, null);
	}

	public JSONResponseDataSetGrid(IDataSet<T> dataSet, String[] fields) {
		this.dataSet = dataSet;
		this.fields = fields;
	}

	public void addCalculatedField(String fieldId, AbstractCalcField calcField) {
		calcFields.put(fieldId, calcField);
	}

	public void addDefaultSort(Sort sort) {
		if (sort != null)
			defaultSorts.add(sort);
	}

	public void addFilter(Filter filter) {
		if (filter != null)
			filters.add(filter);
	}

	/** Joins a relation, given as an entity FK() relation helper (or its dotted path). */
	public void addJoin(Object relation, JoinType type) {
		if (relation != null)
			joins.add(new Object[] {relation, type == null ? JoinType.NORMAL : type});
	}

	public void addJoin(String relationPath, JoinType type) {
		addJoin((Object) relationPath, type);
	}

	/**
	 * The attributes of a REST call's JSON body, keyed by field (dotted paths as sent). The same mutable map is returned on
	 * every call, so changes made by the stage are what the built-in insert/update use.
	 */
	public Map<String, String> getBeanAttributesFromJSONRequestBody(IDIFContext context) {
		remember(context);
		if (bodyAttributes == null)
			bodyAttributes = parseBody(context);
		return bodyAttributes;
	}

	public Map<String, AbstractCalcField> getCalculatedFields() {
		return calcFields;
	}

	public IDataSet<T> getDataSet() {
		return dataSet;
	}

	public String[] getFields() {
		return fields;
	}

	public List<String> getFieldsToExcludeFromExport() {
		return fieldsToExcludeFromExport;
	}

	/** All rows of the grid's current query (its filters and those of the request, sorted, not paged). */
	public JSONRawData getRawData(IDIFContext context) throws Exception {
		remember(context);
		Query<T> query = buildQuery(context, true);
		applySorts(query, context);
		List<T> rows = query.asList();
		return new JSONRawData(rows);
	}

	public RESTfulExecutor getRESTfulExecutor() {
		if (executor == null)
			executor = new RESTfulExecutor();
		return executor;
	}

	/** Sets the answer of the current REST call (the built-in action is then skipped). */
	public void setActionResponse(RESTfullResponse response) {
		this.actionResponse = response;
		this.actionResponseSet = true;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	/** Fields (or calculated fields) left out of exports; an entry may hold several comma-separated ids. */
	public void setFieldsToExcludeFromExport(List<String> fields) {
		fieldsToExcludeFromExport.clear();
		if (fields != null)
			for (String entry : fields)
				for (String field : entry.split(","))
					if (!field.trim().isEmpty())
						fieldsToExcludeFromExport.add(field.trim());
	}

	/**
	 * Enables the built-in REST actions.
	 *
	 * @param get
	 *            answer a GET carrying an "id" with that single record
	 * @param insert
	 *            POST inserts a record built from the body
	 * @param update
	 *            PUT updates the record from the body
	 * @param delete
	 *            DELETE deletes the record
	 * @param editableFields
	 *            the comma-separated fields the built-in insert/update may write (null = all the grid's fields)
	 */
	public void setHandleRESTActions(boolean get, boolean insert, boolean update, boolean delete, String editableFields) {
		this.handleGet = get;
		this.handleInsert = insert;
		this.handleUpdate = update;
		this.handleDelete = delete;
		if (editableFields == null || editableFields.trim().isEmpty()) {
			this.editableFields = null;
		} else {
			this.editableFields = new LinkedHashSet<String>();
			for (String field : editableFields.split(","))
				if (!field.trim().isEmpty())
					this.editableFields.add(field.trim());
		}
	}

	/** CSV text of all rows of the current query (fields and calculated fields minus the export exclusions, no HTML). */
	public String exportCSV(IDIFContext context) throws Exception {
		remember(context);
		Query<T> query = buildQuery(context, true);
		applySorts(query, context);
		List<T> rows = query.asList();
		List<Map<String, Object>> values = buildRows(rows);

		List<String> columns = new ArrayList<String>();
		for (String column : columns(rows))
			if (!fieldsToExcludeFromExport.contains(column) && !columns.contains(column))
				columns.add(column);

		StringBuilder csv = new StringBuilder();
		csv.append(csvLine(new ArrayList<Object>(columns)));
		for (Map<String, Object> row : values) {
			List<Object> line = new ArrayList<Object>();
			for (String column : columns)
				line.add(row.get(column));
			csv.append(csvLine(line));
		}
		return csv.toString();
	}

	public String toJSON(IDIFContext context) {
		remember(context);
		try {
			RESTAction action = restAction(context);
			if (action == RESTAction.POST || action == RESTAction.PUT || action == RESTAction.DELETE)
				return restAnswer(context, action);
			if (action == RESTAction.GET && handleGet && recordId(context) != null && !actionResponseSet) {
				Object record = getRESTfulExecutor().getRecordFromQuery(recordId(context));
				return writeRestResponse(new RESTfullResponse(record != null, record));
			}
			if (actionResponseSet)
				return writeRestResponse(actionResponse);
			return list(context);
		} catch (Exception e) {
			e.printStackTrace();
			return JSONResponseWriter.error(unwrap(e));
		}
	}

	@Override
	public String toString() {
		return "JSONResponseDataSetGrid[" + dataSet + ", fields=" + (fields == null ? "all" : Arrays.asList(fields)) + ", calc="
				+ calcFields.keySet() + ", filters=" + filters + "]";
	}

	// ---------------------------------------------------------------- listing

	private String list(IDIFContext context) throws Exception {
		Query<T> query = buildQuery(context, true);
		long total = query.count();
		applySorts(query, context);

		int[] page = paging(context);
		if (page != null)
			query.filterResults(page[0], page[1]);

		List<T> rows = query.asList();

		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", Boolean.TRUE);
		answer.put("total", total);
		answer.put("result", buildRows(rows));
		return JSONValues.write(answer);
	}

	private Query<T> buildQuery(IDIFContext context, boolean withRequestFilters) {
		Query<T> query = dataSet.query();
		for (Object[] join : joins)
			query.addJoin(join[0], (JoinType) join[1]);
		for (Filter filter : filters)
			query.addFilter(filter);
		if (withRequestFilters && context != null && restAction(context) != RESTAction.POST
				&& restAction(context) != RESTAction.PUT && restAction(context) != RESTAction.DELETE)
			addRequestFilters(query, context);
		return query;
	}

	private void addRequestFilters(Query<T> query, IDIFContext context) {
		Map<String, Object> parameters = context.getRequest().getParameters();
		if (parameters == null)
			return;

		if (fields != null) {
			for (String field : fields) {
				String value = text(parameters.get(field));
				if (isBlank(value) && field.contains("."))
					value = text(parameters.get(field.replace('.', '_')));
				// "-1" is the screens' "all" choice; a field the stage already filters keeps the stage's filter
				if (!isBlank(value) && !"-1".equals(value.trim()) && !filtered(field))
					query.addFilter(new Filter(field, FilterType.EQUALS, value));
			}
		}

		String filterJSON = text(parameters.get("filter"));
		if (!isBlank(filterJSON) && filterJSON.trim().startsWith("[")) {
			JSONArray list = JSONArray.fromObject(filterJSON);
			for (Object item : list) {
				if (!(item instanceof JSONObject))
					continue;
				JSONObject f = (JSONObject) item;
				String property = field(f.optString("property", f.optString("field", null)));
				String value = jsonText(f.opt("value"));
				if (property == null || isBlank(value) || calcFields.containsKey(property))
					continue;
				String operator = f.optString("operator", f.optString("type", "eq")).toLowerCase();
				FilterType type = operator.equals("like") || operator.equals("string") ? FilterType.LIKE
						: operator.equals("in") ? FilterType.IN : FilterType.EQUALS;
				query.addFilter(new Filter(property, type, value));
			}
		}
	}

	private boolean filtered(String field) {
		for (Filter filter : filters)
			if (field.equals(filter.getAttributeName()))
				return true;
		return false;
	}

	private void applySorts(Query<T> query, IDIFContext context) {
		List<Sort> sorts = requestSorts(context);
		if (sorts.isEmpty())
			sorts = defaultSorts;

		Set<String> used = new LinkedHashSet<String>();
		for (Sort sort : sorts) {
			if (sort.getAttributeName() != null && used.add(sort.getAttributeName()))
				query.sortBy(sort.getAttributeName(), sort.getMode());
		}

		// a stable order for paging
		String idProperty = entityClass() == null ? null : idProperty(entityClass());
		if (idProperty != null && !used.contains(idProperty))
			query.sortBy(idProperty, SortMode.ASCENDING);
	}

	private List<Sort> requestSorts(IDIFContext context) {
		List<Sort> sorts = new ArrayList<Sort>();
		if (context == null || context.getRequest() == null)
			return sorts;

		String sort = text(context.getRequest().getParameter("sort"));
		if (isBlank(sort))
			return sorts;

		if (sort.trim().startsWith("[")) {
			for (Object item : JSONArray.fromObject(sort)) {
				if (item instanceof JSONObject) {
					JSONObject s = (JSONObject) item;
					addSort(sorts, s.optString("property", s.optString("field", null)), s.optString("direction", "ASC"));
				}
			}
		} else {
			addSort(sorts, sort.trim(), text(context.getRequest().getParameter("dir")));
		}
		return sorts;
	}

	private void addSort(List<Sort> sorts, String property, String direction) {
		if (isBlank(property))
			return;
		SortMode mode = direction != null && direction.trim().toUpperCase().startsWith("DESC") ? SortMode.DESCENDING
				: SortMode.ASCENDING;

		AbstractCalcField calc = calcFields.get(property);
		if (calc != null) {
			if (calc.getOrderByField() != null)
				sorts.add(new Sort(mode, calc.getOrderByField()));
			return;
		}
		String path = field(property);
		if (path != null)
			sorts.add(new Sort(mode, path));
	}

	/** The grid field a request names (dots or underscores); null when it is not one (any path when the grid has all fields). */
	private String field(String name) {
		if (name == null)
			return null;
		if (fields == null)
			return name.matches("[A-Za-z_][A-Za-z0-9_.]*") ? name : null;
		for (String field : fields) {
			if (field.equals(name) || field.replace('.', '_').equals(name))
				return field;
		}
		for (String field : fields) {
			if (field.equalsIgnoreCase(name) || field.replace('.', '_').equalsIgnoreCase(name))
				return field;
		}
		return null;
	}

	private int[] paging(IDIFContext context) {
		if (context == null || context.getRequest() == null)
			return null;
		Integer limit = integer(context.getRequest().getParameter("limit"));
		if (limit == null || limit <= 0)
			return null;
		Integer start = integer(context.getRequest().getParameter("start"));
		if (start == null) {
			Integer page = integer(context.getRequest().getParameter("page"));
			start = page == null || page < 1 ? 0 : (page - 1) * limit;
		}
		return new int[] {Math.max(0, start), limit};
	}

	// ---------------------------------------------------------------- rows

	/** The JSON rows (fields then calculated fields) of these records; calculated fields prepare the whole list first. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private List<Map<String, Object>> buildRows(List<?> rows) throws Exception {
		IdentityHashMap<AbstractCalcField, Boolean> prepared = new IdentityHashMap<AbstractCalcField, Boolean>();
		for (AbstractCalcField calc : calcFields.values()) {
			if (prepared.put(calc, Boolean.TRUE) == null)
				calc.prepareData((List) rows);
		}

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Object row : rows) {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			if (fields == null) {
				for (Map.Entry<String, Object> e : plainAttributes(row).entrySet())
					values.put(e.getKey(), cell(e.getValue()));
			} else {
				for (String field : fields)
					values.put(field, cell(BeanValues.get(row, field)));
			}
			for (Map.Entry<String, AbstractCalcField> calc : calcFields.entrySet())
				values.put(calc.getKey(), calc.getValue().getValue(row, calc.getKey()));
			result.add(values);
		}
		return result;
	}

	private List<String> columns(List<?> rows) {
		List<String> columns = new ArrayList<String>();
		if (fields != null)
			columns.addAll(Arrays.asList(fields));
		else if (!rows.isEmpty())
			columns.addAll(plainAttributes(rows.get(0)).keySet());
		columns.addAll(calcFields.keySet());
		return columns;
	}

	private static Object cell(Object value) {
		if (value == null)
			return null;
		if (value instanceof Number || value instanceof Boolean || value instanceof String)
			return value;
		return BeanValues.asString(value);
	}

	private static Map<String, Object> plainAttributes(Object row) {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		if (row instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet())
				attributes.put(String.valueOf(e.getKey()), e.getValue());
		} else if (BeanValues.isEntity(row)) {
			for (String name : BeanValues.simpleProperties(row))
				attributes.put(name, BeanValues.get(row, name));
		} else {
			try {
				Object names = row.getClass().getMethod("getAttributeNames").invoke(row);
				for (Object name : (Iterable<?>) names)
					attributes.put(String.valueOf(name), BeanValues.get(row, String.valueOf(name)));
			} catch (Exception e) {
				for (String name : BeanValues.simpleProperties(row))
					attributes.put(name, BeanValues.get(row, name));
			}
		}
		return attributes;
	}

	// ---------------------------------------------------------------- REST

	private String restAnswer(IDIFContext context, RESTAction action) throws Exception {
		RESTfullResponse response;

		if (actionResponseSet) {
			response = actionResponse;
			if (response == null)
				response = new RESTfullResponse("No action was performed.", Boolean.FALSE, null);
		} else if (action == RESTAction.POST && handleInsert) {
			response = getRESTfulExecutor().insert(getBeanAttributesFromJSONRequestBody(context));
		} else if (action == RESTAction.PUT && handleUpdate) {
			response = getRESTfulExecutor().update(recordId(context), getBeanAttributesFromJSONRequestBody(context));
		} else if (action == RESTAction.DELETE && handleDelete) {
			response = getRESTfulExecutor().delete(recordId(context));
		} else {
			// the stage did the action itself
			response = new RESTfullResponse(Boolean.TRUE, null);
		}
		return writeRestResponse(response);
	}

	private String writeRestResponse(RESTfullResponse response) throws Exception {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (response == null) {
			answer.put("success", Boolean.TRUE);
			answer.put("total", 0);
			answer.put("result", new ArrayList<Object>());
			return JSONValues.write(answer);
		}

		Object data = response.getData();
		answer.put("success", response.getSuccess() == null ? Boolean.FALSE : response.getSuccess());
		answer.put("message", response.getMessage());

		if (data == null) {
			answer.put("total", 0);
			answer.put("result", new ArrayList<Object>());
		} else if (isRecord(data)) {
			answer.put("total", 1);
			answer.put("result", buildRows(java.util.Collections.singletonList(data)));
		} else if (data instanceof Collection && allRecords((Collection<?>) data)) {
			answer.put("total", ((Collection<?>) data).size());
			answer.put("result", buildRows(new ArrayList<Object>((Collection<?>) data)));
		} else {
			answer.put("total", 0);
			answer.put("result", data);
		}
		return JSONValues.write(answer);
	}

	private boolean allRecords(Collection<?> data) {
		for (Object o : data)
			if (!isRecord(o))
				return false;
		return true;
	}

	private boolean isRecord(Object data) {
		Class<?> entityClass = entityClass();
		if (entityClass != null)
			return entityClass.isInstance(data);
		return data instanceof IBeanAttributes || BeanValues.isEntity(data);
	}

	/** The id of the record of the current REST call: request parameter "id", else the body's "id" (or id property). */
	private String recordId(IDIFContext context) {
		if (context != null && context.getRequest() != null) {
			String id = text(context.getRequest().getParameter("id"));
			if (!isBlank(id))
				return id;
			if (restAction(context) != null && restAction(context) != RESTAction.GET) {
				Map<String, String> body = getBeanAttributesFromJSONRequestBody(context);
				String idProperty = entityClass() == null ? "id" : idProperty(entityClass());
				String bodyId = body.get(idProperty == null ? "id" : idProperty);
				if (isBlank(bodyId))
					bodyId = body.get("id");
				return isBlank(bodyId) ? null : bodyId;
			}
		}
		return null;
	}

	private Map<String, String> parseBody(IDIFContext context) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		if (context == null || context.getRequest() == null)
			return attributes;

		String body = text(context.getRequest().getParameter(BODY_PARAMETER));
		if (!isBlank(body) && body.trim().startsWith("{")) {
			JSONObject json = JSONObject.fromObject(body.trim());
			// {"data": {...}} / {"records": [{...}]} envelopes
			for (String envelope : new String[] {"data", "records", "result", "rows"}) {
				if (json.size() == 1 && json.has(envelope)) {
					Object inner = json.get(envelope);
					if (inner instanceof JSONArray && ((JSONArray) inner).size() == 1)
						inner = ((JSONArray) inner).get(0);
					if (inner instanceof JSONObject)
						json = (JSONObject) inner;
				}
			}
			for (Object key : json.keySet())
				attributes.put(String.valueOf(key), jsonText(json.get(key)));
		} else if (!isBlank(body) && body.trim().startsWith("[")) {
			JSONArray array = JSONArray.fromObject(body.trim());
			if (array.size() > 0 && array.get(0) instanceof JSONObject) {
				JSONObject json = (JSONObject) array.get(0);
				for (Object key : json.keySet())
					attributes.put(String.valueOf(key), jsonText(json.get(key)));
			}
		} else if (!isBlank(body) && body.contains("=")) {
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					attributes.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		} else {
			// no body: the request parameters (FK paths may come with underscores)
			Map<String, Object> parameters = context.getRequest().getParameters();
			if (parameters != null) {
				for (Map.Entry<String, Object> e : parameters.entrySet()) {
					if (e.getKey().startsWith("_"))
						continue;
					String key = e.getKey();
					String field = field(key);
					attributes.put(field != null ? field : key, text(e.getValue()));
				}
			}
		}
		return attributes;
	}

	// ---------------------------------------------------------------- helpers

	private Class<?> entityClass() {
		return entityClassOf(dataSet);
	}

	static Class<?> entityClassOf(Object dataSet) {
		if (dataSet == null)
			return null;
		for (String name : new String[] {"getEntityClass", "getBeanClass", "getDataClass"}) {
			try {
				Object c = dataSet.getClass().getMethod(name).invoke(dataSet);
				if (c instanceof Class)
					return (Class<?>) c;
			} catch (NoSuchMethodException e) {
				// next name
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	static String idProperty(Class<?> entityClass) {
		return EntityAttributes.idProperty(entityClass);
	}

	private void remember(IDIFContext context) {
		if (context != null)
			this.context = context;
	}

	private static RESTAction restAction(IDIFContext context) {
		return context == null || context.getRequest() == null ? null : context.getRequest().getRestAction();
	}

	private static Throwable unwrap(Throwable e) {
		Throwable t = e;
		while ((t instanceof java.lang.reflect.InvocationTargetException || t instanceof RuntimeException && t.getMessage() == null)
				&& t.getCause() != null)
			t = t.getCause();
		return t;
	}

	static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String text(Object value) {
		if (value == null)
			return null;
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			return values.length == 0 ? null : values[0];
		}
		if (value instanceof List) {
			List<?> values = (List<?>) value;
			return values.isEmpty() ? null : text(values.get(0));
		}
		return value.toString();
	}

	/** The String form of a parsed JSON value (whole numbers without ".0"; null for JSON null). */
	static String jsonText(Object value) {
		if (value == null || value instanceof net.sf.json.JSONNull)
			return null;
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
			return value.toString();
		}
		String text = value.toString();
		if (value instanceof String && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
			text = text.substring(1, text.length() - 1);
		return text;
	}

	private static Integer integer(Object value) {
		String text = text(value);
		if (isBlank(text))
			return null;
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String decode(String s) {
		try {
			return java.net.URLDecoder.decode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String csvLine(List<Object> values) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0)
				line.append(';');
			Object value = values.get(i);
			String text = value == null ? "" : value.toString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			if (text.contains(";") || text.contains("\"") || text.contains("\n"))
				text = "\"" + text.replace("\"", "\"\"") + "\"";
			line.append(text);
		}
		return line.append("\r\n").toString();
	}

	/**
	 * The REST side of the grid: the grid's query, single records and the built-in insert/update/delete on the dataset.
	 */
	public class RESTfulExecutor {

		/** A user-readable text of the exception (the most specific database message). */
		public String getErrorMessage(Exception e, String language) {
			return EntityAttributes.errorMessage(e, language);
		}

		/**
		 * The grid's query (joins and filters); during a REST call on an entity grid it is also restricted to the record of
		 * the call.
		 */
		public Query<T> getQuery() {
			Query<T> query = buildQuery(context, false);
			Class<?> entityClass = entityClass();
			String id = recordId(context);
			String idProperty = entityClass == null ? null : idProperty(entityClass);
			if (id != null && idProperty != null && !EntityAttributes.hasEmbeddedId(entityClass))
				query.addFilter(new Filter(idProperty, FilterType.EQUALS, id));
			applySorts(query, null);
			return query;
		}

		/** The record of that id, read through the grid's query (so with its joins); null when it is not in the grid. */
		public Object getRecordFromQuery(String id) throws DataSetException {
			if (id == null)
				return null;
			Class<?> entityClass = entityClass();
			String idProperty = entityClass == null ? "id" : idProperty(entityClass);
			if (entityClass != null && (idProperty == null || EntityAttributes.hasEmbeddedId(entityClass)))
				return dataSet.get(id);

			Query<T> query = buildQuery(context, false);
			query.addFilter(new Filter(idProperty, FilterType.EQUALS, id));
			return query.singleValue();
		}

		/** Inserts a new record built from the attributes; the answer's data is the inserted entity. */
		public RESTfullResponse insert(Map<String, String> attributes) {
			try {
				Class<?> entityClass = entityClass();
				if (entityClass == null) {
					// e.g. an in-memory dataset: the class of its records
					Object sample = dataSet.query().singleValue();
					if (sample != null && !(sample instanceof Map))
						entityClass = org.hibernate.Hibernate.getClass(sample);
				}
				if (entityClass == null)
					throw new UnsupportedOperationException("This grid's dataset cannot insert records");

				@SuppressWarnings("unchecked")
				T bean = (T) entityClass.getDeclaredConstructor().newInstance();
				EntityAttributes.apply(bean, attributes, allowedFields(), true, dataSet.getSession());
				T inserted = dataSet.insert(bean);
				return new RESTfullResponse(Boolean.TRUE, inserted != null ? inserted : bean);
			} catch (Exception e) {
				e.printStackTrace();
				return new RESTfullResponse(getErrorMessage(e, language()), Boolean.FALSE, null);
			}
		}

		/** Updates the record of that id from the attributes; the answer's data is the record as the grid shows it. */
		public RESTfullResponse update(String id, Map<String, String> attributes) {
			try {
				if (id == null)
					throw new IllegalArgumentException("The record to update has no id");
				T bean = dataSet.get(id);
				if (bean == null)
					throw new IllegalArgumentException("Record " + id + " does not exist");

				EntityAttributes.apply(bean, attributes, allowedFields(), false, dataSet.getSession());
				T updated = dataSet.update(bean);
				Object row = getRecordFromQuery(id);
				return new RESTfullResponse(Boolean.TRUE, row != null ? row : updated != null ? updated : bean);
			} catch (Exception e) {
				e.printStackTrace();
				return new RESTfullResponse(getErrorMessage(e, language()), Boolean.FALSE, null);
			}
		}

		/** Deletes the record of that id. */
		public RESTfullResponse delete(String id) {
			try {
				if (id == null)
					throw new IllegalArgumentException("The record to delete has no id");
				dataSet.delete(id);
				return new RESTfullResponse(Boolean.TRUE, null);
			} catch (Exception e) {
				e.printStackTrace();
				return new RESTfullResponse(getErrorMessage(e, language()), Boolean.FALSE, null);
			}
		}

		/** The fields the built-in insert/update may write (editable fields, else the grid's fields; null = any). */
		private Set<String> allowedFields() {
			Set<String> allowed = null;
			if (fields != null)
				allowed = new LinkedHashSet<String>(Arrays.asList(fields));
			if (editableFields != null) {
				if (allowed == null)
					allowed = new LinkedHashSet<String>(editableFields);
				else
					allowed.retainAll(editableFields);
			}
			if (allowed != null)
				allowed.removeAll(calcFields.keySet());
			return allowed;
		}

		private String language() {
			return context == null ? null : context.getLanguage();
		}
	}
}
