/*
 * Gives typed dataset access to the three RTC entities, reached through ISIGESDirectory.getRTC().
 * A new entity type here must also be listed in SIGESFactory.ENTITY_CLASSES for Hibernate to map
 * it.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.rtc.NotificacaoRtc;

/**
 * Datasets of the technical-scientific reports (schema RTC).
 */
public interface IRTCServiceDirectory {

	IDataSet<RelatorioTecnicoCientifico> getRelatorioTecnicoCientificoDataSet();

	IDataSet<ConfiguracaoRtc> getConfiguracaoRtcDataSet();

	IDataSet<NotificacaoRtc> getNotificacaoRtcDataSet();
}
