/*
 * Gives typed dataset access to the five WEB_CSD entities, reached through
 * ISIGESDirectory.getWEBCSD(). A new entity type here must also be listed in
 * SIGESFactory.ENTITY_CLASSES, or Hibernate has no mapping for it.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.web_csd.Perfis;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.data.web_csd.Accoes;
import pt.bratevex.siges.model.data.web_csd.TableFuncaoDoc;
import pt.bratevex.siges.model.data.web_csd.TableTipoRegencia;

/**
 * Datasets of the access management (schema WEB_CSD).
 */
public interface IWEBCSDServiceDirectory {

	IDataSet<Perfis> getPerfisDataSet();

	IDataSet<AccoesPerfis> getAccoesPerfisDataSet();

	IDataSet<Accoes> getAccoesDataSet();

	IDataSet<TableFuncaoDoc> getTableFuncaoDocDataSet();

	IDataSet<TableTipoRegencia> getTableTipoRegenciaDataSet();
}
