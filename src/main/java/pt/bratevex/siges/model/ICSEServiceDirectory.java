/*
 * Gives typed dataset access to the six CSE entities, reached through ISIGESDirectory.getCSE().
 * Each entity type returned here is also mapped in SIGESFactory.ENTITY_CLASSES, which is what lets
 * Hibernate load it.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.Histalun;
import pt.bratevex.siges.model.data.cse.Planos;
import pt.bratevex.siges.model.data.cse.Ramos;
import pt.bratevex.siges.model.data.cse.TableDiscip;
import pt.bratevex.siges.model.data.cse.TableLectivo;

/**
 * Datasets of the academic records (schema CSE).
 */
public interface ICSEServiceDirectory {

	/**
	 * Course rows, keyed by CD_CURSO.
	 */
	IDataSet<Cursos> getCursosDataSet();

	IDataSet<Histalun> getHistalunDataSet();

	IDataSet<Planos> getPlanosDataSet();

	IDataSet<Ramos> getRamosDataSet();

	IDataSet<TableDiscip> getTableDiscipDataSet();

	IDataSet<TableLectivo> getTableLectivoDataSet();
}
