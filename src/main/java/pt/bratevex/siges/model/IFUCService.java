/*
 * Gives typed dataset access to the five FUC entities, reached through ISIGESDirectory.getFUC().
 * Each entity type is also mapped in SIGESFactory.ENTITY_CLASSES, so a new getter here needs its
 * class added there too.
 */
package pt.bratevex.siges.model;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.fuc.AreasFuc;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.RepublicarFuc;
import pt.bratevex.siges.model.data.fuc.TableAreasFuc;

/**
 * Datasets of the curricular unit sheets (schema FUC).
 */
public interface IFUCService {

	IDataSet<Fuc> getFucDataSet();

	IDataSet<AreasFuc> getAreasFucDataSet();

	IDataSet<Configuracao> getConfiguracaoDataSet();

	IDataSet<RepublicarFuc> getRepublicarFucDataSet();

	IDataSet<TableAreasFuc> getTableAreasFucDataSet();
}
