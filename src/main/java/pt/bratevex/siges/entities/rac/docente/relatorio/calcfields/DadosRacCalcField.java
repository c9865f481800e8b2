package pt.bratevex.siges.entities.rac.docente.relatorio.calcfields;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.entities.rac.docente.relatorio.EdicaoRAC;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.rac.rules.RelatorioCursoRules;
import pt.bratevex.siges.rac.rules.utils.EstadoRAC;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Grid calc field that renders the action links, state label and view flag for each course report
 * (RAC) row, keyed by school year, institution, course and model.
 */
public class DadosRacCalcField extends AbstractActionCalcField {

	private final IFuncionarioUser funcionarioUser;

	protected IDIFContext context;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	Map<String, String> stageMessages;

	/**
	 * Per-row RAC cache filled by getValue and read by getActions; an entry holding null means the
	 * report does not exist yet.
	 */
	private Map<String, RelatorioCurso> racs = new HashMap<String, RelatorioCurso>();

	private RelatorioCursoRules relatorioRules;

	public DadosRacCalcField(Map<String, String> stageMessages, IDIFContext context, ISIGESInstance siges, RelatorioCursoRules relatorioRules,
			IFuncionarioUser funcionarioUser) {
		this.stageMessages = stageMessages;
		this.context = context;
		this.siges = siges;
		this.relatorioRules = relatorioRules;
		this.funcionarioUser = funcionarioUser;
	}

	/**
	 * Cria a lista de links para as acções activas para uma entrada do
	 * relatório
	 * 
	 * @param record
	 *            entrada do relatório
	 * @return a lista de acções
	 */
	protected List<String> getActions(Object record) {
		List<String> result = new ArrayList<String>();

		GenericBeanAttributes bean = (GenericBeanAttributes) record;

		// a entrada do relatório é uma agregação de ano lectivo + instituição +
		// curso -> dados para identificação única, o modelo já está associado
		String codeLectivo = bean.getAttributeAsString("codeLectivo"); // ano
																		// lectivo
		Long codeInstituic = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeInstituic"))) {
			codeInstituic = new Long(bean.getAttributeAsString("codeInstituic")); // código
																					// da
																					// instituição
		}
		// Parsed before the try block, so a blank or non-numeric codeCurso or MODELO_ID throws
		// NumberFormatException out of the method instead of being caught.
		Long codeCurso = new Long(bean.getAttributeAsString("codeCurso")); // código
																			// do
																			// curso
		Long modeloId = new Long(bean.getAttributeAsString("MODELO_ID")); // modelo
																			// associado
																			// de
																			// RAC

		String key = getRACKey(codeLectivo, codeInstituic, codeCurso, modeloId);

