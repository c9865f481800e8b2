/*
 * Supplies the text of a calculated grid column for a NotificacaoRelatorioCurso record by turning
 * its estado code into a description from the injected messages. Sorting that column uses the
 * underlying "estado" field rather than the description text.
 */
package pt.bratevex.siges.entities.rac.funcionario.configuracao.calc;

import java.util.Map;

import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.siges.model.data.rac.NotificacaoRelatorioCurso;
import pt.bratevex.siges.rac.rules.utils.EstadoRAC;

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

        NotificacaoRelatorioCurso notificacaoRelatorioCurso = (NotificacaoRelatorioCurso) record;

        // The first character of estado is the map key, so estado must be non-empty. A code
        // missing from EstadoRAC's map yields a null value.
        return EstadoRAC.getAllWithDescriptions(messages).get(notificacaoRelatorioCurso.getEstado().charAt(0));
    }

    public void setMessages(Map<String, String> messages) {

        this.messages = messages;
    }
}
