/*
 * Declares the "ruonet" service that the RUO home stage registers under.
 */
package pt.bratevex.siges.entities.ruo.home;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name = "Início Relatório Unidade Orgânica", application = "ruonet")
public class RUOHomeService {

	public RUOHomeService() {
		super();
	}

}
