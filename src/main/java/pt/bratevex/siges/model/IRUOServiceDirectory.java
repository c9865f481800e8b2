/*
 * Gives typed dataset access to the three RUO entities, reached through ISIGESDirectory.getRUO().
 * A new entity type here must also be listed in SIGESFactory.ENTITY_CLASSES.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;
import pt.bratevex.siges.model.data.ruo.NotificacaoRuo;

/**
 * Datasets of the organic unit reports (schema RUO).
 */
public interface IRUOServiceDirectory {

	IDataSet<RelatorioUnidadeOrganica> getRelatorioUnidadeOrganicaDataSet();

	IDataSet<ConfiguracaoRuo> getConfiguracaoRuoDataSet();

	IDataSet<NotificacaoRuo> getNotificacaoRuoDataSet();
}
