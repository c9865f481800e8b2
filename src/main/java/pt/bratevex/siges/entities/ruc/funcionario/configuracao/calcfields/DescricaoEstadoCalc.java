/*
 * Grid calculated column that shows a notification record's state as a localized description,
 * while sorting uses the underlying "estado" field.
 */
package pt.bratevex.siges.entities.ruc.funcionario.configuracao.calcfields;

import java.util.Map;

import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.siges.model.data.ruc.NotificacaoRuc;
import pt.bratevex.siges.model.rules.ruc.EstadoRUC;

public class DescricaoEstadoCalc extends AbstractCalcField {

  private Map<String, String> messages;

  public DescricaoEstadoCalc(Map<String, String> messages) {
    this.messages = messages;
  }

  @Override
  public String getOrderByField() {
    return "estado";
  }

  @Override
  public String getValue(Object record, String calcFieldID) {
    NotificacaoRuc notificacaoRuc = (NotificacaoRuc) record;
    // Only the first character of the state code is the lookup key, so the code must be non-null
    // and non-empty; the description map is rebuilt from messages for every row.
    return EstadoRUC.getAllWithDescriptions(messages).get(notificacaoRuc.getEstado().charAt(0));
  }

  public void setMessages(Map<String, String> messages) {
    this.messages = messages;
  }
}
