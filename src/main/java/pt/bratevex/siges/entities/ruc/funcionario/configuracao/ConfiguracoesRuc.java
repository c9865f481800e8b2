/*
 * Backs the page that configures notifications for RUC state changes and situation changes. Two
 * AJAX grids read the same NotificacaoRuc dataset: one shows only rows with an estado, the other
 * only rows with a situacao. Each grid adds its own calculated description and accepts PUT, POST
 * and DELETE. Any of those three actions clears the static RelatorioRules cache. The framework
 * binds form parameters for the two detail areas, and a Sim/Não option list built from the
 * injected messages feeds the view's selectors.
 */
package pt.bratevex.siges.entities.ruc.funcionario.configuracao;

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
import pt.bratevex.siges.entities.ruc.funcionario.configuracao.calcfields.DescricaoEstadoCalc;
import pt.bratevex.siges.entities.ruc.funcionario.configuracao.calcfields.DescricaoSituacaoCalc;
import pt.bratevex.siges.entities.ruc.rules.RelatorioRules;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruc.NotificacaoRuc;

@StageDefinition(name = "Configuração Ruc", service = "configurarrucservice")
@View(target = "ruc/funcionario/configuracao/config.jsp")
@Callback
public class ConfiguracoesRuc {

    @Context
    protected IDIFContext                   context;

    @InjectParameterErrors
    protected ParameterErrors               errors;

    /**
     * The est_ parameters bind to the estadosDetArea form and the sit_ parameters to
     * situacoesDetArea. Each one is declared required.
     */
    @Parameter(constraints = "required", linkToForm = "estadosDetArea")
    protected String                        est_emailcorpoFuncionario;

    @Parameter(constraints = "required", linkToForm = "estadosDetArea")
    protected String                        est_emailcorpoRespCurso;

    @Parameter(constraints = "required", linkToForm = "estadosDetArea")
    protected String                        est_emailcorpoRespUC;

    @Parameter(constraints = "required", linkToForm = "estadosDetArea")
    protected String                        est_emailsFuncionarios;

    /**
     * Each notificar flag carries a "dependent" rule with value S:Sim that names the fields it
     * governs. The funcionario flag names both the address list and the body, while the other
     * flags name only a body.
     */
    @Parameter(constraints = "required", linkToForm = "estadosDetArea")
    @Rule(ruleId = "dependent", parameters = "est_emailsFuncionarios,est_emailcorpoFuncionario", value = "S:Sim")
    protected Boolean                       est_notificarFuncionario;

    @Parameter(constraints = "required", linkToForm = "estadosDetArea")
    @Rule(ruleId = "dependent", parameters = "est_emailcorpoRespCurso", value = "S:Sim")
    protected Boolean                       est_notificarRespCurso;

    @Parameter(constraints = "required", linkToForm = "estadosDetArea")
    @Rule(ruleId = "dependent", parameters = "est_emailcorpoRespUC", value = "S:Sim")
    protected Boolean                       est_notificarRespUC;

    @Parameter(constraints = "required", linkToForm = "situacoesDetArea")
    protected String                        sit_emailcorpoFuncionario;

    @Parameter(constraints = "required", linkToForm = "situacoesDetArea")
    protected String                        sit_emailcorpoRespCurso;

    @Parameter(constraints = "required", linkToForm = "situacoesDetArea")
    protected String                        sit_emailcorpoRespUC;

    @Parameter(constraints = "required", linkToForm = "situacoesDetArea")
    protected String                        sit_emailsFuncionarios;

    @Parameter(constraints = "required", linkToForm = "situacoesDetArea")
    @Rule(ruleId = "dependent", parameters = "sit_emailsFuncionarios,sit_emailcorpoFuncionario", value = "S:Sim")
    protected Boolean                       sit_notificarFuncionario;

