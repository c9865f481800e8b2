/*
 * Shows one FUC model configuration alongside readable labels for the search filters it was opened
 * with. The three parameters are filled from the searchForm, and the context, messages and SIGES
 * instance are injected. When execute runs, it puts three stage results in the context for the JSP
 * view: the academic year description, the institution description and the Configuracao record.
 */
package pt.bratevex.siges.entities.fuc.funcionario.configuracao;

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
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;

@StageDefinition(name = "Configuração de Modelo FUCs", service = "FuncionarioService")
@View(target = "fuc/funcionario/configuracao/configurarmodelo.jsp")
public class ConfigurarModelo {

	@Parameter(linkToForm = "searchForm")
	protected String	anoLectivo;

	@Parameter(linkToForm = "searchForm")
	protected Long		codeInstituic;

	/**
	 * Must not be null, since execute calls toString on it without a check.
	 */
	@Parameter(linkToForm = "searchForm")
	protected Long		configuracaoId;

	@Context
	protected IDIFContext	context;

	@InjectMessages
	protected Map<String, String>	messages;

	@Inject
	protected IRulesManager	rulesManager;

	@InjectSIGES
	protected ISIGESInstance	siges;

	@Execute
	public void execute() throws DataSetException {

		// The year text is resolved through the SIGES stored procedures helper rather than a
		// dataset lookup.
		context.addStageResult("descAnoLectivo", SIGESStoredProcedures.getAnoLectivoDescription(anoLectivo));
		// A null institution code means the configuration applies to every institution, so the
		// generic TODAS_INSTIUICAO message is shown instead.
		if (codeInstituic != null)
			context.addStageResult("descInstituicao", ((TableInstituic) siges.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString())).getDescInstituic());
		else
			context.addStageResult("descInstituicao", messages.get("TODAS_INSTIUICAO"));
		
		// The record is fetched by its id as a string key, and the result is cast to Configuracao.
		Configuracao config = (Configuracao)siges.getFUC().getConfiguracaoDataSet().get(configuracaoId.toString());
		context.addStageResult("configuracao", config);
	}
}
