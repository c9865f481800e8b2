/*
 * Gives typed dataset access to the four RUC entities, reached through ISIGESDirectory.getRUC().
 * Each entity type, SurveysConfiguracao included, is also mapped in SIGESFactory.ENTITY_CLASSES,
 * and a new one must be added there.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruc.NotificacaoRuc;
import pt.bratevex.siges.model.data.ruc.SurveysConfiguracao;

/**
 * Datasets of the curricular unit reports (schema RUC).
 */
public interface IRUCServiceDirectory {

	IDataSet<Ruc> getRucDataSet();

	IDataSet<ConfiguracaoRuc> getConfiguracaoRucDataSet();

	IDataSet<NotificacaoRuc> getNotificacaoRucDataSet();

	IDataSet<SurveysConfiguracao> getSurveysConfiguracaoDataSet();
}
