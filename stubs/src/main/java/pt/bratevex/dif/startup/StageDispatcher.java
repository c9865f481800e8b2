// Stand-in for the DIF web framework: runs one stage request (injection, @Init, one event) and builds its answer.
package pt.bratevex.dif.startup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.impl.DIFContextImpl;
import pt.bratevex.dif.controller.impl.DIFRequestImpl;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.parameter.Rule;
import pt.bratevex.dif.dem.annotations.parameter.Rules;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmitValidationLogic;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.dem.annotations.siges.InjectDocente;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.ErrorView;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.managers.impl.MessageManagerImpl;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.dem.objects.parameters.ParameterScope;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.ajax.JSONResponseWriter;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;

/**
 * One stage request: a new stage object; Guice @Inject fields; @Context, @Parameter (request, then
 * session for scope SESSION, then defaultValue; converted to the field type; "required",
 * "max=", "maxsize=" and @Rule(ruleId="dependent") checked for parameters without linkToForm or
 * linked to the submitted form), @InjectParameterErrors, @InjectMessages, @InjectSIGES,
 * @InjectDocente, @InjectFuncionario, @View/@ErrorView ViewObject fields; @Init methods; then one
 * event (_ajax, _document, _submit or none) and @Execute; after each method the session-scoped @Parameter fields go back
 * to the session. A grid's _ajax call with _export=csv answers the grid's rows as a CSV document.
 */
public class StageDispatcher {

	/** The answer of one request. */
	public static class Answer {

		public int status = 200;

		public String contentType = "application/json; charset=UTF-8";

		public byte[] body;

		public final Map<String, String> headers = new LinkedHashMap<>();

		public static Answer json(int status, String json) {
			Answer a = new Answer();
			a.status = status;
			a.body = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
			return a;
		}
	}

	/** Failure of the framework part (not of the stage's code). */
	public static class DispatchException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		final int status;