		try {
			// This reads only the cache, so getValue must already have run for this row. A key
			// that is absent gives no actions; a key holding null is handled as a report not yet
			// created.
			if (!racs.containsKey(key))
				return result;
			RelatorioCurso rac = racs.get(key);
			if (rac == null) { // relatório ainda não foi criado -> adiciona ao
								// DIF
								// criar relatório de curso
				if (relatorioRules.canCriarRAC(funcionarioUser, codeLectivo, codeCurso)) {
					// A missing institution is sent as an empty JS string literal, so the call
					// still gets four positional arguments.
					result.add(TagLibUtils.getLink("javascript:criar(" + (codeInstituic == null ? "''" : codeInstituic) + "," + "'"
							+ codeLectivo + "'," + codeCurso + "," + modeloId + ");", null, stageMessages.get("accaoCriar"),
							stageMessages.get("accaoCriar"), null, null));
				}
				// criar relatório de curso com upload externo
				if (relatorioRules.canCriarRACUploadExterno(funcionarioUser, codeLectivo, codeInstituic, codeCurso)) {
					result.add(TagLibUtils.getLink("javascript:inserirRACExterna('" + codeLectivo + "'," + "'" + codeLectivo + "',"
							+ codeInstituic + ",'',''," + codeCurso + "," + modeloId + ");", null, stageMessages.get("uploadrac"),
							stageMessages.get("uploadrac"), null, null));
				}

			} else { // relatório criado -> adiciona ao DIF
						// modificar relatório de curso com upload externo
				if (relatorioRules.canModificarRACUploadExterno(funcionarioUser, rac)) {
					result.add(TagLibUtils.getLink(
							"javascript:modificarRACExterna(" + rac.getId() + "," + codeLectivo + ");",
							null,
							stageMessages.get("actualizarrac"),
							stageMessages.get("actualizarrac"), null, null));

				} else {
					// mostrar o botão de consulta do relatório de curso
					String desc = null;
					boolean canCriarRAC = relatorioRules.canCriarRAC(funcionarioUser, codeLectivo, codeCurso);
					boolean canFinalizar = relatorioRules.canFinalizar(funcionarioUser, rac).isSuccess();
					boolean canValidarRAC = relatorioRules.canValidarRAC(funcionarioUser, rac).isSuccess();
					boolean canPublicar = relatorioRules.canPublicar(funcionarioUser, rac).isSuccess();
					boolean canRemoverPublicar = relatorioRules.canRemoverPublicacaoRAC(funcionarioUser, rac);
					boolean canInvalidar = relatorioRules.canInvalidarRAC(funcionarioUser, rac).isSuccess();
					boolean canAtualizarConteudoDinamico = relatorioRules.canAtualizarConteudoDinamico(funcionarioUser, rac);

					// Nothing is shown unless at least one permission holds. With a permission,
					// the edit link is used in EDICAO, EM_VALIDACAO or VALIDA, or when dynamic
					// content can be refreshed. Any other state falls through to the preview link
					// with the "gerir" label.
					if (canCriarRAC || canFinalizar || canValidarRAC || canPublicar || canRemoverPublicar || canInvalidar || canAtualizarConteudoDinamico) {
						// definir o link a mostrar de acordo com o estado do
						// RAC
						if (rac.getEstado().equals(EstadoRAC.EDICAO.getId()) || rac.getEstado().equals(EstadoRAC.EM_VALIDACAO.getId()) ||
								rac.getEstado().equals(EstadoRAC.VALIDA.getId()) 
								|| canAtualizarConteudoDinamico 
								) { 
							result.add(TagLibUtils.getLink(
									TagLibUtils.getStageLinkWithParameters(EdicaoRAC.class.getSimpleName(), "racId=" + rac.getId() +  "#inicioconteudo" ),
									null, stageMessages.get("accaoEditar"), stageMessages.get("accaoEditar"), null, null));
						} else {
							// desc stays null unless this branch runs, so the preview link below
							// appears only in this case.
							desc = stageMessages.get("accaoGerir");
						}
					}

					if (desc != null) {
						// The array starts with an empty element so every action can be added with
						// a leading comma. For example, canValidarRAC with haveAccaoPublicar and
						// canInvalidar gives "['','publicar','invalidar']".
						String accoes = "[''";
						if (canValidarRAC) {
							if (relatorioRules.haveAccaoPublicar(funcionarioUser, rac))
								accoes += ",'publicar'";
							else
								accoes += ",'validar'";
						}
						if (canInvalidar)
							accoes += ",'invalidar'";
						if (canPublicar)
							accoes += ",'publicar'";
						if (canRemoverPublicar)
							accoes += ",'removerPublicacao'";
						// The session is authorised for this report instance before the link is
						// emitted, so openReportPreview can load it.
						ReportTemplateManager.getInstance().authorizePreviewOfReportInstance(this.context.getSession(), rac.getReportInstanceId());
						accoes += "]";

						result.add(TagLibUtils.getLink(
								"javascript:openReportPreview(" + rac.getReportInstanceId() + "," + rac.getId() + "," + accoes + ");", null,
								desc, desc, null, null));
					}
				}

				// remover relatório de curso (estamos no else para mostrar
				// primeiro o botão de consulta ou o de criação)
				if (relatorioRules.canRemoverRAC(funcionarioUser, rac)) {
					// Added after the edit or preview link so those come first, because only
					// getTotalVisibleActions links are shown inline.
					result.add(TagLibUtils.getLink("javascript:eliminar(" + rac.getId() + ");", null,
							stageMessages.get("accaoEliminar"), stageMessages.get("accaoEliminar"), null, null));
				}
			}
		} catch (Exception e) {
			// Any failure is only logged, and the links added so far are still returned.
			e.printStackTrace();
		}

