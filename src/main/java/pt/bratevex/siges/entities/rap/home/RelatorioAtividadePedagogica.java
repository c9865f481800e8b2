/*
 * Runs the stage that serves one teaching activity report, chosen by the anoCivil and codInstituic
 * parameters, as a PDF document. The "publicacaoRAP" document handler loads the report through
 * RAPRules and checks that the session is logged in. It also checks that the user may view the
 * report, acting as the teaching or the staff identity according to the user's preferences. A
 * published report is streamed from the document repository, and any other report is rendered as a
 * preview PDF on the fly. Failures surface as RAPException, which the error view maps to
 * "uc/error.jsp".
 */
package pt.bratevex.siges.entities.rap.home;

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
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.rap.config.RAPConfiguration;
import pt.bratevex.siges.rap.rules.RAPRules;
import pt.bratevex.siges.rap.rules.utils.EstadoRAP;
import pt.bratevex.siges.rap.rules.utils.RAPException;
import pt.bratevex.siges.users.DocenteUser;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferences;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition (name = "Relatório Avaliação Tecnico Cientifico",
service = "raphomeservice")
public class RelatorioAtividadePedagogica implements IStageInstance {

  @Parameter
  protected Long               anoCivil;
  @Parameter
  protected Long               codInstituic;

  @InjectDocente
  protected DocenteUser        docenteUser;
  @InjectFuncionario
  protected FuncionarioUser    funcionarioUser;

  @Inject
  protected IRulesManager      rulesManager;
  @InjectSIGES
  protected ISIGESInstance     siges;

  @Context
  IDIFContext     context;

  @ErrorView (
  target = "uc/error.jsp",
  exceptions = {
  "pt.bratevex.siges.rap.rules.utils.RAPException"
                })
  ViewObject      errorPage;

  @InjectMessages
  Map<String, String> messages;

  // Chooses the injected teacher user when the session's preferences mark the user as a teacher,
  // and the staff user otherwise; permission checks use this choice.
  private final IFuncionarioUser getFuncionarioUser() throws NetpaUserPreferencesException, ConfigurationException {
    if (NetpaUserPreferences.getUserPreferences(context).isDocente()) {
      return this.docenteUser;
    }
    else {
      return this.funcionarioUser;
    }
  }

  @OnDocument ("publicacaoRAP")
  public IDocumentResponse getPublicacaoRUC(IDIFContext context) throws RAPException {
    IDocumentResponse response = null;
    Long id = null;
    try {

      RAPRules relatorioRules = RAPRules.getInstance(siges);

      RelatorioAtividPedagogica rap = relatorioRules.getRAP(this.codInstituic, this.anoCivil);
      // A missing report records an error message in the stage results before failing; the
      // RAPException thrown here is caught below and wrapped again.
      if (rap == null) {
        context.addStageResult("errorMessage", messages.get("naoExisteRuc"));
        throw new RAPException(messages.get("naoExisteRuc"), messages.get("naoExisteRac"));
      }

      if ((context.getSession().isLogged())) {
        if (relatorioRules.canVisualizarRAP(getFuncionarioUser(), rap)) {
          // The public document id is the default, and a published report replaces it with the
          // private id, or else the semi-private id.
          id = rap.getIdDocumento();
          // Se o documento estiver publicado, faz download.
          if (EstadoRAP.PUBLICADA.getId().equals(rap.getEstado())) {
            if (rap.getIdDocumentoPrivado() != null) {
              id = rap.getIdDocumentoPrivado();
            }
            else if (rap.getIdDocumentoSemiprivado() != null) {
              id = rap.getIdDocumentoSemiprivado();
            }

            response = new DocumentResponseRepositoryImpl(id);
          }
          // Se o documento não estiver publicado, faz pré visualizacao do ficheiro.
          else {
            // Unpublished reports are generated in memory, with a watermark when the preview
            // configuration asks for one, and this stage is passed in as the rendering context.
            ByteArrayOutputStream outStream = relatorioRules.gerarModelo(rap, RAPConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(),
                (IStageInstance) (Object) this);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());
            response = new DocumentResponseGenericImpl("", "application/pdf");
            ((DocumentResponseGenericImpl) response).setData(inputStream);
            // "inline" makes the browser show the PDF instead of downloading it.
            response.getHeaders().put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");
          }
        }
      }

    }
    catch (Exception e) {
      // Every failure, including the missing-report case, reaches the error view as a
      // RAPException.
      throw new RAPException(e);
    }
    return response;
  }

}
