// Stand-in for the DIF report engine: templates, areas and instances in the DIF tables, FreeMarker areas, PDF output with iText.
package pt.bratevex.dif.reporting.engine;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceDocument;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateAreaSql;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business.IBusinessDigitalSignature;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.reporting.engine.types.ReportOutputFormat;
import pt.bratevex.dif.reporting.engine.types.ReportTemplateContextID;
import pt.bratevex.dif.utils.extensions.cms.exception.ContentManagerException;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * The report engine. A template (of a context, see {@link #addBind}) holds areas; an instance copies them for one
 * business object and {@link #generate} renders it to PDF. Every call joins the thread's DIF transaction
 * ({@link DIFRepositoryFactory}) or runs in one of its own.
 */
public class ReportTemplateManager {

	/** Key, in the map given to {@link IReportTemplateContext#translateFinalResults}, of the rendered areas (List&lt;ReportAreaResult&gt;). */
	public static final String PUBLISHED_REPORT_AREAS_ID = "publishedReportAreas";

	private static final ReportTemplateManager INSTANCE = new ReportTemplateManager();

	/** Context id -> context class, filled by {@link #addBind}. */
	private static final Map<String, Class<? extends IReportTemplateContext>> CONTEXT_CLASSES = new ConcurrentHashMap<String, Class<? extends IReportTemplateContext>>();

	/** The report instances each session may preview. */
	private final Map<IDIFSession, Set<Long>> previewAuthorizations = Collections.synchronizedMap(new WeakHashMap<IDIFSession, Set<Long>>());

	private final Configuration freeMarker;

	protected ReportTemplateManager()
	{
		freeMarker = new Configuration(Configuration.VERSION_2_3_32);
		freeMarker.setDefaultEncoding("UTF-8");
		freeMarker.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		freeMarker.setLogTemplateExceptions(false);
		// Database columns are often null: render them as empty text, as report templates expect
		freeMarker.setClassicCompatible(true);
		// Codes and years (NUMBER columns) are written as they are, without grouping
		freeMarker.setNumberFormat("computer");
	}

	public static ReportTemplateManager getInstance()
	{
		return INSTANCE;
	}

	// ------------------------------------------------------------------------------------------------ contexts

	/** @return the {@link ReportTemplateContextID} of a context class (or of its nearest annotated superclass), or its name */
	static String getContextID(Class<?> ctxClass)
	{
		for (Class<?> c = ctxClass; c != null; c = c.getSuperclass()) {
			ReportTemplateContextID id = c.getAnnotation(ReportTemplateContextID.class);

			if (id != null)
				return id.value();
		}

		return ctxClass.getName();
	}

	/**
	 * Registers a report template context under its {@link ReportTemplateContextID} (and binds it in IoC with that id).
	 */
	public static void addBind(Class<? extends IReportTemplateContext> ctxClass, IoCBinder binder)
	{
		String id = getContextID(ctxClass);
		CONTEXT_CLASSES.put(id, ctxClass);

		if (binder != null)
			binder.bind(IReportTemplateContext.class, ctxClass).withId(id);
	}

	/**
	 * @return the context registered under that id, or null when none is
	 */
	public static IReportTemplateContext getReportTemplateContext(String contextId)
	{
		if (contextId == null)
			return null;

		IReportTemplateContext ctx = null;

		if (CONTEXT_CLASSES.containsKey(contextId)) {
			try {
				ctx = DIFIoCRegistry.getRegistry().getImplementation(IReportTemplateContext.class, contextId);
			} catch (RuntimeException e) {
				ctx = null;
			}

			if (ctx == null) {
				try {
					ctx = CONTEXT_CLASSES.get(contextId).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					DIFLogger.getLogger().error("Cannot create report context " + contextId, e);
				}
			}
		}

		return ctx;
	}

	// ------------------------------------------------------------------------------------------------ transactions

	private interface Work<T> {
		T run(Session session) throws Exception;
	}

	/** Runs the work in the thread's DIF transaction (begun and committed here when none is active). */
	private <T> T inTransaction(String what, Work<T> work) throws DataSetException
	{
		boolean wasActive = DIFRepositoryFactory.openTransaction();
		Session session = DIFRepositoryFactory.getSession();

		try {
			T result = work.run(session);
			session.flush();

			if (!wasActive)
				session.getTransaction().commit();

			return result;
		} catch (Exception e) {
			if (!wasActive && session.getTransaction().isActive())
				session.getTransaction().rollback();

			if (e instanceof DataSetException)
				throw (DataSetException) e;

			throw new DataSetException(what + ": " + e.getMessage(), e);
		}
	}

	private static <T> T load(Session session, Class<T> entityClass, Long id) throws DataSetException
	{
		if (id == null)
			throw new DataSetException("No " + entityClass.getSimpleName() + " id given");

		@SuppressWarnings("unchecked")
		T entity = (T) session.get(entityClass, id);

		if (entity == null)
			throw new DataSetException(entityClass.getSimpleName() + " " + id + " does not exist");

		return entity;
	}

	/**
	 * Re-reads entities the thread's session may have cached in an earlier transaction (another thread may have changed
	 * them since). Pending changes of this session were flushed by the query that found them.
	 */
	private static <T> List<T> fresh(Session session, List<T> entities)
	{
		for (T entity: entities)
			session.refresh(entity);

		return entities;
	}

	@SuppressWarnings("unchecked")
	private static List<ReportTemplateArea> getTemplateAreas(Session session, Long templateId)
	{
		return fresh(session, session.createCriteria(ReportTemplateArea.class).add(Restrictions.eq("reportTemplate.id", templateId))
				.addOrder(Order.asc("position")).addOrder(Order.asc("id")).list());
	}

	@SuppressWarnings("unchecked")
	private static List<ReportTemplateAreaSql> getAreaSqls(Session session, Long templateAreaId)
	{
		return fresh(session, session.createCriteria(ReportTemplateAreaSql.class).add(Restrictions.eq("reportTemplateArea.id", templateAreaId))
				.addOrder(Order.asc("id")).list());
	}

	@SuppressWarnings("unchecked")
	private static List<ReportInstanceArea> getInstanceAreas(Session session, Long instanceId)
	{
		return fresh(session, session.createCriteria(ReportInstanceArea.class).add(Restrictions.eq("reportInstance.id", instanceId))
				.addOrder(Order.asc("position")).addOrder(Order.asc("id")).list());
	}

	// ------------------------------------------------------------------------------------------------ templates

	private static ReportTemplate createTemplate(Session session, IReportTemplateContext ctx, String name)
	{
		ReportTemplate template = new ReportTemplate();
		template.setName(name);
		template.setDescription(name);
		template.setContextClassId(ctx == null ? null : getContextID(ctx.getClass()));
		template.setCreationDate(new Date());

		if (ctx != null) {
			try {
				template.setTemplateUrl(ctx.getTemplateURL());
			} catch (Exception e) {
				DIFLogger.getLogger().warn("No template URL for report context " + template.getContextClassId() + ": " + e.getMessage());
			}
		}
		session.save(template);
		session.flush();

		return template;
	}

	/**
	 * Creates a template of the context with the context's default areas.
	 */
	public ReportTemplate newReportTemplate(final IReportTemplateContext ctx, final String name) throws DataSetException
	{
		if (ctx == null)
			throw new DataSetException("No report template context given for template \"" + name + "\"");

		return inTransaction("Cannot create report template \"" + name + "\"", session -> {
			ReportTemplate template = createTemplate(session, ctx, name);
			ctx.addDefaultAreasToTemplate(template);
			session.flush();
			session.refresh(template);

			return template;
		});
	}

	/**
	 * Creates a template of the context with a copy of the areas (and their SQL) of another template.
	 */
	public ReportTemplate copyReportTemplate(final IReportTemplateContext ctx, final String name, final Long sourceTemplateId)
			throws DataSetException
	{
		return inTransaction("Cannot copy report template " + sourceTemplateId, session -> {
			load(session, ReportTemplate.class, sourceTemplateId);
			ReportTemplate template = createTemplate(session, ctx, name);

			for (ReportTemplateArea sourceArea: getTemplateAreas(session, sourceTemplateId)) {
				ReportTemplateArea area = copyArea(sourceArea, template);
				session.save(area);

				for (ReportTemplateAreaSql sourceSql: getAreaSqls(session, sourceArea.getId())) {
					ReportTemplateAreaSql sql = new ReportTemplateAreaSql();
					sql.setName(sourceSql.getName());
					sql.setSql(sourceSql.getSql());
					sql.setSqlDataSource(sourceSql.getSqlDataSource());
					sql.setReportTemplateArea(area);
					session.save(sql);
				}
			}
			session.flush();
			session.refresh(template);

			return template;
		});
	}

	private static ReportTemplateArea copyArea(ReportTemplateArea source, ReportTemplate template)
	{
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(template);
		area.setTitle(source.getTitle());
		area.setShowTitle(source.isShowTitle());
		area.setType(source.getType());
		area.setContent(source.getContent());
		area.setCustomizable(source.isCustomizable());
		area.setMandatory(source.isMandatory());
		area.setPosition(source.getPosition());
		area.setPrivate_(source.isPrivate_());
		area.setMaxSize(source.getMaxSize());

		return area;
	}

	/**
	 * @return the template as JSON: name, contextClassId, templateUrl and "areas" (each with its "sqls"), which
	 *         {@link #importReportTemplate} reads back
	 */
	public JSONObject exportReportTemplate(final Long templateId) throws DataSetException
	{
		return inTransaction("Cannot export report template " + templateId, session -> {
			ReportTemplate template = load(session, ReportTemplate.class, templateId);
			JSONObject json = new JSONObject();
			json.put("name", nvl(template.getName()));
			json.put("contextClassId", nvl(template.getContextClassId()));
			json.put("templateUrl", nvl(template.getTemplateUrl()));

			JSONArray areas = new JSONArray();
			for (ReportTemplateArea area: getTemplateAreas(session, templateId)) {
				JSONObject jsonArea = new JSONObject();
				jsonArea.put("title", nvl(area.getTitle()));
				jsonArea.put("showTitle", area.isShowTitle());
				jsonArea.put("type", nvl(area.getType()));
				jsonArea.put("content", nvl(area.getContent()));
				jsonArea.put("customizable", area.isCustomizable());
				jsonArea.put("mandatory", area.isMandatory());
				jsonArea.put("position", area.getPosition() == null ? "" : area.getPosition().toString());
				jsonArea.put("private", area.isPrivate_());
				jsonArea.put("maxSize", area.getMaxSize() == null ? "" : area.getMaxSize().toString());

				JSONArray sqls = new JSONArray();
				for (ReportTemplateAreaSql sql: getAreaSqls(session, area.getId())) {
					JSONObject jsonSql = new JSONObject();
					jsonSql.put("name", nvl(sql.getName()));
					jsonSql.put("sql", nvl(sql.getSql()));
					jsonSql.put("sqlDataSource", nvl(sql.getSqlDataSource()));
					sqls.add(jsonSql);
				}
				jsonArea.put("sqls", sqls);
				areas.add(jsonArea);
			}
			json.put("areas", areas);

			return json;
		});
	}

	/**
	 * Creates a template of the context from the JSON of {@link #exportReportTemplate}.
	 */
	public ReportTemplate importReportTemplate(final IReportTemplateContext ctx, final String name, final JSONObject json)
			throws DataSetException
	{
		if (json == null || json.isNullObject())
			throw new DataSetException("No report template to import");

		return inTransaction("Cannot import report template \"" + name + "\"", session -> {
			ReportTemplate template = createTemplate(session, ctx, name);
			JSONArray areas = json.optJSONArray("areas");

			if (areas != null) {
				for (int i = 0; i < areas.size(); i++) {
					JSONObject jsonArea = areas.getJSONObject(i);
					ReportTemplateArea area = new ReportTemplateArea();
					area.setReportTemplate(template);
					area.setTitle(emptyToNull(jsonArea.optString("title", null)));
					area.setShowTitle(jsonArea.optBoolean("showTitle", true));
					area.setType(emptyToNull(jsonArea.optString("type", AreaType.HTML.getDBRepresentation())));
					area.setContent(emptyToNull(jsonArea.optString("content", null)));
					area.setCustomizable(jsonArea.optBoolean("customizable", true));
					area.setMandatory(jsonArea.optBoolean("mandatory", false));
					area.setPosition(toLong(jsonArea.optString("position", null), (long) (i + 1)));
					area.setPrivate_(jsonArea.optBoolean("private", false));
					area.setMaxSize(toLong(jsonArea.optString("maxSize", null), null));
					session.save(area);

					JSONArray sqls = jsonArea.optJSONArray("sqls");
					if (sqls != null) {
						for (int j = 0; j < sqls.size(); j++) {
							JSONObject jsonSql = sqls.getJSONObject(j);
							ReportTemplateAreaSql sql = new ReportTemplateAreaSql();
							sql.setName(emptyToNull(jsonSql.optString("name", null)));
							sql.setSql(emptyToNull(jsonSql.optString("sql", null)));
							sql.setSqlDataSource(emptyToNull(jsonSql.optString("sqlDataSource", null)));
							sql.setReportTemplateArea(area);
							session.save(sql);
						}
					}
				}
			}
			session.flush();
			session.refresh(template);

			return template;
		});
	}

	/**
	 * Deletes a template, its areas and their SQL. A template that still has report instances is not deleted.
	 */
	public void deleteReportTemplate(final Long templateId) throws DataSetException
	{
		inTransaction("Cannot delete report template " + templateId, session -> {
			ReportTemplate template = load(session, ReportTemplate.class, templateId);
			Number instances = (Number) session.createCriteria(ReportInstance.class).add(Restrictions.eq("reportTemplate.id", templateId))
					.setProjection(org.hibernate.criterion.Projections.rowCount()).uniqueResult();

			if (instances != null && instances.longValue() > 0)
				throw new DataSetException("Report template " + templateId + " has " + instances + " report instance(s)");

			for (ReportTemplateArea area: getTemplateAreas(session, templateId)) {
				for (ReportTemplateAreaSql sql: getAreaSqls(session, area.getId()))
					session.delete(sql);
				session.delete(area);
			}
			session.flush();
			session.delete(template);

			return null;
		});
	}

	/**
	 * @param useCache ignored (always read from the database)
	 * @return the template of that id, or null
	 */
	public ReportTemplate getReportTemplate(final Long templateId, boolean useCache) throws DataSetException
	{
		if (templateId == null)
			return null;

		return inTransaction("Cannot read report template " + templateId,
				session -> (ReportTemplate) session.get(ReportTemplate.class, templateId));
	}

	// ------------------------------------------------------------------------------------------------ instances

	/**
	 * Creates a report instance of the template for the business object of that key, with a copy of the template's areas.
	 */
	public ReportInstance newReportInstance(final Long templateId, final String businessKey, final String title) throws DataSetException
	{
		return inTransaction("Cannot create a report instance of template " + templateId, session -> {
			ReportTemplate template = load(session, ReportTemplate.class, templateId);
			ReportInstance instance = new ReportInstance();
			instance.setReportTemplate(template);
			instance.setBusinessKey(businessKey);
			instance.setTitle(title);
			instance.setReadonly(false);
			instance.setCreationDate(new Date());
			session.save(instance);

			for (ReportTemplateArea templateArea: getTemplateAreas(session, templateId)) {
				ReportInstanceArea area = new ReportInstanceArea();
				area.setReportInstance(instance);
				area.setReportTemplateArea(templateArea);
				area.setTitle(templateArea.getTitle());
				area.setShowTitle(templateArea.isShowTitle());
				area.setType(templateArea.getType());
				area.setContent(templateArea.getContent());
				area.setCustomizable(templateArea.isCustomizable());
				area.setMandatory(templateArea.isMandatory());
				area.setPosition(templateArea.getPosition());
				area.setPrivate_(templateArea.isPrivate_());
				area.setMaxSize(templateArea.getMaxSize());
				session.save(area);
			}
			session.flush();
			session.refresh(instance);

			return instance;
		});
	}

	/**
	 * Deletes a report instance with its areas and attached-document rows.
	 */
	public void deleteReportInstance(final Long reportInstanceId) throws DataSetException
	{
		inTransaction("Cannot delete report instance " + reportInstanceId, session -> {
			ReportInstance instance = (ReportInstance) session.get(ReportInstance.class, reportInstanceId);

			if (instance != null) {
				for (Object document: session.createCriteria(ReportInstanceDocument.class)
						.add(Restrictions.eq("reportInstance.id", reportInstanceId)).list())
					session.delete(document);
				for (ReportInstanceArea area: getInstanceAreas(session, reportInstanceId))
					session.delete(area);
				session.flush();
				session.delete(instance);
			}

			return null;
		});
	}

	/**
	 * @return the position after the last area of the instance (1 when it has none)
	 */
	public Long getReportInstanceNextPosition(final Long reportInstanceId) throws DataSetException
	{
		return inTransaction("Cannot read the areas of report instance " + reportInstanceId, session -> {
			long max = 0;

			for (ReportInstanceArea area: getInstanceAreas(session, reportInstanceId))
				if (area.getPosition() != null && area.getPosition() > max)
					max = area.getPosition();

			return max + 1;
		});
	}

	/**
	 * @return the mandatory areas of the instance that are still empty (an empty list when all are filled)
	 */
	public List<ReportInstanceArea> isMandatoryAreasFilled(final Long reportInstanceId) throws DataSetException, ContentManagerException
	{
		return inTransaction("Cannot read the areas of report instance " + reportInstanceId, session -> {
			List<ReportInstanceArea> empty = new ArrayList<ReportInstanceArea>();

			for (ReportInstanceArea area: getInstanceAreas(session, reportInstanceId))
				if (area.isMandatory() && toPlainText(area.getContent()).trim().isEmpty())
					empty.add(area);

			return empty;
		});
	}

	/**
	 * Lets this session open the preview of the report instance.
	 */
	public void authorizePreviewOfReportInstance(IDIFSession session, Long reportInstanceId)
	{
		if (session == null || reportInstanceId == null)
			return;

		synchronized (previewAuthorizations) {
			Set<Long> ids = previewAuthorizations.get(session);

			if (ids == null) {
				ids = new HashSet<Long>();
				previewAuthorizations.put(session, ids);
			}
			ids.add(reportInstanceId);
		}
	}

	/** @return true when {@link #authorizePreviewOfReportInstance} was called for this session and instance */
	public boolean isPreviewOfReportInstanceAuthorized(IDIFSession session, Long reportInstanceId)
	{
		synchronized (previewAuthorizations) {
			Set<Long> ids = session == null ? null : previewAuthorizations.get(session);

			return ids != null && ids.contains(reportInstanceId);
		}
	}

	// ------------------------------------------------------------------------------------------------ generation

	/**
	 * Renders a report instance to PDF.
	 * <ul>
	 * <li>The instance's areas are taken by position. Private areas are left out unless the config includes private
	 * content; then, with a size limit, each private area's text is cut to that many characters.</li>
	 * <li>HTML (and chart) areas are written as they are. FREE_MARKER areas are FreeMarker templates processed with the
	 * context's {@link IReportTemplateContext#getContextVarsForBusinessObject} (the business object of the instance's
	 * business key) plus, for each SQL of the area's template area, the rows of that SQL (":businessKey" replaced by the
	 * business key) as a list of case-insensitive maps under the SQL's name; also "reportInstance", "businessObject" and
	 * "language".</li>
	 * <li>The rendered areas go to {@link IReportTemplateContext#translateFinalResults} under
	 * {@link #PUBLISHED_REPORT_AREAS_ID}; the PDF (iText) holds the instance title, then each area's title (when shown)
	 * and content (simple HTML), with the watermark text across each page.</li>
	 * <li>PDF_SIGNED hands the PDF to the {@link IBusinessDigitalSignature} bound with the config's signature id.</li>
	 * </ul>
	 *
	 * @param stage the calling stage (not used)
	 */
	public ByteArrayOutputStream generate(final Long reportInstanceId, final ReportGenerationConfig config, IStageInstance stage)
			throws Exception
	{
		final ReportGenerationConfig cfg = config == null ? new ReportGenerationConfig(ReportOutputFormat.PDF, "PT") : config;

		final Object[] rendered = inTransaction("Cannot render report instance " + reportInstanceId, session -> {
			ReportInstance instance = load(session, ReportInstance.class, reportInstanceId);
			session.refresh(instance);
			String contextId = instance.getReportTemplate() == null ? null : instance.getReportTemplate().getContextClassId();
			IReportTemplateContext ctx = getReportTemplateContext(contextId);
			List<ReportAreaResult> results = renderAreas(session, instance, ctx, cfg);

			Map<String, Object> finalResults = new HashMap<String, Object>();
			finalResults.put(PUBLISHED_REPORT_AREAS_ID, results);
			finalResults.put("reportInstance", instance);
			if (ctx != null)
				finalResults = ctx.translateFinalResults(finalResults);

			return new Object[] { instance.getTitle(), results };
		});

		@SuppressWarnings("unchecked")
		List<ReportAreaResult> results = (List<ReportAreaResult>) rendered[1];
		byte[] pdf = writePDF((String) rendered[0], results, cfg);

		if (cfg.getOutputFormat() == ReportOutputFormat.PDF_SIGNED) {
			String signatureId = cfg.getBusinessDigitalSignatureId();
			IBusinessDigitalSignature signature = null;

			if (signatureId != null) {
				try {
					signature = DIFIoCRegistry.getRegistry().getImplementation(IBusinessDigitalSignature.class, signatureId);
				} catch (RuntimeException e) {
					signature = null;
				}
			}
			if (signature == null)
				throw new DataSetException("No business digital signature bound with id \"" + signatureId + "\" to sign report instance "
						+ reportInstanceId);
			if (!signature.getReadyToUse())
				throw new DataSetException("The business digital signature \"" + signatureId + "\" is not ready to use");

			pdf = signature.sign(pdf);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(pdf);

		return out;
	}

	private List<ReportAreaResult> renderAreas(Session session, ReportInstance instance, IReportTemplateContext ctx,
			ReportGenerationConfig cfg) throws Exception
	{
		List<ReportAreaResult> results = new ArrayList<ReportAreaResult>();
		Map<String, Object> contextVars = null;
		IBeanAttributes businessObject = null;

		for (ReportInstanceArea area: getInstanceAreas(session, instance.getId())) {
			if (area.isPrivate_() && !cfg.isIncludePrivateContent())
				continue;

			String content = area.getContent();

			if (AreaType.isFreeMarker(area.getType())) {
				if (contextVars == null) {
					contextVars = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

					if (ctx != null && instance.getBusinessKey() != null) {
						businessObject = ctx.getReportInstanceAssociatedBusinessObjectByID(instance.getBusinessKey());

						if (businessObject != null) {
							Map<String, Object> vars = ctx.getContextVarsForBusinessObject(businessObject);

							if (vars != null)
								contextVars.putAll(vars);
						}
					}
				}
				Map<String, Object> vars = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
				vars.putAll(contextVars);
				vars.put("reportInstance", instance);
				vars.put("businessObject", businessObject);
				vars.put("language", cfg.getLanguage());

				if (area.getReportTemplateArea() != null)
					for (ReportTemplateAreaSql sql: getAreaSqls(session, area.getReportTemplateArea().getId()))
						if (sql.getName() != null && sql.getSql() != null)
							vars.put(sql.getName(), runSQL(session, sql, instance.getBusinessKey()));

				content = processFreeMarker(area, content, vars, cfg.getLanguage());
			}

			if (area.isPrivate_() && cfg.getSizeLimitForPrivateContent() != null) {
				String text = toPlainText(content);
				long limit = Math.max(0, cfg.getSizeLimitForPrivateContent());

				if (text.length() > limit)
					content = "<p>" + StringEscapeUtils.escapeHtml(text.substring(0, (int) limit)) + "...</p>";
			}

			results.add(new ReportAreaResult(area, content));
		}

		return results;
	}

	/** @return the rows of an area SQL, each a case-insensitive map of column -> value */
	private static List<Map<String, Object>> runSQL(Session session, ReportTemplateAreaSql sql, String businessKey) throws Exception
	{
		String text = sql.getSql().replace(":businessKey", businessKey == null ? "NULL" : businessKey);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		@SuppressWarnings("deprecation")
		Connection connection = session.connection();

		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(text)) {
			ResultSetMetaData meta = resultSet.getMetaData();

			while (resultSet.next()) {
				Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

				for (int column = 1; column <= meta.getColumnCount(); column++) {
					Object value = resultSet.getObject(column);

					if (value instanceof Clob)
						value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());

					row.put(meta.getColumnLabel(column), value);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			throw new DataSetException("The SQL \"" + sql.getName() + "\" of area " + sql.getReportTemplateArea().getTitle() + " failed: "
					+ e.getMessage(), e);
		}

		return rows;
	}

	private String processFreeMarker(ReportInstanceArea area, String content, Map<String, Object> vars, String language)
			throws Exception
	{
		if (content == null || content.isEmpty())
			return content;

		Template template = new Template("area-" + area.getId(), new StringReader(content), freeMarker);
		template.setLocale("EN".equalsIgnoreCase(language) ? Locale.ENGLISH : new Locale("pt", "PT"));
		StringWriter out = new StringWriter();
		template.process(vars, out);

		return out.toString();
	}

	/** @return the text of some HTML (tags removed, entities decoded) */
	static String toPlainText(String html)
	{
		if (html == null)
			return "";

		String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("(?i)<br\\s*/?>", "\n")
				.replaceAll("(?i)</(p|div|li|tr|h[1-6])>", "\n").replaceAll("<[^>]*>", " ");
		text = StringEscapeUtils.unescapeHtml(text).replace('\u00a0', ' ');

		return text.replaceAll("[ \t\\x0B\f\r]+", " ").replaceAll(" *\n[ \n]*", "\n").trim();
	}

	private static byte[] writePDF(String title, List<ReportAreaResult> areas, final ReportGenerationConfig cfg) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4, 50, 50, 50, 50);
		PdfWriter writer = PdfWriter.getInstance(document, out);

		if (cfg.getWatermarkText() != null && !cfg.getWatermarkText().trim().isEmpty()) {
			final BaseFont watermarkFont = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
			writer.setPageEvent(new PdfPageEventHelper() {

				@Override
				public void onEndPage(PdfWriter pdfWriter, Document doc)
				{
					PdfContentByte under = pdfWriter.getDirectContentUnder();
					under.saveState();
					under.setColorFill(new GrayColor(0.85f));
					under.beginText();
					under.setFontAndSize(watermarkFont, 48);
					under.showTextAligned(Element.ALIGN_CENTER, cfg.getWatermarkText(), doc.getPageSize().getWidth() / 2,
							doc.getPageSize().getHeight() / 2, 45);
					under.endText();
					under.restoreState();
				}
			});
		}

		document.addTitle(title == null ? "" : title);
		document.addCreator("DIF report engine stand-in");
		document.open();

		Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16);
		Font areaTitleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12);
		Font textFont = FontFactory.getFont(FontFactory.HELVETICA, 10);

		if (title != null && !title.trim().isEmpty()) {
			Paragraph heading = new Paragraph(toPlainText(title), titleFont);
			heading.setSpacingAfter(12);
			document.add(heading);
		}

		List<ReportAreaResult> ordered = new ArrayList<ReportAreaResult>(areas);
		Collections.sort(ordered, Comparator.comparing((ReportAreaResult r) -> r.getArea().getPosition() == null ? Long.MAX_VALUE
				: r.getArea().getPosition()));

		for (ReportAreaResult result: ordered) {
			ReportInstanceArea area = result.getArea();

			if (area.isShowTitle() && area.getTitle() != null) {
				Paragraph areaTitle = new Paragraph(toPlainText(area.getTitle()), areaTitleFont);
				areaTitle.setSpacingBefore(10);
				areaTitle.setSpacingAfter(4);
				document.add(areaTitle);
			}

			String content = result.getAreaContent();
			if (content == null || content.trim().isEmpty())
				continue;

			List<Element> elements = null;
			try {
				@SuppressWarnings("unchecked")
				List<Element> parsed = HTMLWorker.parseToList(new StringReader(content), new StyleSheet());
				elements = parsed;
			} catch (Exception e) {
				elements = null;
			}
			if (elements != null && !elements.isEmpty())
				for (Element element: elements)
					document.add(element);
			else
				document.add(new Paragraph(toPlainText(content), textFont));
		}

		if (ordered.isEmpty())
			document.add(new Chunk(" "));

		document.close();

		return out.toByteArray();
	}

	// ------------------------------------------------------------------------------------------------ helpers

	private static String nvl(String value)
	{
		return value == null ? "" : value;
	}

	private static String emptyToNull(String value)
	{
		return value == null || value.isEmpty() || "null".equals(value) ? null : value;
	}

	private static Long toLong(String value, Long defaultValue)
	{
		try {
			return value == null || value.trim().isEmpty() ? defaultValue : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
