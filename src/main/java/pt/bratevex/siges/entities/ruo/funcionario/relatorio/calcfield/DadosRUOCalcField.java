/*
 * Builds the action links and display values for each report row of a grid listing organic-unit
 * reports (RelatorioUnidadeOrganica records). For every row it asks RelatorioUnidadeOrganicaRules
 * what the current employee may do, then emits HTML links: either an edit-stage link or a
 * JavaScript call that opens a report preview with the allowed workflow actions. getContributions
 * registers the page-level JavaScript functions those links and the grid rely on. getValue turns
 * the state code, visibility and institution of a record into text for the other grid columns.
 * prepareData caches one key per configured institution before rows are rendered.
 */
package pt.bratevex.siges.entities.ruo.funcionario.relatorio.calcfield;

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
import pt.bratevex.siges.entities.ruo.funcionario.relatorio.EdicaoRUO;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;
import pt.bratevex.siges.ruo.rules.utils.EstadoRUO;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class DadosRUOCalcField extends AbstractActionCalcField {

	/**
	 * Employee on whose behalf every permission check in getActions and getValue is made.
	 */
	private final IFuncionarioUser funcionarioUser;

	protected IDIFContext			context;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance	siges;

	/**
	 * Localized texts looked up by key for link labels, dialog captions and state descriptions; a
	 * missing key yields a null label.
	 */
	Map<String, String>				stageMessages;

	/**
	 * Institution keys gathered by prepareData; the Set collapses repeated institutions into one
	 * entry.
	 */
	private Set<String> configuracoesRUOID = new HashSet<String>();

	private RelatorioUnidadeOrganicaRules relatorioRules;

	/**
	 * @param stageMessages
	 * @param context
	 * @param siges
	 * @param relatorioRules
	 * @param funcionarioUser
	 */
	public DadosRUOCalcField(Map<String, String> stageMessages, IDIFContext context,
							ISIGESInstance siges,
							RelatorioUnidadeOrganicaRules relatorioRules,
							IFuncionarioUser funcionarioUser) {
		super();
		this.stageMessages = stageMessages;
		this.context = context;
		this.siges = siges;
		this.relatorioRules = relatorioRules;
		this.funcionarioUser = funcionarioUser;
	}

	/**
	 * Returns the HTML links for one row; the record must be a RelatorioUnidadeOrganica or the
	 * cast throws and the catch below returns an empty list.
	 */
	protected List<String> getActions(Object record) {
		List<String> result = new ArrayList<String>();
		RelatorioUnidadeOrganica ruo = (RelatorioUnidadeOrganica) record;
		Long anoCivil = ruo.getAnoCivil();
		try {
			// Reports flagged "S" for upload get no edit or preview link here, only the possible
			// remove link further down.
			boolean carregamentoExterno = "S".equals(ruo.getPermiteUpload());

			if(!carregamentoExterno){
				String desc = null;
				boolean canCriarRUO = this.relatorioRules.canCriarRUO(this.funcionarioUser, anoCivil);
				boolean canFinalizar = this.relatorioRules.canFinalizar(this.funcionarioUser, ruo).isSuccess();
				boolean canValidarRUO = this.relatorioRules.canValidarRUO(this.funcionarioUser, ruo).isSuccess();
				boolean canPublicar = this.relatorioRules.canPublicar(this.funcionarioUser, ruo).isSuccess();
				boolean canRemoverPublicar = this.relatorioRules.canRemoverPublicacaoRUO(this.funcionarioUser, ruo);
				boolean canInvalidar = this.relatorioRules.canInvalidarRUO(this.funcionarioUser, ruo).isSuccess();
				boolean canAtualizarConteudoDinamico = this.relatorioRules.canAtualizarConteudoDinamico(this.funcionarioUser, ruo);

				// Edit and manage links are offered only when at least one workflow permission
				// holds for this user and report.
				if (canCriarRUO || canFinalizar || canValidarRUO || canPublicar || canRemoverPublicar || canInvalidar || canAtualizarConteudoDinamico) {

					// Reports in edit, under validation or valid state, or whose dynamic content
					// may be refreshed, go to the EdicaoRUO stage; any other state falls through
					// to the preview link labelled by "accaoGerir". A null state makes equals
					// throw, and the catch returns only the links already added.
					if (ruo.getEstado().equals(EstadoRUO.EDICAO.getId()) || ruo.getEstado().equals(EstadoRUO.EM_VALIDACAO.getId()) || ruo.getEstado().equals(EstadoRUO.VALIDA.getId()) || canAtualizarConteudoDinamico) {
						result.add(TagLibUtils.getLink(TagLibUtils.getStageLinkWithParameters(EdicaoRUO.class.getSimpleName(),
								"ruoId=" + ruo.getId() + "#inicioconteudo"),
								null, stageMessages.get("accaoEditar"), stageMessages.get("accaoEditar"),
								null, null));
					}else {
						desc = stageMessages.get("accaoGerir");

					}
				}

				// desc is set only in the manage branch above, so the preview link and the edit
				// link never appear together.
				if (desc != null) {

					// Builds a JavaScript array literal that always starts with an empty string.
					// Example: canValidarRUO true with no publish action, and canInvalidar true,
					// gives "['','validar','invalidar']".
					String accoes = "[''";
					if (canValidarRUO){
						if(this.relatorioRules.haveAccaoPublicar(this.funcionarioUser, ruo)){
							accoes +=",'publicar'";
						}else{
							accoes +=",'validar'";
						}
					}
					if (canInvalidar)
						accoes += ",'invalidar'";
					if(canPublicar)
						accoes +=",'publicar'";
					if(canRemoverPublicar){
						accoes +=",'removerPublicacao'";
					}



					// The preview opened by openReportPreview needs this report instance
					// authorized in the current session, so this runs before the link is emitted.
					ReportTemplateManager.getInstance().authorizePreviewOfReportInstance(this.context.getSession(), ruo.getReportInstanceId());
					accoes += "]";

					result.add(TagLibUtils.getLink("javascript:openReportPreview(" + ruo.getReportInstanceId()+","+ruo.getId()+","+accoes+");", null, desc, desc, null, null));
				}
			}
			//Validar se pode remover o relatório.
			if(this.relatorioRules.canRemoverRUO(this.funcionarioUser, ruo))
				result.add(TagLibUtils.getLink("javascript:eliminar(" + ruo.getId() + ");", null, this.stageMessages.get("accaoEliminar"), this.stageMessages.get("accaoEliminar"), null, null));


		}
		catch (Exception e) {
			// Failures in any rule check are only printed, so the row shows whatever links were
			// added before the error.
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Key is the institution code as text, e.g. 12 becomes "12"; a null code becomes "null", which
	 * stands for configurations without an institution.
	 */
	private String getConfiguracaoRUOKey(Long codeInstituicao) {
		return codeInstituicao + "";
	}


	@Override
	public List<IDocumentContribution> getContributions(IDIF2TagExecutionContext tag, String calcFieldID) throws ConfigurationException {
		List<IDocumentContribution> resultList = super.getContributions(tag, calcFieldID);
		StringBuffer snippet = new StringBuffer();
		// After confirmation the selected record is removed from the grid store, and the store
		// carries the deletion further; the ruoId argument is not used to pick the record.
		snippet.append(
			"function eliminar(ruoId){\n " +
			"  Ext.MessageBox.confirm('" + this.stageMessages.get("eliminarRUO") + "', '" + this.stageMessages.get("desejaEliminarRUO") + "', " +
			"    function(btn){\n" +
			"      if (btn == 'yes'){\n" +
			"        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n" +
			"        discipDocenteResponsavel_grid.getStore().remove(record);\n" +
			"      }\n" +
			"      return false;\n" +
			"    });\n" +
			"}\n");
		JavaScriptDocumentContribution contribution = new JavaScriptDocumentContribution("eliminarRUO");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		snippet = new StringBuffer();
		// After confirmation the selected record is marked with action REFRESH and the report id
		// as businessId, wrapped in beginEdit/endEdit so both fields change as one edit.
		snippet.append(
			"function actualizarClassificacaoUC(ruoId){\n " +
			"  Ext.MessageBox.confirm('" + this.stageMessages.get("actualizarClassificacaoUC") + "', '" + this.stageMessages.get("actualizarClassificacaoUC") + "', " +
			"    function(btn){\n" +
			"      if (btn == 'yes'){\n" +
			"        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n" +
			"        record.beginEdit();\n" +
			"        record.set('businessId',ruoId);\n" +
			"        record.set('action','REFRESH');\n" +
			"        record.endEdit();\n" +
			"      }\n" +
			"      return false;\n" +
			"    });\n" +
			"}\n");
		contribution = new JavaScriptDocumentContribution("actualizarClassificacaoUC");
		contribution.addJavaScriptSnippet(snippet.toString());
		resultList.add(contribution);

		final String FUNCTION_NAME = "openRelatorio";
		contribution = new JavaScriptDocumentContribution(FUNCTION_NAME);
		contribution.addJavaScriptSnippet(TagLibUtils.generatePopupFunction(FUNCTION_NAME, "", ""));
		contribution.setScope(ScriptletScope.HEAD);
		resultList.add(contribution);

		return resultList;
	}

	public String getOrderByField() {
		return null;
	}

	/**
	 * Fixed at two regardless of the record.
	 */
	public int getTotalVisibleActions(Object record) {
		return 2;
	}

	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		String result = "";

		RelatorioUnidadeOrganica ruo = (RelatorioUnidadeOrganica) record;

		if ("accao".equals(calcFieldID)) {
			result = super.getValue(record, calcFieldID);
		}
		else if ("estado".equals(calcFieldID)) {
			// An edit-state report that has an invalidation reason is shown as invalid rather than
			// in edit, so the two edit branches differ only by that reason being blank.
			if (EstadoRUO.PUBLICADA.getId().equals(ruo.getEstado())) {
				result = stageMessages.get("ruoPublicada");
			}
			else if (EstadoRUO.EDICAO.getId().equals(ruo.getEstado()) && StringUtils.isBlank(ruo.getRazaoInvalidacao())) {
				result = stageMessages.get("ruoEmEdicao");
			}
			else if (EstadoRUO.EDICAO.getId().equals(ruo.getEstado()) && StringUtils.isNotBlank(ruo.getRazaoInvalidacao())) {
				result = stageMessages.get("ruoInvalida");
			}
			else if (EstadoRUO.EM_VALIDACAO.getId().equals(ruo.getEstado())) {
				result = stageMessages.get("ruoEmValidacao");
			}
			else if (EstadoRUO.VALIDA.getId().equals(ruo.getEstado())) {
				result = stageMessages.get("ruoValida");
			}
		}else if("visualizar".equals(calcFieldID)){
			return Boolean.valueOf(relatorioRules.canVisualizarRUO(this.funcionarioUser, ruo)).toString();
		}else if("instituicao".equals(calcFieldID)){
			// Reports without an institution apply to all institutions and show the
			// "TODAS_INSTIUICAO" message.
			if(ruo != null && ruo.getTableInstituic() != null){
				return ruo.getTableInstituic().getDescInstituic();
			}else{
				return stageMessages.get("TODAS_INSTIUICAO");
			}
		}
		return result;
	}

	/**
	 * Loads every ConfiguracaoRuo and records its institution key; a dataset failure is printed
	 * and leaves the set partly filled or empty.
	 */
	public void prepareData(List<IBeanAttributes> results) {
			try {
				List<ConfiguracaoRuo> configuracoesRuo = siges.getRUO().getConfiguracaoRuoDataSet().query().asList();
				for (ConfiguracaoRuo conf : configuracoesRuo) {
					Long codeInstituicao = null;
					if(conf.getTableInstituic() != null){
						codeInstituicao = conf.getTableInstituic().getCodeInstituic();
					}
					this.configuracoesRUOID.add(getConfiguracaoRUOKey(codeInstituicao));
				}
			}
			catch (DataSetException e) {
				e.printStackTrace();
			}
	}

}
