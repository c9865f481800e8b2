// Stand-in for the DIF web framework: the start class and HTTP host (sign-in, stages, alerts) on com.sun.net.httpserver.
package pt.bratevex.dif.startup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import pt.bratevex.dif.alerts.AlertsScheduler;
import pt.bratevex.dif.controller.impl.DIFContextImpl;
import pt.bratevex.dif.controller.impl.DIFRequestImpl;
import pt.bratevex.dif.controller.impl.DIFSessionImpl;
import pt.bratevex.dif.controller.interceptors.IDIFInterceptorAuthentication;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.controller.security.impl.DIFUserImpl;
import pt.bratevex.dif.controller.security.impl.IdentityManagerImpl;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.database.DatabaseInitializer;
import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.security.AccessControl;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;
import pt.bratevex.utils.ioc.modules.IIoCModule;

/**
 * Starts the program: settings, database, IoC registry, rule and flow classes, the applications,
 * services and stages under pt.bratevex.siges, each application's @Init; then serves HTTP on
 * dif.http.host:dif.http.port. Routes: /login?user=&amp;password=, /logout, /_alerts, / (index) and
 * /&lt;StageSimpleName&gt;?params (with _ajax, _document or _submit). Every answer but a document is JSON.
 */
public class DIFStandInHost {

	public static final String SESSION_COOKIE = "DIFSESSIONID";

	private static final String SIGES_PACKAGE = "pt.bratevex.siges";

	private final Map<String, DIFSessionImpl> sessions = new ConcurrentHashMap<>();

	private final List<String> problems = new ArrayList<>();

	private HttpServer server;

	private ExecutorService executor;

	public static void main(String[] args) throws Exception {
		DIFStandInHost host = start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		log("listening on http://" + DIFSettings.get("dif.http.host", "127.0.0.1") + ":" + host.getPort() + "/");
	}

