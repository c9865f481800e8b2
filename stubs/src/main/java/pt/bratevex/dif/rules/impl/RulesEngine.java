// Stand-in for the DIF rules engine core shared by the rules and flow managers: generated subclasses, context parameters, condition rules.
package pt.bratevex.dif.rules.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.Flow;
import pt.bratevex.dif.rules.annotations.FlowAction;
import pt.bratevex.dif.rules.annotations.RuleEvaluation;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.rules.registration.ClassesRegistry;
import pt.bratevex.dif.rules.registration.IFlowRegistrator;
import pt.bratevex.dif.rules.registration.IRulesRegistrator;

/**
 * One engine per JVM, shared by RulesManagerImpl and FlowManagerImpl.
 * <ul>
 * <li>Instances: a new instance on each call, of a javassist subclass of the abstract group/flow (the class is cached). The
 * {@literal @}ContextParameter fields are set by name (case-insensitive) from a Map or by declaration order from
 * positional values. Values that match no field are ignored; when values are given, the class has context
 * parameters and none of them could be set, MissingContextException is thrown. Without values the fields stay
 * null.</li>
 * <li>Flow actions: before a {@literal @}FlowAction runs (also when called on {@code this} from another action),
 * its conditionRule "&lt;parentGroup&gt;.&lt;name&gt;.&lt;ruleName&gt;" is resolved case-insensitively among the
 * registered rule groups, the rule's {@literal @}Named parameters get the action's {@literal @}Named arguments by
 * name (case-insensitive; missing names are null) and the rule runs on the group instance built with the flow's
 * context parameters. A false / null answer or a RuleResult that is not a success refuses the action:
 * FlowActionResult(FAILED) with FlowException("&lt;conditionRule&gt;: The condition rule was invalid
 * [&lt;detail&gt;]").</li>
 * </ul>
 */
public final class RulesEngine {

	public static final String INVALID_CONDITION = ": The condition rule was invalid [";

	private static final Logger LOG = Logger.getLogger(RulesEngine.class.getName());

	private static final RulesEngine INSTANCE = new RulesEngine();

	private static final Object UNSET = new Object() {

		@Override
		public String toString() {
			return "<unset>";
		}
	};

	public static RulesEngine getInstance() {
		return INSTANCE;
	}

	/** lower-case "parentGroup.name" → rule group class */
	private final Map<String, Class<?>> ruleGroups = new ConcurrentHashMap<String, Class<?>>();

	/** lower-case "parentGroup.name" → flow class (kept apart: flow and group full names collide) */
	private final Map<String, Class<?>> flows = new ConcurrentHashMap<String, Class<?>>();

	private final Map<Class<?>, Class<?>> proxyClasses = new ConcurrentHashMap<Class<?>, Class<?>>();

	private final Map<Class<?>, List<Field>> contextFields = new ConcurrentHashMap<Class<?>, List<Field>>();

	private volatile boolean registratorsLoaded = false;

	private RulesEngine() {}

	// ------------------------------------------------------------------ registration

	public void registerRuleGroups(Collection<Class<?>> classes) {
		if (classes != null)
			for (Class<?> cls : classes)
				registerRuleGroup(cls);
	}

	public void registerFlows(Collection<Class<?>> classes) {
		if (classes != null)
			for (Class<?> cls : classes)
				registerFlow(cls);
	}

	private void registerRuleGroup(Class<?> cls) {
		RuleGroup rg = cls == null ? null : cls.getAnnotation(RuleGroup.class);
		if (rg != null)
			ruleGroups.put(fullName(rg.parentGroup(), rg.name()), cls);
	}

	private void registerFlow(Class<?> cls) {
		Flow f = cls == null ? null : cls.getAnnotation(Flow.class);
		if (f != null)
			flows.put(fullName(f.parentGroup(), f.name()), cls);
	}

	/** The registered rule group whose full name ("parentGroup.name") equals the given one, ignoring case. */
	public Class<?> findRuleGroup(String fullName) {
		String key = fullName.toLowerCase(Locale.ROOT);
		Class<?> cls = ruleGroups.get(key);
		if (cls == null && !registratorsLoaded) {
			loadRegistrators();
			cls = ruleGroups.get(key);
		}
		return cls;
	}

	public Class<?> findFlow(String fullName) {
		return flows.get(fullName.toLowerCase(Locale.ROOT));
	}

