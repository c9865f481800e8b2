/*
 * Stage that loads the data for the RTC model configuration page. It takes the institution code
 * and the configuration id bound from searchForm. In execute it puts an institution description
 * and the matching ConfiguracaoRtc record into the stage results for the JSP view.
 */
package pt.bratevex.siges.entities.rtc.funcionario.configuracao;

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
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.siges.TableInstituic;

@StageDefinition(name = "Configuração de Modelo Relatorio Tecnico Cientifico", service = "configurarmodelortcservice")
@View(target = "rtc/funcionario/configuracao/configurarmodelortc.jsp")
public class ConfigurarModeloRTC {
	
	@Parameter(linkToForm = "searchForm")
	protected Long codeInstituic;
	
	@Parameter(linkToForm = "searchForm")
	protected Long configuracaoId;
	
	@Context
	protected IDIFContext context;
	
	@InjectMessages
	protected Map<String, String> messages;
	
	@Inject
	protected IRulesManager rulesManager;
	
	@InjectSIGES
	protected ISIGESInstance siges;
				
	@Execute		
	public void execute() throws DataSetException {
		
		// Without an institution code, the description falls back to the TODAS_INSTIUICAO message,
		// so the page always gets a label.
		if (codeInstituic != null) {
			// The institution dataset is keyed by the code's decimal string, for example 7 becomes
			// "7". The record it returns is cast to TableInstituic.
			context.addStageResult("descInstituicao", ((TableInstituic) siges.getSIGES().getTableInstituicDataSet().get(codeInstituic.toString())).getDescInstituic());
		} else {
			context.addStageResult("descInstituicao", messages.get("TODAS_INSTIUICAO"));
		}
		
		// configuracaoId is required: a null value makes toString throw here. The lookup key is
		// its decimal string form.
		ConfiguracaoRtc config = siges.getRTC().getConfiguracaoRtcDataSet().get(configuracaoId.toString());
		context.addStageResult("configuracao", config);
		
	}
}
