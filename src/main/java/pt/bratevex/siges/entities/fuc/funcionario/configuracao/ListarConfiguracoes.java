/*
 * Lists FUC configuration records for staff in a data-set grid and handles the grid's REST
 * actions. An update blanks the general-model institution code and clears the configuration rules
 * cache. A delete removes a configuration by the request's id parameter. An insert runs the
 * generic insert, then either seeds default areas or copies an existing configuration, depending
 * on the inherited operation value. All rule calls go through one lazily created ConfiguracaoRules
 * instance.
 */
package pt.bratevex.siges.entities.fuc.funcionario.configuracao;

import java.util.Map;

import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.IContextException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.log.LogLevel;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.rules.fuc.ConfiguracaoRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.util.AbstractListarConfiguracoes;
import pt.bratevex.siges.util.Operacao;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Listar Configurações", service = "funcionarioservice")
@View(target = "uc/listarconfiguracoes.jsp")
@Callback
public class ListarConfiguracoes extends AbstractListarConfiguracoes<Configuracao> {

	/**
	 * Created on first use by getConfiguracaoRules and reused for the rest of this stage
	 * instance's life.
	 */
	private ConfiguracaoRules configuracaoRules;

	public ListarConfiguracoes() {
		super();
	}

    @Override
	protected void eliminarConfiguracao(Long id) throws Exception {
		getConfiguracaoRules().eliminarConfiguracao(id);
	}

	protected ConfiguracaoRules getConfiguracaoRules() throws Exception {
		// The first call builds the rules object and stores it in the field; every later call
		// returns that same object.
		if (configuracaoRules == null)
			configuracaoRules = ConfiguracaoRules.getInstance(siges, "docentes");
		return configuracaoRules;
	}

	@Override
    public IDataSet<Configuracao> getDataSet() {
		// A raw cast lets the FUC configuration data set be returned as the typed
		// IDataSet<Configuracao> this grid expects.
		return (IDataSet) siges.getFUC().getConfiguracaoDataSet();
	}

	@Override
    public Boolean getPermiteCarregarExternas() throws ConfigurationException {
		return FUCConfiguration.getInstance().getPermiteCarregarFUCExternas();
	}

    @Override
    public String getTemplateURL() throws ConfigurationException {
        return FUCConfiguration.getInstance().getTemplatePublicacaoFuc();
    }

	@Override
    protected JSONResponseDataSetGrid<Configuracao> handleRestActions(JSONResponseDataSetGrid<Configuracao> response)
            throws NumberFormatException, Exception {
		response.setHandleRESTActions(false, false, true, false, null);

		if (this.context.getRequest().getRestAction() == RESTAction.PUT) { // Update
			Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
			// The general-model marker can arrive as either its id or its text. In both cases it
			// is replaced by an empty institution code in the attribute map, so the configuration
			// is not bound to one institution.
			if (MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic")) || MODELO_GERAL_TEXT.toString().equals(results.get("tableInstituic.codeInstituic")))
				results.put("tableInstituic.codeInstituic", "");
			// Rule lookups after this update reload their configurations instead of reading stale
			// cached ones.
			ConfiguracaoRules.invalidateCache();

		} else if (this.context.getRequest().getRestAction() == RESTAction.DELETE) {
			// A missing or non-numeric id makes Long.valueOf throw, and that exception leaves
			// handleRestActions as its declared Exception.
			getConfiguracaoRules()
					.eliminarConfiguracao(Long.valueOf(StringUtils.toStringOrNull(this.context.getRequest().getParameter("id"))));
		} else if (this.context.getRequest().getRestAction() == RESTAction.POST) {

			RESTfullResponse restFullResponse = null;
			try {
                Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
                // When loading external FUCs is disabled, permiteUpload is forced to "N" whatever
                // the client sent.
                if (!getPermiteCarregarExternas()){
                    results.put("permiteUpload", "N");
                }
				// On insert only the id form of the general-model marker is blanked; the text form
				// is not checked here.
				if (MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic")))
					results.put("tableInstituic.codeInstituic", "");
				restFullResponse = response.getRESTfulExecutor().insert(results);
				if (restFullResponse.getSuccess()) {
					Configuracao configuracaoInserida = (Configuracao) restFullResponse.getData();
					RuleResult<Configuracao> resultado = null;
					// If the operation is neither INSERIR nor COPIAR, resultado stays null and the
					// plain insert response is kept.
					if (Operacao.INSERIR.name().equals(operacao)){
						resultado = this.getConfiguracaoRules().inserirDetaultAreasConfiguracao(configuracaoInserida, context.getSession().getUser());
					} else if (Operacao.COPIAR.name().equals(operacao)){
						resultado = this.getConfiguracaoRules().copiarConfiguracao(configuracaoInserida, this.configuracaoIdOrigem);
					}
					// A failed follow-up rule replaces the successful insert response with a
					// failed one that carries the rule's exception message. The inserted row
					// itself is not removed here.
					if (resultado != null && ! resultado.isSuccess()){
						restFullResponse = new RESTfullResponse(resultado.getException().getMessage(),false,resultado.getResult());
					}
				}
			} catch (Exception e) {
				// Any failure while inserting is logged with the request context and turned into a
				// failed response, so the grid receives an error message instead of an exception.
				IContextException businessException = new BusinessException("Error processing Configurações FUC changes", e)
						.addToExceptionContext(this.context);
				businessException.log(LogLevel.ERROR);
				restFullResponse = new RESTfullResponse(getErrorMessage(e), false, null);
			}
			// Only the POST branch sets an action response explicitly.
			response.setActionResponse(restFullResponse);
		}
		return response;
	}
}
