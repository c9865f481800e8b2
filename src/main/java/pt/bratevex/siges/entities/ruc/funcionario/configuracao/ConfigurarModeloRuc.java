package pt.bratevex.siges.entities.ruc.funcionario.configuracao;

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
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;

/**
 * Shows one RUC model (ConfiguracaoRuc) with the descriptions of its school year and
 * institution. The models grid links here with configuracaoId, anoLectivo and codeInstituic.
 */
@StageDefinition(name = "Configuração de Modelo RUC", service = "configurarmodelorucservice")
@View(target = "ruc/funcionario/configuracao/configurarmodeloruc.jsp")
public class ConfigurarModeloRuc {

	@Parameter(linkToForm = "searchForm")
	protected String				anoLectivo;

	@Parameter(linkToForm = "searchForm")
	protected Long					codeInstituic;

	@Parameter(linkToForm = "searchForm")
	protected Long					configuracaoId;

	@Context
	protected IDIFContext			context;

	@InjectMessages
	protected Map<String, String>	messages;

	@Inject
	protected IRulesManager			rulesManager;

	@InjectSIGES
	protected ISIGESInstance		siges;

	/**
	 * Hands the model to the view as "configuracao", with "descAnoLectivo" and "descInstituicao".
	 * configuracaoId must be set: the data set is keyed by its string form.
	 */
	@Execute
	public void execute() throws DataSetException {

		context.addStageResult("descAnoLectivo", SIGESStoredProcedures.getAnoLectivoDescription(anoLectivo));
		// A model without an institution applies to every institution, so a message label is used.
		if (codeInstituic != null) {
			context.addStageResult("descInstituicao", ((TableInstituic) siges.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString())).getDescInstituic());
		} else {
			context.addStageResult("descInstituicao", messages.get("TODAS_INSTIUICAO"));
		}

		ConfiguracaoRuc config = siges.getRUC().getConfiguracaoRucDataSet().get(configuracaoId.toString());
		context.addStageResult("configuracao", config);
	}

}
