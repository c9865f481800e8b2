/*
 * Fills in the RUC-specific parts of the shared configuration-list stage. It supplies the RUC
 * configuration dataset, the external-upload flag and the publication template URL, and it sends
 * delete, export, insert, copy and import to ConfiguracaoRucRules. The rules object is fetched
 * once per stage instance. handleRestActions steps into the grid's REST flow: PUT rewrites the
 * institution code and clears the rules cache, DELETE removes the configuration through the rules,
 * and POST builds a configuration from the request body and turns the rules' result into the
 * action response. A document handler exports one configuration as a JSON file, and a form submit
 * imports one from JSON text.
 */
package pt.bratevex.siges.entities.ruc.funcionario.configuracao;

import java.io.ByteArrayInputStream;
import java.util.Map;

import net.sf.json.JSONObject;

import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.siges.entities.ruc.rules.ConfiguracaoRucRules;
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.siges.util.AbstractListarConfiguracoes;
import pt.bratevex.siges.util.Operacao;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Listar Configurações RUC", service = "configurarmodelorucservice")
@View(target = "uc/listarconfiguracoes.jsp")
@Callback
public class ListarConfiguracoesRuc extends AbstractListarConfiguracoes<ConfiguracaoRuc> {

  private ConfiguracaoRucRules configuracaoRules;

  /**
   * Delegates to the rules object, so removal follows the same path as a DELETE from the grid.
   */
  @Override
  protected void eliminarConfiguracao(Long id) throws Exception {
    getConfiguracaoRules().eliminarConfiguracao(id);
  }

  /**
   * The file name joins the id and the client name. For configuracaoId 12 it is
   * exportacaoModeloRUC12-<client>.json.
   */
  @OnDocument("export")
  protected IDocumentResponse exportModelo() throws Exception {
    DocumentResponseGenericImpl response = new DocumentResponseGenericImpl(
        "exportacaoModeloRUC" + configuracaoId + "-" + DIFGeneralConfigurationParameters.getInstance().getClient() + ".json", "json");

    // Relies on the export result being a JSONObject. Any other result type makes this cast throw
    // ClassCastException.
    JSONObject jsonObject = ((JSONObject)getConfiguracaoRules().exportarConfiguracao(configuracaoId).getResult());

    // String.getBytes() without an argument encodes with the platform default charset.
    ByteArrayInputStream input = new ByteArrayInputStream(jsonObject.toString().getBytes());
    response.setData(input);
    return response;
  }

  protected ConfiguracaoRucRules getConfiguracaoRules() throws Exception {
    if(configuracaoRules == null){
      configuracaoRules = ConfiguracaoRucRules.getInstance(siges);
    }
    return configuracaoRules;
  }

  @Override
  public IDataSet<ConfiguracaoRuc> getDataSet() {
    return siges.getRUC().getConfiguracaoRucDataSet();
  }

  /**
   * The POST branch reads this flag to decide whether to honour the permiteUpload value sent by
   * the client.
   */
  @Override
  public Boolean getPermiteCarregarExternas() throws ConfigurationException {
    return RUCConfiguration.getInstance().getPermiteCarregarRUCExternas();
  }

  @Override
  public String getTemplateURL() throws ConfigurationException {
    return RUCConfiguration.getInstance().getTemplatePublicacaoRuc();
  }

