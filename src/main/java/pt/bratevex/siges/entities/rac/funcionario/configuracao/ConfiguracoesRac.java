/*
 * Serves the report-course notification settings screen: an AJAX endpoint feeds a grid of
 * NotificacaoRelatorioCurso records that have a state, and the grid can create, edit and delete
 * them. The framework injects the context, parameter errors, messages and the SIGES instance
 * before handlers run. The est_ parameters bind to the estadosDetArea form and the sit_ ones to
 * situacoesDetArea. Any write made through the grid drops the RelatorioCursoRules cache.
 * getRelatorioCursoRules builds its rules object from the injected siges, so it may only be called
 * after injection.
 */
package pt.bratevex.siges.entities.rac.funcionario.configuracao;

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
import pt.bratevex.siges.entities.rac.funcionario.configuracao.calc.DescricaoEstadoCalc;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rac.NotificacaoRelatorioCurso;
import pt.bratevex.siges.rac.rules.RelatorioCursoRules;

/**
 * Consultar estados da classe <code>NotificacaoRelatorioCurso</code>
 */
@StageDefinition(name = "Configuração Relatorio Curso", service = "ConfigurarRacService")
@View(target = "rac/funcionario/configuracao/config.jsp")
@Callback
public class ConfiguracoesRac {

	@Context
	protected IDIFContext						context;

	@InjectParameterErrors
	protected ParameterErrors					errors;

	@InjectMessages
	Map<String, String>							messages;

	@InjectSIGES
	ISIGESInstance								siges;
	private RelatorioCursoRules					relatorioCursoRules;

	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String							est_emailcorpoFuncionario;
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String							est_emailcorpoRespCurso;
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String							est_emailcorpoRespUC;
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String							est_emailsFuncionarios;
	/**
	 * The dependent rule links the employee e-mail list and body to this flag for the value S
	 * (Sim); each of the two notification flags below links its own body the same way.
	 */
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailsFuncionarios,est_emailcorpoFuncionario", value = "S:Sim")
	protected Boolean							est_notificarFuncionario;
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailcorpoRespCurso", value = "S:Sim")
	protected Boolean							est_notificarRespCurso;
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailcorpoRespUC", value = "S:Sim")
	protected Boolean							est_notificarRespUC;
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String							sit_emailcorpoFuncionario;
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String							sit_emailcorpoRespCurso;
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String							sit_emailcorpoRespUC;
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String							sit_emailsFuncionarios;
	/**
	 * Mirrors the est_ dependent rules for the situacoesDetArea form.
	 */
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailsFuncionarios,sit_emailcorpoFuncionario", value = "S:Sim")
	protected Boolean							sit_notificarFuncionario;
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailcorpoRespCurso", value = "S:Sim")
	protected Boolean							sit_notificarRespCurso;
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailcorpoRespUC", value = "S:Sim")
	protected Boolean							sit_notificarRespUC;

	/**
	 * Options are built in a fixed order, S then N, with labels read from the messages keys
	 * simValue and naoValue; a missing key gives a null label, because Map.get returns null.
	 */
	public List<Option<String>> getListaSimNao() {
		List<Option<String>> values = new ArrayList<Option<String>>();
		values.add(new Option<String>("S", this.messages.get("simValue")));
		values.add(new Option<String>("N", this.messages.get("naoValue")));
		return values;
	}

	@OnAJAX("notificacoesEstado")
	public IJSONResponse getNotificacoesEstado() {
		// The raw IDataSet cast adapts the typed notification dataset to the grid constructor.
		JSONResponseDataSetGrid<NotificacaoRelatorioCurso> response = new JSONResponseDataSetGrid<>((IDataSet) this.siges.getRAC().getNotificacaoRelatorioCursoDataSet());
		// Keeps only rows whose estado is not null, so the grid lists state notifications.
		response.addFilter(new Filter("estado", FilterType.IS_NOT_NULL));
		// Each row gets a descricaoCalc value computed by DescricaoEstadoCalc from the injected
		// messages.
		response.addCalculatedField("descricaoCalc", new DescricaoEstadoCalc(this.messages));
		// Sets all four REST-action flags to true, so the grid applies the writes it receives to
		// the dataset.
		response.setHandleRESTActions(true, true, true, true, null);
		// A PUT, POST or DELETE changes notification settings, so cached RelatorioCursoRules data is
		// dropped and later reads see the new values.
		RESTAction restAction = this.context.getRequest().getRestAction();
		if (RESTAction.PUT.equals(restAction) || RESTAction.POST.equals(restAction) || RESTAction.DELETE.equals(restAction)) {
			RelatorioCursoRules.invalidateCache();
		}
		return response;
	}

	/**
	 * Creates the rules object on first use and keeps it for this stage instance; any exception
	 * from getInstance reaches the caller, and a later call will try again.
	 */
	protected RelatorioCursoRules getRelatorioCursoRules() throws Exception {
		if (this.relatorioCursoRules == null) {
			this.relatorioCursoRules = RelatorioCursoRules.getInstance(this.siges);
		}
		return this.relatorioCursoRules;
	}
}
