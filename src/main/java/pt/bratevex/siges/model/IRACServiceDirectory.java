/*
 * Gives typed dataset access to the three RAC entities, reached through ISIGESDirectory.getRAC().
 * Each entity type is also mapped in SIGESFactory.ENTITY_CLASSES.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.NotificacaoRelatorioCurso;

/**
 * Datasets of the course reports (schema RAC).
 */
public interface IRACServiceDirectory {

	/**
	 * Course reports; each Cursos holds its reports as a lazy inverse set.
	 */
	IDataSet<RelatorioCurso> getRelatorioCursoDataSet();

	IDataSet<ConfiguracaoRelatorioCurso> getConfiguracaoRelatorioCursoDataSet();

	IDataSet<NotificacaoRelatorioCurso> getNotificacaoRelatorioCursoDataSet();
}