	/** Fallback when the host did not register everything: asks the IoC registry for the bound registrators once. */
	private synchronized void loadRegistrators() {
		if (registratorsLoaded)
			return;
		registratorsLoaded = true;
		try {
			ClassesRegistry rules = new ClassesRegistry();
			for (IRulesRegistrator r : DIFIoCRegistry.getRegistry().getImplementations(IRulesRegistrator.class).values())
				r.registerRules(rules);
			registerRuleGroups(rules.getClasses());
			ClassesRegistry flowClasses = new ClassesRegistry();
			for (IFlowRegistrator r : DIFIoCRegistry.getRegistry().getImplementations(IFlowRegistrator.class).values())
				r.registerFlow(flowClasses);
			registerFlows(flowClasses.getClasses());
		} catch (RuntimeException | LinkageError e) {
			LOG.log(Level.WARNING, "Could not read the bound rule/flow registrators", e);
		}
	}

	private static String fullName(String parent, String name) {
		String n = (parent == null || parent.isEmpty()) ? name : parent + "." + name;
		return n.toLowerCase(Locale.ROOT);
	}

	// ------------------------------------------------------------------ instances

	/**
	 * @param byName   context values by field name (case-insensitive), or null
	 * @param byOrder  context values by declaration order, or null
	 */
	public <T> T getInstance(Class<T> cls, Map<String, Object> byName, Object[] byOrder, boolean flow)
			throws MissingContextException, RuleGroupException {
		if (cls == null)
			throw new RuleGroupException("No class given");
		if (flow)
			registerFlow(cls);
		else
			registerRuleGroup(cls);

		List<Field> fields = getContextFields(cls);
		Object[] values = new Object[fields.size()];
		Arrays.fill(values, UNSET);
		boolean given = false;
		int set = 0;

		if (byName != null && !byName.isEmpty()) {
			given = true;
			Map<String, Object> lower = new HashMap<String, Object>();
			for (Map.Entry<String, Object> e : byName.entrySet())
				if (e.getKey() != null)
					lower.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
			for (int i = 0; i < fields.size(); i++) {
				String key = fields.get(i).getName().toLowerCase(Locale.ROOT);
				if (lower.containsKey(key)) {
					values[i] = checkType(fields.get(i), lower.get(key), cls);
					set++;
				}
			}
		} else if (byOrder != null && byOrder.length > 0) {
			given = true;
			for (int i = 0; i < fields.size() && i < byOrder.length; i++) {
				values[i] = checkType(fields.get(i), byOrder[i], cls);
				set++;
			}
		}
		if (given && !fields.isEmpty() && set == 0)
			throw new MissingContextException(cls.getName() + ": none of its context parameters " + fieldNames(fields)
					+ " was given (got " + (byName != null ? byName.keySet() : Arrays.toString(byOrder)) + ")");

		Object instance = newInstance(cls, flow);
		for (int i = 0; i < fields.size(); i++) {
			if (values[i] == UNSET)
				continue;
			try {
				fields.get(i).set(instance, values[i]);
			} catch (IllegalAccessException e) {
				throw new RuleGroupException("Cannot set context parameter " + fields.get(i), e);
			}
		}
		return cls.cast(instance);
	}

	private static Object checkType(Field field, Object value, Class<?> cls) throws RuleGroupException {
		if (value != null && !wrap(field.getType()).isInstance(value))
			throw new RuleGroupException(cls.getName() + ": context parameter " + field.getName() + " is a "
					+ field.getType().getName() + ", got a " + value.getClass().getName());
		return value;
	}

	private static List<String> fieldNames(List<Field> fields) {
		List<String> names = new ArrayList<String>();
		for (Field f : fields)
			names.add(f.getName());
		return names;
	}

	/** The {@literal @}ContextParameter fields, superclass fields first, each in declaration order. */
	public List<Field> getContextFields(Class<?> cls) {
		List<Field> fields = contextFields.get(cls);
		if (fields == null) {
			List<Class<?>> chain = new ArrayList<Class<?>>();
			for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
				chain.add(0, c);
			fields = new ArrayList<Field>();
			for (Class<?> c : chain)
				for (Field f : c.getDeclaredFields())
					if (f.isAnnotationPresent(ContextParameter.class) && !Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						fields.add(f);
					}
			fields = Collections.unmodifiableList(fields);
			contextFields.put(cls, fields);
		}
		return fields;
	}

