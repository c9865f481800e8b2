/*
 * Gives typed dataset access to the three RAI entities, reached through ISIGESDirectory.getRAI().
 * A new entity type here must also be added to SIGESFactory.ENTITY_CLASSES for Hibernate to map
 * it.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.model.data.rai.ConfiguracaoRai;
import pt.bratevex.siges.model.data.rai.NotificacaoRai;

/**
 * Datasets of the institutional evaluation reports (schema RAI).
 */
public interface IRAIServiceDirectory {

	IDataSet<RelatorioAvaInst> getRelatorioAvaInstDataSet();

	IDataSet<ConfiguracaoRai> getConfiguracaoRaiDataSet();

	IDataSet<NotificacaoRai> getNotificacaoRaiDataSet();
}
