/*
 * Serves the curricular unit report as a document for this stage. The injected parameters identify
 * the report, and RelatorioRules looks it up and checks whether the logged-in user may see it. A
 * published report is answered with a stored repository document; any other report gets a freshly
 * generated PDF preview. The user given to the permission check is the teacher or the staff
 * injection, chosen from the session's user preferences. Every failure, including a missing
 * report, leaves the method as a RucException, which the error view handles.
 */
package pt.bratevex.siges.entities.ruc.home;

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
import pt.bratevex.siges.entities.ruc.rules.RelatorioRules;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.rules.ruc.EstadoRUC;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Relatório da Unidade Curricular", service = "ruchomeservice")
public class RelatorioUnidadeCurricular implements IStageInstance {

	@Parameter
	protected String anoLectivo;

	@Parameter
	protected Long codeCurso;

	@Parameter
	protected Long codeDiscip;

	@Parameter
	protected String codePeriodo;

	@Parameter
	protected Long codePlano;

	@Parameter
	protected Long codeRamo;

	@Parameter
	protected Long codInstituic;

	@InjectDocente
	protected DocenteUser docenteUser;

	@InjectFuncionario
	protected FuncionarioUser funcionarioUser;

	@Inject
	protected IRulesManager rulesManager;

	@InjectSIGES
	protected ISIGESInstance siges;

	@Context
	IDIFContext context;

	/**
	 * Any RucException thrown by this stage is routed to this view, including the ones
	 * getPublicacaoRUC wraps in its catch.
	 */
	@ErrorView(
		target = "uc/error.jsp",
		exceptions = {"pt.bratevex.siges.entities.ruc.RucException",})
	ViewObject errorPage;

	@InjectMessages
	Map<String, String> messages;

	/**
	 * Returns the teacher injection when the user's preferences mark them as a teacher, and the
	 * staff injection otherwise; both are passed as IFuncionarioUser to canVisualizarRUC.
	 */
	private final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
		if (NetpaUserPreferences.getUserPreferences(context).isDocente()) {
			return docenteUser;
		}
		return funcionarioUser;
	}

	@OnDocument("publicacaoRUC")
	public IDocumentResponse getPublicacaoRUC(IDIFContext context) throws RucException {

		IDocumentResponse response = null;
		Long idDocumento = null;

		try {
			RelatorioRules relatorioRules = RelatorioRules.getInstance(siges);
			Ruc ruc = relatorioRules.getRUC(codeDiscip, codInstituic, anoLectivo, codePeriodo, null, codeCurso, codePlano, codeRamo);

			// The message is stored as a stage result so the error page can show it; the exception
			// thrown here is caught below and wrapped in another RucException.
			if (ruc == null) {
				context.addStageResult("errorMessage", messages.get("naoExisteRuc"));
				throw new RucException(messages.get("naoExisteRuc"), messages.get("naoExisteRuc"));
			}

			// If the session is not logged in or the check fails, no response is built and the
			// method returns null.
			if (context.getSession().isLogged() && relatorioRules.canVisualizarRUC(getFuncionarioUser(), ruc)) {

				// Default id, kept for a published report that has neither a private nor a
				// semi-private document id.
				idDocumento = ruc.getIdDocumento();

				// Published reports come from the repository; otherwise a preview PDF is generated
				if (EstadoRUC.PUBLICADA.getId().equals(ruc.getEstado())) {
					// The private document wins over the semi-private one: when both ids are set,
					// the private id is served.
					if (ruc.getIdDocumentoPrivado() != null) {
						idDocumento = ruc.getIdDocumentoPrivado();
					} else if (ruc.getIdDocumentoSemiprivado() != null) {
						idDocumento = ruc.getIdDocumentoSemiprivado();
					}
					response = new DocumentResponseRepositoryImpl(idDocumento);

				} else {
					// The preview is rendered fully into memory and then exposed as an input
					// stream; whether it carries a watermark comes from RUCConfiguration.
					ByteArrayOutputStream outStream = RelatorioRules.getInstance(siges)
						.gerarModeloRuc(ruc, RUCConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this);
					ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());
					response = new DocumentResponseGenericImpl("", "application/pdf");
					((DocumentResponseGenericImpl) response).setData(inputStream);

					// The header takes its file name from getFileName, so it reflects the name
					// given to the constructor above; inline lets the browser show the PDF instead
					// of saving it.
					response.getHeaders()
						.put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");
				}

			}

			return response;

		} catch (Exception e) {
			// Any exception, including the RucException raised for a missing report, is wrapped
			// here.
			throw new RucException(e);
		}

	}
}
