/*
 * Backs a settings page for notifications, and its form parameters fall into two groups that are
 * bound to the forms estadosDetArea and situacoesDetArea. The view gets a yes/no option list from
 * getListaSimNao. It reads and edits notification rows through the AJAX grid in
 * getNotificacoesEstado. Edits made through that grid clear the static cache of
 * RelatorioUnidadeOrganicaRules, so later rule lookups see the new settings. The rules helper is
 * created lazily on first use and kept for the life of this stage instance.
 */
package pt.bratevex.siges.entities.ruo.funcionario.configuracao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.parameter.Rule;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.siges.entities.ruo.funcionario.configuracao.calc.DescricaoEstadoCalc;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruo.NotificacaoRuo;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;

@StageDefinition(
		name = "Configuração Relatório Unidade Orgânica",
		service = "ConfigurarRUOService"
)
@View(target = "ruo/funcionario/configuracao/config.jsp")
@Callback
public class ConfiguracoesRUO {

	@Context
	protected IDIFContext							context;

	@InjectParameterErrors
	protected ParameterErrors						errors;

	/**
	 * The est_ parameters are all required and all bound to the estadosDetArea form. Their sit_
	 * counterparts below mirror them for the situacoesDetArea form.
	 */
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String								est_emailcorpoFuncionario;

	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String								est_emailcorpoRespCurso;

	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String								est_emailcorpoRespUC;

	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String								est_emailsFuncionarios;

	/**
	 * Declares a dependent rule that ties the two listed parameters to this flag, using the value
	 * S:Sim. The framework evaluates the rule; it is not evaluated here.
	 */
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent",
			parameters = "est_emailsFuncionarios,est_emailcorpoFuncionario",
			value = "S:Sim"
	)
	protected Boolean								est_notificarFuncionario;

	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent",
			parameters = "est_emailcorpoRespCurso",
			value = "S:Sim"
	)
	protected Boolean								est_notificarRespCurso;

	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent",
			parameters = "est_emailcorpoRespUC",
			value = "S:Sim"
	)
	protected Boolean								est_notificarRespUC;

	/**
	 * Same shape as the est_ group, including the dependent rules on the three flags, but bound to
	 * situacoesDetArea.
	 */
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String								sit_emailcorpoFuncionario;

	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String								sit_emailcorpoRespCurso;

	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String								sit_emailcorpoRespUC;

	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String								sit_emailsFuncionarios;

	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent",
			parameters = "sit_emailsFuncionarios,sit_emailcorpoFuncionario",
			value = "S:Sim"
	)
	protected Boolean								sit_notificarFuncionario;

	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent",
			parameters = "sit_emailcorpoRespCurso",
			value = "S:Sim"
	)
	protected Boolean								sit_notificarRespCurso;

	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent",
			parameters = "sit_emailcorpoRespUC",
			value = "S:Sim"
	)
	protected Boolean								sit_notificarRespUC;

	@InjectMessages
	Map<String, String>								messages;

	@InjectSIGES
	ISIGESInstance									siges;

	/**
	 * Stays null until getRelatorioUnidadeOrganicaRules first runs.
	 */
	private RelatorioUnidadeOrganicaRules			relatorioUnidadeOrganicaRules;

	/**
	 * Returns exactly two options, in order: key S labelled by messages simValue, then key N
	 * labelled by messages naoValue. Each label is whatever the messages lookup yields.
	 */
	public List<Option<String>> getListaSimNao() {
		List<Option<String>> values = new ArrayList<Option<String>>();
		values.add(new Option<String>("S", messages.get("simValue")));

		values.add(new Option<String>("N", messages.get("naoValue")));

		return values;
	}

	@OnAJAX("notificacoesEstado")
	public IJSONResponse getNotificacoesEstado() {
		// The notification dataset is passed on through a raw IDataSet cast.
		JSONResponseDataSetGrid<NotificacaoRuo> response = new JSONResponseDataSetGrid<NotificacaoRuo>(
				(IDataSet) siges.getRUO().getNotificacaoRuoDataSet());
		// Rows whose estado is null never reach the grid.
		response.addFilter(new Filter("estado", FilterType.IS_NOT_NULL));
		// Each row gets a descricaoCalc column, computed from the row and the injected messages.
		response.addCalculatedField("descricaoCalc", new DescricaoEstadoCalc(messages));

		// The grid carries out the REST actions on the notification dataset itself. This method
		// only adds the cache invalidation on PUT, POST and DELETE.
		response.setHandleRESTActions(true, true, true, true, null);
		// Only a change (PUT, POST or DELETE) clears the RelatorioUnidadeOrganicaRules cache, so
		// that later rule lookups reload the edited notification settings. Reads don't touch the cache.
		RESTAction restAction = context.getRequest().getRestAction();
		if (RESTAction.PUT.equals(restAction) || RESTAction.POST.equals(restAction)
				|| RESTAction.DELETE.equals(restAction)) {
			RelatorioUnidadeOrganicaRules.invalidateCache();
		}
		return response;
	}

	/**
	 * Lazy getter for the rules helper. Any exception from getInstance propagates to the caller,
	 * and the field stays null so the next call retries.
	 */
	protected RelatorioUnidadeOrganicaRules getRelatorioUnidadeOrganicaRules() throws Exception {
		if (relatorioUnidadeOrganicaRules == null) {
			relatorioUnidadeOrganicaRules = RelatorioUnidadeOrganicaRules.getInstance(siges);
		}

		return relatorioUnidadeOrganicaRules;
	}

}
