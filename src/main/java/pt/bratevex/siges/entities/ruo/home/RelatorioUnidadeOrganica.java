/*
 * Stage of the RUO home service that serves an organic-unit report document for the anoCivil and
 * codInstituic request parameters. The "publicacaoRUO" document looks up the report through
 * RelatorioUnidadeOrganicaRules and, when the session is logged in and the current user may view
 * it, returns a stored repository document for published reports or a freshly generated PDF
 * otherwise. When the user is not logged in or lacks permission, the response is null. Every
 * failure is wrapped in RUOException, which the ErrorView field sends to uc/error.jsp.
 */
package pt.bratevex.siges.entities.ruo.home;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.siges.InjectDocente;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.ErrorView;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.DocumentResponseRepositoryImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.ruo.config.RUOConfiguration;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;
import pt.bratevex.siges.ruo.rules.utils.EstadoRUO;
import pt.bratevex.siges.ruo.rules.utils.RUOException;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Relatório Unidade Orgânica", service = "ruohomeservice")
public class RelatorioUnidadeOrganica implements IStageInstance {

	@Parameter
	protected Long								anoCivil;


	@Parameter
	protected Long								codInstituic;

	@InjectDocente
	protected DocenteUser						docenteUser;

	@InjectFuncionario
	protected FuncionarioUser					funcionarioUser;

	@Inject
	protected IRulesManager						rulesManager;

	@InjectSIGES
	protected ISIGESInstance					siges;

	@Context
	IDIFContext									context;

	@ErrorView(target = "uc/error.jsp", exceptions = "pt.bratevex.siges.ruo.rules.utils.RUOException")
	ViewObject									errorPage;

	@InjectMessages
	Map<String, String>							messages;

	

	public RelatorioUnidadeOrganica() {

	}
	
	
	/**
	 * Picks the user for permission checks: the docente user when the session preferences mark the
	 * user as docente, otherwise the funcionario user.
	 */
	private final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {

		if(NetpaUserPreferences.getUserPreferences(context).isDocente()){
			return this.docenteUser;
		}
		
		return this.funcionarioUser;
	}


	@OnDocument("publicacaoRUO")
	public IDocumentResponse getPublicacaoRUC(IDIFContext context) throws RUOException {
		IDocumentResponse response = null;
		Long id = null;

		try{

			RelatorioUnidadeOrganicaRules relatorioRules = RelatorioUnidadeOrganicaRules.getInstance(siges);

			pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica ruo = relatorioRules.getRUO(codInstituic, anoCivil);
			
			// The error message is placed in the stage results before throwing, so the error page
			// can show it; the catch below wraps this RUOException in another one.
			if (ruo == null){
				context.addStageResult("errorMessage", messages.get("naoExisteRuc"));
				throw new RUOException(messages.get("naoExisteRuc"), messages.get("naoExisteRac"));
			}


			// Login is checked first, so the user lookup and the permission rule run only for
			// logged-in sessions.
			if (context.getSession().isLogged()&& relatorioRules.canVisualizarRUO(getFuncionarioUser(), ruo)) {
				//Obter o id do documento que se deseja visualizar
				id = ruo.getIdDocumento();
				//Se o estado for "publicado", usa o documento privado ou, na falta deste, o semiprivado
				if(EstadoRUO.PUBLICADA.getId().equals(ruo.getEstado())){
					// Order of preference for a published report is the private document, then the
					// semiprivate one, then the main document id.
					if(ruo.getIdDocumentoPrivado() != null){
						id = ruo.getIdDocumentoPrivado();
					}else if(ruo.getIdDocumentoSemiprivado() != null ){
						id = ruo.getIdDocumentoSemiprivado();
					}
					//Cria uma resposta de repositorio com o id do documento
					response = new DocumentResponseRepositoryImpl(id);
				}else{
					//Gerar o documento em caso de não ter sido ainda publicado
					ByteArrayOutputStream outStream = relatorioRules.gerarModelo(ruo, RUOConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this);
					// The report is rendered into memory, with the preview watermark taken from
					// RUOConfiguration, and served as PDF. "inline" in Content-Disposition asks
					// the browser to display it instead of downloading it.
					ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());    			
					response = new DocumentResponseGenericImpl("", "application/pdf");
					((DocumentResponseGenericImpl)response).setData(inputStream);
					response.getHeaders().put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");
				}
			}
		}catch(Exception e){
			// Wraps any exception, including the RUOException thrown above, so callers always see
			// RUOException.
			throw new RUOException(e);
		}
		return response;
	}
	
}
