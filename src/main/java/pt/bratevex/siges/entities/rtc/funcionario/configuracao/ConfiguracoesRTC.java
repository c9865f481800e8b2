/*
 * Backs the RTC notification configuration screen with two groups of required form parameters, one
 * per state (est_ fields, form estadosDetArea) and one per delivery situation (sit_ fields, form
 * situacoesDetArea). Each group has notification flags for Funcionario, RespCurso and RespUC, the
 * e-mail bodies for each, and the employees' e-mail addresses. The JSP view gets its yes/no
 * choices from getListaSimNao. It loads the notification grid through the notificacoesEstado AJAX
 * call, which also clears the RTC rules cache when a notification is written.
 */
package pt.bratevex.siges.entities.rtc.funcionario.configuracao;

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
import pt.bratevex.siges.entities.rtc.funcionario.configuracao.calc.DescricaoEstadoCalc;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rtc.NotificacaoRtc;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;

@StageDefinition(name="Configuração Relatorio Tecnico Cientifico", service="ConfigurarRTCService")
@View(target="rtc/funcionario/configuracao/config.jsp")
@Callback
public class ConfiguracoesRTC
{
	/**
	 * Request context injected by the framework; getNotificacoesEstado reads the REST action of
	 * the current request from it.
	 */
	@Context
	protected IDIFContext context;
	
	/**
	 * Validation errors for this stage's parameters, filled in by the framework.
	 */
	@InjectParameterErrors
    protected ParameterErrors errors;
	
	//Notificações por estado
	@Parameter(
			constraints="required",
			linkToForm="estadosDetArea"
			)
	protected String est_emailcorpoFuncionario;
	
	@Parameter(
			constraints="required",
			linkToForm="estadosDetArea"
			)
	protected String est_emailcorpoRespCurso;
	
	@Parameter(
			constraints="required",
			linkToForm="estadosDetArea"
			)
	protected String est_emailcorpoRespUC;
	
	@Parameter(
			constraints="required",
			linkToForm="estadosDetArea"
			)
	protected String est_emailsFuncionarios;
	
	/**
	 * The dependent rule links est_emailsFuncionarios and est_emailcorpoFuncionario to this flag
	 * through the value S:Sim; the RespCurso and RespUC flags and the sit_ group repeat the
	 * pattern, each with its own fields.
	 */
	@Parameter(
			constraints="required",
			linkToForm="estadosDetArea"
			)
	@Rule(
			ruleId="dependent",
			parameters="est_emailsFuncionarios,est_emailcorpoFuncionario",
			value="S:Sim"
			)
	protected Boolean est_notificarFuncionario;
	
	@Parameter(
			constraints="required",
			linkToForm="estadosDetArea"
			)
	@Rule(
			ruleId="dependent",
			parameters="est_emailcorpoRespCurso",
			value="S:Sim"
			)
	protected Boolean est_notificarRespCurso;
	
	@Parameter(
			constraints="required",
			linkToForm="estadosDetArea"
			)
	@Rule(
			ruleId="dependent",
			parameters="est_emailcorpoRespUC",
			value="S:Sim"
			)
	protected Boolean est_notificarRespUC;

	//Notificações por situação de entrega
	@Parameter(
			constraints="required",
			linkToForm="situacoesDetArea"
			)
	protected String sit_emailcorpoFuncionario;
	
	@Parameter(
			constraints="required",
			linkToForm="situacoesDetArea"
			)
	protected String sit_emailcorpoRespCurso;
	
	@Parameter(
			constraints="required",
			linkToForm="situacoesDetArea"
			)
	protected String sit_emailcorpoRespUC;
	
	@Parameter(
			constraints="required",
			linkToForm="situacoesDetArea"
			)
	protected String sit_emailsFuncionarios;
	
	@Parameter(
			constraints="required",
			linkToForm="situacoesDetArea"
			)
	@Rule(
			ruleId="dependent",
			parameters="sit_emailsFuncionarios,sit_emailcorpoFuncionario",
			value="S:Sim"
			)
	protected Boolean sit_notificarFuncionario;
	
	@Parameter(
			constraints="required",
			linkToForm="situacoesDetArea"
			)
	@Rule(
			ruleId="dependent",
			parameters="sit_emailcorpoRespCurso",
			value="S:Sim"
			)
	protected Boolean sit_notificarRespCurso;
	
	@Parameter(
			constraints="required",
			linkToForm="situacoesDetArea"
			)
	@Rule(
			ruleId="dependent",
			parameters="sit_emailcorpoRespUC",
			value="S:Sim"
			)
	protected Boolean sit_notificarRespUC;
	
	@InjectMessages
	Map<String, String> messages;
	
	/**
	 * SIGES instance injected by the framework; it supplies the NotificacaoRtc data set and the
	 * argument for creating the rules object.
	 */
	@InjectSIGES
	ISIGESInstance siges;
	
	/**
	 * Set lazily by getRelatorioTecnicoCientificoRules and then kept for the life of this stage
	 * object.
	 */
	private RelatorioTecnicoCientificoRules relatorioCursoRules;
	
	/**
	 * Builds the two choices for yes/no fields, with codes S and N and labels looked up in the
	 * stage messages under simValue and naoValue; a new list is built on each call.
	 */
	public List<Option<String>> getListaSimNao()
	{
		List<Option<String>> values = new ArrayList<Option<String>>();
		
		values.add(new Option("S", messages.get("simValue")));
		values.add(new Option("N", messages.get("naoValue")));
		
		return values;
	}
	
	/**
	 * Serves the notifications grid from the whole NotificacaoRtc data set, limited to rows whose
	 * estado is set, with a descricaoCalc column computed by DescricaoEstadoCalc from the
	 * messages.
	 */
	@OnAJAX("notificacoesEstado")
	public IJSONResponse getNotificacoesEstado()
	{
		JSONResponseDataSetGrid<NotificacaoRtc> response = new JSONResponseDataSetGrid<NotificacaoRtc>((IDataSet) this.siges.getRTC().getNotificacaoRtcDataSet());
		
		response.addFilter(new Filter("estado", FilterType.IS_NOT_NULL));
		response.addCalculatedField("descricaoCalc", new DescricaoEstadoCalc(messages));
		// All four REST switches are true here, whereas ListarConfiguracoesRTC passes false, true,
		// true, false for its grid.
		response.setHandleRESTActions(true, true, true, true, null);
		
		// A PUT, POST or DELETE means a notification was changed. Clearing the static cache of
		// RelatorioTecnicoCientificoRules keeps later lookups from using the values from before
		// the change.
		RESTAction restAction = context.getRequest().getRestAction();
		if (RESTAction.PUT.equals(restAction) || RESTAction.POST.equals(restAction) || RESTAction.DELETE.equals(restAction))
		{
			RelatorioTecnicoCientificoRules.invalidateCache();
		}
		
		return response;
	}
	
	/**
	 * Returns the rules object, creating it from the SIGES instance on first use; later calls on
	 * the same stage object get that same instance.
	 */
	protected RelatorioTecnicoCientificoRules getRelatorioTecnicoCientificoRules() throws Exception
	{
		if (relatorioCursoRules == null)
		{
			relatorioCursoRules = RelatorioTecnicoCientificoRules.getInstance(siges);
		}
		return relatorioCursoRules;
	}
}
