/*
 * Builds the action links, column texts and page scripts for a grid of technical-scientific
 * reports, one row per RelatorioTecnicoCientifico. The constructor receives the message map, the
 * context, the rules object and the user. Each permission check in getActions and getValue runs
 * against that user through the rules object. The links from getActions call the JavaScript
 * functions that getContributions adds to the page, such as eliminar. prepareData separately loads
 * every ConfiguracaoRtc record into a set of institution keys.
 */
package pt.bratevex.siges.entities.rtc.funcionario.relatorio.calcfield;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.entities.rtc.funcionario.relatorio.EdicaoRTC;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;
import pt.bratevex.siges.rtc.rules.utils.EstadoRTC;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class DadosRTCCalcField extends AbstractActionCalcField {

	/**
	 * User against whom every rule check in getActions and getValue is evaluated.
	 */
	private final IFuncionarioUser funcionarioUser;

	protected IDIFContext context;
	@Inject
	protected IRulesManager rulesManager;
	@InjectSIGES
	protected ISIGESInstance siges;
	/**
	 * Labels looked up by key, such as "accaoEditar" or "rtcPublicada"; a missing key yields null
	 * text through Map.get.
	 */
	Map<String, String> stageMessages;
	/**
	 * Filled by prepareData with one key per configuration record, built by getConfiguracaoRTCKey.
	 */
	private Set<String> configuracoesRTCID;
	private RelatorioTecnicoCientificoRules relatorioRules;

	public DadosRTCCalcField(Map<String, String> messages, IDIFContext context,
			ISIGESInstance siges,
			RelatorioTecnicoCientificoRules relatorioRules,
			IFuncionarioUser funcionarioUser) {
		this.configuracoesRTCID = new HashSet<String>();
		this.stageMessages = messages;
		this.context = context;
		this.siges = siges;
		this.relatorioRules = relatorioRules;
		this.funcionarioUser = funcionarioUser;
	}

	/**
	 * Returns HTML link strings for one row; an exception inside the try is printed and the links
	 * collected so far are still returned.
	 */
	protected List<String> getActions(Object record) {
		List<String> result;
		result = new ArrayList<String>();

		// The cast and getAnoCivil sit outside the try, so a record of another type or a null
		// record propagates its exception to the caller.
		RelatorioTecnicoCientifico rtc = (RelatorioTecnicoCientifico) record;
		Long anoCivil = rtc.getAnoCivil();

		try {

			// Verificar se a RTC é de carregamento externo
			boolean carregamentoExterno = "S".equals(rtc.getPermiteUpload());

			// Reports that allow an external upload skip the edit and preview links and can only
			// get the delete link below.
			if (!carregamentoExterno) {

				// Stays null unless the user has a permission and the state is outside the
				// editable states, so the preview link is built only in that case.
				String desc = null;

				// All seven checks are computed up front because the branches below reuse them.
				boolean canCriarRTC = relatorioRules.canCriarRTC(funcionarioUser, anoCivil);
				boolean canFinalizar = relatorioRules.canFinalizar(funcionarioUser, rtc).isSuccess();
				boolean canValidarRTC = relatorioRules.canValidarRTC(funcionarioUser, rtc).isSuccess();
				boolean canPublicar = relatorioRules.canPublicar(funcionarioUser, rtc).isSuccess();
				boolean canRemoverPublicar = relatorioRules.canRemoverPublicacaoRTC(funcionarioUser, rtc);
				boolean canInvalidar = relatorioRules.canInvalidarRTC(funcionarioUser, rtc).isSuccess();
				boolean canAtualizarConteudoDinamico = relatorioRules.canAtualizarConteudoDinamico(funcionarioUser, rtc);

				if (canCriarRTC || canFinalizar || canValidarRTC || canPublicar || canRemoverPublicar || canInvalidar || canAtualizarConteudoDinamico) {

					// An EDICAO, EM_VALIDACAO or VALIDA state, or permission to refresh dynamic
					// content, gives the edit link; for example, a PUBLICADA report without
					// dynamic refresh falls to the "accaoGerir" preview link instead.
					if (rtc.getEstado().equals(EstadoRTC.EDICAO.getId()) || rtc.getEstado().equals(EstadoRTC.EM_VALIDACAO.getId())
							|| rtc.getEstado().equals(EstadoRTC.VALIDA.getId()) || canAtualizarConteudoDinamico) {

						// Links to the EdicaoRTC stage with the report id and an anchor to the
						// content start.
						result.add(TagLibUtils.getLink(TagLibUtils.getStageLinkWithParameters(EdicaoRTC.class.getSimpleName(), "rtcId=" + rtc.getId()
								+ "#inicioconteudo"), null, stageMessages.get("accaoEditar"), stageMessages.get("accaoEditar"), null, null));
					} else {
						desc = stageMessages.get("accaoGerir");
					}

				} 

				if (desc != null) {

					// Builds a JavaScript array literal that starts with an empty string; for
					// example, canInvalidar plus canRemoverPublicar gives
					// ['','invalidar','removerPublicacao'].
					String accoes = "[''";

					if (canValidarRTC) {
						// Validation permission becomes a 'publicar' action when the rules report
						// a publish action, otherwise a 'validar' action.
						if (relatorioRules.haveAccaoPublicar(funcionarioUser, rtc)) {
							accoes += (",'publicar'");
						} else {
							accoes += (",'validar'");
						}
					}

					if (canInvalidar) {
						accoes += ",'invalidar'";
					}

					if (canPublicar) {
						accoes += ",'publicar'";
					}

					if (canRemoverPublicar) {
						accoes += ",'removerPublicacao'";
					}

					// Grants the current session preview access to this report instance, which the
					// openReportPreview link below then opens.
					ReportTemplateManager.getInstance().authorizePreviewOfReportInstance(context.getSession(),
							rtc.getReportInstanceId());

					accoes += "]";
					// Passes the report instance id, the report id and the action array to the
					// page's openReportPreview function.
					result.add(TagLibUtils.getLink("javascript:openReportPreview(" + rtc.getReportInstanceId() + "," + rtc.getId() + "," + accoes + ");", null,
							desc, desc, null, null));
				}

			}

			// The delete link does not depend on the upload flag or on the branches above.
			if (relatorioRules.canRemoverRTC(funcionarioUser, rtc))
				result.add(TagLibUtils.getLink("javascript:eliminar(" + rtc.getId() + ");", null, stageMessages.get("accaoEliminar"),
						stageMessages.get("accaoEliminar"), null, null));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Turns the institution code into text; a null code becomes "null", so configurations without
	 * an institution share one key.
	 */
	private String getConfiguracaoRTCKey(Long codeInstituic) {
		return codeInstituic + "";
	}

	/**
	 * Appends three JavaScript contributions to those from the superclass: eliminar,
	 * actualizarClassificacaoUC and the openRelatorio popup.
	 */
	@Override
	public List<IDocumentContribution> getContributions(IDIF2TagExecutionContext tag, String calcFieldID) throws ConfigurationException {

		List<IDocumentContribution> resultList = super.getContributions(tag, calcFieldID);
		StringBuffer snippet = new StringBuffer();

		/*
		 * Custom JS functions to support the required actions inside the grid
		 */

		//
		// Eliminar Registo
		//
		snippet.append("function eliminar(rtcId){\n ");
		// The dialog title and text come from the message map and are placed inside single-quoted
		// JavaScript strings.
		snippet.append("  Ext.MessageBox.confirm('" + stageMessages.get("eliminarRTC") + "', '" + stageMessages.get("desejaEliminarRTC") + "', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		// On 'yes', removes the grid's selected record from its store.
		snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		snippet.append("        discipDocenteResponsavel_grid.getStore().remove(record);\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");

		JavaScriptDocumentContribution contribution = new JavaScriptDocumentContribution("eliminarRTC");

		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		//
		// Actualizar Classificação
		//
		snippet = new StringBuffer();

		snippet.append("function actualizarClassificacaoUC(rtcId){\n ");
		snippet.append("  Ext.MessageBox.confirm('" + stageMessages.get("actualizarClassificacaoUC") + "', '"
				+ stageMessages.get("actualizarClassificacaoUC") + "', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		// Sets businessId and action 'REFRESH' on the selected record between beginEdit and
		// endEdit, so the store sees one change.
		snippet.append("        record.beginEdit();\n");
		snippet.append("        record.set('businessId',rtcId);\n");
		snippet.append("        record.set('action','REFRESH');\n");
		snippet.append("        record.endEdit();\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");

		contribution = new JavaScriptDocumentContribution("actualizarClassificacaoUC");

		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		//
		// Função para os links dos relatórios
		//
		final String FUNCTION_NAME = "openRelatorio";
		contribution = new JavaScriptDocumentContribution(FUNCTION_NAME);
		// Generates a popup-opening function named openRelatorio, placed in the document head.
		contribution.addJavaScriptSnippet(TagLibUtils.generatePopupFunction(FUNCTION_NAME, "", ""));

		// Popup function goes in the document head
		contribution.setScope(ScriptletScope.HEAD);
		resultList.add(contribution);

		return resultList;

	}

	public String getOrderByField() {
		return null;
	}

	/**
	 * Returns 2 for every record.
	 */
	public int getTotalVisibleActions(Object record) {
		return 2;
	}

	/**
	 * Returns the text of one calculated column, chosen by calcFieldID; an unknown id returns an
	 * empty string.
	 */
	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {

		String result = "";
		RelatorioTecnicoCientifico rtc = (RelatorioTecnicoCientifico) record;

		if ("accao".equals(calcFieldID)) {
			result = super.getValue(record, calcFieldID);
		} else if ("estado".equals(calcFieldID)) {

			// EDICAO splits on the invalidation reason: for example, EDICAO with a non-blank
			// reason shows "rtcInvalida", and a blank one shows "rtcEmEdicao"; unmatched states
			// give an empty string.
			if (EstadoRTC.PUBLICADA.getId().equals(rtc.getEstado())) {
				result = stageMessages.get("rtcPublicada");
			} else if (EstadoRTC.EDICAO.getId().equals(rtc.getEstado()) && StringUtils.isBlank(rtc.getRazaoInvalidacao())) {
				result = stageMessages.get("rtcEmEdicao");
			} else if (EstadoRTC.EDICAO.getId().equals(rtc.getEstado()) && StringUtils.isNotBlank(rtc.getRazaoInvalidacao())) {
				result = stageMessages.get("rtcInvalida");
			} else if (EstadoRTC.EM_VALIDACAO.getId().equals(rtc.getEstado())) {
				result = stageMessages.get("rtcEmValidacao");
			} else if (EstadoRTC.VALIDA.getId().equals(rtc.getEstado())) {
				result = stageMessages.get("rtcValida");
			}
		} else if ("visualizar".equals(calcFieldID)) {

			// Returns the text "true" or "false".
			return Boolean.valueOf(relatorioRules.canVisualizarRTC(funcionarioUser, rtc)).toString();

		} else if ("instituicao".equals(calcFieldID)) {

			// A null row or a report without an institution shows the "TODAS_INSTIUICAO" message.
			if (rtc != null && rtc.getTableInstituic() != null) {
				return rtc.getTableInstituic().getDescInstituic();
			} else {
				return stageMessages.get("TODAS_INSTIUICAO");
			}
		}

		return result;
	}

	/**
	 * Queries all configuration records and adds their keys; on DataSetException the trace is
	 * printed and the keys added so far remain.
	 */
	public void prepareData(List<IBeanAttributes> results) {

		try {
			List<ConfiguracaoRtc> configuracoesRac = siges.getRTC().getConfiguracaoRtcDataSet().query().asList();

			for (ConfiguracaoRtc conf : configuracoesRac) {

				Long codeInstituic = null;

				if (conf.getTableInstituic() != null) {
					codeInstituic = conf.getTableInstituic().getCodeInstituic();
				}

				configuracoesRTCID.add(getConfiguracaoRTCKey(codeInstituic));
			}

		} catch (DataSetException e1) {
			e1.printStackTrace();
		}

	}

}
