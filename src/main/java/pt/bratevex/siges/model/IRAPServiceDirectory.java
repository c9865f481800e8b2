/*
 * Gives typed dataset access to the three RAP entities, reached through ISIGESDirectory.getRAP().
 * Any entity type added here must also be listed in SIGESFactory.ENTITY_CLASSES.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.rap.NotificacaoRap;

/**
 * Datasets of the pedagogical activity reports (schema RAP).
 */
public interface IRAPServiceDirectory {

	IDataSet<RelatorioAtividPedagogica> getRelatorioAtividPedagogicaDataSet();

	IDataSet<ConfiguracaoRap> getConfiguracaoRapDataSet();

	IDataSet<NotificacaoRap> getNotificacaoRapDataSet();
}
