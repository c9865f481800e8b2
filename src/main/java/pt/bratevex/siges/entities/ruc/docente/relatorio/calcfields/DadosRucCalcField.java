/*
 * Supplies the computed columns and per-row action links of a grid that lists curricular units and
 * their RUC reports, along with the browser JavaScript those links call. Calls are expected in
 * order. prepareData runs once over all rows; it loads which years (and institutions) have a
 * report configuration and fetches year, course, plan and branch names in one Oracle query over
 * DUAL. getValue then looks up each row's Ruc and caches it, and getActions reads that cache to
 * choose the links. Each row is identified by a short alias from getRUCKey, which is shared by the
 * cache, the SQL column names and the lookups into the query row. All of this state lives in
 * instance fields and is never cleared.
 */
package pt.bratevex.siges.entities.ruc.docente.relatorio.calcfields;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.entities.ruc.docente.relatorio.EdicaoRUC;
import pt.bratevex.siges.entities.ruc.rules.RelatorioRules;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.rules.ruc.EstadoRUC;
import pt.bratevex.siges.model.rules.ruc.SituacaoRUC;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.util.calcfields.AbstractCursosCalc;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Values this class does not handle itself, the accao column and course names for rows without a
 * course, are delegated to AbstractCursosCalc.
 */
public class DadosRucCalcField extends AbstractCursosCalc {

	/**
	 * Every RelatorioRules permission check in getActions and in the visualizar column is
	 * evaluated for this user.
	 */
	private final IFuncionarioUser	funcionarioUser;
	/**
	 * Only its session is used here, to authorize a report preview before a manage link is
	 * emitted.
	 */
	protected IDIFContext		context;
	@Inject
	protected IRulesManager					rulesManager;
	
	/**
	 * When true, the grid is ordered by the estado column; see getOrderByField.
	 */
	boolean							comRuc		= false;

	/**
	 * Single row from the query built in prepareData, with columns named a_, c_, pl_ and rm_
	 * followed by a row alias. It stays null if that query fails, and the anos, course, plan and
	 * branch lookups then return an empty string.
	 */
	private IBeanAttributes			beanDadosDiscip				= null;

	
	/**
	 * Keys from getConfiguracaoRUCKey for every report configuration, filled in prepareData. A
	 * configuration without an institution is stored with the text null in place of it, so year X
	 * gives X-null.
	 */
	private Set<String> configuracoesRucID = new HashSet<String>();
	/**
	 * Written unchanged into the criar URL generated in getContributions.
	 */
	private Boolean modeGestaoUCActive;
	private RelatorioRules				relatorioRules;
	/**
	 * Report lookups by row alias, filled by getValue. A key mapped to null means the lookup ran
	 * and found no report. A missing key means the lookup never ran or threw.
	 */
	private Map<String, Ruc>			rucs	= new HashMap<String, Ruc>();
	/**
	 * Maps each full composite row key to a short sequential alias, so equal rows share one alias
	 * for the life of the instance.
	 */
	private Map<String, String>			rucKeyAlias	= new HashMap<String, String>();
	
	/**
	 * stageMessages and siges are inherited fields. stageMessages supplies every label,
	 * confirmation text and status text this class writes.
	 */
	public DadosRucCalcField(Map<String, String> stageMessages, IDIFContext context, ISIGESInstance siges, RelatorioRules relatorioRules, IFuncionarioUser funcionarioUser, boolean comRuc, Boolean modeGestaoUCActive) {
		this.stageMessages = stageMessages;
		this.context = context;
		this.siges = siges;
		this.relatorioRules = relatorioRules;
		this.funcionarioUser = funcionarioUser;
		this.comRuc = comRuc;
		this.modeGestaoUCActive = modeGestaoUCActive;
	}