		public DispatchException(int status, String message, Throwable cause) {
			super(message, cause);
			this.status = status;
		}
	}

	/** The request parameter that answers a grid's AJAX call as a document: "csv" gives its rows as CSV. */
	public static final String EXPORT_PARAMETER = "_export";

	private static final String[] DATE_PATTERNS = {"dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm", "dd-MM-yyyy", "yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};

	private final Class<?> stageClass;

	private final DIFContextImpl context;

	private final DIFRequestImpl request;

	private final IDIFSession session;

	private final ParameterErrors errors = new ParameterErrors();

	private final String submittedForm;

	private Object stage;

	private Object siges;

	private boolean sigesDone;

	public StageDispatcher(Class<?> stageClass, DIFContextImpl context) {
		this.stageClass = stageClass;
		this.context = context;
		this.request = (DIFRequestImpl) context.getRequest();
		this.session = context.getSession();
		this.submittedForm = text(request.getParameter("_submit"));
	}

	/** Runs the request; exceptions of the stage's code are thrown (unwrapped). */
	public Answer run() throws Throwable {
		stage = newInstance(stageClass);
		DIFIoCRegistry.getRegistry().injectMembers(stage);
		injectFields();
		for (Method m : initMethods(stageClass))
			invoke(m);

		String ajax = text(request.getParameter("_ajax"));
		String document = text(request.getParameter("_document"));
		String view = null;
		String ajaxJSON = null;
		boolean hasAjax = false;
		if (ajax != null) {
			Method m = findEvent(OnAJAX.class, ajax);
			if (m == null)
				throw new DispatchException(404, "Stage " + stageClass.getSimpleName() + " has no @OnAJAX(\"" + ajax + "\") method", null);
			Object result = invoke(m);
			if (result instanceof JSONResponseDataSetGrid && "csv".equalsIgnoreCase(text(request.getParameter(EXPORT_PARAMETER)))) {
				DocumentResponseGenericImpl csv = new DocumentResponseGenericImpl(ajax + ".csv", "text/csv; charset=UTF-8");
				csv.setData(((JSONResponseDataSetGrid<?>) result).exportCSV(context).getBytes(java.nio.charset.StandardCharsets.UTF_8));
				return documentAnswer(csv);
			}
			ajaxJSON = renderAjax(result);
			hasAjax = true;
		}
		else if (document != null) {
			Method m = findEvent(OnDocument.class, document);
			if (m == null)
				throw new DispatchException(404, "Stage " + stageClass.getSimpleName() + " has no @OnDocument(\"" + document + "\") method", null);
			Object result = invoke(m);
			if (result instanceof IDocumentResponse)
				return documentAnswer((IDocumentResponse) result);
		}
		else {
			if (submittedForm != null) {
				Method validation = findEvent(OnSubmitValidationLogic.class, submittedForm);
				if (validation != null)
					invoke(validation);
				if (!errors.hasErrors()) {
					Method submit = findEvent(OnSubmit.class, submittedForm);
					if (submit != null)
						invoke(submit);
				}
			}
			Method execute = findAnnotated(Execute.class);
			if (execute != null) {
				Object result = invoke(execute);
				if (result instanceof ViewObject)
					view = ((ViewObject) result).getTarget();
			}
		}
		if (view == null)
			view = typeView(stageClass);
		return Answer.json(200, pageJSON(view, hasAjax, ajaxJSON));
	}

	/** The page answer (also used for errors of a stage, with the view of a matching @ErrorView). */
	public String pageJSON(String view, boolean hasAjax, String ajaxJSON) {
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"stage\":").append(LenientJSON.quote(stageClass.getSimpleName()));
		sb.append(",\"view\":").append(view == null ? "null" : LenientJSON.quote(view));
		sb.append(",\"results\":").append(LenientJSON.toJSON(context.getStageResults()));
		sb.append(",\"messages\":").append(messagesJSON(context));
		sb.append(",\"errors\":").append(errorsJSON());
		sb.append(",\"redirect\":").append(context.getRedirect() == null ? "null" : LenientJSON.quote(context.getRedirect()));
		if (hasAjax)
			sb.append(",\"ajax\":").append(ajaxJSON == null ? "null" : ajaxJSON);
		return sb.append('}').toString();
	}

	public static String messagesJSON(DIFContextImpl context) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (DIFContextImpl.ResultMessage m : context.getResultMessages()) {
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("type", m.type);
			o.put("title", m.title);
			o.put("message", m.message);
			list.add(o);
		}
		return LenientJSON.toJSON(list);
	}

	private String errorsJSON() {
		Map<String, List<String>> map = new LinkedHashMap<>();
		for (Map.Entry<String, ParameterErrorList> e : errors.getAllParameterErrors().entrySet()) {
			if (e.getValue() == null || e.getValue().getErrorList().isEmpty())
				continue;
			List<String> msgs = new ArrayList<>();
			for (Object pe : e.getValue().getErrorList())
				msgs.add(pe instanceof ParameterError ? ((ParameterError) pe).getMessage() : String.valueOf(pe));
			map.put(e.getKey(), msgs);
		}
		return LenientJSON.toJSON(map);
	}

	/** The target of the @ErrorView field whose exceptions name that exception's class (or a superclass), else null. */
	public String errorView(Throwable t) {
		for (Class<?> c = stageClass; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				ErrorView ev = f.getAnnotation(ErrorView.class);
				if (ev == null)
					continue;
				for (String name : ev.exceptions())
					for (Class<?> tc = t.getClass(); tc != null; tc = tc.getSuperclass())
						if (tc.getName().equals(name.trim()))
							return ev.target();
			}
		ErrorView ev = stageClass.getAnnotation(ErrorView.class);
		return ev == null ? null : ev.target();
	}

	// ------------------------------------------------------------------ events

	private Answer documentAnswer(IDocumentResponse doc) {
		Answer a = new Answer();
		byte[] bytes = doc.getBytes();
		a.body = bytes == null ? new byte[0] : bytes;
		a.contentType = mimeType(doc.getMimeType());
		if (doc.getFileName() != null)
			a.headers.put("Content-Disposition", "attachment; filename=\"" + doc.getFileName().replace("\"", "") + "\"");
		Map<String, String> extra = doc.getHeaders();
		if (extra != null)
			a.headers.putAll(extra);
		return a;
	}

	private static String mimeType(String m) {
		if (m == null || m.isEmpty())
			return "application/octet-stream";
		if (m.contains("/"))
			return m;
		switch (m.toLowerCase()) {
			case "pdf": return "application/pdf";
			case "json": return "application/json; charset=UTF-8";
			case "html": return "text/html; charset=UTF-8";
			case "txt": case "text": return "text/plain; charset=UTF-8";
			case "xml": return "application/xml";
			case "zip": return "application/zip";
			default: return "application/octet-stream";
		}
	}

	/** The @OnAJAX result as JSON, through the presentation's JSONResponseWriter (IJSONResponse, workers, REST answers, other values). */
	private String renderAjax(Object result) {
		if (result == null)
			return null;
		try {
			return JSONResponseWriter.toJSON(result, context);
		}
		catch (RuntimeException e) {
			throw new DispatchException(500, "Rendering the AJAX answer failed: " + rootMessage(e), e);
		}
	}

	static String rootMessage(Throwable t) {
		Throwable r = t;
		while (r.getCause() != null && r.getCause() != r)
			r = r.getCause();
		String m = r.getMessage();
		return r == t ? String.valueOf(m != null ? m : t.toString()) : String.valueOf(t.getMessage() != null ? t.getMessage() : t) + " (" + r + ")";
	}

	private Method findEvent(Class<? extends Annotation> type, String id) {
		Method ignoringCase = null;
		for (Class<?> c = stageClass; c != null && c != Object.class; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods()) {
				Annotation a = m.getAnnotation(type);
				if (a == null)
					continue;
				String value = eventValue(a);
				if (id.equals(value))
					return m;
				if (ignoringCase == null && id.equalsIgnoreCase(value))
					ignoringCase = m;
			}
		return ignoringCase;
	}

	private static String eventValue(Annotation a) {
		if (a instanceof OnAJAX)
			return ((OnAJAX) a).value();
		if (a instanceof OnDocument)
			return ((OnDocument) a).value();
		if (a instanceof OnSubmit)
			return ((OnSubmit) a).value();
		if (a instanceof OnSubmitValidationLogic)
			return ((OnSubmitValidationLogic) a).value();
		return null;
	}

	private Method findAnnotated(Class<? extends Annotation> type) {
		for (Class<?> c = stageClass; c != null && c != Object.class; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.isAnnotationPresent(type) && !m.isBridge())
					return m;
		return null;
	}

	/** @Init methods of the class chain, superclass first, each signature once. */
	public static List<Method> initMethods(Class<?> type) {
		List<Class<?>> chain = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
			chain.add(0, c);
		List<Method> result = new ArrayList<>();
		Set<String> seen = new LinkedHashSet<>();
		for (Class<?> c : chain)
			for (Method m : c.getDeclaredMethods())
				if (m.isAnnotationPresent(Init.class) && !m.isBridge() && !Modifier.isStatic(m.getModifiers())
						&& seen.add(m.getName() + java.util.Arrays.toString(m.getParameterTypes())))
					result.add(m);
		return result;
	}

	private Object invoke(Method m) throws Throwable {
		Class<?>[] types = m.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			if (types[i].isAssignableFrom(DIFContextImpl.class))
				args[i] = context;
		m.setAccessible(true);
		try {
			Object result = m.invoke(stage, args);
			storeSessionParameters();
			return result;
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public static Object newInstance(Class<?> c) throws Exception {
		Constructor<?> ctor = c.getDeclaredConstructor();
		ctor.setAccessible(true);
		try {
			return ctor.newInstance();
		}
		catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private static String typeView(Class<?> type) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			View v = c.getAnnotation(View.class);
			if (v != null)
				return v.target();
		}
		return null;
	}

	// ------------------------------------------------------------------ injection

	private void injectFields() throws Throwable {
		Map<String, String> rawValues = new HashMap<>();
		List<Object[]> toValidate = new ArrayList<>();
		Map<String, String> messages = null;
		for (Class<?> c = stageClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				if (f.isAnnotationPresent(Context.class) && f.getType().isAssignableFrom(DIFContextImpl.class))
					set(f, context);
				else if (f.isAnnotationPresent(InjectParameterErrors.class))
					set(f, errors);
				else if (f.isAnnotationPresent(InjectMessages.class)) {
					if (messages == null)
						messages = MessageManagerImpl.getStageMessages(stageClass);
					set(f, messages);
				}
				else if (f.isAnnotationPresent(InjectSIGES.class))
					set(f, siges());
				else if (f.isAnnotationPresent(InjectDocente.class)) {
					IDIFUser u = session.getUser();
					set(f, u != null && u.isInGroup("docentes") ? newUser("pt.bratevex.siges.users.DocenteUser", u) : null);
				}
				else if (f.isAnnotationPresent(InjectFuncionario.class)) {
					IDIFUser u = session.getUser();
					set(f, u != null && u.getAttribute("codeFuncionario") != null ? newUser("pt.bratevex.siges.users.FuncionarioUser", u) : null);
				}
				else if (f.getType() == ViewObject.class && f.isAnnotationPresent(View.class))
					set(f, new ViewObject(f.getAnnotation(View.class).target()));
				else if (f.getType() == ViewObject.class && f.isAnnotationPresent(ErrorView.class))
					set(f, new ViewObject(f.getAnnotation(ErrorView.class).target()));
				else if (f.isAnnotationPresent(Parameter.class)) {
					Parameter p = f.getAnnotation(Parameter.class);
					String raw = parameterValue(f.getName(), p);
					rawValues.put(f.getName().toLowerCase(), raw);
					Object given = request.getParameter(f.getName());
					if (given != null && !(given instanceof String) && f.getType().isInstance(given))
						set(f, given); // an uploaded file (multipart part)
					else if (raw != null) {
						try {
							Object value = convert(raw, f.getType());
							if (value != null)
								set(f, value);
						}
						catch (RuntimeException e) {
							errors.addParameterError(f.getName(), new ParameterError("Valor inválido: " + raw, ParameterErrorType.CONVERSION));
						}
					}
					if (p.linkToForm().isEmpty() || p.linkToForm().equalsIgnoreCase(submittedForm))
						toValidate.add(new Object[] {f, p, raw});
				}
			}
		}
		for (Object[] v : toValidate)
			validate((Field) v[0], (Parameter) v[1], (String) v[2], rawValues);
	}

	private String parameterValue(String name, Parameter p) {
		String sessionKey = sessionKey(name);
		String raw = null;
		if (request.hasParameter(name)) {
			raw = text(request.getParameter(name));
			if (p.scope() == ParameterScope.SESSION)
				session.addAttribute(sessionKey, raw);
		}
		else if (p.scope() == ParameterScope.SESSION && session.getAttribute(sessionKey) != null)
			raw = (String) session.getAttribute(sessionKey);
		if (raw == null && !p.defaultValue().isEmpty())
			raw = p.defaultValue();
		return raw;
	}

	private String sessionKey(String name) {
		return "DIFParameter:" + stageClass.getSimpleName() + ":" + name.toLowerCase();
	}

	/** The session-scoped @Parameter fields go back to the session, as the next request of the stage reads them. */
	private void storeSessionParameters() throws IllegalAccessException {
		for (Class<?> c = stageClass; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(Parameter.class) && f.getAnnotation(Parameter.class).scope() == ParameterScope.SESSION) {
					f.setAccessible(true);
					Object value = f.get(stage);
					session.addAttribute(sessionKey(f.getName()), value == null ? null : value.toString());
				}
	}

	private void validate(Field f, Parameter p, String raw, Map<String, String> rawValues) {
		String name = f.getName();
		for (String c : p.constraints().split(",")) {
			String constraint = c.trim().toLowerCase();
			if (constraint.equals("required") && raw == null) {
				// a field named by another field's "dependent" rule is required only when that rule applies (checked below)
				if (!dependentOfARule(name))
					errors.addParameterError(name, new ParameterError("Campo obrigatório.", ParameterErrorType.REQUIRED));
			}
			else if (constraint.startsWith("maxsize=") && raw != null && raw.length() > Integer.parseInt(constraint.substring(8).trim()))
				errors.addParameterError(name, new ParameterError("Tamanho máximo: " + constraint.substring(8).trim() + ".", ParameterErrorType.VALIDATOR));
			else if (constraint.startsWith("max=") && raw != null) {
				try {
					if (new BigDecimal(raw.trim()).compareTo(new BigDecimal(constraint.substring(4).trim())) > 0)
						errors.addParameterError(name, new ParameterError("Valor máximo: " + constraint.substring(4).trim() + ".", ParameterErrorType.VALIDATOR));
				}
				catch (NumberFormatException e) {
					// conversion error already reported for numeric fields
				}
			}
		}
		List<Rule> rules = new ArrayList<>();
		if (f.isAnnotationPresent(Rule.class))
			rules.add(f.getAnnotation(Rule.class));
		if (f.isAnnotationPresent(Rules.class))
			rules.addAll(java.util.Arrays.asList(f.getAnnotation(Rules.class).value()));
		for (Rule r : rules) {
			if (!"dependent".equalsIgnoreCase(r.ruleId()))
				continue;
			String expected = r.value();
			int colon = expected.indexOf(':');
			if (colon >= 0)
				expected = expected.substring(0, colon);
			boolean applies = expected.isEmpty() ? raw != null : expected.equals(raw);
			if (!applies)
				continue;
			for (String dep : r.parameters().split(",")) {
				String d = dep.trim();
				if (!d.isEmpty() && rawValues.get(d.toLowerCase()) == null && text(request.getParameter(d)) == null)
					errors.addParameterError(d, new ParameterError("Campo obrigatório.", ParameterErrorType.REQUIRED));
			}
		}
	}

	private boolean dependentOfARule(String name) {
		for (Class<?> c = stageClass; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				List<Rule> rules = new ArrayList<>();
				if (f.isAnnotationPresent(Rule.class))
					rules.add(f.getAnnotation(Rule.class));
				if (f.isAnnotationPresent(Rules.class))
					rules.addAll(java.util.Arrays.asList(f.getAnnotation(Rules.class).value()));
				for (Rule r : rules)
					if ("dependent".equalsIgnoreCase(r.ruleId()))
						for (String dep : r.parameters().split(","))
							if (dep.trim().equalsIgnoreCase(name))
								return true;
			}
		return false;
	}

	private Object siges() throws Exception {
		if (!sigesDone) {
			sigesDone = true;
			ISIGESInstanceInitializer init = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class);
			if (init == null)
				throw new DispatchException(500, "No ISIGESInstanceInitializer is bound (the model module did not load)", null);
			siges = init.getSIGESInstance(null);
		}
		return siges;
	}

	private static Object newUser(String className, IDIFUser user) throws Throwable {
		Class<?> c;
		try {
			c = Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new DispatchException(500, className + " is not in the build", e);
		}
		try {
			return c.getConstructor(IDIFUser.class).newInstance(user);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private void set(Field f, Object value) throws IllegalAccessException {
		f.setAccessible(true);
		f.set(stage, value);
	}

	static String text(Object o) {
		if (o == null)
			return null;
		String s = o.toString();
		return s.trim().isEmpty() ? null : s;
	}

	/** The text as the field type (String, numbers, Boolean, Character, Date, enums); null for types it cannot make. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object convert(String raw, Class<?> type) {
		String t = raw.trim();
		if (type == String.class || type == Object.class)
			return raw;
		if (type == Long.class || type == long.class)
			return Long.valueOf(t);
		if (type == Integer.class || type == int.class)
			return Integer.valueOf(t);
		if (type == Short.class || type == short.class)
			return Short.valueOf(t);
		if (type == Double.class || type == double.class)
			return Double.valueOf(t.replace(',', '.'));
		if (type == Float.class || type == float.class)
			return Float.valueOf(t.replace(',', '.'));
		if (type == BigDecimal.class)
			return new BigDecimal(t.replace(',', '.'));
		if (type == Boolean.class || type == boolean.class)
			return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("on") || t.equals("1");
		if (type == Character.class || type == char.class)
			return t.charAt(0);
		if (Date.class.isAssignableFrom(type)) {
			for (String pattern : DATE_PATTERNS) {
				SimpleDateFormat f = new SimpleDateFormat(pattern);
				f.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date d = f.parse(t, pos);
				if (d != null && pos.getIndex() == t.length())
					return type == java.sql.Date.class ? new java.sql.Date(d.getTime())
						: type == java.sql.Timestamp.class ? new java.sql.Timestamp(d.getTime()) : d;
			}
			throw new IllegalArgumentException("not a date: " + raw);
		}
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>) type, t);
		return null;
	}
}
