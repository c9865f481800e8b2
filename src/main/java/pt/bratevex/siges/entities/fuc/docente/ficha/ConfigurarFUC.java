/*
 * Lets a teacher shape the list of areas of a FUC for one school year, discipline and institution,
 * then create or save that FUC. execute runs first: it loads the areas into a session dataset,
 * maps them to last year's content and takes the edit lock. The AJAX handlers then read and edit
 * that same session state. createFUC and saveFUC write the session dataset to storage. Every
 * session key joins year, discipline and institution, so each combination keeps its own areas,
 * copy choices and last-year list.
 */
package pt.bratevex.siges.entities.fuc.docente.ficha;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.Init;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.Checked;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.Decode;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.siges.entities.fuc.DescAreasSys;
import pt.bratevex.siges.entities.fuc.docente.ficha.calcfields.AreaFucCopiarCalcField;
import pt.bratevex.siges.model.IFUCService;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.AreasFuc;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.rules.CSERules;
import pt.bratevex.siges.model.rules.SIGESRules;
import pt.bratevex.siges.model.rules.fuc.CategoriaArea;
import pt.bratevex.siges.model.rules.fuc.ConfiguracaoRules;
import pt.bratevex.siges.model.rules.fuc.FUCFlow;
import pt.bratevex.siges.model.rules.fuc.FichaRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerData;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerPool;
import pt.bratevex.siges.model.rules.fuc.util.FUCResultadoCopia;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.util.AbstractManutencaoUC;

@StageDefinition(name = "Gestão de FUCs", service = "ManutencaoFUCsService")
@View(target = "")
public class ConfigurarFUC extends AbstractManutencaoUC {

	/**
	 * Bean properties sent to the grid for each area row, in this order.
	 */
	private static String[] GRID_FIELDS = { 
		"id",
		"nomeArea",
		"gerador",
		"obrigatorio",
		"costumizavel",
		"tituloVisivel",
		"ordem",
		"categoria",
		"contentId"
	};
	
	/**
	 * Prefix of the key for last year's areas, which is keyed like the other session ids.
	 */
	private final static String LAST_YEAR_FUC_AREAS_SESSION_ID = "lastYEarFUCAreasSessionID";
	/**
	 * Filled from the "codeLectivo" request parameter by initParameters when not given directly.
	 */
	@Parameter
	protected String anoLectivo;

	@Parameter
	protected Long codeDiscip;

	@Parameter
	protected String codeDiscipAnoAnterior;

	/**
	 * Null means all institutions: initParameters shows the TODAS_INSTIUICAO message and
	 * initLastYearFUCAreas looks for a previous FUC with no institution.
	 */
	@Parameter
	protected Long codeInstituic;
	/**
	 * Created on first use by getConfiguracaoRules and reused for the rest of the stage.
	 */
	private ConfiguracaoRules configuracaoRules;

	/**
	 * When true, createFUC copies a FUC through copiarFUC and applies the chosen last-year
	 * content, instead of creating an empty FUC.
	 */
	@Parameter(defaultValue = "false")
	protected Boolean copyFuc;

	/**
	 * Created on first use by getFichaRules; getDocentePodeEditarModelo reads this field directly.
	 */
	private FichaRules fichaRules;

	private FUCFlow fucFlow;

	@Parameter
	protected Long fucId;

	@Inject
	protected IFUCService fucService;

	/**
	 * When true, execute drops the existing lock on this FUC before checking whether it is held.
	 */
	@Parameter
	public Boolean invalidateLock;

	@InjectMessages
	Map<String, String> messages;

	private CSERules rulesCSE;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	private SIGESRules sigesRules;

	@View(target = "fuc/docente/ficha/avisoFucEmEdicao.jsp")
	ViewObject viewAvisoFucEmEdicao;

	@View(target = "fuc/docente/ficha/configurarfuc.jsp")
	ViewObject viewConfigurarFuc;

	/**
	 * Builds the key of the map from area id to the last-year contentId chosen for it. Discipline
	 * comes before institution even though the parameters are in the other order, e.g. year "X",
	 * discipline 5, institution 3 gives "areasToCopySessionID-X-5-3"; a null institution appends
	 * "null".
	 */
	private static String getAreasToCopySessionId(String anoLectivo, Long codeInstituic, Long codeDiscip) {
		return new StringBuilder("areasToCopySessionID")
			.append('-').append(anoLectivo)
			.append('-').append(codeDiscip)
			.append('-').append(codeInstituic)
			.toString();
	}
	
