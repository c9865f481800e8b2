/*
 * Drives the staff-facing list of FUCs: it filters and decorates the grid of curricular units, and
 * it runs bulk state changes (create, update, finalize, validate, publish) as background workers.
 * Each bulk action copies the grid's raw records into a parameter map, then an anonymous executor
 * walks them, looks up the FUC for each record's key, and calls a FUCFlow action only when the FUC
 * is in the matching state. Single create or copy requests and file uploads are handled in execute
 * and customSubmit, while handleRestActions serves lock-checked row deletion over PUT. FUCFlow and
 * ConfiguracaoRules are built lazily and kept per instance.
 */
package pt.bratevex.siges.entities.fuc.docente.ficha;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.GenericServerProcessWorker;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IServerProcessExecutor;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.log.LogLevel;
import pt.bratevex.siges.entities.fuc.docente.ficha.calcfields.DadosFucCalcField;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.rules.fuc.ConfiguracaoRules;
import pt.bratevex.siges.model.rules.fuc.EstadoFUC;
import pt.bratevex.siges.model.rules.fuc.FUCFlow;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.model.rules.fuc.locker.FUCLockerPool;
import pt.bratevex.siges.model.rules.fuc.util.FUCResultadoCopia;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.siges.util.AbstractListaUCs;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(
		name = "Lista de FUCs", 
		service = "ManutencaoFUCsService"
)
@View(
		target = "uc/listaucs.jsp"
)
@Callback
public class ListaFUCs extends AbstractListaUCs {

	/**
	 * Course code used as part of the key for single create or copy in execute.
	 */
	@Parameter
	protected Long codeCurso;
	
	/**
	 * Discipline code for single create or copy, and a required input for getFUCsParaCopia.
	 */
	@Parameter
	protected Long codeDisciplina;
	
	@Parameter
	protected Long codeInstituicao;
	
	/**
	 * Academic year code; getFUCsParaCopia lists only FUCs whose year is less than or equal to it.
	 */
	@Parameter
	protected String codeLectivo;

	@Parameter
	protected Long codePlano;
	
	@Parameter
	protected Long codeRamo;
	
	@Parameter
	protected String codePeriodo;
	
	/**
	 * Built on first use by getConfiguracaoRules and reused afterwards.
	 */
	protected ConfiguracaoRules configuracaoRules;
	
	/**
	 * When true, and criarAction is false, execute copies a FUC for the key fields and then
	 * redirects to its editor.
	 */
	@Parameter
	protected Boolean copiarAction = false;
	
	/**
	 * Id of the source FUC handed to copiarFUC in execute.
	 */
	@Parameter
	protected Long fucIdCopiar;

	/**
	 * When true, execute creates a FUC for the key fields; it wins over copiarAction if both are
	 * set.
	 */
	@Parameter
	protected Boolean criarAction = false;
	
	@Parameter
	protected Long fucId;
	
	Boolean canAtualizar = null;
			
	/**
	 * Built on first use by getFUCFlow; every bulk worker and single action goes through this one
	 * instance.
	 */
	private FUCFlow fucFlow;

	@Override
	protected void addCustomCalcFields (JSONResponseDataSetGrid<GenericBeanAttributes> response, boolean comFuc) throws Exception {

		// One calculator instance is shared by all eleven computed columns registered below, so it
		// carries the rules, the user and the comFuc flag that each column needs.
		DadosFucCalcField dadosFucCalcField = new DadosFucCalcField (
				this.messages, 
				siges, 
				getConfiguracaoRules(), 
				this.getFichaRules(), 
				this.getFuncionarioUser(), 
				comFuc, 
				modeGestaoUCActive);
		response.addCalculatedField("estado", dadosFucCalcField);
		response.addCalculatedField("accao", dadosFucCalcField);
		response.addCalculatedField("visualizar", dadosFucCalcField);
		response.addCalculatedField("periodos", dadosFucCalcField);
		response.addCalculatedField("anos", dadosFucCalcField);
		response.addCalculatedField("codeCurso", dadosFucCalcField);
		response.addCalculatedField("codePlano", dadosFucCalcField);
		response.addCalculatedField("codeRamo", dadosFucCalcField);
		response.addCalculatedField("planoCalc", dadosFucCalcField);
		response.addCalculatedField("ramoCalc", dadosFucCalcField);
		response.addCalculatedField("cursosCalc", dadosFucCalcField);
		// The action column is only for screen interaction, so grid exports leave it out.
		response.setFieldsToExcludeFromExport(Arrays.asList("accao"));
	}

