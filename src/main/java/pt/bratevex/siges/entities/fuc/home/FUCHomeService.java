/*
 * Declares the fuc application's service named "Início"; the class has no members.
 */
package pt.bratevex.siges.entities.fuc.home;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(name = "Início", application = "fuc")
public class FUCHomeService {
	
}
