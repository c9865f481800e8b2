/*
 * Produces the HTML action links shown in each row of a configuration grid. getActions identifies
 * the record's configuration type and takes its id, school year and institution code. It points a
 * Configure link at the matching configuration stage, then adds a Copy link calling copiar().
 * Type-specific extras follow: the inqueritos link and an export link for ConfiguracaoRuc, and an
 * export link alone for ConfiguracaoRelatorioCurso, ConfiguracaoRtc, ConfiguracaoRap and
 * ConfiguracaoRuo. Link texts come from the message map given to the constructor.
 */
package pt.bratevex.siges.util.calcfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.siges.entities.fuc.funcionario.configuracao.ConfigurarModelo;
import pt.bratevex.siges.entities.rac.funcionario.configuracao.ListarConfiguracoesRac;
import pt.bratevex.siges.entities.rap.funcionario.configuracao.ListarConfiguracoesRAP;
import pt.bratevex.siges.entities.rtc.funcionario.configuracao.ListarConfiguracoesRTC;
import pt.bratevex.siges.entities.ruc.funcionario.configuracao.ConfigurarInqueritosRuc;
import pt.bratevex.siges.entities.ruc.funcionario.configuracao.ConfigurarModeloRuc;
import pt.bratevex.siges.entities.ruc.funcionario.configuracao.ListarConfiguracoesRuc;
import pt.bratevex.siges.entities.ruo.funcionario.configuracao.ListarConfiguracoesRUO;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.rai.ConfiguracaoRai;
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;

public class OperacoesModeloCalcField extends AbstractActionCalcField {

	/**
	 * Must hold configuracoesGridConfigurar, configuracoesGridCopiar, inqueritos and exportar;
	 * each text is passed both as the label argument and as the argument after it, and a missing
	 * key yields null for both.
	 */
	Map<String, String> stageMessages;

	public OperacoesModeloCalcField(Map<String, String> stageMessages) {
		this.stageMessages = stageMessages;
	}

