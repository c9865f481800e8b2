/*
 * Gives typed dataset access to the six SIGES-schema entities, reached through
 * ISIGESDirectory.getSIGES(). Each entity type is also mapped in SIGESFactory.ENTITY_CLASSES.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.data.siges.TablePeriodos;
import pt.bratevex.siges.model.data.siges.TablePeriodolectivo;
import pt.bratevex.siges.model.data.siges.TableDepart;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.model.data.siges.IdiomasDic;

/**
 * Datasets of the institution tables (schema SIGES).
 */
public interface ISIGESServiceDirectory {

	/**
	 * Institutions; each Cursos loads its TableInstituic eagerly.
	 */
	IDataSet<TableInstituic> getTableInstituicDataSet();

	IDataSet<TablePeriodos> getTablePeriodosDataSet();

	IDataSet<TablePeriodolectivo> getTablePeriodolectivoDataSet();

	/**
	 * Departments; each Cursos loads its TableDepart eagerly.
	 */
	IDataSet<TableDepart> getTableDepartDataSet();

	IDataSet<Sigesalerts> getSigesalertsDataSet();

	IDataSet<IdiomasDic> getIdiomasDicDataSet();
}
