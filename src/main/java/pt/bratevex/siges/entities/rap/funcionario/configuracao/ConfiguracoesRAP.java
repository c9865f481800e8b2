/*
 * Backs the page that configures RAP notifications. It holds the fields of two forms,
 * estadosDetArea and situacoesDetArea; each form has three Boolean notify flags that are tied by a
 * dependent rule to required e-mail fields. It gives the view a yes/no option list built from the
 * injected messages. Over AJAX it serves the NotificacaoRap grid with full REST handling and
 * clears the RAPRules cache after any write. RAPRules is fetched on first use and then kept in a
 * field.
 */
package pt.bratevex.siges.entities.rap.funcionario.configuracao;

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
import pt.bratevex.siges.entities.rap.funcionario.configuracao.calc.DescricaoEstadoCalc;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rap.NotificacaoRap;
import pt.bratevex.siges.rap.rules.RAPRules;

@StageDefinition(name = "Configuração Relatório Atividade Pedagógica", service = "ConfigurarRAPService")
@View(target = "rap/funcionario/configuracao/config.jsp")
@Callback
public class ConfiguracoesRAP {

	@Context
	protected IDIFContext context;

	@InjectParameterErrors
	protected ParameterErrors errors;

	@Parameter(constraints = "required", linkToForm="estadosDetArea")
	protected String est_emailcorpoFuncionario;

	@Parameter(constraints = "required", linkToForm="estadosDetArea")
	protected String est_emailcorpoRespCurso;

	@Parameter(constraints = "required", linkToForm="estadosDetArea")
	protected String est_emailcorpoRespUC;

	@Parameter(constraints = "required", linkToForm="estadosDetArea")
	protected String est_emailsFuncionarios;

	/**
	 * The dependent rule links this flag, under the value S:Sim, to both the address list and the
	 * body field. The two flags below each link to a single body field. S matches the first option
	 * from getListaSimNao.
	 */
	@Parameter(constraints = "required", linkToForm="estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailsFuncionarios,est_emailcorpoFuncionario", value = "S:Sim")
	protected Boolean est_notificarFuncionario;

	@Parameter(constraints = "required", linkToForm="estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailcorpoRespCurso", value = "S:Sim")
	protected Boolean est_notificarRespCurso;

	@Parameter(constraints = "required", linkToForm="estadosDetArea")
	@Rule(ruleId = "dependent", parameters = "est_emailcorpoRespUC", value = "S:Sim")
	protected Boolean est_notificarRespUC;

	@Parameter(constraints = "required", linkToForm="situacoesDetArea")
	protected String sit_emailcorpoFuncionario;

	@Parameter(constraints = "required", linkToForm="situacoesDetArea")
	protected String sit_emailcorpoRespCurso;

	@Parameter(constraints = "required", linkToForm="situacoesDetArea")
	protected String sit_emailcorpoRespUC;

	@Parameter(constraints = "required", linkToForm="situacoesDetArea")
	protected String sit_emailsFuncionarios;

	/**
	 * Mirrors the estado group above for the situacoesDetArea form, with the same field pairing
	 * per flag.
	 */
	@Parameter(constraints = "required", linkToForm="situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailsFuncionarios,sit_emailcorpoFuncionario", value = "S:Sim")
	protected Boolean sit_notificarFuncionario;

	@Parameter(constraints = "required", linkToForm="situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailcorpoRespCurso", value = "S:Sim")
	protected Boolean sit_notificarRespCurso;

	@Parameter(constraints = "required", linkToForm="situacoesDetArea")
	@Rule(ruleId = "dependent", parameters = "sit_emailcorpoRespUC", value = "S:Sim")
	protected Boolean sit_notificarRespUC;

	@InjectMessages
	Map<String, String> messages;

	@InjectSIGES
	ISIGESInstance siges;

	/**
	 * Set on the first getRAPRules call and reused afterwards by this object.
	 */
	private RAPRules relatorioCursoRules;

	
	/**
	 * Builds a new two-entry list on each call, with S first and N second. The labels are looked
	 * up in messages under simValue and naoValue.
	 */
	public List<Option<String>> getListaSimNao() {
		List<Option<String>> values = new ArrayList<Option<String>>();

		values.add(new Option<String>("S", messages.get("simValue")));
		values.add(new Option<String>("N", messages.get("naoValue")));

		return values;
	}

	@OnAJAX("notificacoesEstado")
	public IJSONResponse getNotificacoesEstado() {
		// The notification dataset is passed as a raw IDataSet, which is the type the grid
		// constructor takes here.
		JSONResponseDataSetGrid<NotificacaoRap> response = new JSONResponseDataSetGrid<NotificacaoRap>((IDataSet) siges.getRAP()
				.getNotificacaoRapDataSet());

		// Only notifications whose estado is not null are sent, so rows without an estado never
		// reach this grid.
		response.addFilter(new Filter("estado", FilterType.IS_NOT_NULL));
		// Each row gets a descricaoCalc column, computed by DescricaoEstadoCalc from the injected
		// messages.
		response.addCalculatedField("descricaoCalc", new DescricaoEstadoCalc(messages));
		// All four flags passed are true, so the grid handles every REST action it offers; the
		// last argument is null.
		response.setHandleRESTActions(true, true, true, true, null);

		// A PUT, POST or DELETE changes a notification, so the RAPRules cache is cleared. Reads made
		// later then do not use the values from before the edit.
		RESTAction restAction = context.getRequest().getRestAction();
		if (RESTAction.PUT.equals(restAction) || RESTAction.POST.equals(restAction) || RESTAction.DELETE.equals(restAction)) {
			RAPRules.invalidateCache();
		}

		return response;
	}

	/**
	 * Fetches RAPRules for the injected SIGES instance on the first call and returns the same
	 * object on later calls; a failure in getInstance propagates as Exception.
	 */
	protected RAPRules getRAPRules() throws Exception {
		if (relatorioCursoRules == null) {
			relatorioCursoRules = RAPRules.getInstance(siges);
		}

		return relatorioCursoRules;
	}

}
