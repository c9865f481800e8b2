/*
 * Serves the technical-scientific report of the institution and calendar year given as stage
 * parameters. The publicacaoRTC document handler looks up the report through
 * RelatorioTecnicoCientificoRules. It then checks the login and the view permission. A published
 * report is returned as a stored repository document; any other state gets a freshly generated PDF
 * preview. Failures are wrapped in RTCException, which the ErrorView annotation maps to
 * uc/error.jsp.
 */
package pt.bratevex.siges.entities.rtc.home;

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
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;
import pt.bratevex.siges.rtc.rules.utils.EstadoRTC;
import pt.bratevex.siges.rtc.rules.utils.RTCException;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Relatório Avaliação Tecnico Cientifico", service = "rtchomeservice")
public class RelatorioAvaliacaoTecnicoCientifico implements IStageInstance {

	@Parameter
	protected Long anoCivil;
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

	@ErrorView(target = "uc/error.jsp", exceptions = { "pt.bratevex.siges.rtc.rules.utils.RTCException" })
	ViewObject errorPage;
	@InjectMessages
	Map<String, String> messages;

	/**
	 * Picks the injected docente user when the user preferences in the context mark the user as a
	 * docente, otherwise the funcionario user.
	 */
	private final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
		return NetpaUserPreferences.getUserPreferences(context).isDocente() ? docenteUser : funcionarioUser;
	}

	/**
	 * Returns null when the session is not logged in or the user may not view the report.
	 */
	@OnDocument("publicacaoRTC")
	public IDocumentResponse getPublicacaoRUC(IDIFContext context) throws RTCException {

		IDocumentResponse response = null;
		Long id = null;

		try {
			RelatorioTecnicoCientificoRules relatorioRules = RelatorioTecnicoCientificoRules.getInstance(siges);
			RelatorioTecnicoCientifico rtc = relatorioRules.getRTC(this.codInstituic, this.anoCivil);

			if (rtc == null) {

				// The error message is added to the stage results before throwing, so the error
				// view can show it.
				context.addStageResult("errorMessage", messages.get("naoExisteRuc"));
				throw new RTCException(messages.get("naoExisteRuc"), messages.get("naoExisteRac"));
			} else {

				if (context.getSession().isLogged() && relatorioRules.canVisualizarRTC(getFuncionarioUser(), rtc)) {

					// Defaults to the main document id; a published report prefers the private id,
					// then the semiprivate one, so a null private id and a semiprivate id of 42
					// serve document 42.
					id = rtc.getIdDocumento();

					if (EstadoRTC.PUBLICADA.getId().equals(rtc.getEstado())) {
						// check documentos
						if (rtc.getIdDocumentoPrivado() != null) {
							id = rtc.getIdDocumentoPrivado();
						} else if (rtc.getIdDocumentoSemiprivado() != null) {
							id = rtc.getIdDocumentoSemiprivado();
						}

						response = new DocumentResponseRepositoryImpl(id);
					} else {

						// For unpublished reports, renders the report with the configured preview
						// watermark setting and passes this stage to the generator.
						ByteArrayOutputStream outStream = relatorioRules.gerarModelo(rtc, RTCConfiguration.getInstance()
								.getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this);

						ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());

						// Serves the generated bytes as an inline PDF; the Content-Disposition
						// file name comes from response.getFileName().
						response = new DocumentResponseGenericImpl("", "application/pdf");
						((DocumentResponseGenericImpl) response).setData(inputStream);
						response.getHeaders()
								.put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");

					}

				}
			}

		}
		catch (Exception e) {
			// Every exception, including the RTCException thrown above, is wrapped in a new
			// RTCException.
			throw new RTCException(e);
		}
		return response;
	}
}