	/**
	 * Builds the HTML links for one row. Attributes are parsed exactly as in getValue and
	 * prepareData, so the same alias is found. A non-numeric codeDiscip or id_MODELO throws
	 * NumberFormatException before the try block is reached. Blank optional codes become null.
	 */
	protected List<String> getActions(Object record) {

		List<String> result = new ArrayList<String>();

		GenericBeanAttributes bean = (GenericBeanAttributes) record;

		String descDiscip = bean.getAttributeAsString("descDiscip");
		String codeLectivo = bean.getAttributeAsString("codeLectivo");
		Long codeDiscip = Long.valueOf(bean.getAttributeAsString("codeDiscip"));
		Long modeloId = Long.valueOf(bean.getAttributeAsString("id_MODELO"));
		Long codeInstituic = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeInstituic"))) {
			codeInstituic = Long.valueOf(bean.getAttributeAsString("codeInstituic"));
		}
		String codePeriodo = bean.getAttributeAsString("codePeriodo");
		Long codeCurso = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeCurso"))) {
			codeCurso = Long.valueOf(bean.getAttributeAsString("codeCurso"));
		}
		Long codePlano = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codePlano"))) {
			codePlano = Long.valueOf(bean.getAttributeAsString("codePlano"));
		}
		Long codeRamo = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeRamo"))) {
			codeRamo = Long.valueOf(bean.getAttributeAsString("codeRamo"));
		}
		String key = getRUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codePeriodo, codeCurso, codePlano, codeRamo);
		
		try {

			// rucs is only filled by getValue. If getValue has not run for this record, or its
			// lookup failed, the row gets no actions.
			if (!rucs.containsKey(key))
				return result;
			Ruc ruc = rucs.get(key);
			
			// Actions are offered when a configuration exists for the year and this institution,
			// or for the year with no institution, or when a report already exists whatever the
			// configuration.
			if(configuracoesRucID.contains(getConfiguracaoRUCKey(codeLectivo, codeInstituic)) 
					|| configuracoesRucID.contains(getConfiguracaoRUCKey(codeLectivo, null))
					|| ruc != null){

				// With no report yet, the row can offer a create link and an external-upload link,
				// each under its own permission.
				if (ruc == null) {
					if (relatorioRules.canCriarRUC(funcionarioUser, codeLectivo, codeDiscip, codePeriodo, codeCurso)) {
						// Null optional codes are written as '' so that criar still receives eight
						// arguments. Their order must match the criar function generated in
						// getContributions.
						result.add(TagLibUtils.getLink(" javascript:criar(" + codeDiscip + "," + (codeInstituic == null ? "''" : codeInstituic) + ",'" + codeLectivo +"','"+ codePeriodo + "',"+ (codeCurso == null ? "''" : codeCurso)+ "," + (codePlano == null ? "''" : codePlano) + "," + (codeRamo == null ? "''" : codeRamo) +"," + modeloId + ");", null,
								stageMessages.get("accaoCriar"), stageMessages.get("accaoCriar"), null, null));
					}
					
					if(relatorioRules.canCriarRUCUploadExterno(funcionarioUser, codeLectivo, codeDiscip, codeInstituic, codePeriodo, modeloId, codeCurso)){
						// codeLectivo is passed twice, as the code and as the text shown in the
						// dialog. Null codes reach inserirRUCExterna as the literal null.
						// descDiscip is escaped because it sits inside single quotes.
						result.add(TagLibUtils.getLink(
								"javascript:inserirRUCExterna('" + codeLectivo + "','" + codeLectivo + "'," + codeInstituic + ","
										+ codeDiscip + ",'" + codePeriodo + "'," + codeCurso + ","
										+ codePlano + "," + codeRamo + ",'"+escapeJsString(descDiscip)+"'," + modeloId + ");", null,
								stageMessages.get("uploadruc"), stageMessages.get("uploadruc"), null, null));
					}
					
				}else{
					
					// For an existing report, the refresh link sets action REFRESH through the
					// actualizarClassificacaoUC script.
					if(relatorioRules.canActualizarClassificacaoUC(funcionarioUser, ruc)){
						result.add(TagLibUtils.getLink("javascript:actualizarClassificacaoUC("+ruc.getId()+");", null,stageMessages.get("refreshruc"), stageMessages.get("refreshruc"), null, null));
					}
					
					// When the report can be modified by external upload, that link replaces the
					// whole edit or manage flow below, and only the remove check still follows.
					if(relatorioRules.canModificarRUCUploadExterno(funcionarioUser, ruc)){
						result.add(TagLibUtils.getLink(
							"javascript:modificarRUCExterna("+ruc.getId()+"," + codeLectivo + ",'"+escapeJsString(descDiscip)+"');", null,
							stageMessages.get("actualizarruc"), stageMessages.get("actualizarruc"), null, null));
					}else{
						
						String desc = null;
						
						// All permissions are computed first. If any one of them is true, the row
						// shows either an edit link or a manage link.
						boolean canCriarRUC = relatorioRules.canCriarRUC(funcionarioUser, codeLectivo, codeDiscip, codePeriodo, codeCurso);
						boolean canFinalizar = relatorioRules.canFinalizar(funcionarioUser, ruc).isSuccess();
						boolean canEditar = relatorioRules.canEditarRUC(funcionarioUser, ruc);
						boolean canValidarRUC = relatorioRules.canValidarRUC(funcionarioUser, ruc).isSuccess();
						boolean canPublicar = relatorioRules.canPublicar(funcionarioUser, ruc).isSuccess();
						boolean canRemoverPublicar = relatorioRules.canRemoverPublicacaoRUC(funcionarioUser, ruc);
						boolean canInvalidar = relatorioRules.canInvalidarRUC(funcionarioUser, ruc).isSuccess();
						boolean canClassificar = relatorioRules.canClassificarRUC(funcionarioUser, ruc);
						boolean canAprovarPlanoMelhoria = relatorioRules.canAprovarPlanoMelhoria(funcionarioUser, ruc);
						boolean canReabrirPlanoMelhoria = relatorioRules.canReabrirPlanoMelhoria(funcionarioUser, ruc);
						boolean canAtualizarConteudoDinamico = relatorioRules.canAtualizarConteudoDinamico(funcionarioUser, ruc);
						boolean canRejeitarPlanoMelhoria = relatorioRules.canRejeitarPlanoMelhoria(funcionarioUser, ruc);
						boolean canProporPlanoMelhoria = relatorioRules.canProporPlanoMelhoria(funcionarioUser, ruc);
						boolean hasSurveysPending = relatorioRules.userHasSurveys(funcionarioUser, ruc);

						// The edit link targets the EdicaoRUC stage by its simple class name,
						// passing the report id and a page anchor.
						String pageStage = EdicaoRUC.class.getSimpleName();
						String pageStageParameters = "rucId="+ruc.getId()+"#inicioconteudo";
						if(canCriarRUC || canFinalizar || canValidarRUC || canPublicar || canRemoverPublicar || canInvalidar  || canClassificar 
								|| canAprovarPlanoMelhoria
								|| canReabrirPlanoMelhoria
								|| canRejeitarPlanoMelhoria
								|| hasSurveysPending
								|| canProporPlanoMelhoria
								|| canAtualizarConteudoDinamico
								|| canEditar
								){
							
							
							// Reports in editing, in validation or valid, and any report whose
							// dynamic content can be refreshed, get the edit link. Any other state
							// gets the manage preview instead, which is signalled by setting desc.
							if (ruc.getEstado().equals(EstadoRUC.EDICAO.getId()) 
									|| ruc.getEstado().equals(EstadoRUC.EM_VALIDACAO.getId())
									|| ruc.getEstado().equals(EstadoRUC.VALIDA.getId())
									|| canAtualizarConteudoDinamico
									) {
								
								result.add(TagLibUtils.getLink(TagLibUtils.getStageLinkWithParameters(pageStage,pageStageParameters), null,
										stageMessages.get("accaoEditar"), stageMessages.get("accaoEditar"), null, null));
								
								
							}else{
								desc = stageMessages.get("accaoGerir");	
							}
							
							
						}
						
						// desc is set only in the manage case above, so the preview link appears
						// only there.
						if(desc != null){
							// accoes becomes a JavaScript array literal that starts with an
							// empty-string entry. Example: canValidarRUC true, haveAccaoPublicar
							// false and canInvalidar true give ['','validar','invalidar'].
							String accoes = "[''";
							if(canValidarRUC){
								if (relatorioRules.haveAccaoPublicar(funcionarioUser, ruc)){
									accoes += ",'publicar'";
								}else{
									accoes += ",'validar'";		
								}
							}
							if(canInvalidar)
								accoes += ",'invalidar'";
							if(canPublicar)
								accoes += ",'publicar'";
							if(canRemoverPublicar){
								accoes += ",'removerPublicacao'";
							}
							// The session is authorized for this report instance before the link
							// is built, so that the preview it opens can be served.
							ReportTemplateManager.getInstance().authorizePreviewOfReportInstance(context.getSession(), ruc.getReportInstanceId());
							
							accoes += "]";
							result.add(TagLibUtils.getLink("javascript:openReportPreview("+ruc.getReportInstanceId()+","+ruc.getId()+"," + accoes + ");", null, desc, desc, null, null));
						}
						
						
					}
					
					// The remove link is checked for every existing report, independently of the
					// branches above.
					if(relatorioRules.canRemoverRUC(funcionarioUser, ruc)){
						result.add(TagLibUtils.getLink("javascript:eliminar(" + ruc.getId() + ");", null, 
								stageMessages.get("accaoEliminar"), stageMessages.get("accaoEliminar"), null, null));
					}
				}
				
			}else{
				// With neither a configuration nor a report, the row shows the plain
				// naoexistemodelo text instead of links.
				result.add(stageMessages.get("naoexistemodelo"));
			}

		} catch (Exception e) {
			// Errors are only printed, and links added before the failure are still returned.
			e.printStackTrace();
		}

		

		return result;
	}

	/**
	 * A null institution is concatenated as the text null. This is how configurations without an
	 * institution are matched in getActions.
	 */
	private String getConfiguracaoRUCKey(String codeLectivo, Long codeInstituic) {
		return codeLectivo + "-" + codeInstituic;
	}

	/**
	 * Backslashes are doubled before quotes are escaped. In the other order, the backslash added
	 * before each quote would itself be doubled. Example: O'Neil becomes O\'Neil. Null is returned
	 * as null.
	 */
	private static String escapeJsString(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}


	/**
	 * Returns the JavaScript functions that the links from getActions call by name and argument
	 * order, followed by the superclass contributions.
	 */
	@Override
	public List<IDocumentContribution> getContributions(IDIF2TagExecutionContext tag, String calcFieldID) throws ConfigurationException {
		List<IDocumentContribution> resultList = new ArrayList<IDocumentContribution>();

		StringBuffer snippet = new StringBuffer();
		// On confirmation, it writes the report id and action D into the record selected in
		// discipDocenteResponsavel_grid. The function itself sends no request.
		snippet.append("function eliminar(rucId){\n ");
		snippet.append("  Ext.MessageBox.confirm('"+stageMessages.get("eliminarRUC")+"', '"+stageMessages.get("desejaEliminarRUC")+"', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		snippet.append("        record.beginEdit();\n");
		snippet.append("        record.set('businessId',rucId);\n");
		snippet.append("        record.set('action','D');\n");
		snippet.append("        record.endEdit();\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");

		JavaScriptDocumentContribution contribution = new JavaScriptDocumentContribution("eliminarRUC");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);
		
		snippet = new StringBuffer();
		// On confirmation, it reloads the listarucs stage with criarAction=true and the row codes
		// as parameters. modeGestaoUCActive is fixed into the text when the script is generated,
		// not passed as an argument.
		snippet.append("function criar(codeDiscip, codeInstituicao,codeLectivo,codePeriodo,codeCurso,codePlano,codeRamo, modeloId){\n ");
		snippet.append(" Ext.MessageBox.confirm('"+stageMessages.get("accaoCriar")+"', '"+stageMessages.get("desejaCriarRUC")+"', ");
		snippet.append(" function(btn){\n");
		snippet.append(" if (btn == 'yes')\n");
		snippet.append(" dif.ui.effects.Page.refresh('");
		snippet.append("   page?stage=listarucs&criarAction=true&'");
		snippet.append("        + 'codeDisciplina='+codeDiscip +'&codeInstituicao=' + codeInstituicao");
		snippet.append("        + '&codeLectivo='+codeLectivo + '&codePeriodo=' + codePeriodo");
		snippet.append("        + '&modeloId='+modeloId ");
		snippet.append("        + '&codeCurso='+codeCurso ");
		snippet.append("        + '&codePlano='+codePlano ");
		snippet.append("        + '&codeRamo='+codeRamo ");
		snippet.append("        + '&modeGestaoUCActive=" + modeGestaoUCActive + "'");
		snippet.append("        ,'"+stageMessages.get("criarRucProgress")+"');\n");

		snippet.append(" return false;\n");
		snippet.append(" });\n");
		snippet.append("}\n");

		contribution = new JavaScriptDocumentContribution("criarRUC");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);
		
		//inserir RUC Manualmente
		snippet = new StringBuffer();
		// Fills the upload dialog labels and fields with the row codes and clears
		// IDDocumentoUpload, which modificarRUCExterna sets instead, then opens the dialog through
		// funccarregarDocDialog.
		snippet.append("function inserirRUCExterna(codeLectivo, descLectivo, codeInstituicao, codeDiscip, codePeriodo, codeCurso, codePlano,codeRamo,descDiscip,modeloId){\n");
		snippet.append("  Ext.get('descLectivoDocumentoUploadLabel').dom.innerHTML = descLectivo;\n");
		snippet.append("  Ext.get('descDiscipDocumentoUploadLabel').dom.innerHTML = descDiscip;\n");
		snippet.append("  Ext.get('codeLectivoDocumentoUpload').dom.value = codeLectivo;\n");
		snippet.append("  Ext.get('modeloIdDocumentoUpload').dom.value = modeloId;\n");
		snippet.append("  Ext.get('codeInstituicaoDocumentoUpload').dom.value = codeInstituicao;\n");
		snippet.append("  Ext.get('codeDiscipDocumentoUpload').dom.value = codeDiscip;\n");
		snippet.append("  Ext.get('codePeriodoDocumentoUpload').dom.value = codePeriodo;\n");
		snippet.append("  Ext.get('codeCursoDocumentoUpload').dom.value = codeCurso;\n");
		snippet.append("  Ext.get('codePlanoDocumentoUpload').dom.value = codePlano;\n");
		snippet.append("  Ext.get('codeRamoDocumentoUpload').dom.value = codeRamo;\n");
		snippet.append("  Ext.get('IDDocumentoUpload').dom.value = '';\n");
		snippet.append("  funccarregarDocDialog();\n");
		snippet.append("}\n");
		
		contribution = new JavaScriptDocumentContribution("inserirRUCExterna");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		snippet = new StringBuffer();
		// Clears the year, institution and unit fields and sets IDDocumentoUpload to the existing
		// report id before opening the same dialog that inserirRUCExterna uses.
		snippet.append("function modificarRUCExterna(rucID, descLectivo, descDiscip){\n");
		snippet.append("  Ext.get('descLectivoDocumentoUpload').dom.innerHTML = descLectivo;\n");
		snippet.append("  Ext.get('descDiscipDocumentoUpload').dom.innerHTML = descDiscip;\n");
		snippet.append("  Ext.get('codeLectivoDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('codeInstituicaoDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('codeDiscipDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('IDDocumentoUpload').dom.value = rucID;\n");
		snippet.append("  funccarregarDocDialog();\n");
		snippet.append("}\n");
		
		contribution = new JavaScriptDocumentContribution("modificarRUCExterna");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);
		
		//actualizar classificação UC
		snippet = new StringBuffer();
		// Works like eliminar but writes action REFRESH, and uses the same message as both title
		// and question.
		snippet.append("function actualizarClassificacaoUC(rucId){\n ");
		snippet.append("  Ext.MessageBox.confirm('"+stageMessages.get("actualizarClassificacaoUC")+"', '"+stageMessages.get("actualizarClassificacaoUC")+"', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		snippet.append("        record.beginEdit();\n");
		snippet.append("        record.set('businessId',rucId);\n");
		snippet.append("        record.set('action','REFRESH');\n");
		snippet.append("        record.endEdit();\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");

		contribution = new JavaScriptDocumentContribution("actualizarClassificacaoUC");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		// The popup helper is placed in the page head rather than with the other snippets.
		String FUNCTION_NAME = "openFichaUnidadeCurricular";
		contribution = new JavaScriptDocumentContribution(FUNCTION_NAME);
		contribution.addJavaScriptSnippet(TagLibUtils.generatePopupFunction(
				FUNCTION_NAME, "", ""));
		contribution.setScope(ScriptletScope.HEAD);
		resultList.add(contribution);

		// Superclass contributions come last, after the functions this class's links depend on.
		resultList.addAll(super.getContributions(tag, calcFieldID));

		return resultList;
	}

	/**
	 * Grid ordering applies only when the listing includes reports.
	 */
	public String getOrderByField() {
		if(comRuc)
			return "estado";
		else
			return null;
	}

	/**
	 * Builds the composite key from all eight codes, with null optional codes left empty, and
	 * returns its alias. For year L, unit 15, model 7, no institution, period S1, course 120 and
	 * no plan or branch, the key is L_15_7__S1_120__. The alias is the map size at first sight, so
	 * the first distinct key gets 0 and the next gets 1, and a repeated key returns its earlier
	 * alias. That alias names the SQL columns, as in a_0.
	 */
	private String getRUCKey(String codeLectivo, Long modeloId, Long codeDiscip, Long codeInstituic, String codePeriodo,
			Long codeCurso, Long codePlano, Long codeRamo) {
		String rucKey = codeLectivo + "_" + codeDiscip + "_" + modeloId + "_"
			+ (codeInstituic == null ? "" : codeInstituic) + "_" 
				+ codePeriodo + "_"
				+ (codeCurso == null ? "" : codeCurso) + "_"
				+ (codePlano == null ? "" : codePlano) + "_"
				+ (codeRamo == null ? "" : codeRamo);
		
		if(!rucKeyAlias.containsKey(rucKey)){
			rucKeyAlias.put(rucKey, rucKeyAlias.size()+"");
		}
		
		return rucKeyAlias.get(rucKey);
		
	}

	/**
	 * A constant, the same for every row.
	 */
	public int getTotalVisibleActions(Object record) {
		return 2;
	}

	/**
	 * Returns the text for one computed column of a row. On the first call for an alias, it
	 * fetches the report through relatorioRules.getRUC and caches it, null included. A failed
	 * fetch leaves no entry, so the next call retries it.
	 */
	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {

		String result = "";

		GenericBeanAttributes bean = (GenericBeanAttributes) record;
		
		String codeLectivo = bean.getAttributeAsString("codeLectivo");
		Long codeDiscip = Long.valueOf(bean.getAttributeAsString("codeDiscip"));
		Long modeloId = Long.valueOf(bean.getAttributeAsString("id_MODELO"));
		Long codeInstituic = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeInstituic"))) {
			codeInstituic = Long.valueOf(bean.getAttributeAsString("codeInstituic"));
		}
		String codePeriodo = bean.getAttributeAsString("codePeriodo");
		Long codeCurso = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeCurso"))) {
			codeCurso = Long.valueOf(bean.getAttributeAsString("codeCurso"));
		}
		Long codePlano = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codePlano"))) {
			codePlano = Long.valueOf(bean.getAttributeAsString("codePlano"));
		}
		Long codeRamo = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeRamo"))) {
			codeRamo = Long.valueOf(bean.getAttributeAsString("codeRamo"));
		}
		String key = getRUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codePeriodo, codeCurso, codePlano, codeRamo);
		if(!rucs.containsKey(key)){
			
			try {
				Ruc ruc = relatorioRules.getRUC(new Long(codeDiscip), codeInstituic, codeLectivo, codePeriodo, modeloId, codeCurso, codePlano, codeRamo);
				rucs.put(key, ruc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The action column is rendered by the superclass.
		if ("accao".equals(calcFieldID)) {

			result = super.getValue(record, calcFieldID);

		} else if ("estado".equals(calcFieldID)) {

			// EDICAO splits on whether an invalidation reason is present. A cached null gives
			// rucNaoCriada. A failed lookup, or a state not listed here, leaves an empty string.
			Ruc ruc = rucs.get(key);
			
			if (ruc!=null){
				
				if (EstadoRUC.PUBLICADA.getId().equals(ruc.getEstado())) {
					result = stageMessages.get("rucPublicada");
				} else if (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) && StringUtils.isBlank(ruc.getRazaoInvalidacao())) {
					result = stageMessages.get("rucEmEdicao");
				} else if (EstadoRUC.EDICAO.getId().equals(ruc.getEstado()) && StringUtils.isNotBlank(ruc.getRazaoInvalidacao())) {
					result = stageMessages.get("rucInvalida");
				} else if (EstadoRUC.EM_VALIDACAO.getId().equals(ruc.getEstado())) {
					result = stageMessages.get("rucEmValidacao");
				} else if (EstadoRUC.VALIDA.getId().equals(ruc.getEstado())) {
					result = stageMessages.get("rucValida");
				}
				
			} else if (rucs.containsKey(key)) {
				result = stageMessages.get("rucNaoCriada");
			}

		}else if ("visualizar".equals(calcFieldID)) {
			
			Ruc ruc = rucs.get(key);
			if (ruc!=null){
				// Returned as the text true or false, and false whenever there is no report.
				return Boolean.valueOf(relatorioRules.canVisualizarRUC(funcionarioUser, ruc)).toString();
			}
			return "false";
			
		}  else if ("periodos".equals(calcFieldID)) {

			result = bean.getAttributeAsString("PERIODOS");

		} else if ("anos".equals(calcFieldID)) {
			
			// Reads the years column that prepareData fetched under this row's alias.
			if(beanDadosDiscip != null){
				result = beanDadosDiscip.getAttributeAsString("a_"+key);
			}
			
		}  else if ("cursosCalc".equals(calcFieldID)) {

			// Rows without a course fall back to the superclass. Other rows read the course name
			// fetched in prepareData.
			if (StringUtils.isBlank(bean.getAttributeAsString("codeCurso"))) {
				result = super.getValue(record, calcFieldID);
			} else {
				if(beanDadosDiscip != null){
					result = beanDadosDiscip.getAttributeAsString("c_"+key);
				}
			}

		}else if("codePeriodo".equals(calcFieldID)){
			result = codePeriodo.toString();
		} else if ("planoCalc".equals(calcFieldID)) {

			if(beanDadosDiscip != null){
				result = beanDadosDiscip.getAttributeAsString("pl_"+key);
			}

		} else if ("ramoCalc".equals(calcFieldID)) {
			if(beanDadosDiscip != null){
				result = beanDadosDiscip.getAttributeAsString("rm_"+key);
			}
		}else if("codeCurso".equals(calcFieldID)){
			// A null code is shown as the text null, not as -.
			result = codeCurso+"";
		}else if("codePlano".equals(calcFieldID)){
			result = codePlano+"";
		}else if("codeRamo".equals(calcFieldID)){
			result = codeRamo+"";
		} else if("classificacaoUC".equals(calcFieldID)){
			// Starts as null, so a report that matches none of the cases below ends as -.
			result = null;
			Ruc ruc = rucs.get(key);
			if (ruc!=null){
				
				// An automatic classification of A shows only the waiting icon.
				if ("A".equals(ruc.getClassificacaoUcAuto())) {
					result = "<img width=\"18px\" alt=\"" + stageMessages.get("sinalizacaoAguardaDados")
							+ "\" src=\"img/popup_warning.png\" style=\"vertical-align: middle;\" "
							+ "data-qtip=\"" + stageMessages.get("sinalizacaoAguardaDados") + "\"> ";
						
				} else {
					
					// Otherwise, P or a positive area adds the positive icon, and N or a negative
					// area adds the improvement-plan icon, so both icons can appear.
					if ("P".equals(ruc.getClassificacaoUc()) || "P".equals(ruc.getClassificacaoUcAuto())|| ruc.getSitRelPositivaAreaId() != null) {
						result = "<img width=\"18px\" alt=\"" + stageMessages.get("sinalizacaoPositiva")
								+ "\" src=\"img/positive.png\" style=\"vertical-align: middle;\" "
								+ "data-qtip=\"" + stageMessages.get("sinalizacaoPositiva") + "\"> ";
					}
					
					if ("N".equals(ruc.getClassificacaoUc()) || "N".equals(ruc.getClassificacaoUcAuto()) || ruc.getSitRelNegativaAreaId() != null) {
						// Needed because no positive icon may have been written before the
						// improvement-plan icon is appended.
						if (result == null)
							result = "";
						result += "<img width=\"18px\" alt=\"" + stageMessages.get("planoMelhoria")
								+ "\" src=\"img/pmelhoria_p.png\" style=\"vertical-align: middle;\" "
								+ "data-qtip=\"" + stageMessages.get("planoMelhoria") + "\"> ";
					}
				}
				
				// The negative case appends the improvement-plan status: approved, proposed, or
				// awaiting for any other value. Example: N with estadoClassificacaoUc equal to the
				// PROPOSTO id appends estadoProposto.
				if ("N".equals(ruc.getClassificacaoUc()) || "N".equals(ruc.getClassificacaoUcAuto())||ruc.getSitRelNegativaAreaId() != null) {
					
					if (SituacaoRUC.APROVADO.getId().toString().equals(ruc.getEstadoClassificacaoUc())) {
						result += stageMessages.get("estadoAprovado");
					} else if (SituacaoRUC.PROPOSTO.getId().toString().equals(ruc.getEstadoClassificacaoUc())) {
						result += stageMessages.get("estadoProposto");
					} else {
						result += stageMessages.get("estadoAguardaPlanoMelhoria");
					}
				}else if ("A".equals(ruc.getClassificacaoUcAuto())) {
					result += stageMessages.get("sinalizacaoAguardaDados");
				}
				
			}
		}

		// Null from the classification branch, or from an attribute the bean does not hold, is
		// shown as -.
		if (result == null)
			result = "-";

		return result;
	}

	@Override
	protected boolean mostrarModulos(){
		try {
			// Reads whether reports are created for modules; if the configuration cannot be read,
			// the answer defaults to true.
			return RUCConfiguration.getInstance().getCriarRUCsParaModulos();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public void prepareData(List<IBeanAttributes> results) throws ConfigurationException {
		
		List<String> addedKeys = new ArrayList<String>();
		
		try {
			// If loading fails, the key set stays empty, so getActions offers actions only for
			// rows that already have a report.
			List<ConfiguracaoRuc> configuracoesRuc = siges.getRUC().getConfiguracaoRucDataSet().query().asList();
			for(ConfiguracaoRuc conf : configuracoesRuc){
				Long codeInstituic = null;
				if(conf.getTableInstituic() != null){
					codeInstituic = conf.getTableInstituic().getCodeInstituic();
				}
				configuracoesRucID.add(getConfiguracaoRUCKey(conf.getTableLectivo().getCodeLectivo(), codeInstituic));
			}
		} catch (DataSetException e1) {
			e1.printStackTrace();
		}
		
		
		StringBuffer query = new StringBuffer();
		
		query.append("SELECT \n");
		
		// Controls the comma between column groups, so the select list never starts with one.
		boolean first = true;
		
		for(IBeanAttributes bean : results){
			String codeLectivo = bean.getAttributeAsString("codeLectivo");
			Long codeDiscip = Long.valueOf(bean.getAttributeAsString("codeDiscip"));
			Long modeloId = Long.valueOf(bean.getAttributeAsString("id_MODELO"));
			Long codeInstituic = null;
			if (StringUtils.isNotBlank(bean.getAttributeAsString("codeInstituic"))) {
				codeInstituic = Long.valueOf(bean.getAttributeAsString("codeInstituic"));
			}
			String codePeriodo = bean.getAttributeAsString("codePeriodo");
			Long codeCurso = null;
			if (StringUtils.isNotBlank(bean.getAttributeAsString("codeCurso"))) {
				codeCurso = Long.valueOf(bean.getAttributeAsString("codeCurso"));
			}
			Long codePlano = null;
			if (StringUtils.isNotBlank(bean.getAttributeAsString("codePlano"))) {
				codePlano = Long.valueOf(bean.getAttributeAsString("codePlano"));
			}
			Long codeRamo = null;
			if (StringUtils.isNotBlank(bean.getAttributeAsString("codeRamo"))) {
				codeRamo = Long.valueOf(bean.getAttributeAsString("codeRamo"));
			}
			// Aliases are first assigned here, in row order, and getValue reuses them to find this
			// row's columns.
			String key = getRUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codePeriodo, codeCurso, codePlano, codeRamo);
			
			// Rows that share a key are skipped, so each column alias appears once in the select
			// list.
			if(addedKeys.contains(key))
				continue;
			
			if(!first)
				query.append(",");
			
			// Null codes concatenate as null, which Oracle reads as a NULL argument; codePeriodo
			// is quoted as text. The years column is added for each distinct row, and the name
			// columns only when their code is present.
			query.append("       MANU_CSE.DEVOLVE_ANOS_DISCIP_FUC("+codeDiscip+","+codeCurso+","+codePlano+","+codeRamo+", '"+codePeriodo+"') AS a_"+key+" \n");
			if(codeCurso != null){
				query.append("       ,MANU_CSE.DEVOLVE_NM_CURSO("+codeCurso+") AS c_"+key+" \n");
			}
			if(codePlano != null){
				query.append("       ,MANU_CSE.DEVOLVE_NM_PLANO("+codeCurso+","+codePlano+") AS pl_"+key+" \n");
			}
			if(codeRamo != null){
				query.append("       ,MANU_CSE.DEVOLVE_NM_RAMO("+codeCurso+","+codePlano+","+codeRamo+") AS rm_"+key+" \n");
			}
			
			first = false;
			addedKeys.add(key);
		}
		query.append("              FROM DUAL  \n");
		
		
		
		// The whole select list is evaluated against DUAL in one round trip, giving a single row.
		SQLDataSet ds = new SQLDataSet(siges.getSession(), query.toString(), SQLDialect.ORACLE);
		try {
			// On failure, beanDadosDiscip keeps its earlier value, which is null on the first
			// call.
			beanDadosDiscip = ds.query().singleValue();
		} catch (DataSetException e) {
			e.printStackTrace();
		}
		
		// The superclass prepares its own data from the same rows after this class's lookups are
		// in place.
		super.prepareData(results);
	}

}