	@Override
	protected List<String> getActions(Object record) {
		List<String> result = new ArrayList<String>();
		// These defaults stay in place when the record matches no branch, so the Configure link is
		// then built with an empty stage id and empty parameters.
		String codeInsticuicao = "";
		String codeLectivo = "";
		String id = "";
		String stageId = "";

		// The first matching instanceof branch wins. Configuracao and ConfiguracaoRuc use their
		// stage class names as stage ids, and the other types use fixed strings.
		if (record instanceof Configuracao) {
			Configuracao config = (Configuracao) record;
			id = config.getId().toString();
			// With no institution this is null, and the Configure link below then sends the
			// codeInstituic URL parameter empty.
			codeInsticuicao = config.getTableInstituic() != null ? config.getTableInstituic().getCodeInstituic()
					.toString() : null;
			codeLectivo = config.getTableLectivo().getCodeLectivo();
			stageId = ConfigurarModelo.class.getSimpleName();
		} else if (record instanceof ConfiguracaoRuc) {
			ConfiguracaoRuc config = (ConfiguracaoRuc) record;
			id = config.getId().toString();
			codeInsticuicao = config.getTableInstituic() != null ? config.getTableInstituic().getCodeInstituic()
					.toString() : null;
			codeLectivo = config.getTableLectivo().getCodeLectivo();
			stageId = ConfigurarModeloRuc.class.getSimpleName();
		} else if (record instanceof ConfiguracaoRelatorioCurso) {
			ConfiguracaoRelatorioCurso config = (ConfiguracaoRelatorioCurso) record;
			id = config.getId().toString();
			codeInsticuicao = config.getTableInstituic() != null ? config.getTableInstituic().getCodeInstituic()
					.toString() : null;
			codeLectivo = config.getTableLectivo().getCodeLectivo();
			stageId = "ConfigurarModeloRac";
		} else if (record instanceof ConfiguracaoRtc) {
			ConfiguracaoRtc config = (ConfiguracaoRtc) record;
			id = config.getId().toString();
			codeInsticuicao = config.getTableInstituic() != null ? config.getTableInstituic().getCodeInstituic()
					.toString() : null;
			// ConfiguracaoRtc, ConfiguracaoRap and ConfiguracaoRuo records carry no school year
			// here, so their link sends anoLectivo empty.
			codeLectivo = "";
			stageId = "ConfigurarModeloRTC";
		} else if (record instanceof ConfiguracaoRap) {
			ConfiguracaoRap config = (ConfiguracaoRap) record;
			id = config.getId().toString();
			codeInsticuicao = config.getTableInstituic() != null ? config.getTableInstituic().getCodeInstituic()
					.toString() : null;
			codeLectivo = "";
			stageId = "ConfigurarModeloRAP";
		} else if (record instanceof ConfiguracaoRai) {
			ConfiguracaoRai config = (ConfiguracaoRai) record;
			id = config.getId().toString();
			// ConfiguracaoRai records send both anoLectivo and codeInstituic empty.
			codeInsticuicao = "";
			codeLectivo = "";
			stageId = "ConfigurarModeloRAI";
		} else if (record instanceof ConfiguracaoRuo) {
			ConfiguracaoRuo config = (ConfiguracaoRuo) record;
			id = config.getId().toString();
			codeInsticuicao = config.getTableInstituic() != null ? config.getTableInstituic().getCodeInstituic()
					.toString() : null;
			codeLectivo = "";
			stageId = "ConfigurarModeloRUO";
		}

		// Example: a ConfiguracaoRuc with id 12, year "201920" and institution 3 gives the
		// parameters "&configuracaoId=12&anoLectivo=201920&codeInstituic=3" for its stage.
		result.add(TagLibUtils.getLink(
				TagLibUtils.getStageLinkWithParameters(stageId, "&configuracaoId=" + id + "&anoLectivo=" + codeLectivo
						+ "&codeInstituic=" + (codeInsticuicao != null ? codeInsticuicao : "")), null, stageMessages.get("configuracoesGridConfigurar"),
				stageMessages.get("configuracoesGridConfigurar"), null, null));

		// The Copy link is the same for every record, and copiar() receives no id from it.
		result.add(TagLibUtils.getLink("javascript:copiar()", null, stageMessages.get("configuracoesGridCopiar"),
				stageMessages.get("configuracoesGridCopiar"), null, null));

		// Export links are document links on the matching listing stage with the "export" action;
		// Configuracao and ConfiguracaoRai records get none.
		if (record instanceof ConfiguracaoRuc) {
			result.add(TagLibUtils.getLink(
					TagLibUtils.getStageLinkWithParameters(ConfigurarInqueritosRuc.class.getSimpleName(),
							"&configuracaoId=" + id), null, stageMessages.get("inqueritos"), stageMessages
							.get("inqueritos"), null, null));
			result.add(TagLibUtils.getLink(
					TagLibUtils.getDocLink(ListarConfiguracoesRuc.class.getSimpleName(), "export", "&configuracaoId="
							+ id), null, stageMessages.get("exportar"), stageMessages.get("exportar"), null, null));
		} else if( record instanceof ConfiguracaoRelatorioCurso ){
			result.add(TagLibUtils.getLink(
					TagLibUtils.getDocLink(ListarConfiguracoesRac.class.getSimpleName(), "export", "&configuracaoId="
							+ id), null, stageMessages.get("exportar"), stageMessages.get("exportar"), null, null));
		} else if( record instanceof ConfiguracaoRtc ){
			result.add(TagLibUtils.getLink(
					TagLibUtils.getDocLink(ListarConfiguracoesRTC.class.getSimpleName(), "export", "&configuracaoId="
							+ id), null, stageMessages.get("exportar"), stageMessages.get("exportar"), null, null));
		} else if( record instanceof ConfiguracaoRap ){
			result.add(TagLibUtils.getLink(
					TagLibUtils.getDocLink(ListarConfiguracoesRAP.class.getSimpleName(), "export", "&configuracaoId="
							+ id), null, stageMessages.get("exportar"), stageMessages.get("exportar"), null, null));
		} else if( record instanceof ConfiguracaoRuo ){
			result.add(TagLibUtils.getLink(
					TagLibUtils.getDocLink(ListarConfiguracoesRUO.class.getSimpleName(), "export", "&configuracaoId="
							+ id), null, stageMessages.get("exportar"), stageMessages.get("exportar"), null, null));
		}

		return result;
	}

	public int getTotalVisibleActions(Object record) {
		// Fixed at 4, the largest count getActions produces. A ConfiguracaoRuc gets Configure,
		// Copy, inqueritos and Export; the other exporting types get 3; Configuracao and
		// ConfiguracaoRai get 2.
		return 4;
	}

}
