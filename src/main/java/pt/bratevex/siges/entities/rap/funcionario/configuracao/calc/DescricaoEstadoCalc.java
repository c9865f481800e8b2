/*
 * Grid calculated column that turns a RAP notification's estado code into its message-based
 * description.
 */
package pt.bratevex.siges.entities.rap.funcionario.configuracao.calc;

import java.util.Map;

import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.siges.model.data.rap.NotificacaoRap;
import pt.bratevex.siges.rap.rules.utils.EstadoRAP;

public class DescricaoEstadoCalc extends AbstractCalcField {

	private Map<String, String> messages;

	public DescricaoEstadoCalc(Map<String, String> messages) {
		this.messages = messages;
	}

	@Override
	public String getOrderByField() {
		// Sorting uses the stored code, so rows order by code rather than by the displayed text.
		return "estado";
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		NotificacaoRap notificacao = (NotificacaoRap) record;

		// Only the first character of estado keys the description lookup, so estado must be
		// non-empty.
		return EstadoRAP.getAllWithDescriptions(messages).get(notificacao.getEstado().charAt(0));
	}

	public void setMessages(Map<String, String> messages) {
		this.messages = messages;
	}

}
