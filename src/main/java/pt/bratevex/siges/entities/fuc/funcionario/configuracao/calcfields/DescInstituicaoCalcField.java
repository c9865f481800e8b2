/*
 * Grid calculated field that labels each Configuracao row with its institution description. Rows
 * with no institution get the stage message TODAS_INSTIUICAO. Sorting follows the institution
 * description through the relation path.
 */
package pt.bratevex.siges.entities.fuc.funcionario.configuracao.calcfields;

import java.util.Map;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.utils.common.StringUtils;

public class DescInstituicaoCalcField extends AbstractCalcField {
	
	ISIGESInstance siges;
	Map<String, String> stageMessages;

	/**
	 * The SIGES instance and the stage messages are supplied by whoever builds the grid column.
	 */
	public DescInstituicaoCalcField(ISIGESInstance siges, Map<String, String> stageMessages) {
		this.stageMessages = stageMessages;
		this.siges = siges;
	}

	@Override
	public String getOrderByField() {
		// The path is built from the class's simple name with its first letter lowered, so it
		// becomes "tableInstituic.descInstituic".
		return StringUtils.toLowerFirstChar(TableInstituic.class.getSimpleName()) + "." + "descInstituic";
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		// The record must be an AbstractBeanRelationsAttributes, or the cast throws
		// ClassCastException.
		AbstractBeanRelationsAttributes conf = (AbstractBeanRelationsAttributes) record;

		//Sem instituição: configuração comum a todas as instituições
		if(conf.getAttribute(Configuracao.FK().tableInstituic().CODEINSTITUIC()) == null) {
			return stageMessages.get("TODAS_INSTIUICAO");
		}
		return conf.getAttributeAsString(Configuracao.FK().tableInstituic().DESCINSTITUIC());
	}

}
