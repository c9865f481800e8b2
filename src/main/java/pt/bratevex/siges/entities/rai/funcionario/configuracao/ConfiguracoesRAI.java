/*
 * Stage where staff configure RAI e-mail notifications. Its parameters form two mirrored groups
 * bound to the forms estadosDetArea and situacoesDetArea. Each group holds three e-mail bodies, a
 * staff e-mail list and three notify flags, and every field is required. Each flag carries a
 * "dependent" rule naming the fields tied to it, keyed by the value S that getListaSimNao offers.
 * The AJAX handler serves the NotificacaoRai dataset as an editable grid and clears the RAIRules
 * cache after any write, so later reads see the change.
 */
package pt.bratevex.siges.entities.rai.funcionario.configuracao;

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
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.siges.entities.rai.funcionario.configuracao.calc.DescricaoEstadoCalc;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rai.NotificacaoRai;
import pt.bratevex.siges.rai.rules.RAIRules;

@StageDefinition(name = "Configuração Relatório Avaliação Institucional", service = "ConfigurarRAIService")
@View(target = "rai/funcionario/configuracao/config.jsp")
@Callback
public class ConfiguracoesRAI {

	@Context
	protected IDIFContext           		context;
	
	@InjectParameterErrors
    protected ParameterErrors 				errors;
	
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String						est_emailcorpoFuncionario;
	
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String						est_emailcorpoRespCurso;
	
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String						est_emailcorpoRespUC;
	
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	protected String						est_emailsFuncionarios;
	
	/**
	 * The rule links both the staff e-mail list and the staff body to this flag; the other flags
	 * each link only their own body.
	 */
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailsFuncionarios,est_emailcorpoFuncionario", value = "S:Sim")
	protected Boolean						est_notificarFuncionario;
	
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailcorpoRespCurso", value = "S:Sim")
	protected Boolean						est_notificarRespCurso;
	
	@Parameter(constraints = "required", linkToForm = "estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailcorpoRespUC", value = "S:Sim")
	protected Boolean						est_notificarRespUC;
	
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String						sit_emailcorpoFuncionario;
	
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String						sit_emailcorpoRespCurso;
	
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String						sit_emailcorpoRespUC;
	
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	protected String						sit_emailsFuncionarios;
	
	/**
	 * Mirrors the est_ group field for field; a change to one group's rules likely needs the same
	 * change here.
	 */
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailsFuncionarios,sit_emailcorpoFuncionario", value = "S:Sim")
	protected Boolean						sit_notificarFuncionario;
	
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailcorpoRespCurso", value = "S:Sim")
	protected Boolean 						sit_notificarRespCurso;
	
	@Parameter(constraints = "required", linkToForm = "situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailcorpoRespUC", value = "S:Sim")
	protected Boolean						sit_notificarRespUC;
	
	@InjectMessages
	Map<String, String>						messages;
	
	@InjectSIGES
	ISIGESInstance 							siges;
	
	/**
	 * Filled lazily by getRAIRules and kept for the life of this stage instance.
	 */
	private RAIRules							relatorioCursoRules;
	
	/**
	 * Builds a new two-entry list on each call, with the codes S and N labelled by the simValue
	 * and naoValue messages; S matches the value used by the dependent rules above.
	 */
	public List<Option<String>> getListaSimNao()
	{
		List<Option<String>>	values = new ArrayList<Option<String>>();
		
		values.add(new Option<String>("S", messages.get("simValue")));
		values.add(new Option<String>("N", messages.get("naoValue")));
		
		return values;
	}
	
	@OnAJAX("notificacoesEstado")
	public IJSONResponse getNotificacoesEstado() {
	
		// The grid is backed directly by the RAI notification dataset from the injected SIGES
		// instance.
		JSONResponseDataSetGrid<NotificacaoRai> response = new JSONResponseDataSetGrid<NotificacaoRai>(siges.getRAI().getNotificacaoRaiDataSet());
		
		// Only rows with a non-null estado are listed.
		response.addFilter(new Filter("estado", FilterType.IS_NOT_NULL));
		
		// Adds a computed descricaoCalc column whose text comes from DescricaoEstadoCalc using the
		// stage messages.
		response.addCalculatedField("descricaoCalc", new DescricaoEstadoCalc(messages));
		
		// Lets the response handle the grid's REST requests itself.
		response.setHandleRESTActions(true, true, true, true, null);
		
		
		// After a PUT, POST or DELETE, the RAIRules cache is cleared so that later reads see the
		// changed notifications.
		RESTAction restAction = context.getRequest().getRestAction();
		if(RESTAction.PUT.equals(restAction) || RESTAction.POST.equals(restAction) || RESTAction.DELETE.equals(restAction))
		{
			RAIRules.invalidateCache();
		}
		
		return response;
	}
	
	/**
	 * Returns the cached RAIRules, fetching it through RAIRules.getInstance on the first call; any
	 * exception from getInstance propagates.
	 */
	protected RAIRules getRAIRules() throws Exception {
		
		if (this.relatorioCursoRules == null) {
			this.relatorioCursoRules = RAIRules.getInstance(this.siges);
		}
		
		return this.relatorioCursoRules;
	}
	
}
