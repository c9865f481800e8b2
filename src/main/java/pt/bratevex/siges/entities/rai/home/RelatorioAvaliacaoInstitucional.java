/*
 * Serves the institutional report for the requested calendar year as a document. A published
 * report is served as the stored file from the document repository, and any other report as a
 * freshly generated PDF preview. The injected user, rules, context and messages feed the single
 * document handler. Any failure surfaces as RAIException, which the declared error view routes to
 * its error page.
 */
package pt.bratevex.siges.entities.rai.home;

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
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.rai.config.RAIConfiguration;
import pt.bratevex.siges.rai.rules.RAIRules;
import pt.bratevex.siges.rai.rules.utils.EstadoRAI;
import pt.bratevex.siges.rai.rules.utils.RAIException;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Relatório Avaliação Tecnico Cientifico", service = "raihomeservice")
public class RelatorioAvaliacaoInstitucional implements IStageInstance {

	@Parameter
	protected Long              anoCivil;

	@InjectDocente
	protected DocenteUser 				docenteUser;
	@InjectFuncionario
	protected FuncionarioUser 			funcionarioUser;
	@Inject
	protected IRulesManager                 rulesManager;
	@InjectSIGES
	protected ISIGESInstance                siges;

	@Context
	IDIFContext                             context;

	@ErrorView(target = "uc/error.jsp", exceptions = "pt.bratevex.siges.rai.rules.utils.RAIException")
	ViewObject                              errorPage;

	@InjectMessages
	Map<String, String>                     messages;

	/**
	 * Picks the teacher user when the session's preferences mark it as a teacher, and the staff
	 * user otherwise; both are injected, so this only selects which one the rules check.
	 */
	private final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
		if (NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			return docenteUser;
		}
		return funcionarioUser;
	}
	
	/**
	 * Returns null when the session is not logged in or the rules deny viewing, so no document is
	 * produced in that case.
	 */
	@OnDocument("publicacaoRAI")
	public IDocumentResponse getPublicacaoRUC(IDIFContext context) throws RAIException {
		Object o = null;
		Long id = null;

		try {
			RAIRules relatorioRules = RAIRules.getInstance(siges);
			
			RelatorioAvaInst rai = relatorioRules.getRAIAno(anoCivil);

			// The RAIException thrown here is caught by the handler below and wrapped in a new
			// RAIException, so callers receive it as the cause.
			if (rai == null) {
				context.addStageResult("errorMessage", messages.get("naoExisteRuc"));
				throw new RAIException(messages.get("naoExisteRuc"), messages.get("naoExisteRac"));
			} else {

				if (context.getSession().isLogged() && relatorioRules.canVisualizarRAI(getFuncionarioUser(), rai)) {

					id = rai.getIdDocumento();

					// For a published report the private document takes precedence over the
					// semi-private one, which takes precedence over the getIdDocumento id. For
					// example, with only a semi-private id set, that id is served.
					if (EstadoRAI.PUBLICADA.getId().equals(rai.getEstado())) {

						if (rai.getIdDocumentoPrivado() != null)
							id = rai.getIdDocumentoPrivado();
						else if (rai.getIdDocumentoSemiprivado() != null)
							id = rai.getIdDocumentoSemiprivado();

						o = new DocumentResponseRepositoryImpl(id);

					} else {
						// Unpublished reports are rendered on demand using the watermark setting
						// from RAIConfiguration. They are sent inline so the browser displays the
						// PDF rather than downloading it.
						ByteArrayOutputStream outStream = relatorioRules.gerarModelo(rai, RAIConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this);
						
						ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());						
						
						o = new DocumentResponseGenericImpl("", "application/pdf");
						((DocumentResponseGenericImpl) o).setData(inputStream);
						((IDocumentResponse) o).getHeaders().put("Content-Disposition", "inline;filename=\"" + ((IDocumentResponse) o).getFileName() + "\"");
					}
				}

				return (IDocumentResponse) o;
			}
		} catch (Exception e) {
			// Every failure, including a missing report, leaves as RAIException, the type the
			// error view is declared for.
			throw new RAIException(e);
		}
	}


}
