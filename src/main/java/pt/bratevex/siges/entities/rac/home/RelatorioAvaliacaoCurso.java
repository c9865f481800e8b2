/*
 * Serves a course evaluation report as a PDF for the "publicacaoRAC" document request. The report
 * is looked up through RelatorioCursoRules from the institution, academic year, course and model
 * parameters. A missing report records an error message and throws. Otherwise only a logged-in
 * user allowed to view the report gets a document. A published report is streamed from the
 * document repository by id, and any other state is rendered on the fly. Every exception,
 * including the one raised for a missing report, is rethrown wrapped in a new RucException, the
 * type the error view is bound to.
 */
package pt.bratevex.siges.entities.rac.home;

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
import pt.bratevex.siges.entities.ruc.RucException;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.rules.ruc.EstadoRUC;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.siges.rac.rules.RelatorioCursoRules;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Relatório Avaliação Curso", service = "rachomeservice")
public class RelatorioAvaliacaoCurso implements IStageInstance {

	/**
	 * Request parameters that identify the report; all four are passed unchanged to getRAC.
	 */
	@Parameter
	protected String							anoLectivo;
	
	@Parameter
	protected Long								codeCurso;
	
	@Parameter
	protected Long								modeloId;
	
	@Parameter
	protected Long								codInstituic;
	
	@InjectDocente
	protected DocenteUser						docenteUser;
	
	@InjectFuncionario
	protected FuncionarioUser					funcionarioUser;
	
	@Inject
	protected IRulesManager 					rulesManager;
		
	@InjectSIGES
	protected ISIGESInstance					siges;
	
	@Context
	IDIFContext									context;
	
	/**
	 * A RucException escaping this stage is shown with uc/error.jsp, which is why every failure
	 * below ends up as that type.
	 */
	@ErrorView(target = "uc/error.jsp", exceptions = "pt.bratevex.siges.entities.ruc.RucException")
	ViewObject									errorPage;
	
	@InjectMessages
	Map<String, String>							messages;
	
	/**
	 * Picks docenteUser when the user preferences read from the injected context mark the user as
	 * docente, and funcionarioUser otherwise; it reads the context field, not the method
	 * parameter.
	 */
	private final IFuncionarioUser getFuncionarioUser()
			throws NetpaUserPreferencesException, ConfigurationException {
		if(NetpaUserPreferences.getUserPreferences(context).isDocente())
			return docenteUser;
		else
			return funcionarioUser;
	}
	
	@SuppressWarnings("unchecked")
	@OnDocument("publicacaoRAC")
	public IDocumentResponse getPublicacaoRUC(IDIFContext context) throws RucException
	{
		// Stays null when the session is not logged in or the user may not view the report, so the
		// method then returns null.
		IDocumentResponse documentResponse = null;	
		Long	id = null;
		
		try
		{
			RelatorioCursoRules	relatorioRules = RelatorioCursoRules.getInstance(siges);
			RelatorioCurso		rac = relatorioRules.getRAC(codInstituic, anoLectivo, codeCurso, modeloId);
			
			if (rac == null)
			{
				// The message is stored as a stage result before throwing so the error page can
				// show it; the throw is caught below and wrapped once more.
				context.addStageResult("errorMessage", messages.get("naoExisteRuc"));
				throw new RucException(messages.get("naoExisteRuc"), messages.get("naoExisteRac"));
			}
			else
			{	
				//Sessão autenticada é consulta interna do rac.
				//Esta deve ser percorrida em primeiro lugar
				if(context.getSession().isLogged() && relatorioRules.canVisualizarRAC(getFuncionarioUser(), rac))
				{	
					// The main document id is the fallback, kept only when neither the private nor
					// the semi-private id is set.
					id = rac.getIdDocumento();
				
					// Only the PUBLICADA state serves a stored document; any other state produces
					// a freshly generated preview.
					if(EstadoRUC.PUBLICADA.getId().equals(rac.getEstado())){
						
						// Order matters: a report with both ids set is served by its private
						// document.
						if (rac.getIdDocumentoPrivado() != null)
							id = rac.getIdDocumentoPrivado();
						else if (rac.getIdDocumentoSemiprivado() != null)
							id = rac.getIdDocumentoSemiprivado();
							
							
						documentResponse = new DocumentResponseRepositoryImpl(id);
					
					} else {
						
						// Whether the preview carries a watermark comes from RACConfiguration; the
						// stage itself is handed to the generator.
						ByteArrayOutputStream outStream = relatorioRules.gerarModelo(rac, RACConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance)this);
						
						ByteArrayInputStream inputStream  = new ByteArrayInputStream(outStream.toByteArray());
						
						documentResponse = new DocumentResponseGenericImpl("", "application/pdf");
		    	        ((DocumentResponseGenericImpl) documentResponse).setData(inputStream);
		    	        // The inline disposition asks the browser to show the PDF in place rather
		    	        // than download it.
		    	        documentResponse.getHeaders().put("Content-Disposition", "inline;filename=\""+documentResponse.getFileName()+"\"");
					}
				}
			}

			return documentResponse;
		}
		catch(Exception e) {
			throw new RucException(e);
		}
	}
}
