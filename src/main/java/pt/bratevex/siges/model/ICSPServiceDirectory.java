/*
 * Gives typed dataset access to the three CSP entities, reached through ISIGESDirectory.getCSP().
 * Each entity type is also mapped in SIGESFactory.ENTITY_CLASSES.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.csp.Funcionarios;
import pt.bratevex.siges.model.data.csp.Individuo;
import pt.bratevex.siges.model.data.csp.RegDocente;

/**
 * Datasets of the staff (schema CSP).
 */
public interface ICSPServiceDirectory {

	IDataSet<Funcionarios> getFuncionariosDataSet();

	IDataSet<Individuo> getIndividuoDataSet();

	IDataSet<RegDocente> getRegDocenteDataSet();
}
