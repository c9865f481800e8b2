/*
 * Supplies the contents of a grid's calculated columns for institutional report rows. getActions
 * turns the RAIRules permission checks for the current user into HTML action links, and getValue
 * maps a report's state to a message or returns a visibility flag. getContributions adds the
 * JavaScript functions that those links and the grid call. The messages, context, rules and user
 * are set once in the constructor and shared by every call. Each record passed in is cast to
 * RelatorioAvaInst, so the grid must hold only those.
 */
package pt.bratevex.siges.entities.rai.funcionario.relatorio.calcfield;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.entities.rai.funcionario.relatorio.EdicaoRAI;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.rai.rules.RAIRules;
import pt.bratevex.siges.rai.rules.utils.EstadoRAI;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class DadosRAICalcField extends AbstractActionCalcField {
	

	private final IFuncionarioUser    funcionarioUser;
	protected IDIFContext                   context;
	@Inject
	protected IRulesManager                 rulesManager;
	@InjectSIGES
	protected ISIGESInstance                siges;
	/**
	 * Localised texts looked up by key for link labels, state names and dialog texts.
	 */
	Map<String, String>                     stageMessages;

	private Set<String>                     configuracoesRAIID   = new HashSet<String>();
	
	private RAIRules                        relatorioRules;

	public DadosRAICalcField(Map<String, String> stageMessages, IDIFContext context, ISIGESInstance siges, RAIRules relatorioRules, IFuncionarioUser funcionarioUser) {
		this.stageMessages = stageMessages;
		this.context = context;
		this.siges = siges;
		this.relatorioRules = relatorioRules;
		this.funcionarioUser = funcionarioUser;
	}
	

	/**
	 * Builds the row's action links from the rule checks. Any exception is printed, and the links
	 * gathered so far are returned, so a failing rule yields a partial or empty list rather than
	 * an error.
	 */
	protected List<String> getActions(Object record) {
		
		List<String> result = new ArrayList<String>();

		RelatorioAvaInst rai = (RelatorioAvaInst) record;
		
		Long anoCivil = rai.getAnoCivil();
		
		try {

			// Reports marked "S" for upload get neither the edit link nor the manage link; only
			// the removal check further down still applies to them.
			boolean carregamentoExterno = "S".equals(rai.getPermiteUpload());
						
			if(!carregamentoExterno){
				String desc = null;
								
				// All seven checks run before any link is chosen, and each result is reused below
				// for both the link choice and the action list.
				boolean canCriarRAI = relatorioRules.canCriarRAI(funcionarioUser, anoCivil);
				boolean canFinalizar = relatorioRules.canFinalizar(funcionarioUser, rai).isSuccess();
				boolean canValidarRAI = relatorioRules.canValidarRAI(funcionarioUser, rai).isSuccess();
				boolean canPublicar = relatorioRules.canPublicar(funcionarioUser, rai).isSuccess();
				boolean canRemoverPublicar = relatorioRules.canRemoverPublicacaoRAI(funcionarioUser, rai);
				boolean canInvalidar = relatorioRules.canInvalidarRAI(funcionarioUser, rai).isSuccess();
				boolean canAtualizarConteudoDinamico = relatorioRules.canAtualizarConteudoDinamico(funcionarioUser, rai);
							
								
				// When any permission is granted, a report in edit, validation or valid state, or
				// one whose dynamic content may be refreshed, gets a direct link to the EdicaoRAI
				// stage. Any other state gets the manage label, which makes the preview link below
				// appear.
				if (canCriarRAI || canFinalizar || canValidarRAI || canPublicar || canRemoverPublicar || canInvalidar || canAtualizarConteudoDinamico) {
					
					if ((rai.getEstado().equals(EstadoRAI.EDICAO.getId()) || rai.getEstado().equals(EstadoRAI.EM_VALIDACAO.getId()) || rai.getEstado().equals(EstadoRAI.VALIDA.getId())) || (canAtualizarConteudoDinamico)) {												
						// The raiId parameter carries the report id, and the fragment jumps the
						// page to the content anchor.
						result.add(TagLibUtils.getLink(TagLibUtils.getStageLinkWithParameters(EdicaoRAI.class.getSimpleName(), "raiId=" + rai.getId()+"#inicioconteudo"), null, stageMessages.get("accaoEditar"), stageMessages.get("accaoEditar"), null, null));
					}
					else
						desc = stageMessages.get("accaoGerir");
													
				}
														
				if (desc != null) {
					
					// Builds a JavaScript array literal of action names that starts with an empty
					// string. For example, canValidarRAI with haveAccaoPublicar true, plus
					// canInvalidar, gives ['','publicar','invalidar'].
					String accoes = "[''";
					if(canValidarRAI){						
						// A user allowed to validate is offered publishing instead when the rules
						// report that a publish action applies.
						if(relatorioRules.haveAccaoPublicar(funcionarioUser, rai))
							accoes += ",'publicar'";
						else
							accoes += ",'validar'";
							
					}
					if(canInvalidar){
						accoes += ",'invalidar'";
					}
					if(canPublicar){
						accoes += ",'publicar'";
					}
					if(canRemoverPublicar){
						accoes += ",'removerPublicacao'";
					}
					
					// The session is granted preview rights on this report instance before the
					// client opens it through openReportPreview.
					ReportTemplateManager.getInstance().authorizePreviewOfReportInstance(context.getSession(), rai.getReportInstanceId());
					accoes += "]";
					
					result.add(TagLibUtils.getLink("javascript:openReportPreview(" + rai.getReportInstanceId() + "," + rai.getId() + "," + accoes + ");", null, desc, desc, null, null));
				}
			}
			

			// Runs for every report, upload ones included, independently of the links above.
			if(relatorioRules.canRemoverRAI(funcionarioUser, rai)){				
				result.add(TagLibUtils.getLink("javascript:eliminar(" + rai.getId() + ");", null, stageMessages.get("accaoEliminar"), stageMessages.get("accaoEliminar"), null, null));	
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	public List<IDocumentContribution> getContributions(
			IDIF2TagExecutionContext tag, String calcFieldID) throws ConfigurationException {

		// Keeps the base class contributions and appends three scripts: the delete confirmation,
		// the classification refresh and the report popup.
		List<IDocumentContribution> resultList = super.getContributions(tag,
				calcFieldID);

		StringBuffer snippet = new StringBuffer();
		// The dialog title and text are placed inside single quotes in the generated script. On
		// confirmation the script removes the grid's currently selected record from its store.
		snippet.append("function eliminar(raiId){\n ");
		snippet.append("  Ext.MessageBox.confirm('" + stageMessages.get("eliminarRAI")
				+ "', '" + stageMessages.get("desejaEliminarRAI") + "', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		snippet
				.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		snippet
				.append("        discipDocenteResponsavel_grid.getStore().remove(record);\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");

		JavaScriptDocumentContribution contribution = new JavaScriptDocumentContribution("eliminarRAI");
		contribution.addJavaScriptSnippet(snippet.toString());		
		resultList.add(contribution);

		snippet = new StringBuffer();
		// On confirmation the script sets the report id and the REFRESH action on the selected
		// record, wrapping both sets in beginEdit/endEdit so they apply as one edit.
		snippet.append("function actualizarClassificacaoUC(raiId){\n ");
		snippet.append("  Ext.MessageBox.confirm('"
				+ stageMessages.get("actualizarClassificacaoUC") + "', '"
				+ stageMessages.get("actualizarClassificacaoUC") + "', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		snippet
				.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		snippet.append("        record.beginEdit();\n");
		snippet.append("        record.set('businessId',raiId);\n");
		snippet.append("        record.set('action','REFRESH');\n");
		snippet.append("        record.endEdit();\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");

		contribution = new JavaScriptDocumentContribution("actualizarClassificacaoUC");
		contribution.addJavaScriptSnippet(snippet.toString());		
		resultList.add(contribution);

		final String FUNCTION_NAME = "openRelatorio";

		contribution = new JavaScriptDocumentContribution(FUNCTION_NAME);
		contribution.addJavaScriptSnippet(TagLibUtils.generatePopupFunction(FUNCTION_NAME, "", ""));
		// Placed in the page head, unlike the two functions above, which are added without a
		// scope.
		contribution.setScope(ScriptletScope.HEAD);
		resultList.add(contribution);

		return resultList;
		
	}

	public String getOrderByField() {
		return null;
	}

	public int getTotalVisibleActions(Object record) {
		// Constant, whatever the record.
		return 2;
	}
	


	@Override
	public String getValue(Object record, String calcFieldID)
			throws ConfigurationException {
		// Unknown column ids, and states that match no branch, yield an empty string.
		String result = "";
		RelatorioAvaInst rai = (RelatorioAvaInst) record;
		if ("accao".equals(calcFieldID)) 
			result = super.getValue(record, calcFieldID);
		else if ("estado".equals(calcFieldID)) {
		
			// An edit-state report is shown as invalid when it carries an invalidation reason, and
			// as being edited otherwise.
			if (EstadoRAI.PUBLICADA.getId().equals(rai.getEstado())) 
				result = stageMessages.get("raiPublicada");
			else if (EstadoRAI.EDICAO.getId().equals(rai.getEstado()) && StringUtils.isBlank(rai.getRazaoInvalidacao())) 
				result = stageMessages.get("raiEmEdicao");
			else if ((EstadoRAI.EDICAO.getId().equals(rai.getEstado()) && StringUtils.isNotBlank(rai.getRazaoInvalidacao()))) 
				result = stageMessages.get("raiInvalida");		
			else if (EstadoRAI.EM_VALIDACAO.getId().equals(rai.getEstado())) 
				result = stageMessages.get("raiEmValidacao");	
			else if (EstadoRAI.VALIDA.getId().equals(rai.getEstado())) 
				result = stageMessages.get("raiValida");	
			
		} else if("visualizar".equals(calcFieldID)){
			// Returns "true" or "false" for whether the current user may view the report.
			return Boolean.valueOf(relatorioRules.canVisualizarRAI(funcionarioUser, rai)).toString();
		}
		
		return result;
	}
	
	
}
