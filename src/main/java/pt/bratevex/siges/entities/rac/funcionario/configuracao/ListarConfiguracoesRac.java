/*
 * Lists report-course configurations through the shared listing base class and adds JSON export,
 * form import and custom REST handling. A PUT maps the general model back to an empty institution
 * code and drops the ConfiguracaoRACRules cache. A DELETE removes the configuration whose id is in
 * the request. A POST builds a new configuration from the request body and either inserts it or
 * copies it, depending on operacao. Every change goes through the rules object that
 * getConfiguracaoRules creates lazily from siges. Fields such as configuracaoId, operacao and
 * MODELO_GERAL_ID are inherited.
 */
package pt.bratevex.siges.entities.rac.funcionario.configuracao;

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
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.siges.rac.rules.ConfiguracaoRACRules;
import pt.bratevex.siges.util.AbstractListarConfiguracoes;
import pt.bratevex.siges.util.Operacao;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

@StageDefinition(name = "Listar Configurações RelatorioCurso", service = "configurarmodeloracservice")
@View(target = "uc/listarconfiguracoes.jsp")
@Callback
public class ListarConfiguracoesRac extends AbstractListarConfiguracoes<ConfiguracaoRelatorioCurso> {

	/**
	 * Created on first use by getConfiguracaoRules and reused for the rest of this stage instance.
	 */
	private ConfiguracaoRACRules configuracaoRules;

	@Override
	protected void eliminarConfiguracao(Long id) throws Exception {
		this.getConfiguracaoRules().eliminarConfiguracao(id);
	}

	/**
	 * The file name joins the configuration id and the client, so id 12 with client abc gives
	 * exportacaoModeloRAC12-abc.json. The export result is cast to a JSONObject, and its text is
	 * encoded with the platform default charset.
	 */
	@OnDocument("export")
	protected IDocumentResponse exportModelo() throws Exception {
		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("exportacaoModeloRAC" + this.configuracaoId
				+ "-" + DIFGeneralConfigurationParameters.getInstance().getClient() + ".json", "json");
		JSONObject jsonObject = (JSONObject) this.getConfiguracaoRules().exportarConfiguracao(this.configuracaoId).getResult();
		ByteArrayInputStream input = new ByteArrayInputStream(jsonObject.toString().getBytes());
		response.setData(input);
		return response;
	}

	protected ConfiguracaoRACRules getConfiguracaoRules() throws Exception {
		if (this.configuracaoRules == null) {
			this.configuracaoRules = ConfiguracaoRACRules.getInstance(this.siges);
		}
		return this.configuracaoRules;
	}

	@Override
	public IDataSet<ConfiguracaoRelatorioCurso> getDataSet() {
		return (IDataSet) this.siges.getRAC().getConfiguracaoRelatorioCursoDataSet();
	}

	@Override
	public Boolean getPermiteCarregarExternas() throws ConfigurationException {
		return RACConfiguration.getInstance().getPermiteCarregarRACExternas();
	}

	@Override
	public String getTemplateURL() throws ConfigurationException {
		return RACConfiguration.getInstance().getTemplatePublicacaoRelatorioCurso();
	}