	/** Starts a host with the current settings (System properties win over dif.properties). */
	public static DIFStandInHost start() throws Exception {
		DIFStandInHost host = new DIFStandInHost();
		host.boot();
		return host;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		if (executor != null) {
			executor.shutdownNow();
			try {
				executor.awaitTermination(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** What went wrong at start (modules, classes, application inits), one line each. */
	public List<String> getProblems() {
		return problems;
	}

	static void log(String message) {
		System.out.println("[DIF host] " + message);
	}

	private void problem(String message) {
		problems.add(message);
		System.err.println("[DIF host] " + message);
	}

	// ------------------------------------------------------------------ start

	private void boot() throws Exception {
		String host = DIFSettings.get("dif.http.host", "127.0.0.1");
		int port = DIFSettings.getInt("dif.http.port", 8080);
		log("settings: http " + host + ":" + port + ", database " + DIFSettings.get("siges.jdbc.url") + ", config "
				+ DIFSettings.get("dif.config.dir", "data/config") + ", outbox " + DIFSettings.get("dif.outbox.dir", "data/outbox"));

		initializeDatabase();

		List<String> moduleProblems = new ArrayList<>();
		List<IIoCModule> modules = DIFIoCRegistry.loadDefaultModules(moduleProblems);
		for (String p : moduleProblems)
			problem(p);
		DIFIoCRegistry.initialize(modules);
		List<String> names = new ArrayList<>();
		for (IIoCModule m : modules)
			names.add(m.getClass().getSimpleName());
		log("IoC modules: " + names);

		registerRulesAndFlows();
		scan();
		initApplications();
		closeThreadSessions();
		report();

		executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "dif-http");
			t.setDaemon(false);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
		log("HTTP on " + host + ":" + getPort());
	}

	private void initializeDatabase() {
		try {
			DatabaseInitializer.initialize();
			log("database ready");
		}
		catch (Throwable e) {
			problem("database: initialisation failed: " + StageDispatcher.rootMessage(e));
		}
	}

	private void registerRulesAndFlows() {
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		IRulesManager rulesManager = registry.getImplementation(IRulesManager.class);
		IFlowManager flowManager = registry.getImplementation(IFlowManager.class);
		int rules = 0;
		int flows = 0;
		for (String id : registry.getBindingIds(IRulesRegistrator.class)) {
			try {
				ClassesRegistry classes = new ClassesRegistry();
				registry.getImplementation(IRulesRegistrator.class, id).registerRules(classes);
				if (rulesManager != null)
					rulesManager.registerClasses(classes.getClasses());
				rules += classes.getClasses().size();
			}
			catch (Throwable e) {
				problem("rules registrator " + id + " failed: " + StageDispatcher.rootMessage(e));
			}
		}
		for (String id : registry.getBindingIds(IFlowRegistrator.class)) {
			try {
				ClassesRegistry classes = new ClassesRegistry();
				registry.getImplementation(IFlowRegistrator.class, id).registerFlow(classes);
				if (flowManager != null)
					flowManager.registerClasses(classes.getClasses());
				flows += classes.getClasses().size();
			}
			catch (Throwable e) {
				problem("flow registrator " + id + " failed: " + StageDispatcher.rootMessage(e));
			}
		}
		if (rulesManager == null || flowManager == null)
			problem("rules: no IRulesManager/IFlowManager bound");
		log(rules + " rule group classes, " + flows + " flow classes registered");
	}

	private void scan() throws Exception {
		DEMRegistryImpl dem = DEMRegistryImpl.getRegistry();
		dem.clear();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = DIFStandInHost.class.getClassLoader();
		for (String name : ClasspathScanner.findClassNames(SIGES_PACKAGE, cl)) {
			Class<?> c;
			try {
				c = Class.forName(name, false, cl);
				if (c.isAnnotationPresent(ApplicationDefinition.class))
					dem.registerApplication(c);
				else if (c.isAnnotationPresent(ServiceDefinition.class))
					dem.registerService(c);
				else if (c.isAnnotationPresent(StageDefinition.class)) {
					if (java.lang.reflect.Modifier.isAbstract(c.getModifiers()))
						problem("stage " + name + " is abstract and is skipped");
					else
						dem.registerStage(c);
				}
			}
			catch (Throwable e) {
				problem("class " + name + " not loaded: " + e);
			}
		}
		for (Class<?> stage : dem.getStages())
			if (dem.getServiceOfStage(stage) == null)
				problem("stage " + stage.getSimpleName() + " names the unknown service " + stage.getAnnotation(StageDefinition.class).service());
		for (Class<?> service : dem.getServices()) {
			String app = service.getAnnotation(ServiceDefinition.class).application();
			if (!dem.getApplication(app).isRegistered())
				problem("service " + service.getSimpleName() + " names the unknown application " + app);
		}
	}

	private void initApplications() {
		for (DEMRegistryImpl.Application app : DEMRegistryImpl.getRegistry().getApplications()) {
			try {
				Object instance = StageDispatcher.newInstance(app.getApplicationClass());
				DIFIoCRegistry.getRegistry().injectMembers(instance);
				for (Method m : StageDispatcher.initMethods(app.getApplicationClass())) {
					m.setAccessible(true);
					m.invoke(instance);
				}
			}
			catch (Throwable e) {
				Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
				problem("application " + app.getID() + " (" + app.getApplicationClass().getSimpleName() + ") @Init failed: "
						+ StageDispatcher.rootMessage(t));
			}
		}
	}

	private void report() {
		DEMRegistryImpl dem = DEMRegistryImpl.getRegistry();
		log(dem.getApplications().size() + " applications, " + dem.getServices().size() + " services, " + dem.getStages().size() + " stages");
		for (DEMRegistryImpl.Application app : dem.getApplications())
			log("  application " + app.getID() + ": " + app.getName() + " (" + app.getApplicationClass().getName() + ")");
		for (Class<?> s : dem.getServices())
			log("  service " + s.getSimpleName() + " -> " + s.getAnnotation(ServiceDefinition.class).application());
		for (Class<?> s : dem.getStages())
			log("  stage " + s.getSimpleName() + " -> " + s.getAnnotation(StageDefinition.class).service());
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) {
		StageDispatcher.Answer answer;
		DIFSessionImpl session = null;
		boolean newSession = false;
		try {
			String cookieSession = sessionIdFromCookies(ex.getRequestHeaders().get("Cookie"));
			session = cookieSession == null ? null : sessions.get(cookieSession);
			if (session == null) {
				session = new DIFSessionImpl();
				sessions.put(session.getSessionID(), session);
				newSession = true;
			}
			answer = route(ex, session);
		}
		catch (Throwable e) {
			e.printStackTrace();
			answer = error(500, "Internal error of the host: " + StageDispatcher.rootMessage(e), null);
		}
		try {
			if (newSession && sessions.containsKey(session.getSessionID()))
				ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.getSessionID() + "; Path=/; HttpOnly");
			ex.getResponseHeaders().set("Content-Type", answer.contentType);
			for (Map.Entry<String, String> h : answer.headers.entrySet())
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			byte[] body = answer.body == null ? new byte[0] : answer.body;
			ex.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
			if (body.length > 0)
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
		}
		catch (Throwable e) {
			System.err.println("[DIF host] cannot write the answer: " + e);
		}
		finally {
			ex.close();
			closeThreadSessions();
		}
	}

	/** Closes this thread's Hibernate sessions (DIF repository and SIGES model), rolling back what was left open. */
	public static void closeThreadSessions() {
		try {
			DIFRepositoryFactory.closeSession();
		}
		catch (Throwable e) {
			System.err.println("[DIF host] closing the DIF repository session failed: " + e);
		}
		try {
			Class.forName("pt.bratevex.siges.model.SIGESFactory").getMethod("closeSession").invoke(null);
		}
		catch (ClassNotFoundException e) {
			// model not in the build
		}
		catch (Throwable e) {
			System.err.println("[DIF host] closing the SIGES session failed: " + e);
		}
	}

	private StageDispatcher.Answer route(HttpExchange ex, DIFSessionImpl session) throws Exception {
		String method = ex.getRequestMethod().toUpperCase();
		Map<String, String> params = new LinkedHashMap<>();
		Map<String, Object> files = new LinkedHashMap<>();
		parseQuery(ex.getRequestURI().getRawQuery(), params);
		byte[] bodyBytes = readAll(ex.getRequestBody());
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		boolean form = contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded");
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			form = true;
			parseMultipart(bodyBytes, contentType, params, files);
		}
		else if (bodyBytes.length > 0) {
			String body = new String(bodyBytes, StandardCharsets.UTF_8);
			if (form)
				parseQuery(body, params);
			params.put("_body", body);
		}
		RESTAction rest = null;
		if (method.equals("PUT"))
			rest = RESTAction.PUT;
		else if (method.equals("DELETE"))
			rest = RESTAction.DELETE;
		else if (method.equals("POST") && !form && !params.containsKey("_submit"))
			rest = RESTAction.POST;
		Map<String, Object> all = new LinkedHashMap<>(params);
		all.putAll(files);
		DIFContextImpl context = new DIFContextImpl(new DIFRequestImpl(all, rest), session);

		String path = ex.getRequestURI().getPath();
		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		switch (path.toLowerCase()) {
			case "":
				return index();
			case "login":
				return login(context, session, params.get("user"), params.get("password"));
			case "logout":
				return logout(context, session);
			case "_alerts":
				return alerts();
			default:
				return stage(path, context, session);
		}
	}

	// ------------------------------------------------------------------ routes

	private StageDispatcher.Answer index() {
		DEMRegistryImpl dem = DEMRegistryImpl.getRegistry();
		Map<String, Object> o = new LinkedHashMap<>();
		Map<String, String> apps = new LinkedHashMap<>();
		for (DEMRegistryImpl.Application a : dem.getApplications())
			apps.put(a.getID(), a.getName());
		Map<String, String> services = new LinkedHashMap<>();
		for (Class<?> s : dem.getServices())
			services.put(s.getSimpleName(), s.getAnnotation(ServiceDefinition.class).application());
		Map<String, String> stages = new LinkedHashMap<>();
		for (Class<?> s : dem.getStages())
			stages.put(s.getSimpleName(), s.getAnnotation(StageDefinition.class).service());
		o.put("applications", apps);
		o.put("services", services);
		o.put("stages", stages);
		o.put("problems", problems);
		return StageDispatcher.Answer.json(200, LenientJSON.toJSON(o));
	}

	private Collection<IDIFInterceptorAuthentication> interceptors() {
		List<IDIFInterceptorAuthentication> list = new ArrayList<>();
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		for (String id : registry.getBindingIds(IDIFInterceptorAuthentication.class)) {
			try {
				list.add(registry.getImplementation(IDIFInterceptorAuthentication.class, id));
			}
			catch (Throwable e) {
				System.err.println("[DIF host] authentication interceptor " + id + " unavailable: " + StageDispatcher.rootMessage(e));
			}
		}
		return list;
	}

	private StageDispatcher.Answer login(DIFContextImpl context, DIFSessionImpl session, String user, String password) {
		IIdentityManager idm = DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
		if (!(idm instanceof IdentityManagerImpl))
			return error(500, "No identity manager is bound", null);
		IDIFUser u = ((IdentityManagerImpl) idm).authenticate(user, password);
		if (u == null)
			return error(401, "Wrong user or password" + (user == null ? " (give ?user=...&password=...)" : " for user '" + user + "'"), null);
		Collection<IDIFInterceptorAuthentication> interceptors = interceptors();
		for (IDIFInterceptorAuthentication i : interceptors)
			runQuietly(() -> i.doBeforeLogin(context), i, "doBeforeLogin");
		for (IDIFInterceptorAuthentication i : interceptors) {
			try {
				if (!i.validateUser(context, user, password))
					return error(401, "Sign-in refused by " + i.getClass().getSimpleName(), null);
			}
			catch (Throwable e) {
				return error(401, "Sign-in refused by " + i.getClass().getSimpleName() + ": " + StageDispatcher.rootMessage(e), null);
			}
		}
		session.setUser(u);
		for (IDIFInterceptorAuthentication i : interceptors)
			runQuietly(() -> i.doAfterLogin(context), i, "doAfterLogin");
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("login", true);
		o.put("user", u.getID());
		o.put("name", u.getName());
		if (u instanceof DIFUserImpl) {
			o.put("groups", ((DIFUserImpl) u).getGroups());
			o.put("attributes", ((DIFUserImpl) u).getAttributes());
		}
		o.put("session", session.getSessionID());
		return StageDispatcher.Answer.json(200, LenientJSON.toJSON(o));
	}

	private StageDispatcher.Answer logout(DIFContextImpl context, DIFSessionImpl session) {
		Collection<IDIFInterceptorAuthentication> interceptors = interceptors();
		String user = session.getUser() == null ? null : session.getUser().getID();
		for (IDIFInterceptorAuthentication i : interceptors)
			runQuietly(() -> i.doBeforeLogout(context), i, "doBeforeLogout");
		session.setUser(null);
		session.getAttributes().clear();
		sessions.remove(session.getSessionID());
		for (IDIFInterceptorAuthentication i : interceptors)
			runQuietly(() -> i.doAfterLogout(context), i, "doAfterLogout");
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("logout", true);
		o.put("user", user);
		StageDispatcher.Answer a = StageDispatcher.Answer.json(200, LenientJSON.toJSON(o));
		a.headers.put("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
		return a;
	}

	private static void runQuietly(Runnable r, Object interceptor, String what) {
		try {
			r.run();
		}
		catch (Throwable e) {
			System.err.println("[DIF host] " + interceptor.getClass().getSimpleName() + "." + what + " failed: " + StageDispatcher.rootMessage(e));
		}
	}

	private StageDispatcher.Answer alerts() {
		try {
			return StageDispatcher.Answer.json(200, "{\"processed\":" + AlertsScheduler.runPending() + "}");
		}
		catch (Throwable e) {
			e.printStackTrace();
			return error(500, "Alerts failed: " + StageDispatcher.rootMessage(e), null);
		}
	}

	private StageDispatcher.Answer stage(String name, DIFContextImpl context, DIFSessionImpl session) {
		DEMRegistryImpl dem = DEMRegistryImpl.getRegistry();
		Class<?> stageClass = dem.getStage(name);
		if (stageClass == null)
			return error(404, "Unknown stage '" + name + "': no @StageDefinition class of that name is in the build", name);
		Class<?> service = dem.getServiceOfStage(stageClass);
		Set<String> groups = new LinkedHashSet<>();
		for (Class<?> c : new Class<?>[] {service, stageClass}) {
			AccessControl ac = c == null ? null : c.getAnnotation(AccessControl.class);
			if (ac != null)
				for (String g : ac.groups())
					for (String part : g.split(","))
						if (!part.trim().isEmpty())
							groups.add(part.trim());
		}
		if (!groups.isEmpty()) {
			String serviceName = service == null ? stageClass.getSimpleName() : service.getSimpleName();
			IDIFUser user = session.getUser();
			if (user == null)
				return error(403, "Stage " + stageClass.getSimpleName() + " (service " + serviceName + ") needs a signed-in user of one of the groups " + groups, stageClass.getSimpleName());
			boolean allowed = false;
			for (String g : groups)
				allowed |= user.isInGroup(g);
			if (!allowed)
				return error(403, "User '" + user.getID() + "' is in none of the groups " + groups + " that service " + serviceName + " requires", stageClass.getSimpleName());
		}
		StageDispatcher dispatcher = new StageDispatcher(stageClass, context);
		try {
			return dispatcher.run();
		}
		catch (StageDispatcher.DispatchException e) {
			return error(e.status, e.getMessage(), stageClass.getSimpleName());
		}
		catch (Throwable e) {
			System.err.println("[DIF host] stage " + stageClass.getSimpleName() + " failed:");
			e.printStackTrace();
			String page = dispatcher.pageJSON(dispatcher.errorView(e), false, null);
			String json = "{\"error\":" + LenientJSON.quote(StageDispatcher.rootMessage(e)) + ",\"exception\":" + LenientJSON.quote(e.getClass().getName())
					+ "," + page.substring(1);
			return StageDispatcher.Answer.json(500, json);
		}
	}

	private static StageDispatcher.Answer error(int status, String message, String stage) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("error", message);
		o.put("status", status);
		if (stage != null)
			o.put("stage", stage);
		return StageDispatcher.Answer.json(status, LenientJSON.toJSON(o));
	}

	// ------------------------------------------------------------------ helpers

	private static String sessionIdFromCookies(List<String> headers) {
		if (headers == null)
			return null;
		for (String header : headers)
			for (String part : header.split(";")) {
				String p = part.trim();
				if (p.startsWith(SESSION_COOKIE + "="))
					return p.substring(SESSION_COOKIE.length() + 1);
			}
		return null;
	}

	private static void parseQuery(String query, Map<String, String> into) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.put(k, v);
		}
	}

	/**
	 * A multipart form: text parts become parameters; a file part becomes a DocumentRepositoryEntry (bytes, file name,
	 * mime type = the file's extension, e.g. "pdf").
	 */
	private static void parseMultipart(byte[] body, String contentType, Map<String, String> into, Map<String, Object> files) {
		int b = contentType.toLowerCase().indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0)
				continue;
			String headers = part.substring(0, end);
			String content = part.substring(end + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
			if (!name.find())
				continue;
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (file.find()) {
				if (bytes.length == 0)
					continue;
				String fileName = file.group(1);
				pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry entry = new pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry();
				entry.setFileName(fileName);
				entry.setName(fileName);
				entry.setMimeType(fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "");
				entry.setBytes(bytes);
				files.put(name.group(1), entry);
			}
			else
				into.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