  @Override
  protected JSONResponseDataSetGrid<ConfiguracaoRuc> handleRestActions(JSONResponseDataSetGrid<ConfiguracaoRuc> response)
      throws NumberFormatException, Exception {
    response.setHandleRESTActions(false, false, true, false, null);
    if (context.getRequest().getRestAction() == RESTAction.PUT) {
      Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
      // On edit, the general-model label or code sent as the institution code is turned into an empty code
      // in the request attributes. The general model then keeps no institution.
      if (MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic")) || MODELO_GERAL_TEXT.toString().equals(results.get("tableInstituic.codeInstituic"))) {
        results.put("tableInstituic.codeInstituic", "");
      }
      // Clears the rules cache after the PUT attributes are read, so later rule calls do not rely
      // on the configuration as it was before the edit.
      ConfiguracaoRucRules.invalidateCache();
    } else if (context.getRequest().getRestAction() == RESTAction.DELETE) {
      // The id comes from the "id" request parameter. If it is missing, Long.valueOf receives null
      // and throws NumberFormatException.
      getConfiguracaoRules().eliminarConfiguracao(Long.valueOf(StringUtils.toStringOrNull(context.getRequest().getParameter("id"))));
    } else if (context.getRequest().getRestAction() == RESTAction.POST) {
      RESTfullResponse restFullResponse = null;
      // Any failure while building or saving is caught and returned as a failed RESTfullResponse,
      // so POST errors reach the client rather than propagating.
      try {
        Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(context);
        ConfiguracaoRuc configuracao = new ConfiguracaoRuc();
        configuracao.setTableLectivo((TableLectivo)siges.getCSE().getTableLectivoDataSet().get(results.get(Ruc.FK().tableLectivo().CODELECTIVO())));
        // On create, only MODELO_GERAL_ID means the general model with no institution. Any other
        // code, the general-model text included, goes to the institution lookup.
        if (MODELO_GERAL_ID.toString().equals(results.get(Ruc.FK().tableInstituic().CODEINSTITUIC()))) {
          configuracao.setTableInstituic(null);
        } else {
          configuracao.setTableInstituic((TableInstituic)siges.getSIGES().getTableInstituicDataSet().get(results.get(Ruc.FK().tableInstituic().CODEINSTITUIC())));
        }

        if (!getPermiteCarregarExternas()) { // Se não está parametrizado para permitir carregar externamente o.RUC aparece definido como não
          configuracao.setPermiteUpload("N");
        } else {
          configuracao.setPermiteUpload(results.get("permiteUpload"));
        }
        // These attributes are set from the raw request strings, and the entity converts each
        // value to its field type.
        configuracao.setAttributeFromString("permiteUploadDocumentos", results.get("permiteUploadDocumentos"));
        configuracao.setAttributeFromString("dateLimitePublicar", results.get("dateLimitePublicar"));
        configuracao.setAttributeFromString("dateLimiteValidar", results.get("dateLimiteValidar"));
        configuracao.setAttributeFromString("dateLimiteEditar", results.get("dateLimiteEditar"));
        configuracao.setAttributeFromString("descricao", results.get("descricao"));
        configuracao.setAttributeFromString("escolherAnexarFuc", results.get("escolherAnexarFuc"));
        RuleResult<ConfiguracaoRuc> resultado = null;
        // operacao chooses between a plain insert and a copy from configuracaoIdOrigem. Any other
        // value leaves resultado null.
        if (Operacao.INSERIR.name().equals(operacao)) {
          resultado = getConfiguracaoRules().inserirConfiguracao(configuracao);
        } else if (Operacao.COPIAR.name().equals(operacao)) {
          resultado = getConfiguracaoRules().copiarConfiguracao(configuracao, configuracaoIdOrigem);
        }

        // When no operation matched, restFullResponse stays null and null is what gets set as the
        // action response.
        if (resultado != null) {
          if (!resultado.isSuccess()) {
            // A failed rule returns the exception's message in the request language together with
            // the rule's result object.
            restFullResponse = new RESTfullResponse(response.getRESTfulExecutor().getErrorMessage(resultado.getException(), this.context.getLanguage()),
                false, resultado.getResult());
          } else {
            // On success the new record is read back by id through the grid's query, so the client
            // sees it with the grid's columns.
            restFullResponse = new RESTfullResponse(true, response.getRESTfulExecutor().getRecordFromQuery(resultado.getResult().getId().toString()));
          }
        }
      } catch (Exception e) {
        restFullResponse = new RESTfullResponse(getErrorMessage(e), false, null);
      }
      response.setActionResponse(restFullResponse);
    }
    return response;
  }

  /**
   * Builds the target configuration from the import form, treating MODELO_GERAL_ID as no
   * institution, and passes it to the rules together with the uploaded JSON text.
   */
  @OnSubmit("importConfForm")
  public void submitImportar() throws Exception {
    ConfiguracaoRuc configuracao = new ConfiguracaoRuc();
    configuracao.setTableLectivo((TableLectivo)siges.getCSE().getTableLectivoDataSet().get(codeLectivoImportar));
    if (MODELO_GERAL_ID.toString().equals(codeInstituicImportar)) {
      configuracao.setTableInstituic(null);
    } else {
      configuracao.setTableInstituic((TableInstituic)siges.getSIGES().getTableInstituicDataSet().get(codeInstituicImportar));
    }
    configuracao.setDescricao(descricaoImportar);
    getConfiguracaoRules().importarConfiguracao(configuracao, new String(importacaoJSON.getBytes()));
  }

}