    @Parameter(constraints = "required", linkToForm = "situacoesDetArea")
    @Rule(ruleId = "dependent", parameters = "sit_emailcorpoRespCurso", value = "S:Sim")
    protected Boolean                       sit_notificarRespCurso;

    @Parameter(constraints = "required", linkToForm = "situacoesDetArea")
    @Rule(ruleId = "dependent", parameters = "sit_emailcorpoRespUC", value = "S:Sim")
    protected Boolean                       sit_notificarRespUC;

    @InjectMessages
    Map<String, String>                     messages;

    @InjectSIGES
    ISIGESInstance                          siges;

    /**
     * Stays null until getRelatorioRules first asks for it, and is then kept for the life of this
     * stage object.
     */
    private RelatorioRules                  relatorioRules;

    /**
     * Returns the codes "S" then "N", labelled with the simValue and naoValue messages. The
     * "dependent" rules above also use the S value.
     */
    public List<Option<String>> getListaSimNao() {

        List<Option<String>> values = new ArrayList<Option<String>>();
        values.add(new Option<String>("S", messages.get("simValue")));
        values.add(new Option<String>("N", messages.get("naoValue")));
        return values;

    }

    /**
     * Serves the grid of state-triggered notifications.
     */
    @OnAJAX("notificacoesEstado")
    public IJSONResponse getNotificacoesEstado() {

        JSONResponseDataSetGrid<NotificacaoRuc> response = new JSONResponseDataSetGrid<NotificacaoRuc>(
        	siges.getRUC().getNotificacaoRucDataSet());

        // Keeps only rows whose estado is set, so situation-based rows from the shared dataset
        // stay out of this grid.
        response.addFilter(new Filter("estado", FilterType.IS_NOT_NULL));
        // DescricaoEstadoCalc receives the message map, so the descricaoCalc column is worked out
        // per row with the stage's messages.
        response.addCalculatedField("descricaoCalc", new DescricaoEstadoCalc(messages));

        response.setHandleRESTActions(true, true, true, true, null);

        // A PUT, POST or DELETE changes notification rows, so RelatorioRules' static cache is cleared
        // to keep later reads from using values loaded before the change. Other REST actions leave the
        // cache as it is.
        if (RESTAction.PUT.equals(context.getRequest().getRestAction())
            || RESTAction.POST.equals(context.getRequest().getRestAction())
            || RESTAction.DELETE.equals(context.getRequest().getRestAction())) {

            RelatorioRules.invalidateCache();

        }

        return response;
    }

    /**
     * Mirrors getNotificacoesEstado but filters on situacao and uses DescricaoSituacaoCalc. Both
     * grids write to the same table.
     */
    @OnAJAX("notificacoesSituacao")
    public IJSONResponse getNotificacoesSituacao() {

        JSONResponseDataSetGrid<NotificacaoRuc> response = new JSONResponseDataSetGrid<NotificacaoRuc>(
        	siges.getRUC().getNotificacaoRucDataSet());

        response.addFilter(new Filter("situacao", FilterType.IS_NOT_NULL));
        response.setHandleRESTActions(true, true, true, true, null);
        response.addCalculatedField("descricaoCalc", new DescricaoSituacaoCalc(messages));

        // Clears the cache on the same three actions as the estado grid, since these rows feed the
        // same RelatorioRules cache.
        if (RESTAction.PUT.equals(context.getRequest().getRestAction())
            || RESTAction.POST.equals(context.getRequest().getRestAction())
            || RESTAction.DELETE.equals(context.getRequest().getRestAction())) {

            RelatorioRules.invalidateCache();

        }

        return response;
    }

    /**
     * The first call obtains the instance for this SIGES handle and later calls reuse it. If
     * getInstance throws, the field stays null and the next call tries again.
     */
    protected RelatorioRules getRelatorioRules() throws Exception {
        if (relatorioRules == null) {
            relatorioRules = RelatorioRules.getInstance(siges);
        }
        return relatorioRules;
    }
}