		return result;
	}

	private String getConfiguracaoRACKey(String codeLectivo, Long codeInstituic) {
		return codeLectivo + "-" + codeInstituic;
	}

	/**
	 * @see pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField#getContributions(pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext,
	 *      java.lang.String)
	 */
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public List<IDocumentContribution> getContributions(IDIF2TagExecutionContext tag, String calcFieldID) throws ConfigurationException {
		// ao usar o calcField das ações "super" também adiciona a sua
		// contribuição (javascript);
		// é necessário associar isto ao "result" da presente função
		List resultList = super.getContributions(tag, calcFieldID);
		StringBuffer snippet = new StringBuffer();

		// função javascript para invocar a remoção do relatório de curso
		snippet.append("function eliminar(racId){\n ");
		// The function names emitted here must match the javascript: links built in getActions
		// (eliminar, criar, inserirRACExterna, modificarRACExterna).
		snippet.append("  Ext.MessageBox.confirm('" + stageMessages.get("eliminarRAC") + "', '" + stageMessages.get("desejaEliminarRAC")
				+ "', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		// Acts on the first selected row of the grid named discipDocenteResponsavel_grid. Setting
		// businessId and action 'D' hands the deletion to the grid's record edit handling.
		snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		snippet.append("        record.beginEdit();\n");
		snippet.append("        record.set('businessId',racId);\n");
		snippet.append("        record.set('action','D');\n");
		snippet.append("        record.endEdit();\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");

		JavaScriptDocumentContribution contribution = new JavaScriptDocumentContribution("eliminarRAC");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		// função javascript para invocar a criação do relatório de curso
		snippet = new StringBuffer();
		snippet.append("function criar(codeInstituicao,codeLectivo,codeCurso,modeloId){\n ");
		snippet.append(" Ext.MessageBox.confirm('" + stageMessages.get("accaoCriar") + "', '" + stageMessages.get("desejaCriarRAC")
				+ "', ");
		snippet.append(" function(btn){\n");
		snippet.append(" if (btn == 'yes')\n");
		snippet.append(" dif.ui.effects.Page.refresh('");
		snippet.append("   page?stage=listaracs&criarAction=true&'");
		snippet.append("        + '&codeInstituicao=' + codeInstituicao");
		snippet.append("        + '&codeLectivo='+codeLectivo "); 
		snippet.append("        + '&codeCurso='+codeCurso ");
		snippet.append("        + '&modeloId='+modeloId ");
		snippet.append("        ,'" + stageMessages.get("criarRacProgress") + "');\n");
		snippet.append(" return false;\n");
		snippet.append(" });\n");
		snippet.append("}\n");
		contribution = new JavaScriptDocumentContribution("criarRAC");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		// função javascript para invocar a inserção de relatório de curso com
		// upload externo
		snippet = new StringBuffer();
		snippet.append("function inserirRACExterna(codeLectivo, descLectivo, codeInstituicao, codeDiscip, codePeriodo, codeCurso,modeloId){\n");
		snippet.append("  Ext.get('descLectivoDocumentoUploadLabel').dom.innerHTML = descLectivo;\n");
		snippet.append("  Ext.get('codeLectivoDocumentoUpload').dom.value = codeLectivo;\n");
		snippet.append("  Ext.get('codeInstituicaoDocumentoUpload').dom.value = codeInstituicao;\n");
		snippet.append("  Ext.get('codeDiscipDocumentoUpload').dom.value = codeDiscip;\n");
		snippet.append("  Ext.get('codePeriodoDocumentoUpload').dom.value = codePeriodo;\n");
		snippet.append("  Ext.get('codeCursoDocumentoUpload').dom.value = codeCurso;\n");
		// The ID is cleared so the upload dialog treats the document as new. modificarRACExterna
		// sets it to the existing RAC id.
		snippet.append("  Ext.get('IDDocumentoUpload').dom.value = '';\n");
		snippet.append("  funccarregarDocDialog();\n");
		snippet.append("}\n");
		contribution = new JavaScriptDocumentContribution("inserirRACExterna");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		// função javascript para invocar a actualização de uma inserção anterior
		// de um relatório de curso com upload externo
		snippet = new StringBuffer();
		snippet.append("function modificarRACExterna(racID, descLectivo, descDiscip){\n");
		snippet.append("  Ext.get('descLectivoDocumentoUpload').dom.innerHTML = descLectivo;\n");
		snippet.append("  Ext.get('descDiscipDocumentoUpload').dom.innerHTML = descDiscip;\n");
		snippet.append("  Ext.get('codeLectivoDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('codeInstituicaoDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('codeDiscipDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('IDDocumentoUpload').dom.value = racID;\n");
		snippet.append("  funccarregarDocDialog();\n");
		snippet.append("}\n");
		contribution = new JavaScriptDocumentContribution("modificarRACExterna");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		snippet = new StringBuffer();
		snippet.append("function actualizarClassificacaoUC(racId){\n ");
		snippet.append("  Ext.MessageBox.confirm('" + stageMessages.get("actualizarClassificacaoUC") + "', '"
				+ stageMessages.get("actualizarClassificacaoUC") + "', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		snippet.append("        record.beginEdit();\n");
		snippet.append("        record.set('businessId',racId);\n");
		// Same mechanism as eliminar, but with the REFRESH action.
		snippet.append("        record.set('action','REFRESH');\n");
		snippet.append("        record.endEdit();\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");

		contribution = new JavaScriptDocumentContribution("actualizarClassificacaoUC");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		// visualizar os relatórios de curso
		String FUNCTION_NAME = "openRAC";
		contribution = new JavaScriptDocumentContribution(FUNCTION_NAME);
		contribution.addJavaScriptSnippet(TagLibUtils.generatePopupFunction(FUNCTION_NAME, "", ""));
		// Placed in the document head so openRAC exists before any row link can call it.
		contribution.setScope(ScriptletScope.HEAD);
		resultList.add(contribution);

		return resultList;
	}

	/**
	 * Permite que a lista seja ordenada pelo campo acao por defeito
	 * 
	 * @return null -> a lista não é ordenada por defeito pelo campo acao
	 */
	public String getOrderByField() {
		// null leaves the list without a default ordering on the action field.
		return null;
	}

	private String getRACKey(String codeLectivo, Long codeInstituic, Long codeCurso, Long modeloId) {
		// A null institution or course gives an empty segment. For example, codeLectivo "X", no
		// institution, course 15 and model 3 give "X__15_3".
		return codeLectivo + "_" + (codeInstituic == null ? "" : codeInstituic) + "_" + (codeCurso == null ? "" : codeCurso) + "_" + modeloId;
	}

	/**
	 * Permite definir o número de ações a mostrar numa coluna de acções para
	 * uma entrada do relatório
	 * 
	 * @param record
	 *            a entrada do relatório
	 * @return o número de acções
	 */
	public int getTotalVisibleActions(Object record) {
		// At most two actions are shown directly in the column for each row.
		return 2;
	}

	/**
	 * Obtém e define o valor da célula para o cálculo específico
	 * 
	 * @param record
	 *            a entrada do relatório
	 * @param calcFieldID
	 *            id do calcField
	 * @return o valor a colocar na célula do relatório
	 */
	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		String result = "";

		// obtém o RAC e coloca-a em memória para aceleração das funções
		// auxiliares
		// a entrada do relatório é uma agregação de ano lectivo + instituição +
		// curso -> dados para identificação única, o modelo já está associado
		GenericBeanAttributes bean = (GenericBeanAttributes) record;
		String codeLectivo = bean.getAttributeAsString("codeLectivo"); // ano
																		// lectivo
		Long codeInstituic = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeInstituic"))) {
			codeInstituic = new Long(bean.getAttributeAsString("codeInstituic")); // código
																					// da
																					// instituição
		}
		Long codeCurso = new Long(bean.getAttributeAsString("codeCurso")); // código
																			// do
																			// curso
		Long modeloId = new Long(bean.getAttributeAsString("MODELO_ID")); // modelo
																			// associado
																			// de
																			// RAC

		String key = getRACKey(codeLectivo, codeInstituic, codeCurso, modeloId);

		try {
			// The lookup runs for every column before the branch, so each call refreshes the cache
			// entry. A null result is also stored. On failure the previous entry for the key, if
			// any, is kept.
			RelatorioCurso rac = relatorioRules.getRAC(codeInstituic, codeLectivo, codeCurso, modeloId);
			racs.put(key, rac);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// define o valor da célula de acordo com o cálculo específico
		if ("accao".equals(calcFieldID)) { // acções
			// The action column uses the base class rendering, which reads the cache entry set
			// just above.
			result = super.getValue(record, calcFieldID);
		} else if ("estado".equals(calcFieldID)) { // estado do relatório
			RelatorioCurso rac = racs.get(key);
			if (rac != null) {
				if (EstadoRAC.PUBLICADA.getId().equals(rac.getEstado())) {
					result = stageMessages.get("racPublicada");
				} else if (EstadoRAC.EDICAO.getId().equals(rac.getEstado()) && StringUtils.isBlank(rac.getRazaoInvalidacao())) {
					result = stageMessages.get("racEmEdicao");
				} else if (EstadoRAC.EDICAO.getId().equals(rac.getEstado()) && StringUtils.isNotBlank(rac.getRazaoInvalidacao())) {
					result = stageMessages.get("racInvalida");
				} else if (EstadoRAC.EM_VALIDACAO.getId().equals(rac.getEstado())) {
					result = stageMessages.get("racEmValidacao");
				} else if (EstadoRAC.VALIDA.getId().equals(rac.getEstado())) {
					result = stageMessages.get("racValida");
				}
			} else if (racs.containsKey(key)) {
				result = stageMessages.get("racNaoCriada");
			}
		} else if ("visualizar".equals(calcFieldID)) {
			// indica se o utilizador pode visualizar o relatório de curso
			RelatorioCurso rac = racs.get(key);
			// Returned as the text "true" or "false". A missing report is never viewable.
			if (rac != null)
				return Boolean.valueOf(relatorioRules.canVisualizarRAC(funcionarioUser, rac)).toString();
			else
				return "false";
		}

		return result;
	}

}