	@Override
	protected JSONResponseDataSetGrid<ConfiguracaoRelatorioCurso> handleRestActions(
			JSONResponseDataSetGrid<ConfiguracaoRelatorioCurso> response) throws NumberFormatException, Exception {

		// Only the third REST-action flag is set; the branches below handle PUT, DELETE and POST
		// themselves.
		response.setHandleRESTActions(false, false, true, false, null);

		if (this.context.getRequest().getRestAction() == RESTAction.PUT) {
			// Only the attribute map read from the JSON body is adjusted here before the cache is
			// dropped.
			Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(this.context);
			// In the grid the general model shows as MODELO_GERAL_TEXT, but it is stored with no
			// institution. So the text, or the combo's MODELO_GERAL_ID, is turned back into an empty
			// code.
			if (this.MODELO_GERAL_ID.toString().equals(results.get("tableInstituic.codeInstituic")) || this.MODELO_GERAL_TEXT.toString().equals(results.get("tableInstituic.codeInstituic"))) {
				results.put("tableInstituic.codeInstituic", "");
			}
			// Dropping the cache makes later reads through ConfiguracaoRACRules see the edited
			// configuration.
			ConfiguracaoRACRules.invalidateCache();
		}
		else if (this.context.getRequest().getRestAction() == RESTAction.DELETE) {
			// A missing or non-numeric id makes Long.valueOf throw NumberFormatException, which
			// leaves this method, because this branch has no try.
			this.getConfiguracaoRules().eliminarConfiguracao(
					Long.valueOf(StringUtils.toStringOrNull(this.context.getRequest().getParameter("id"))));
		}
		else if (this.context.getRequest().getRestAction() == RESTAction.POST) {
			// In this branch every exception is turned into a failed RESTfullResponse carrying
			// getErrorMessage text instead of leaving the method.
			RESTfullResponse restFullResponse = null;
			try {
				Map<String, String> results = response.getBeanAttributesFromJSONRequestBody(this.context);
				if (results.containsKey("import")) {

				}

				ConfiguracaoRelatorioCurso configuracao = new ConfiguracaoRelatorioCurso();

				// The academic year is looked up by the code sent under the tableLectivo
				// CODELECTIVO key.
				configuracao.setTableLectivo((TableLectivo) this.siges.getCSE().getTableLectivoDataSet()
						.get(results.get(ConfiguracaoRelatorioCurso.FK().tableLectivo().CODELECTIVO())));
				// The general model is stored with a null institution; any other code is looked up
				// in the institution dataset.
				if (this.MODELO_GERAL_ID.toString().equals(results.get(ConfiguracaoRelatorioCurso.FK().tableInstituic().CODEINSTITUIC()))) {
					configuracao.setTableInstituic(null);
				}
				else {
					configuracao.setTableInstituic((TableInstituic) this.siges.getSIGES().getTableInstituicDataSet()
							.get(results.get(ConfiguracaoRelatorioCurso.FK().tableInstituic().CODEINSTITUIC())));
				}
				// When RACConfiguration does not allow external reports, permiteUpload is forced
				// to N whatever the body says.
				if (!this.getPermiteCarregarExternas()) {
					configuracao.setPermiteUpload("N");
				}
				else {
					configuracao.setPermiteUpload(results.get("permiteUpload"));
				}
				// The remaining attributes are assigned from their string values in the body,
				// including the three deadline dates.
				configuracao.setAttributeFromString("permiteUploadDocumentos", results.get("permiteUploadDocumentos"));
				configuracao.setAttributeFromString("dateLimitePublicar", results.get("dateLimitePublicar"));
				configuracao.setAttributeFromString("dateLimiteValidar", results.get("dateLimiteValidar"));
				configuracao.setAttributeFromString("dateLimiteEditar", results.get("dateLimiteEditar"));
				configuracao.setAttributeFromString("descricao", results.get("descricao"));

				RuleResult<ConfiguracaoRelatorioCurso> resultado = null;

				// INSERIR inserts the new configuration, and COPIAR copies it from
				// configuracaoIdOrigem. Any other operacao leaves resultado null, so
				// restFullResponse stays null.
				if (Operacao.INSERIR.name().equals(this.operacao)) {
					resultado = this.getConfiguracaoRules().inserirConfiguracao(configuracao);
				}
				else if (Operacao.COPIAR.name().equals(this.operacao)) {
					resultado = this.getConfiguracaoRules().copiarConfiguracao(configuracao, this.configuracaoIdOrigem);
				}

				// On failure the response carries the exception message and the rule result. On
				// success the new row is read back through the grid's query by its id, so the
				// reply shows it as the grid does.
				if (resultado != null) {
					if (!resultado.isSuccess()) {
						restFullResponse = new RESTfullResponse(resultado.getException().getMessage(), false, resultado
								.getResult());
					}
					else {
						restFullResponse = new RESTfullResponse(true, response.getRESTfulExecutor().getRecordFromQuery(
								resultado.getResult().getId().toString()));
					}
				}
			} catch (Exception e) {

				restFullResponse = new RESTfullResponse(this.getErrorMessage(e), false, null);
			}
			response.setActionResponse(restFullResponse);
		}
		return response;
	}

	/**
	 * Builds the configuration from the import form's year, institution and description, applying
	 * the same general-model rule as POST. The uploaded JSON is then handed to
	 * importarConfiguracao as text decoded with the default charset.
	 */
	@OnSubmit("importConfForm")
	public void submitImportar() throws Exception {
		ConfiguracaoRelatorioCurso configuracao = new ConfiguracaoRelatorioCurso();
		configuracao.setTableLectivo((TableLectivo) this.siges.getCSE().getTableLectivoDataSet().get(this.codeLectivoImportar));

		if (this.MODELO_GERAL_ID.toString().equals(this.codeInstituicImportar)) {
			configuracao.setTableInstituic(null);
		}
		else {
			configuracao.setTableInstituic((TableInstituic) this.siges.getSIGES().getTableInstituicDataSet()
					.get(this.codeInstituicImportar));
		}
		configuracao.setDescricao(this.descricaoImportar);

		this.getConfiguracaoRules().importarConfiguracao(configuracao, new String(this.importacaoJSON.getBytes()));
	}
}
