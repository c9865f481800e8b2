/*
 * Stage that loads one RAI configuration, chosen by the configuracaoId parameter from the search
 * form, and hands it to the configurarmodelorai.jsp view as the stage result "configuracao".
 */
package pt.bratevex.siges.entities.rai.funcionario.configuracao;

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
import pt.bratevex.siges.model.data.rai.ConfiguracaoRai;

@StageDefinition(name = "Configuração de Modelo Relatório Avaliação Institucional", service = "configurarmodeloraiservice")
@View(target = "rai/funcionario/configuracao/configurarmodelorai.jsp")
public class ConfigurarModeloRAI {

	@Parameter(linkToForm = "searchForm")
	protected Long                 	configuracaoId;
	
	@Context
	protected IDIFContext          	context;
	
	@InjectMessages
	protected Map<String, String>  	messages;
	
	@Inject
	protected IRulesManager 		rulesManager;
	
	@InjectSIGES
	protected ISIGESInstance		siges;
	
	@Execute
	public void execute() throws DataSetException
	{
		// The dataset is keyed by the id as a string. configuracaoId must be set, since calling
		// toString on null throws NullPointerException.
		ConfiguracaoRai config = siges.getRAI().getConfiguracaoRaiDataSet().get(configuracaoId.toString());
		
		context.addStageResult("configuracao", config);
	}
	
	
}
