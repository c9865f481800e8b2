/*
 * Defines a stage that prepares data for the RAP model configuration page. Its execute method
 * reads the two search-form parameters. It publishes two stage results, "descInstituicao" and
 * "configuracao", which the configurarmodelorap.jsp view renders.
 */
package pt.bratevex.siges.entities.rap.funcionario.configuracao;

import com.google.inject.Inject;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.siges.TableInstituic;

@StageDefinition(name = "Configuração de Modelo Relatório Atividade Pedagógica", service = "configurarmodelorapservice")
@View(target = "rap/funcionario/configuracao/configurarmodelorap.jsp")
public class ConfigurarModeloRAP {

    /**
     * A null value means no institution was chosen, and execute then shows the all-institutions
     * label.
     */
    @Parameter(linkToForm = "searchForm")
    protected Long              codeInstituic;

    @Parameter(linkToForm = "searchForm")
    protected Long              configuracaoId;

    @Context
    protected IDIFContext       context;

    @InjectMessages
    protected Map<String, String> messages;

    @Inject
    protected IRulesManager     rulesManager;

    @InjectSIGES
    protected ISIGESInstance    siges;

    @Execute
    public void execute() throws DataSetException {

        /* Para a instituição */
        if (codeInstituic != null) {
            // The institution row is fetched by the code's string form and cast to TableInstituic.
            // Only its description is exposed, not the whole row.
            context.addStageResult("descInstituicao",
                    ((TableInstituic) siges.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString()))
                            .getDescInstituic());

        } else {

            // This is the message key TODAS_INSTIUICAO, spelled as it stands in the messages.
            context.addStageResult("descInstituicao", messages.get("TODAS_INSTIUICAO"));
        }

        // Unlike codeInstituic, configuracaoId has no null check, so it must be present. The
        // configuration is looked up by its string form.
        ConfiguracaoRap config = (ConfiguracaoRap) siges.getRAP().getConfiguracaoRapDataSet().get(
                configuracaoId.toString());

        context.addStageResult("configuracao", config);
    }
}