	private Object newInstance(Class<?> cls, boolean flow) throws RuleGroupException {
		try {
			Object instance;
			if (Modifier.isAbstract(cls.getModifiers()) || flow) {
				Class<?> proxy = proxyClasses.get(cls);
				if (proxy == null) {
					ProxyFactory factory = new ProxyFactory();
					factory.setSuperclass(cls);
					factory.setFilter(m -> flow && m.isAnnotationPresent(FlowAction.class));
					proxy = factory.createClass();
					proxyClasses.put(cls, proxy);
				}
				instance = proxy.getDeclaredConstructor().newInstance();
				((ProxyObject) instance).setHandler(flow ? new FlowActionHandler() : new PlainHandler());
			} else {
				java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
				ctor.setAccessible(true);
				instance = ctor.newInstance();
			}
			return instance;
		} catch (InvocationTargetException e) {
			throw new RuleGroupException("Cannot instantiate " + cls.getName() + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new RuleGroupException("Cannot instantiate " + cls.getName() + ": " + e, e);
		}
	}

	/** The context values of a group or flow instance by field name (what a condition's rule group gets). */
	public Map<String, Object> getContextValues(Object instance) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Field f : getContextFields(userClass(instance.getClass()))) {
			try {
				values.put(f.getName(), f.get(instance));
			} catch (IllegalAccessException e) {
				// fields are made accessible when collected
			}
		}
		return values;
	}

	private static Class<?> userClass(Class<?> cls) {
		return ProxyFactory.isProxyClass(cls) ? cls.getSuperclass() : cls;
	}

	// ------------------------------------------------------------------ conditions

	private static final class PlainHandler implements MethodHandler {

		@Override
		public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
			if (proceed == null)
				throw new AbstractMethodError(thisMethod.toString());
			try {
				return proceed.invoke(self, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	private final class FlowActionHandler implements MethodHandler {

		@Override
		public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
			FlowAction action = thisMethod.getAnnotation(FlowAction.class);
			if (action != null && action.conditionRule() != null && !action.conditionRule().trim().isEmpty()) {
				FlowException refused = checkCondition(self, thisMethod, args, action.conditionRule().trim());
				if (refused != null) {
					if (thisMethod.getReturnType().isAssignableFrom(FlowActionResult.class)) {
						FlowActionResult<Object> result = new FlowActionResult<Object>(FlowActionResults.FAILED);
						result.setException(refused);
						return result;
					}
					throw refused;
				}
			}
			if (proceed == null)
				throw new AbstractMethodError(thisMethod.toString());
			try {
				return proceed.invoke(self, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/**
	 * Evaluates the condition rule of a flow action.
	 *
	 * @return null when the action may run, else the FlowException to report
	 */
	public FlowException checkCondition(Object flow, Method action, Object[] args, String conditionRule) {
		int dot = conditionRule.lastIndexOf('.');
		if (dot <= 0)
			return new FlowException(conditionRule + ": The condition rule could not be resolved [no rule group in the name]");
		String groupName = conditionRule.substring(0, dot);
		String ruleName = conditionRule.substring(dot + 1);

		Class<?> groupClass = findRuleGroup(groupName);
		if (groupClass == null) {
			LOG.warning("Condition rule " + conditionRule + ": no registered rule group " + groupName);
			return new FlowException(conditionRule + ": The condition rule could not be resolved [no rule group " + groupName + "]");
		}

		Map<String, Object> arguments = new HashMap<String, Object>();
		Parameter[] params = action.getParameters();
		for (int i = 0; i < params.length && i < args.length; i++)
			arguments.put(parameterName(params[i]).toLowerCase(Locale.ROOT), args[i]);

		Method rule = findRule(groupClass, ruleName, arguments);
		if (rule == null) {
			LOG.warning("Condition rule " + conditionRule + ": no rule " + ruleName + " in " + groupClass.getName());
			return new FlowException(conditionRule + ": The condition rule could not be resolved [no rule " + ruleName + " in "
					+ groupClass.getName() + "]");
		}

		Object answer;
		try {
			Object group = getInstance(groupClass, getContextValues(flow), null, false);
			answer = rule.invoke(group, bindArguments(rule, arguments));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			return new FlowException(conditionRule + INVALID_CONDITION + cause.getMessage() + "]", cause);
		} catch (Exception e) {
			return new FlowException(conditionRule + INVALID_CONDITION + e.getMessage() + "]", e);
		}

		String detail;
		if (answer instanceof RuleResult) {
			RuleResult<?> result = (RuleResult<?>) answer;
			if (result.isSuccess())
				return null;
			if (result.getException() != null && result.getException().getMessage() != null)
				detail = result.getException().getMessage();
			else
				detail = String.valueOf(result.getResult());
		} else if (answer instanceof Boolean) {
			if ((Boolean) answer)
				return null;
			detail = String.valueOf(answer);
		} else if (answer != null) {
			return null;
		} else {
			detail = "null";
		}
		return new FlowException(conditionRule + INVALID_CONDITION + detail + "]");
	}

	/**
	 * The rule named ruleName (case-insensitive; public or not, declared on the group or a superclass). With
	 * overloads, the one whose {@literal @}Named parameters best match the available arguments: fewest missing
	 * names, then most matched names.
	 */
	public Method findRule(Class<?> groupClass, String ruleName, Map<String, Object> arguments) {
		Method best = null;
		int bestMissing = Integer.MAX_VALUE;
		int bestMatched = -1;
		for (Class<?> c = groupClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isBridge() || m.isSynthetic())
					continue;
				String name = ruleName(m);
				if (name == null || !name.equalsIgnoreCase(ruleName))
					continue;
				int missing = 0;
				int matched = 0;
				for (Parameter p : m.getParameters()) {
					String key = parameterName(p).toLowerCase(Locale.ROOT);
					Object v = arguments.get(key);
					if (arguments.containsKey(key) && (v == null || wrap(p.getType()).isInstance(v)))
						matched++;
					else
						missing++;
				}
				if (missing < bestMissing || (missing == bestMissing && matched > bestMatched)) {
					best = m;
					bestMissing = missing;
					bestMatched = matched;
				}
			}
		}
		if (best != null)
			best.setAccessible(true);
		return best;
	}

	private static String ruleName(Method m) {
		RuleEvaluation evaluation = m.getAnnotation(RuleEvaluation.class);
		if (evaluation != null)
			return evaluation.name().isEmpty() ? m.getName() : evaluation.name();
		RuleExecution execution = m.getAnnotation(RuleExecution.class);
		if (execution != null)
			return execution.name().isEmpty() ? m.getName() : execution.name();
		return null;
	}

	/** The rule's arguments by {@literal @}Named name (case-insensitive); missing or ill-typed ones are null (or 0/false). */
	public static Object[] bindArguments(Method rule, Map<String, Object> arguments) {
		Parameter[] params = rule.getParameters();
		Object[] values = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			Object v = arguments.get(parameterName(params[i]).toLowerCase(Locale.ROOT));
			Class<?> type = params[i].getType();
			if (v != null && !wrap(type).isInstance(v))
				v = null;
			if (v == null && type.isPrimitive())
				v = defaultValue(type);
			values[i] = v;
		}
		return values;
	}

	/** The value of the parameter's {@literal @}Named annotation (any annotation called Named), else its Java name. */
	public static String parameterName(Parameter p) {
		for (Annotation a : p.getAnnotations()) {
			if ("Named".equals(a.annotationType().getSimpleName())) {
				try {
					Object v = a.annotationType().getMethod("value").invoke(a);
					if (v instanceof String && !((String) v).isEmpty())
						return (String) v;
				} catch (ReflectiveOperationException e) {
					// fall back to the Java name
				}
			}
		}
		return p.getName();
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive())
			return type;
		if (type == boolean.class)
			return Boolean.class;
		if (type == int.class)
			return Integer.class;
		if (type == long.class)
			return Long.class;
		if (type == double.class)
			return Double.class;
		if (type == float.class)
			return Float.class;
		if (type == short.class)
			return Short.class;
		if (type == byte.class)
			return Byte.class;
		if (type == char.class)
			return Character.class;
		return Void.class;
	}

	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == char.class)
			return Character.valueOf('\0');
		if (type == long.class)
			return 0L;
		if (type == double.class)
			return 0d;
		if (type == float.class)
			return 0f;
		if (type == short.class)
			return (short) 0;
		if (type == byte.class)
			return (byte) 0;
		return 0;
	}
}