	/**
	 * Key of the session dataset holding the areas being edited, in the same format as the key
	 * above.
	 */
	private static String getDatasetSessionId(String anoLectivo, Long codeInstituic, Long codeDiscip) {
		return new StringBuilder("datasetSessionID")
			.append('-').append(anoLectivo)
			.append('-').append(codeDiscip)
			.append('-').append(codeInstituic)
			.toString();
	}
	
	/**
	 * Key of the list of customizable areas from the most recent earlier FUC, in the same format.
	 */
	private static String getLastYearFUCAreasSessionId(String anoLectivo, Long codeInstituic, Long codeDiscip) {
		return new StringBuilder(LAST_YEAR_FUC_AREAS_SESSION_ID)
			.append('-').append(anoLectivo)
			.append('-').append(codeDiscip)
			.append('-').append(codeInstituic)
			.toString();
	}
	
	/**
	 * Returns a lock message if the FUC is locked against this user, or the id if the FUC already
	 * exists. Otherwise it creates the FUC from the session areas and returns the new id, a flow
	 * result name, a warning or an exception message.
	 */
	@OnAJAX("createFUC")
	public String createFUC() throws Exception {

		String result = null;
		String lock = getFucLockStatus();
		
		if (lock != null) {

			return lock;
		}
		Fuc fuc = getFichaRules().getFUC(codeDiscip, codeInstituic, anoLectivo, null, null, null, null, null);
		
		if (fuc != null) {

			return fuc.getId().toString();
		}
		try {

			IDataSet<AreasFuc> newAreas = null;
			// The dataset was stored by execute, which must have run earlier in this session for
			// the same year, discipline and institution.
			IDataSet<AreasFuc> areas = (IDataSet<AreasFuc>) context.getSession().getAttribute(getDatasetSessionId(anoLectivo, codeInstituic, codeDiscip));
						
			if (areas.size() > 0) {
			
				String userId = context.getSession().getUser().getID();
				
				if (copyFuc) {
					
					Map<String, String> areaContentIDsMappingToCopy = (Map<String, String>) context.getSession().getAttribute(getAreasToCopySessionId(anoLectivo, codeInstituic, codeDiscip));
					// The copy flow creates the new FUC itself; the areas edited in the session
					// are then written over it.
					FlowActionResult<FUCResultadoCopia> resultCopiar = getFUCFlow().copiarFUC(getFuncionarioUser(), codeDiscip, codeInstituic, anoLectivo, null, null, null, null, null, userId, userId, true, null);
					if (resultCopiar.getResult().equals(FlowActionResults.SUCCESS)) {
						// Only areas that have an entry in the copy map, keyed by area id as text,
						// get their contentId replaced; the others keep theirs.
						for (AreasFuc area : areas.query().<AreasFuc>asList())
							if (areaContentIDsMappingToCopy != null && areaContentIDsMappingToCopy.get(area.getId().toString()) != null)
								area.setContentId(areaContentIDsMappingToCopy.get(area.getId().toString()));
						getFichaRules().modificarFUC(context.getSession().getUser(), resultCopiar.getValue().getFuc().getId(), areas);
						newAreas = getFichaRules().getAreasFUCTemp(resultCopiar.getValue().getFuc().getId());
					}
					else {
						result = resultCopiar.getResult().toString();
					}
				}
				else {
					
					FlowActionResult<Fuc> resultCriar = getFUCFlow().criaFUC(getFuncionarioUser(), codeDiscip, codeInstituic, anoLectivo, null, null, null, null, null, userId, userId);
					if (resultCriar.getResult().equals(FlowActionResults.SUCCESS)) {
						getFichaRules().modificarFUC(context.getSession().getUser(), resultCriar.getValue().getId(), areas);
						newAreas = getFichaRules().getAreasFUCTemp(resultCriar.getValue().getId());
					}
					else {
						result = resultCriar.getResult().toString();
					}
				}
				// Reads the FUC back instead of trusting the flow result. If none is found, the
				// failure name set above is returned, or null when the flow reported success.
				fuc = getFichaRules().getFUC(codeDiscip, codeInstituic, anoLectivo, null, null, null, null, null);
				if (fuc == null) {
					return result;
				}
				result = fuc.getId().toString();
				// Replaces the session dataset with the areas reloaded from the stored FUC, so
				// later grid calls and saveFUC work on the persisted rows.
				context.getSession().getAttributes().remove(getDatasetSessionId(anoLectivo, codeInstituic, codeDiscip));
				context.getSession().addAttribute(getDatasetSessionId(anoLectivo, codeInstituic, codeDiscip), newAreas);
			}
			else {
				
				// An empty area list is never turned into a FUC; the user gets a warning instead.
				result = messages.get("avisoGravarCriarModeloSemAreas");
			}
		} 
		catch (Exception e) {
		
			// Any failure goes back to the client as the exception's message, not as an error
			// response.
			result = e.getMessage();
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Chooses the areas to edit: those of the existing FUC; if there is none, those of the year's
	 * configuration; if there is no configuration either, none, with hasConfiguracao set to false.
	 * It then stores them and builds the last-year data. Last, it either shows the busy warning or
	 * takes the lock for this user and session.
	 */
	@Execute
	public ViewObject execute() throws Exception {

		context.getStageResults().put("codeInstituic", codeInstituic);
		if (anoLectivo != null) {
			context.getStageResults().put("anoLectivo", anoLectivo);
			context.getStageResults().put("anoLectivoFormatado", SIGESStoredProcedures.getAnoLectivoDescription(anoLectivo));
		}
		if (codeDiscip != null) {
			context.getStageResults().put("codeDiscip", codeDiscip);
			context.getStageResults().put("descricaoDisciplina", siges.getCSE().getTableDiscipDataSet().get(codeDiscip.toString()).getDescDiscip());
		}
		Fuc fuc = getFichaRules().getFUC(codeDiscip, codeInstituic, anoLectivo, null, null, null, null, null);
		
		IDataSet<AreasFuc> dataSet;
		
		if (fuc != null) {
			
			dataSet = getFichaRules().getAreasFUCTemp(fuc.getId());
		}
		else {
			
			boolean hasConfiguracao = true;
			
			Configuracao configuracao = getConfiguracaoRules().getConfiguracao(anoLectivo, codeInstituic);
	
			if (configuracao == null) {
			
				dataSet = null;
				hasConfiguracao = false;
			}
			else {
			
				dataSet = getFichaRules().getAreasFUCTempFromConfiguracao(configuracao.getId());
			}
			context.getStageResults().put("hasConfiguracao", hasConfiguracao);
		}		
		// This must come before initLastYearFUCAreas, which reads this dataset to match areas by
		// name.
		context.getSession().addAttribute(getDatasetSessionId(anoLectivo, codeInstituic, codeDiscip), dataSet);
		initLastYearFUCAreas();
		
		// Invalidating before the check lets a user who asked to take over pass the check below.
		if ((invalidateLock != null) && invalidateLock) {
			getFUCFlow().invalidarLockFUC(anoLectivo, codeInstituic, codeDiscip, null, null, null, null, getFuncionarioUser().getCodeFuncionario());
		}
		// A non-null status means another holder has the lock, so the warning view is shown and no
		// lock is taken.
		if (getFucLockStatus() != null) {
		
			return viewAvisoFucEmEdicao;
		} else {

			FUCLockerData lockerData = new FUCLockerData(anoLectivo, codeInstituic,	codeDiscip, getFuncionarioUser().getCodeFuncionario(), null, null, null, null, context.getSession().getSessionID(),
					getFuncionarioUser().getIndividuo().getNameCompleto());
			// The lock records year, institution, discipline, employee code, session id and the
			// user's full name for the warning page.
			FUCLockerPool.createOrUpdateLocker(lockerData);			
		}
		return viewConfigurarFuc;
	}

	/**
	 * Serves the area grid from the session dataset, adding display columns for the S/N flags, the
	 * category description and the chosen copy source. On a PUT it also records which last-year
	 * content the edited row should copy.
	 */
	@OnAJAX("areasFuc")
	public IJSONResponse getAreasFuc(IDIFContext context) throws Exception {

		JSONResponseDataSetGrid<AreasFuc> response = null;

		IDataSet<AreasFuc> dataSet = (IDataSet<AreasFuc>) context.getSession().getAttributes().get(getDatasetSessionId(anoLectivo, codeInstituic, codeDiscip));
		
		response = new JSONResponseDataSetGrid<AreasFuc>(dataSet,
			GRID_FIELDS);

		
		response.addCalculatedField("dadosObrigatoriosCalc", new Checked("obrigatorio", "S",
				messages.get("gridObrigatorio"), messages.get("gridNaoObrigatorio")));

		response.addCalculatedField("dadosCostumizavelCalc", new Checked("costumizavel", "S",
				messages.get("gridCostumizavel"), messages.get("gridNaoCostumizavel")));

		response.addCalculatedField("dadosTituloVisivelCalc", new Checked("tituloVisivel",
				"S", messages.get("gridTituloAreaVisivel"), messages.get("gridTituloAreaNaoVisivel")));

		// Category codes are decoded to their descriptions from the message bundle.
		response.addCalculatedField("categoria", new Decode("categoria", CategoriaArea.getAllWithDescription(messages)));
		
		// The calculated copy column reads the same area-id-to-contentId map that createFUC
		// applies.
		response.addCalculatedField("areaFucCopiar", new AreaFucCopiarCalcField((Map<String, String>) context.getSession().getAttribute(getAreasToCopySessionId(anoLectivo, codeInstituic, codeDiscip))));

		response.addDefaultSort(new Sort(SortMode.ASCENDING, "ordem"));

		// Only the exact configuration text "true" allows rows to be inserted and deleted and the
		// extra columns to be edited.
		boolean canInsertDelete = "true".equals(FUCConfiguration.getInstance().getDocentePodeAlterarModelo()) ? true : false;
		String fields = "id,ordem,nomeArea";
		
		if (canInsertDelete) {
			
			fields += ",categoria,obrigatorio,costumizavel,tituloVisivel";
		}		
		response.setHandleRESTActions(false, canInsertDelete, true, canInsertDelete, fields);
		
		// The copy choice is not an area property, so it is taken from the request body and kept
		// in the session map, keyed by the row id.
		if (RESTAction.PUT.equals(context.getRequest().getRestAction())) {
			
			Map<String, String> areaContentToCopy = getAreasToCopyInSession();
			String action = (String) response.getBeanAttributesFromJSONRequestBody(context).get("areaFucCopiar");					
			String id = (String) response.getBeanAttributesFromJSONRequestBody(context).get("id");
			areaContentToCopy.put(id, action);
			context.getSession().addAttribute(getAreasToCopySessionId(anoLectivo, codeInstituic, codeDiscip), areaContentToCopy);
		}
		return response;
	}

	/**
	 * Returns the session copy map, or a new empty one that the caller must store itself for it to
	 * persist.
	 */
	private Map<String, String> getAreasToCopyInSession() {
		
		Map<String, String> result = (Map<String, String>) context.getSession().getAttribute(getAreasToCopySessionId(anoLectivo, codeInstituic, codeDiscip));
		if (result == null) {
			result = new HashMap<String, String>();
		}
		return result;
	}
	
	protected ConfiguracaoRules getConfiguracaoRules()
			throws Exception {

		if (configuracaoRules == null) {

			configuracaoRules = ConfiguracaoRules.getInstance(siges, "docentes");			
		}
		return configuracaoRules;
	}

	protected CSERules getCSERules() throws Exception {

		if (rulesCSE == null) {

			rulesCSE = rulesManager.getRuleGroupInstance(CSERules.class, new Object[] { siges });
		}
		return rulesCSE;
	}
	
	/**
	 * Relies on fichaRules having been created by an earlier getFichaRules call, as execute does.
	 */
	public Boolean getDocentePodeEditarModelo() {

		return fichaRules.canEditarModelo();
	}

	protected FichaRules getFichaRules() throws Exception {

		if (fichaRules == null) {

			fichaRules = FichaRules.getInstance(siges, "docentes");
		}
		return fichaRules;
	}

	protected FUCFlow getFUCFlow() throws Exception {

		if (fucFlow == null) {

			fucFlow = FUCFlow.getInstance(siges, "docentes");
		}
		return fucFlow;
	}

	public Long getFucId() {

		return this.fucId;
	}

	public FUCLockerData getFucLockData() {

		return FUCLockerPool.getLockerData(anoLectivo, codeInstituic,
				codeDiscip, null, null, null, null);
	}


	/**
	 * A non-null result is treated by createFUC and execute as a lock message that blocks this
	 * user; the current employee code and session id are passed for the check.
	 */
	public String getFucLockStatus() throws Exception {

		return FUCLockerPool.validateLockFuc(anoLectivo, codeInstituic,
				codeDiscip, null, null, null, null, getFuncionarioUser().getCodeFuncionario(), context
						.getSession().getSessionID());
	}

	/**
	 * Builds the generator options. The loop runs one step past the last generator so that each
	 * one gets a 1-based key, e.g. three generators give keys null, "1", "2", "3".
	 */
	@OnAJAX("getGeradorCombo")
	public IJSONResponse getGeradorCombo() throws Exception {

		Map<String, String> props = new HashMap<String, String>();

		DescAreasSys.FucGerador[] fucGerador = DescAreasSys.FucGerador.values();

		// Index 0 is the empty option; generators follow with 1-based keys
		for (int i = 0; i <= fucGerador.length; i++) {

			if (i == 0) {

				// HashMap allows a null key, which becomes the blank option.
				props.put(null, "");
			} else {

				props.put(Integer.toString(i), fucGerador[i - 1].toString());
			}
		}
		JSONResponseComboBox combo = new JSONResponseComboBox("geradorCombo",
				context);
		combo.setRecords(props);

		return combo;
	}

	/**
	 * Query string that reloads this stage with invalidateLock=true; the institution part is left
	 * out when it is null.
	 */
	public String getInvalidateParameters() {

		return "codeDiscip=" + codeDiscip
				+ (codeInstituic != null ? "&codeInstituic=" + codeInstituic
						: "") + "&anoLectivo=" + anoLectivo
				+ "&invalidateLock=true";
	}

	/**
	 * Finds the previous year's area whose unescaped name matches the given customizable area.
	 */
	private AreasFuc getLastYearAreaMapping(AreasFuc nextYearArea, List<AreasFuc> lastYearAreas) {

		AreasFuc result = null;
		
		// Non-customizable areas never get a mapping. The first name match wins, and comparing
		// after unescaping makes "&amp;" equal "&".
		if (lastYearAreas != null && nextYearArea.getCostumizavel() == 'S') {
			for (AreasFuc lastYeararea : lastYearAreas) {
				if (StringEscapeUtils.unescapeHtml(lastYeararea.getNomeArea()).equals(StringEscapeUtils.unescapeHtml(nextYearArea.getNomeArea()))) {
					
					result = lastYeararea;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Lists last year's customizable areas, each shown by name and valued by contentId. The list
	 * is null when execute found no earlier FUC.
	 */
	@OnAJAX("getLastYearFUCAreas")
	public IJSONResponse getLastYearFUCAreas() throws Exception {

		List<AreasFuc>	result = (List<AreasFuc>) context.getSession().getAttribute(getLastYearFUCAreasSessionId(anoLectivo, codeInstituic, codeDiscip));
		JSONResponseComboBox combo = new JSONResponseComboBox("LastYearFUCAreas", context);		
		combo.setRecordsFromBeans(result, "contentId", "nomeArea");
		
		return combo;
	}
	protected SIGESRules getSIGESRules() throws Exception {

		if (sigesRules == null) {

			sigesRules = rulesManager.getRuleGroupInstance(SIGESRules.class, new Object[] { siges });
		}
		return sigesRules;
	}
	
	/**
	 * Gives "configurarfuc".
	 */
	@Override
	public String getStageName() {

		return ConfigurarFUC.class.getSimpleName().toLowerCase();
	}

	@OnAJAX("getVisivelOptions")
	public IJSONResponse getVisivelOptions() throws Exception {

		// TreeMap keeps "N" before "S" in the combo.
		Map<String, String> map = new TreeMap<String, String>();

		map.put("N", "Não");
		map.put("S", "Sim");

		JSONResponseComboBox combo = new JSONResponseComboBox("visivelCombo",
				context);
		combo.setRecords(map);

		return combo;
	}

	/**
	 * Finds the latest earlier FUC in state "P" for the same discipline and institution and keeps
	 * its customizable areas for the combo. Each current area is matched by name to one of them,
	 * filling the default copy map.
	 */
	private void initLastYearFUCAreas() throws Exception {

		String lastYearFUC = null;
		List<AreasFuc> result = null;
		
		Query<Fuc> query = siges.getFUC().getFucDataSet().query();
		// codeDiscip must be set, since its text form is used as the filter.
		query.equals(Fuc.FK().tableDiscip().CODEDISCIP(), codeDiscip.toString());
		query.equals("estado", "P");
		// Compares year codes, so only FUCs from years before the current one are taken.
		query.lesserThan(Fuc.FK().tableLectivo().CODELECTIVO(), anoLectivo);
		if (codeInstituic != null) {
			query.equals(Fuc.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
		} else {
			// With no institution, a left outer join plus the null test selects FUCs that have no
			// institution.
			query.getOrAddJoin(Fuc.FK().tableInstituic().toString(),Fuc.FK().tableInstituic().toString(),Fuc.FK().tableInstituic().toString(),JoinType.LEFT_OUTER_JOIN);
			query.isNull(Fuc.FK().tableInstituic().CODEINSTITUIC());
		}
		// The descending sort puts the latest earlier year first.
		query.sortBy(Fuc.FK().tableLectivo().CODELECTIVO(), SortMode.DESCENDING);
		
		Fuc lastYearFuc = query.singleValue();
		
		if (lastYearFuc != null) {
			
			lastYearFUC = SIGESStoredProcedures.getAnoLectivoDescription(lastYearFuc.getTableLectivo().getCodeLectivo());
			
			result = new ArrayList<AreasFuc>();

			for (AreasFuc area : getFichaRules().getAreasFUC(lastYearFuc.getId())) {
				// Only customizable areas can be copied; the others are left out of both the combo
				// and the mapping.
				if (area.getCostumizavel() == 'S') {
					result.add(area);
				}
			}
			ListDataSet<AreasFuc> areasDataSet = (ListDataSet<AreasFuc>) context.getSession().getAttribute(getDatasetSessionId(anoLectivo, codeInstituic, codeDiscip));
			Map<String, String> areaContentToCopy = new HashMap<String, String>();
			if (areasDataSet != null) {
				for (AreasFuc area : areasDataSet.query().asList()) {
					AreasFuc areaToCopy = getLastYearAreaMapping(area, result);
					if (areaToCopy != null) {
						areaContentToCopy.put(area.getId().toString(), areaToCopy.getContentId());
					}
				}
			}
			// This default mapping replaces any copy choices already in the session, but only when
			// an earlier FUC exists; otherwise the old map stays.
			context.getSession().addAttribute(getAreasToCopySessionId(anoLectivo, codeInstituic, codeDiscip), areaContentToCopy);
		}
		// The list is stored even when null, so a stale list from an earlier visit is replaced.
		context.getSession().addAttribute(getLastYearFUCAreasSessionId(anoLectivo, codeInstituic, codeDiscip), result);
		context.addStageResult("lastYearFUC", lastYearFUC);
	}

	
	/**
	 * Runs before execute: it takes the year from "codeLectivo" if needed and publishes the
	 * institution description.
	 */
	@Init
	protected void initParameters() throws Exception {

		if (anoLectivo == null && context.getRequest().getParameter("codeLectivo") != null) {

			anoLectivo = context.getRequest().getParameter("codeLectivo").toString();
		}
		if (codeInstituic != null) {
			
			context.addStageResult("descInstituicao", siges.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString()).getDescInstituic());			
		}
		else {
			
			context.addStageResult("descInstituicao", messages.get("TODAS_INSTIUICAO"));		
		}
	}

	/**
	 * Writes the session areas to the existing FUC and returns its id. An empty list gives the
	 * same warning as createFUC, and failures return the exception's localized message.
	 */
	@OnAJAX("saveFUC")
	public String saveFUC() throws Exception {

		String result = null;
		
		IDataSet<AreasFuc> areas = (IDataSet<AreasFuc>) context.getSession().getAttribute(getDatasetSessionId(anoLectivo, codeInstituic, codeDiscip));

		if (areas.size() > 0) {
			try {
				Fuc fuc = getFichaRules().getFUC(codeDiscip, codeInstituic, anoLectivo, null, null, null, null, null);

				getFichaRules().modificarFUC(context.getSession().getUser(), fuc.getId(), areas);
				result = fuc.getId().toString();
			} 
			catch (Exception e) {
			
				result = e.getLocalizedMessage();
				e.printStackTrace();
			}
		}
		else {
			
			result = messages.get("avisoGravarCriarModeloSemAreas"); 
		}
		return result;
	}
}
