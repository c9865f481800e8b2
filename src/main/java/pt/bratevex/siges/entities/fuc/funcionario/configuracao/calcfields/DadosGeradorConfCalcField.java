/*
 * Grid calculated field whose value is an empty string for any record and whose order-by field is
 * null.
 */
package pt.bratevex.siges.entities.fuc.funcionario.configuracao.calcfields;

import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;

public class DadosGeradorConfCalcField extends AbstractCalcField  {

	public DadosGeradorConfCalcField() {
		
	}

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		String result = "";
		
		return result;
	}

}