	@Override
	protected void addCustomFilters(
			JSONResponseDataSetGrid<GenericBeanAttributes> response) {
		// A known FUC state filters by plain equality on the estado column.
		if (EstadoFUC.getAll().contains(estadoFilter)) {
			response.addFilter(new Filter("estado", FilterType.EQUALS, estadoFilter));
		} else if ("POR_CRIAR".equals(estadoFilter)) {
			// Keeps only units with no FUC yet: the key tuple must not appear in the FUC table.
			// NVL maps nullable parts to -1 so nulls compare as equal; for example a row with no
			// course and a FUC with no course both become -1 and match, so that row is left out.
			response.addFilter(new Filter(FilterType.SQL, " (codeLectivo, codeDiscip, NVL(codeInstituic,-1), NVL(codeCurso,-1),NVL(codePeriodo,-1)) NOT IN ( SELECT CD_LECTIVO, CD_DISCIP, NVL(CD_INSTITUIC,-1),nvl(CD_CURSO,-1),nvl(CD_PERIODO,-1) FROM FUC )"));
		}
		
		// Any origin value other than these two adds no filter.
		if ("FICHEIRO".equals(origemFilter)) {
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "S"));
		} else if ("PREENCHIMENTO".equals(origemFilter)) {
			response.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "N"));
		}
	}
	
	@OnAJAX("atualizaPublicadas")
	public ServerProcessResult atualizaFUCs() throws Exception {
		
		// The id keys both the session attribute tested below and the worker, so the same id is
		// used for the check and for getInstance.
		String serverProcessId = "atualizaFucsWorker";
		HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
		// Records are read and the map filled only while the session holds no attribute under the
		// id; otherwise an empty map is passed and no record query runs.
		if (this.context.getSession().getAttribute(serverProcessId) == null) {
			paramsForProcess.putAll(this.context.getRequest().getParameters());
			paramsForProcess.put("records", getDisciplinas().getRawData(
					this.context).getResults());
			// The stage itself travels in the map because the executor hands it to FUCFlow as the
			// IStageInstance.
			paramsForProcess.put("stageInstance", this);
		}
		
		GenericServerProcessWorker worker = GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			/**
			 * @see IServerProcessExecutor#execute(GenericServerProcessWorker,
			 *      Map, String)
			 */
			public void execute(GenericServerProcessWorker worker,
					Map<String, Object> params, String language) {

				// Each record is one grid row; its fields together form the key of at most one
				// FUC.
				List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");

				Integer total = records.size();
				Integer i = 0;
				Integer atualizadas = 0;
				
				for (GenericBeanAttributes record : records) {

					try {

						String codeLetivo = record.getAttributeAsString("codeLectivo");
						Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
						Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
						
						// Optional key parts stay null when the column is empty, so getFUC can
						// match FUCs that have no institution, course, plan, branch or period.
						Long codeInstituic = null;
						if (StringUtils.isNotEmpty (record.getAttributeAsString ("codeInstituic")))
							codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
						Long codeCurso = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) 
							codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
						Long codePlano = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) 
							codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));						
						Long codeRamo = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) 
							codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
						String codePeriodo= null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePeriodo"))) 
							codePeriodo = record.getAttributeAsString("codePeriodo");
						
						Fuc fuc = fichaRules.getFUC(new Long(codeDiscip), codeInstituic, codeLetivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);
						
						// Records with no FUC yet are skipped and not counted.
						if (fuc != null) {
						
							// Only FUCs in state PUBLICADA have their dynamic content refreshed;
							// other states pass through untouched.
							if (fuc.getEstado().equals(EstadoFUC.PUBLICADA.getId())) {
	
								FlowActionResult<Boolean> result = getFUCFlow().atualizarConteudoDinamico(
										getFuncionarioUser(), fuc, 
										(IStageInstance) params.get("stageInstance"));
	
								// Counts only SUCCESS results; a flow failure that returns a
								// result rather than throwing is simply not counted.
								if (result.getResult().equals(FlowActionResults.SUCCESS))
									atualizadas++;
							}
						}

					} 
					catch (Exception e) {
						// A failing record, including one whose code does not parse as a number,
						// is logged with the worker, the record and the parameters, and the loop
						// moves on.
						new BusinessException(
								"Erro a atualizar fucs.", e)
								.addToExceptionContext("Worker", worker)
								.addToExceptionContext(this.getClass().getSimpleName(), record)
								.addToExceptionContext(params).log(LogLevel.ERROR);
					}

					// Progress advances once per record whether it succeeded, was skipped or
					// failed, so the last call reports total of total.
					worker.notify("Executing...", ++i, total);
				}

				// Counts go out as strings in the result properties; for 10 records with 3
				// published FUCs of which 2 update, atualizadas is 2 and total is 10.
				worker.getResult().getProps().put("atualizadas", atualizadas.toString());
				worker.getResult().getProps().put("total", total.toString());
			}
		}, this.context.getSession(), serverProcessId, paramsForProcess, true);
		
		// Returns the worker's current result; cleanup happens once the worker has finished.
		return worker.getResultAndCleanupAfterFinish();
	}
	
	@OnAJAX("criar")
	public ServerProcessResult criarFUCs() throws Exception {

		// Same worker pattern as atualizaFUCs, under its own session id so both kinds of bulk job
		// can exist at once.
		String serverProcessId = "criaFucsWorker";
		HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
		if (this.context.getSession().getAttribute(serverProcessId) == null) {
			paramsForProcess.putAll(this.context.getRequest().getParameters());
			paramsForProcess.put("records", getDisciplinas().getRawData(
					this.context).getResults());
			paramsForProcess.put("stageInstance", 
					this);
		}
		
		GenericServerProcessWorker worker = GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			/**
			 * @see IServerProcessExecutor#execute(GenericServerProcessWorker,
			 *      Map, String)
			 */
			public void execute(GenericServerProcessWorker worker,
					Map<String, Object> params, String language) {

				List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");

				Integer total = records.size();
				Integer i = 0;
				Integer criadas = 0;
				// The modocriar request parameter chooses between a blank FUC and one built by
				// copying.
				String modoCriar = (String) params.get("modocriar"); 
				for (GenericBeanAttributes record : records) {

					try {

						
						
						String codeLetivo = record.getAttributeAsString("codeLectivo");
						Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
						Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
						
						Long codeInstituic = null;
						if (StringUtils.isNotEmpty (record.getAttributeAsString ("codeInstituic")))
							codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
						
						Long codeCurso = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) 
							codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
						
						Long codePlano = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) 
							codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));						
						
						Long codeRamo = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) 
							codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
						
						String codePeriodo= null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePeriodo"))) 
							codePeriodo = record.getAttributeAsString("codePeriodo");
						
						Fuc fuc = getFichaRules().getFUC(new Long(codeDiscip), codeInstituic, codeLetivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);
						
						// Creation runs only for records with no FUC yet, so rows that already
						// have one are left alone and not counted.
						if (fuc == null) {
	
							// The session user id is passed twice to the flow call, once for each
							// of two user parameters.
							String userId = context.getSession().getUser().getID();
							
							FlowActionResult<?> result = null;
							// Only the exact value criar makes a blank FUC; any other value, null
							// included, goes to copiarFUC, and only criarcopiar sets its boolean
							// flag to true.
							if ("criar".equals(modoCriar)) {
								result = getFUCFlow().criaFUC(
									getFuncionarioUser(), 
									codeDiscip, codeInstituic, codeLetivo, modeloId,
									codeCurso, codePlano, codeRamo, codePeriodo, userId, userId);
							} else {
								result = getFUCFlow().copiarFUC(
									getFuncionarioUser(), 
									codeDiscip, codeInstituic, codeLetivo, modeloId,
									codeCurso, codePlano, codeRamo, codePeriodo, userId, userId, ("criarcopiar".equals(modoCriar)),
									null);
							}
							
							if (result.getResult().equals(FlowActionResults.SUCCESS))
								criadas++;
						}

					} 
					catch (Exception e) {
						new BusinessException(
								"Erro a publicar fucs.", e)
								.addToExceptionContext("Worker", worker)
								.addToExceptionContext(this.getClass().getSimpleName(), record)
								.addToExceptionContext(params).log(LogLevel.ERROR);
					}

					worker.notify("Executing...", ++i, total);
				}

				// The counter and total are published as strings, as in the other workers.
				worker.getResult().getProps().put("criadas", criadas.toString());
				worker.getResult().getProps().put("total", total.toString());
			}
		}, this.context.getSession(), serverProcessId, paramsForProcess, true);
		
		return worker.getResultAndCleanupAfterFinish();
	}

	@Override
	protected void customSubmit () throws Exception {

		FlowActionResult<Fuc> result = null;
		
		// An upload id means an existing FUC gets the uploaded document; otherwise a year code
		// means a new FUC is created from the upload.
		if (IDDocumentoUpload != null)
			result = getFUCFlow().modificarFUCUploadExterno (
					getFuncionarioUser (), IDDocumentoUpload, this.docEntry);
		else if (this.codeLectivoDocumentoUpload != null) {
			
			String userId = context.getSession().getUser().getID();
			
			result = getFUCFlow().criaFUCUploadExterno(
					getFuncionarioUser (), 
					this.codeDiscipDocumentoUpload, 
					this.codeInstituicaoDocumentoUpload, 
					this.codeLectivoDocumentoUpload, 
					this.modeloIdDocumentoUpload, 
					this.codeCursoDocumentoUpload, 
					this.codePlanoDocumentoUpload, 
					this.codeRamoDocumentoUpload, 
					this.codePeriodoDocumentoUpload, 
					userId, 
					userId,
					this.docEntry);
		}
		
		// With neither upload field set, result stays null and nothing is reported; a failed
		// result adds an error message with the exception's text.
		if (result != null && !result.getResult().equals(FlowActionResults.SUCCESS))
			this.context.addResultMessage("error", this.messages.get("uploadError"), result.getException().getMessage(), true);
	}
	
	@Override
	@Execute
	public void execute () throws Exception {
		
		// The inherited processing runs first, so the create or copy below happens after the base
		// stage has done its work.
		super.execute();
		
		if (this.criarAction || copiarAction) {
			
			String userId = context.getSession().getUser().getID();
			Long fucID = null;
			Exception exception = null;
			if (this.criarAction) {
				FlowActionResult<Fuc> result = getFUCFlow().criaFUC(
						getFuncionarioUser(), 
						this.codeDisciplina, this.codeInstituicao, this.codeLectivo, this.modeloId,
						this.codeCurso, this.codePlano, this.codeRamo, codePeriodo, userId, userId);
				
				// On success the new FUC's id is used for the redirect.
				if (FlowActionResults.SUCCESS.equals(result.getResult()))
					fucID = result.getValue().getId();
				else {
					// On failure the exception is kept, but a FUC already present under the same
					// key still gets opened, so a failed create for an existing FUC ends in the
					// editor and not in an error.
					exception = result.getException();
					Fuc fuc = this.getFichaRules().getFUC(this.codeDisciplina, this.codeInstituicao, this.codeLectivo, this.modeloId,
							this.codeCurso, this.codePlano, this.codeRamo, codePeriodo);
					if (fuc != null)
						fucID = fuc.getId();
				}
			} else if (this.copiarAction) {
				FlowActionResult<FUCResultadoCopia> result = getFUCFlow().copiarFUC(
						getFuncionarioUser(), 
						this.codeDisciplina, this.codeInstituicao, this.codeLectivo, this.modeloId,
						this.codeCurso, this.codePlano, this.codeRamo, codePeriodo, userId, userId, true,
						this.fucIdCopiar);
				if (FlowActionResults.SUCCESS.equals(result.getResult())) {
					
					// The copy value's boolean result separates a copy from an earlier year from a
					// FUC created without copied content.
					if (result.getValue().getResult()) {
						
						// The year placeholder in the message is replaced with the description of
						// the year of the FUC the content came from.
						String description = this.messages.get("resultadoCopiaSucesso").replace(
								"${codeLectivo}", SIGESStoredProcedures.getAnoLectivoDescription(
										result.getValue().getLastYearFuc().getTableLectivo().getCodeLectivo()));
						
						// Each copied area is appended on its own line; for areas A and B the text
						// ends with <br /> A<br /> B.
						if (result.getValue().getAreasCopiadas().size() > 0) {
							for (String area : result.getValue().getAreasCopiadas())
								description += ("<br /> " + area);
						} else {
							description += ("<br /> " + this.messages.get("resultadoCopiaNenhuma"));
						}
						
						// The message is info when at least one area was copied and warn when none
						// were.
						this.context.addResultMessage(
								result.getValue().getAreasCopiadas().size() > 0 ? "info":"warn", 
								this.messages.get("resultadoCopia"), description, true, true);
						
					} else {
						// When nothing was copied, the warning names the year of the FUC that was
						// produced.
						String description = this.messages.get("resultadoCopiaErro").replace(
								"${codeLectivo}", SIGESStoredProcedures.getAnoLectivoDescription(
										result.getValue().getFuc().getTableLectivo().getCodeLectivo()));
						this.context.addResultMessage("warn", 
								"Resultado copia da FUC",
								description, 
								true, true);
					}
					// In both copy branches the redirect goes to the FUC that was produced.
					fucID = result.getValue().getFuc().getId();
				} else {
					exception = result.getException();
					Fuc fuc = this.getFichaRules().getFUC(this.codeDisciplina, this.codeInstituicao, this.codeLectivo, this.modeloId,
							this.codeCurso, this.codePlano, this.codeRamo, codePeriodo);
					if (fuc != null)
						fucID = fuc.getId();
				}
			}

			// Redirect has priority: the saved exception is thrown only when no FUC could be found
			// to open.
			if (fucID != null) {
				this.context.redirectTo(EdicaoFUC.class.getSimpleName(), "fucId="+fucID);
			} else if (exception != null) {
				throw exception;
			}
		}
	}
	/**
	 * Bulk finalize: same worker pattern, acting only on FUCs in state EDICAO.
	 */
	@OnAJAX("finalizaCriadas")
	public ServerProcessResult finalizaFUCs() throws Exception {

		// Its own session id keeps this job apart from the other bulk workers.
		String serverProcessId = "finalizaFucsWorker";
		HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
		if (this.context.getSession().getAttribute(serverProcessId) == null) {
			paramsForProcess.putAll(this.context.getRequest().getParameters());
			paramsForProcess.put("records", getDisciplinas().getRawData(
					this.context).getResults());
			paramsForProcess.put("stageInstance", this);
		}
		
		GenericServerProcessWorker worker = GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			/**
			 * @see IServerProcessExecutor#execute(GenericServerProcessWorker,
			 *      Map, String)
			 */
			public void execute(GenericServerProcessWorker worker,
					Map<String, Object> params, String language) {

				List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");

				Integer total = records.size();
				Integer i = 0;
				Integer finalizadas = 0;
				
				for (GenericBeanAttributes record : records) {

					try {

						String codeLetivo = record.getAttributeAsString("codeLectivo");
						Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
						Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
						
						Long codeInstituic = null;
						if (StringUtils.isNotEmpty (record.getAttributeAsString ("codeInstituic")))
							codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
						Long codeCurso = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) 
							codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
						Long codePlano = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) 
							codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));						
						Long codeRamo = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) 
							codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
						
						String codePeriodo= null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePeriodo"))) 
							codePeriodo = record.getAttributeAsString("codePeriodo");
						
						Fuc fuc = fichaRules.getFUC(new Long(codeDiscip), codeInstituic, codeLetivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);
						
						if (fuc != null) {
							// Only FUCs still in EDICAO are finalized; all others are skipped.
							if (fuc.getEstado().equals(EstadoFUC.EDICAO.getId())) {
	
								// The trailing true is passed to finalizarFUC for every FUC in the
								// batch.
								FlowActionResult<Boolean> result = getFUCFlow().finalizarFUC(
										funcionarioUser, fuc, 
										(IStageInstance) params.get("stageInstance"), true);
	
								if (result.getResult().equals(FlowActionResults.SUCCESS))
									finalizadas++;
							}
						}

					} 
					catch (Exception e) {
						new BusinessException(
								"Erro a publicar fucs.", e)
								.addToExceptionContext("Worker", worker)
								.addToExceptionContext(this.getClass().getSimpleName(), record)
								.addToExceptionContext(params).log(LogLevel.ERROR);
					}

					worker.notify("Executing...", ++i, total);
				}

				// The count and total are returned as strings under finalizadas and total.
				worker.getResult().getProps().put("finalizadas", finalizadas.toString());
				worker.getResult().getProps().put("total", total.toString());
			}
		}, context.getSession(), serverProcessId, paramsForProcess, true);

		return worker.getResultAndCleanupAfterFinish();
	}

	/**
	 * Each permission check below hands the logged-in employee to the ficha rules and returns
	 * their answer unchanged.
	 */
	@Override
	protected Boolean funcionarioPodeAtualizar() throws DataSetException,
			Exception {
		return this.getFichaRules().funcionarioPodeAtualizar(this.funcionarioUser);
	}

	@Override
	protected Boolean funcionarioPodeCriar() throws DataSetException,
			Exception {
		return this.getFichaRules().funcionarioPodeCriar(this.funcionarioUser);
	}
	
	@Override
	protected Boolean funcionarioPodeFinalizar() throws DataSetException,
			Exception {
		return this.getFichaRules().funcionarioPodeFinalizar(this.funcionarioUser);
	}

	@Override
	protected Boolean funcionarioPodePublicar() throws DataSetException,
			Exception {
		return this.getFichaRules().funcionarioPodePublicar(this.funcionarioUser);
	}

	@Override
	protected Boolean funcionarioPodeValidar() throws DataSetException,
			Exception {
		return this.getFichaRules().funcionarioPodeValidar(this.funcionarioUser);
	}
	
	/**
	 * The rules are fetched for the docentes context the first time and cached in the field.
	 */
	protected ConfiguracaoRules getConfiguracaoRules() throws Exception {
		if(this.configuracaoRules == null)
			this.configuracaoRules = ConfiguracaoRules.getInstance(this.siges, "docentes");
		return this.configuracaoRules;
	}

	@Override
	public Map<Character, String> getCustomEstados() {
		// State codes map to descriptions resolved through this stage's messages.
		return EstadoFUC.getAllWithDescriptions(this.messages);
	}

	/**
	 * The flow is created once per stage instance, also for the docentes context, and shared by
	 * every action.
	 */
	protected FUCFlow getFUCFlow() throws Exception {
		if (this.fucFlow == null)
			this.fucFlow = FUCFlow.getInstance(this.siges, "docentes");
		return this.fucFlow;
	}
	
	/**
	 * Builds the choices of earlier published FUCs that can serve as the source of a copy.
	 */
	@OnAJAX("FUCsParaCopia")
	public List<Option<String>> getFUCsParaCopia() throws DataSetException {
		List<Option<String>> result = new ArrayList<Option<String>>();
		
		// With no year, discipline or model id the list is empty.
		if (this.codeLectivo != null && this.codeDisciplina != null && this.modeloId != null) {
			
			// The model's configuration supplies the description and the optional institution used
			// to match FUCs.
			Configuracao configuracao = (Configuracao)this.siges.getFUC().getConfiguracaoDataSet().get(this.modeloId.toString());
			
			Query<Fuc> query = this.siges.getFUC().getFucDataSet().query();
			
			query.equals(Fuc.FK().tableDiscip().CODEDISCIP(), this.codeDisciplina.toString());
			// Only FUCs in state P are offered, and only for this discipline, the same
			// configuration description and this year or an earlier one.
			query.equals("estado", "P");
			query.equals(Fuc.FK().configuracao().DESCRICAO(), configuracao.getDescricao());
			query.lesserOrEqualsThan(Fuc.FK().tableLectivo().CODELECTIVO(), this.codeLectivo);

			// When the configuration has an institution, a FUC qualifies if it has that
			// institution or none at all.
			if (configuracao.getTableInstituicId() != null) {
				query.filterSet(ConditionOperator.OR).
					equals(Fuc.FK().tableInstituic().CODEINSTITUIC(), configuracao.getTableInstituicId().toString()).
					isNull(Fuc.FK().tableInstituic().CODEINSTITUIC());
			}
			
			// Left joins keep FUCs that lack a period, institution, course or branch, which the
			// description below needs.
			query.addJoin(Fuc.FK().tablePeriodos(), JoinType.LEFT_OUTER_JOIN);
			query.addJoin(Fuc.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
			query.addJoin(Fuc.FK().cursos(), JoinType.LEFT_OUTER_JOIN);
			query.addJoin(Fuc.FK().ramos(), JoinType.LEFT_OUTER_JOIN);
			query.addJoin(Fuc.FK().ramos().planos(), JoinType.LEFT_OUTER_JOIN);
			query.addJoin(Fuc.FK().ramos().planos().cursos(), JoinType.LEFT_OUTER_JOIN);
			
			// Newest years come first, and within a year periods are in ascending order.
			query.sortBy(Fuc.FK().tableLectivo().CODELECTIVO(), SortMode.DESCENDING);
			query.sortBy(Fuc.FK().tablePeriodos().CODEPERIODO(), SortMode.ASCENDING);
			// The result window starts at 0 with a size of 20.
			query.filterResults(0, 20);
			
			// The label is the year description, then the period if any, then for a branch the
			// course's short name or else its full name, plus plan and branch, or else only the
			// course name.
			for (Fuc fuc : query.asList()) {
				String desc = SIGESStoredProcedures.getAnoLectivoDescription(fuc.getTableLectivo().getCodeLectivo());
				
				if (fuc.getTablePeriodos() != null)
					desc += (" - " + fuc.getTablePeriodos().getDescPeriodo());

				if (fuc.getRamos() != null) {
					desc += (" - " + StringUtils.nvl(fuc.getRamos().getPlanos().getCursos().getNameCurAbr(),fuc.getRamos().getPlanos().getCursos().getNameCurso()));
					desc += (" - " + fuc.getRamos().getPlanos().getNamePlano());
					desc += (" - " + fuc.getRamos().getNameRamo());
				} else if (fuc.getCursos() != null) {
					desc += (" - " + StringUtils.nvl(fuc.getCursos().getNameCurAbr(),fuc.getCursos().getNameCurso()));
				}
				
				// The option value is the FUC id, which can be sent back as the copy source.
				result.add(new Option(fuc.getId().toString(), desc));
			}
		}
		
		return result;
	}
   
    @Override
	public String getLockStatus (String anoLectivo, Long codInstituic, Long codeDiscip, Long codeCurso, Long codePlano, Long codeRamo, String codeDuracao) throws Exception {
     	
    	// The lock check covers the FUC key together with the current employee code and session
    	// id, so a lock held by the same user in the same session can be told apart from another
    	// user's lock.
    	return FUCLockerPool.validateLockFuc (
    			anoLectivo, codInstituic, codeDiscip, codeCurso, codePlano, codeRamo, codeDuracao, getFuncionarioUser ().getCodeFuncionario (), this.context.getSession ().getSessionID ());
    }

	@Override
	public Boolean getMostrarFiltroOrigem() throws ConfigurationException {
		
		// When external FUCs may be loaded, the origin filter is always shown.
		Boolean result = FUCConfiguration.getInstance().getPermiteCarregarFUCExternas();
		
		if (!result) {
			
			// Otherwise the filter is shown only if at least one FUC with permiteUpload S exists;
			// that count is cached in the session.
			Long totalFucsFicheiro = (Long) context.getSession().getAttribute("TOTAL_FUC_FICHEIRO");
			
			if (totalFucsFicheiro == null) {
				
				try {
					
					Query<Fuc> query = this.siges.getFUC().getFucDataSet().query();
					
					query.addFilter(new Filter("permiteUpload", FilterType.EQUALS, "S"));
					// The count runs only once per session; after it is stored later calls read
					// the cached value.
					totalFucsFicheiro = query.count();
					
					context.getSession().addAttribute("TOTAL_FUC_FICHEIRO", totalFucsFicheiro);
				} catch (DataSetException e) {
					// If the count fails nothing is cached, so the next call tries again, and this
					// call hides the filter because the total is still null.
					e.printStackTrace();
				}
			}
			
			result = (totalFucsFicheiro!= null && totalFucsFicheiro > 0);
		}
		
		return result;
	}

	@Override
	protected Boolean getMostrarTodasExistentes() throws Exception {
		// Whether all existing FUCs are listed is left to the ficha rules.
		return this.getFichaRules().getMostrarTodasFUCsExistentes();
	}

	@Override
	protected void handleRestActions(
			JSONResponseDataSetGrid<GenericBeanAttributes> response) {
		
		// The grid takes businessId, action and reason from a REST request body.
		response.setHandleRESTActions(false, false, true, false, "businessId,action,reason");
		
        // Only PUT requests are handled here; other methods go straight to the inherited handler
        // at the end.
        if (context.getRequest().getRestAction() == RESTAction.PUT) { // PUT
        	
            RESTfullResponse restFullResponse = null;

            try {
            	
				Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
				
				String estado = results.get("action");
				// businessId carries the FUC id; when it is blank no response is set by this
				// block.
				String fucIdStr = results.get("businessId");
				
				if (StringUtils.isNotBlank(fucIdStr)) {
					
					FlowActionResult<Boolean> resultado = null;
					
					Fuc fuc = this.getFichaRules().getFUC(new Long (fucIdStr));
					
					// Course, plan and branch come from the branch key when a branch is linked, or
					// only the course from the course link, matching the key the lock pool uses.
					Long codeCurso = null;
					Long codePlano = null;
					Long codeRamo = null;
					if (fuc.getRamos() != null) {
						codeCurso = fuc.getRamos().getId().getCodeCurso();
						codePlano = fuc.getRamos().getId().getCodePlano();
						codeRamo = fuc.getRamos().getId().getCodeRamo();
					} else if (fuc.getCursos() != null) {
						codeCurso = fuc.getCursos().getCodeCurso();
					}
					
		            String status = this.getLockStatus(fuc.getTableLectivo().getCodeLectivo(),
		            		fuc.getTableInstituic()!= null ? fuc.getTableInstituic().getCodeInstituic() : null, fuc.getTableDiscip().getCodeDiscip(), codeCurso, codePlano, codeRamo, null);
		            
		            // A non-null lock status means the FUC is locked: LOCKED_BY_ANOTHER_USER gets
		            // its own message and any other status gets the message for the user's own
		            // lock.
		            if (status != null) {
		            	String message = this.messages.get("lockedByUser");
		            	if (status.equals("LOCKED_BY_ANOTHER_USER")) {
		            		message = this.messages.get("lockedByAnotherUser");
		            	}
		               	restFullResponse = new RESTfullResponse(message, false, null);
		            } else {
		            	
			            // Action D is the only operation here; it removes the FUC through the
			            // flow.
			            if ("D".equals(estado)) {
			            	resultado = getFUCFlow().removerFucObj(getFuncionarioUser(), fuc);
			            }
			            
						// A failed removal returns its error; otherwise, including when the action
						// was not D, the grid row for the FUC's key is looked up again and sent
						// back.
						if (resultado != null && !resultado.getResult().equals(FlowActionResults.SUCCESS))
					    	restFullResponse = new RESTfullResponse(resultado.getException().getMessage(), false, resultado.getResult());
						else {
						GenericBeanAttributes result = null;
						Query<GenericBeanAttributes> query = response.getRESTfulExecutor().getQuery(); 
						query.addFilter(new Filter("codeDiscip", FilterType.EQUALS, fuc.getTableDiscip().getCodeDiscip().toString()));
						query.addFilter(new Filter("codeLectivo", FilterType.EQUALS, fuc.getTableLectivo().getCodeLectivo().toString()));
						// Each key part is matched by value or by IS NULL, so the query finds the
						// single grid row for exactly this FUC.
						query.equals("id_MODELO", fuc.getConfiguracao().getId().toString());
						if (fuc.getTableInstituic() == null)
							query.addFilter(new Filter("codeInstituic", FilterType.IS_NULL));
						else 
							query.addFilter(new Filter("codeInstituic", FilterType.EQUALS, fuc.getTableInstituic().getCodeInstituic().toString()));
						if (fuc.getTablePeriodos() == null)
							query.isNull("codePeriodo");
						else
							query.equals("codePeriodo", fuc.getTablePeriodos().getCodePeriodo()+"");
						if (fuc.getCursos() != null) {
							query.equals("codeCurso", fuc.getCursos().getCodeCurso().toString());
						} else {
							query.isNull("codeCurso");
						}
						// With a branch, the course code is taken from the branch key along with
						// plan and branch.
						if (fuc.getRamos() != null) {
							query.equals("codeCurso", fuc.getRamos().getId().getCodeCurso()+"");
							query.equals("codePlano", fuc.getRamos().getId().getCodePlano()+"");
							query.equals("codeRamo", fuc.getRamos().getId().getCodeRamo()+"");
						} else {
							query.isNull("codePlano");
							query.isNull("codeRamo");
						}
						
						// The refreshed row becomes the success payload, letting the client redraw
						// that line.
						result = query.singleValue();
						
						restFullResponse = new RESTfullResponse(true, result);
						}
		            }
				}

			} catch (Exception e) {
				
				// Any exception becomes a failed response carrying the cause's message when there
				// is one.
				restFullResponse = new RESTfullResponse(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), false, null);
			}
			
			response.setActionResponse(restFullResponse);
		}
		
		// The inherited handling runs in every case, after any PUT response has been set.
		super.handleRestActions(response);
	}

	@Override
	public boolean isFUCMode() {
		// Always true here, marking this list as working on FUCs.
		return true;
	}

	@Override
	protected boolean isMostrarModulos() {
		
		// Module rows are hidden unless the configuration allows FUCs for modules; a configuration
		// error also leaves them hidden.
		boolean result = false;
		
		try {
			result = FUCConfiguration.getInstance().getCriarFucsParaModulos();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	@OnAJAX("publicaValidas")
	public ServerProcessResult publicaValidas() throws Exception {

		
		// Bulk publish: same worker pattern, acting only on FUCs in state VALIDA.
		String serverProcessId = "publicaFucsValidasWorker";
		HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
		if (this.context.getSession().getAttribute(serverProcessId) == null) {
			paramsForProcess.putAll(this.context.getRequest().getParameters());
			paramsForProcess.put("records", getDisciplinas().getRawData(
					this.context).getResults());
			// The stage is stored under sigesInstance in this worker, unlike the stageInstance key
			// used by the others.
			paramsForProcess.put("sigesInstance", this);
		}
		
		GenericServerProcessWorker worker = GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			/**
			 * @see IServerProcessExecutor#execute(GenericServerProcessWorker,
			 *      Map, String)
			 */
			public void execute(GenericServerProcessWorker worker,
					Map<String, Object> params, String language) {

				IStageInstance sigesInstance = (IStageInstance)params.get("sigesInstance");
				
				
				List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");

				Integer total = records.size();
				Integer i = 0;
				Integer publicadas = 0;
				
				
				for (GenericBeanAttributes record : records) {

					try {

						
						
						String codeLetivo = record.getAttributeAsString("codeLectivo");
						// The discipline code is kept as text here and parsed when getFUC is
						// called.
						String codeDiscip = record.getAttributeAsString("codeDiscip");
						Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
						
						Long codeInstituic = null;
						Long codeCurso = null;
						if (StringUtils.isNotEmpty (record.getAttributeAsString ("codeInstituic"))) {
							codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
						}
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) {
							codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
						}
						Long codePlano = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) 
							codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));						
						Long codeRamo = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) 
							codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
						
						String codePeriodo= null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePeriodo"))) {
							codePeriodo = record.getAttributeAsString("codePeriodo");
						}
						Fuc fuc = fichaRules.getFUC(new Long(codeDiscip), codeInstituic, codeLetivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);
						if (fuc != null) {
						
							// Only FUCs in VALIDA are published; other states are skipped and not
							// counted.
							if (fuc.getEstado().equals(EstadoFUC.VALIDA.getId())) {
	
								FlowActionResult<Boolean> result = getFUCFlow().publicarFUC(
										funcionarioUser, fuc, sigesInstance);
	
								if (result.getResult().equals(FlowActionResults.SUCCESS))
									publicadas++;
							}
						}

					} 
					catch (Exception e) {
						new BusinessException(
								"Erro a publicar fucs.", e)
								.addToExceptionContext("Worker", worker)
								.addToExceptionContext(this.getClass().getSimpleName(), record)
								.addToExceptionContext(params).log(LogLevel.ERROR);
					}

					worker.notify("Executing...", ++i, total);
				}

				// The published count and total go out as strings.
				worker.getResult().getProps().put("publicadas", publicadas.toString());
				worker.getResult().getProps().put("total", total.toString());
			}
		}, this.context.getSession(), serverProcessId, paramsForProcess, true);

		return worker.getResultAndCleanupAfterFinish();
	}

	@Override
	protected void removeLockersByUser() throws NetpaUserPreferencesException, Exception {
		// Releases every lock this employee holds in the current session.
		FUCLockerPool.removeLockersByUser(getFuncionarioUser().getCodeFuncionario(), this.context.getSession().getSessionID());
	}
	
	/**
	 * Bulk validate: same worker pattern, acting only on FUCs in state FINALIZADA.
	 */
	@OnAJAX("validaFinalizadas")
	public ServerProcessResult validaFUCs() throws Exception {

		// Its own session id keeps this job apart from the other bulk workers.
		String serverProcessId = "validaFucsWorker";
		HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
		if (this.context.getSession().getAttribute(serverProcessId) == null) {
			paramsForProcess.putAll(this.context.getRequest().getParameters());
			paramsForProcess.put("records", getDisciplinas().getRawData(
					this.context).getResults());
			paramsForProcess.put("stageInstance", this);
		}
		
		GenericServerProcessWorker worker = GenericServerProcessWorker.getInstance(new IServerProcessExecutor() {

			/**
			 * @see IServerProcessExecutor#execute(GenericServerProcessWorker,
			 *      Map, String)
			 */
			public void execute(GenericServerProcessWorker worker,
					Map<String, Object> params, String language) {

				List<GenericBeanAttributes> records = (List<GenericBeanAttributes>) params.get("records");

				Integer total = records.size();
				Integer i = 0;
				Integer validadas = 0;
				
				for (GenericBeanAttributes record : records) {

					try {

						String codeLetivo = record.getAttributeAsString("codeLectivo");
						Long codeDiscip = new Long(record.getAttributeAsString("codeDiscip"));
						Long modeloId = new Long(record.getAttributeAsString("id_MODELO"));
						
						Long codeInstituic = null;
						if (StringUtils.isNotEmpty (record.getAttributeAsString ("codeInstituic")))
							codeInstituic = new Long(record.getAttributeAsString("codeInstituic"));
						Long codeCurso = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeCurso"))) 
							codeCurso = Long.valueOf(record.getAttributeAsString("codeCurso"));
						Long codePlano = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePlano"))) 
							codePlano = Long.valueOf(record.getAttributeAsString("codePlano"));						
						Long codeRamo = null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codeRamo"))) 
							codeRamo = Long.valueOf(record.getAttributeAsString("codeRamo"));
						
						String codePeriodo= null;
						if (StringUtils.isNotBlank(record.getAttributeAsString("codePeriodo"))) 
							codePeriodo = record.getAttributeAsString("codePeriodo");
						
						Fuc fuc = fichaRules.getFUC(new Long(codeDiscip), codeInstituic, codeLetivo, modeloId, codeCurso, codePlano, codeRamo, codePeriodo);
						
						if (fuc != null) {
							// Only FINALIZADA FUCs are validated, with the same trailing true flag
							// as finalize.
							if (fuc.getEstado().equals(EstadoFUC.FINALIZADA.getId())) {
	
								FlowActionResult<Boolean> result = getFUCFlow().validarFUC(
										funcionarioUser, fuc, 
										(IStageInstance) params.get("stageInstance"), true);
	
								if (result.getResult().equals(FlowActionResults.SUCCESS))
									validadas++;
							}
						}	

					} 
					catch (Exception e) {
						new BusinessException(
								"Erro a publicar fucs.", e)
								.addToExceptionContext("Worker", worker)
								.addToExceptionContext(this.getClass().getSimpleName(), record)
								.addToExceptionContext(params).log(LogLevel.ERROR);
					}

					worker.notify("Executing...", ++i, total);
				}

				// The validated count and total are returned as strings under validadas and total.
				worker.getResult().getProps().put("validadas", validadas.toString());
				worker.getResult().getProps().put("total", total.toString());
			}
		}, context.getSession(), serverProcessId, paramsForProcess, true);
		
		return worker.getResultAndCleanupAfterFinish();
	}
	

}
