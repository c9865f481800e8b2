/*
 * Builds the action links and text values for a grid of teaching activity reports (RAP), one row
 * per RelatorioAtividPedagogica record. For each row, getActions asks RAPRules what the current
 * user may do and turns that into HTML links: edit, a report preview that carries the permitted
 * workflow actions, and delete. getContributions emits the page-level JavaScript functions that
 * those links call. getValue formats the state, visibility and institution columns. prepareData
 * fills a set of configuration keys from every ConfiguracaoRap before rows are rendered.
 */
package pt.bratevex.siges.entities.rap.funcionario.relatorio.calcfield;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.entities.rap.funcionario.relatorio.EdicaoRAP;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.rap.rules.RAPRules;
import pt.bratevex.siges.rap.rules.utils.EstadoRAP;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class DadosRAPCalcField extends AbstractActionCalcField {

  /**
   * User against whom every RAPRules permission check in this class is made.
   */
  private final IFuncionarioUser      funcionarioUser;

  protected IDIFContext               context;
  @Inject protected IRulesManager     rulesManager;
  @InjectSIGES protected ISIGESInstance siges;

  /**
   * Localised labels looked up by key, such as "accaoEditar", "accaoGerir", "accaoEliminar",
   * "eliminarRAP" and the "rap..." state labels.
   */
  Map<String, String>                 stageMessages;

  /**
   * Holds one key per ConfiguracaoRap, built by getConfiguracaoRAPKey, and is filled by
   * prepareData.
   */
  private Set<String>                 configuracoesRAPID     = new HashSet<String>();

  private RAPRules                    relatorioRules;

  /**
   * All collaborators come from the caller, so the rules, user and messages must be ready before
   * the grid asks for any row.
   */
  public DadosRAPCalcField(Map<String, String> stageMessages, IDIFContext context, ISIGESInstance siges, RAPRules relatorioRules, IFuncionarioUser funcionarioUser) {
    this.stageMessages = stageMessages;
    this.context = context;
    this.siges = siges;
    this.relatorioRules = relatorioRules;
    this.funcionarioUser = funcionarioUser;
  }

  /**
   * Builds the list of HTML links shown in the action column for one RAP; any exception is printed
   * and whatever links were added before it are still returned.
   */
  protected List<String> getActions(Object record) {
    List<String> result = new ArrayList<String>();

    RelatorioAtividPedagogica rap = (RelatorioAtividPedagogica) record;
    Long anoCivil = rap.getAnoCivil();

    try {
      // Reports that allow an external upload ("S") get no edit or preview link, only the delete
      // check below.
      boolean carregamentoExterno = "S".equals(rap.getPermiteUpload());

      if (!carregamentoExterno) {

        String desc = null;

        // Verifica se existem ações para este RAP, e adiciona no calc field.
        boolean canCriarRAP = relatorioRules.canCriarRAP(funcionarioUser, anoCivil);
        boolean canFinalizar = relatorioRules.canFinalizar(funcionarioUser, rap).isSuccess();
        boolean canValidarRAP = relatorioRules.canValidarRAP(funcionarioUser, rap).isSuccess();
        boolean canPublicar = relatorioRules.canPublicar(funcionarioUser, rap).isSuccess();
        boolean canRemoverPublicar = relatorioRules.canRemoverPublicacaoRAP(funcionarioUser, rap);
        boolean canInvalidar = relatorioRules.canInvalidarRAP(funcionarioUser, rap).isSuccess();
        boolean canAtualizarConteudoDinamico = relatorioRules.canAtualizarConteudoDinamico(funcionarioUser, rap);

        // The edit or preview link is offered only if at least one workflow permission holds.
        if (canCriarRAP || canFinalizar || canValidarRAP || canPublicar || canRemoverPublicar || canInvalidar || canAtualizarConteudoDinamico) {

          // Reports in edition, in validation or valid, or whose dynamic content may be refreshed,
          // open the edit stage; any other state falls through to the read-only preview with
          // actions.
          if (rap.getEstado().equals(EstadoRAP.EDICAO.getId()) || rap.getEstado().equals(EstadoRAP.EM_VALIDACAO.getId())
              || rap.getEstado().equals(EstadoRAP.VALIDA.getId()) || canAtualizarConteudoDinamico) {

            // The anchor "#inicioconteudo" is appended after the rapId parameter so the edit stage
            // opens scrolled to its content.
            result.add(TagLibUtils.getLink(TagLibUtils.getStageLinkWithParameters(EdicaoRAP.class.getSimpleName(), "rapId=" + rap.getId() + "#inicioconteudo"),
                null, stageMessages.get("accaoEditar"), stageMessages.get("accaoEditar"), null, null));
          }
          else {
            // A non-null desc is the signal that the preview link below must be built.
            desc = stageMessages.get("accaoGerir");
          }
        }

        // ############################
        // PRÉ-VISUALIZAÇÃO COM AÇÕES
        // ############################
        if (desc != null) {

          // Builds a JavaScript array literal that always starts with an empty string. For
          // example, with validation allowed, no publish action and invalidation allowed, it
          // becomes "['','validar','invalidar']".
          String accoes = "[''";
          if (canValidarRAP) {
            // When the validator also holds the publish action, the validate step is offered as
            // "publicar" instead of "validar".
            if (relatorioRules.haveAccaoPublicar(funcionarioUser, rap)) {
              accoes += ",'publicar'";
            }
            else {
              accoes += ",'validar'";
            }
          }
          if (canInvalidar) {
            accoes += ",'invalidar'";
          }
          if (canPublicar) {
            accoes += ",'publicar'";
          }
          if (canRemoverPublicar) {
            accoes += ",'removerPublicacao'";
          }
          // The report instance is authorised for preview in this session before the link to it is
          // rendered.
          ReportTemplateManager.getInstance().authorizePreviewOfReportInstance(context.getSession(), rap.getReportInstanceId());

          accoes += "]";
          // Produces a link to openReportPreview(reportInstanceId, rapId, actions), for example
          // "javascript:openReportPreview(5,42,['','invalidar']);".
          result.add(TagLibUtils.getLink("javascript:openReportPreview(" + rap.getReportInstanceId() + "," + rap.getId() + "," + accoes + ");", null, desc, desc, null, null));
        }

      }
      // Deletion is checked for every report, including those that allow external upload.
      if (relatorioRules.canRemoverRAP(funcionarioUser, rap)) {
        result.add(TagLibUtils.getLink("javascript:eliminar(" + rap.getId() + ");", null, stageMessages.get("accaoEliminar"), stageMessages.get("accaoEliminar"), null, null));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Turns an institution code into its set key: 12 gives "12", and a null code gives "null"
   * through string concatenation.
   */
  private String getConfiguracaoRAPKey(Long codeInstituic) {
    return codeInstituic + "";
  }

  @Override
  public List<IDocumentContribution> getContributions(IDIF2TagExecutionContext tag, String calcFieldID) throws ConfigurationException {
    List<IDocumentContribution> resultList = super.getContributions(tag, calcFieldID);

    StringBuffer snippet = new StringBuffer();

    snippet.append("function eliminar(rapId){\n ");
    // The message texts are placed inside single-quoted JavaScript strings without escaping.
    snippet.append("  Ext.MessageBox.confirm('" + stageMessages.get("eliminarRAP") + "', '" + stageMessages.get("desejaEliminarRAP") + "', ");
    snippet.append("    function(btn){\n");
    snippet.append("      if (btn == 'yes'){\n");
    // On confirmation, the row selected in discipDocenteResponsavel_grid is removed from its
    // store.
    snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
    snippet.append("        discipDocenteResponsavel_grid.getStore().remove(record);\n");
    snippet.append("      }\n");
    snippet.append("      return false;\n");
    snippet.append("    });\n");
    snippet.append("}\n");

    JavaScriptDocumentContribution contribution = new JavaScriptDocumentContribution("eliminarRAP");
    contribution.addJavaScriptSnippet(snippet.toString());
    resultList.add(contribution);

    snippet = new StringBuffer();

    snippet.append("function actualizarClassificacaoUC(rapId){\n ");
    snippet.append("  Ext.MessageBox.confirm('" + stageMessages.get("actualizarClassificacaoUC") + "', '" + stageMessages.get("actualizarClassificacaoUC") + "', ");

    snippet.append("    function(btn){\n");
    snippet.append("      if (btn == 'yes'){\n");
    // On confirmation, the selected row is marked with businessId set to rapId and action set to
    // REFRESH.
    snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
    snippet.append("        record.beginEdit();\n");
    snippet.append("        record.set('businessId',rapId);\n");
    snippet.append("        record.set('action','REFRESH');\n");
    snippet.append("        record.endEdit();\n");
    snippet.append("      }\n");
    snippet.append("      return false;\n");
    snippet.append("    });\n");
    snippet.append("}\n");

    contribution = new JavaScriptDocumentContribution("actualizarClassificacaoUC");
    contribution.addJavaScriptSnippet(snippet.toString());
    resultList.add(contribution);

    String FUNCTION_NAME = "openRelatorio";
    contribution = new JavaScriptDocumentContribution(FUNCTION_NAME);
    contribution.addJavaScriptSnippet(TagLibUtils.generatePopupFunction(FUNCTION_NAME, "", ""));
    // The popup function is placed in the document head rather than the body.
    contribution.setScope(ScriptletScope.HEAD);
    resultList.add(contribution);

    return resultList;
  }

  public String getOrderByField() {

    return null;
  }

  /**
   * Always reports two visible actions, whatever the record.
   */
  public int getTotalVisibleActions(Object record) {

    return 2;
  }

  @Override
  public String getValue(Object record, String calcFieldID) throws ConfigurationException {
    String result = "";

    RelatorioAtividPedagogica rap = (RelatorioAtividPedagogica) record;
    if ("accao".equals(calcFieldID)) {
      result = super.getValue(record, calcFieldID);
    }
    else if ("estado".equals(calcFieldID)) {
      if (EstadoRAP.PUBLICADA.getId().equals(rap.getEstado())) {
        result = stageMessages.get("rapPublicada");
      }
      else if (EstadoRAP.EDICAO.getId().equals(rap.getEstado()) && StringUtils.isBlank(rap.getRazaoInvalidacao())) {
        result = stageMessages.get("rapEmEdicao");
      }
      else if (EstadoRAP.EDICAO.getId().equals(rap.getEstado()) && StringUtils.isNotBlank(rap.getRazaoInvalidacao())) {
        result = stageMessages.get("rapInvalida");
      }
      else if (EstadoRAP.EM_VALIDACAO.getId().equals(rap.getEstado())) {
        result = stageMessages.get("rapEmValidacao");
      }
      else if (EstadoRAP.VALIDA.getId().equals(rap.getEstado())) {
        result = stageMessages.get("rapValida");
      }
    }
    else if ("visualizar".equals(calcFieldID)) {
      // Returns the string "true" or "false".
      return Boolean.valueOf(relatorioRules.canVisualizarRAP(funcionarioUser, rap)).toString();
    }
    else if ("instituicao".equals(calcFieldID)) {
      if (rap != null && rap.getTableInstituic() != null) {
        return rap.getTableInstituic().getDescInstituic();
      }
      else {
        // A report without an institution is labelled as applying to all institutions.
        return stageMessages.get("TODAS_INSTIUICAO");
      }
    }

    return result;
  }

  /**
   * Must run before rows are rendered to load every ConfiguracaoRap; a data-set failure is printed
   * and leaves the set partly filled or empty.
   */
  public void prepareData(List<IBeanAttributes> results) {
    try {
      List<ConfiguracaoRap> configuracoesRac = siges.getRAP().getConfiguracaoRapDataSet().query().asList();

      for (ConfiguracaoRap conf : configuracoesRac) {
        Long codeInstituic = null;
        // A configuration with no institution is still added, under the key "null".
        if (conf.getTableInstituic() != null) {
          codeInstituic = conf.getTableInstituic().getCodeInstituic();
        }
        this.configuracoesRAPID.add(getConfiguracaoRAPKey(codeInstituic));
      }

    }
    catch (DataSetException e1) {
      e1.printStackTrace();
    }
  }
}
