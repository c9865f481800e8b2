/*
 * Stage that loads a report-model configuration for configurarmodeloruo.jsp. The framework injects
 * the context, messages, SIGES instance and rules manager, and binds the two searchForm
 * parameters. It then calls execute, which puts an institution description and the ConfiguracaoRuo
 * record into the stage results that the view reads.
 */
package pt.bratevex.siges.entities.ruo.funcionario.configuracao;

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
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;
import pt.bratevex.siges.model.data.siges.TableInstituic;

@StageDefinition(name = "Configura\u00e7\u00e3o de Modelo Relat\u00f3rio Unidade Org\u00e2nica", 
 service = "configurarmodeloruoservice")
@View(target="ruo/funcionario/configuracao/configurarmodeloruo.jsp")
public class ConfigurarModeloRUO {
	
	@Context
	protected IDIFContext context;
	
	@InjectMessages
	protected Map<String, String> messages;
	
	@InjectSIGES
	protected ISIGESInstance siges;
	
	@Inject
	protected IRulesManager rulesManager;
	
	@Parameter(linkToForm="searchForm")
	protected Long codeInstituic;
	
	@Parameter(linkToForm="searchForm")
	protected Long configuracaoId;
	
	@Execute
	public void execute() throws DataSetException {
		
		// A null institution code takes the else branch, which stores the TODAS_INSTIUICAO message
		// under the same key, so descInstituicao is set either way.
		if(codeInstituic!=null) {
			context.addStageResult("descInstituicao", ((TableInstituic) siges.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString())).getDescInstituic());
		} else {
			context.addStageResult("descInstituicao", messages.get("TODAS_INSTIUICAO"));
		}
		
		// The dataset is keyed by string, so the numeric id is converted with toString before the
		// lookup, and the returned row is cast to ConfiguracaoRuo.
		ConfiguracaoRuo config = (ConfiguracaoRuo) siges.getRUO().getConfiguracaoRuoDataSet().get(configuracaoId.toString());
		
		context.addStageResult("configuracao", config);		
		
	}
	
}
