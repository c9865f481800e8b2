// Stand-in for the DIF web framework: a signed-in user.
package pt.bratevex.dif.controller.security.objects;

/**
 * A user with groups and attributes ("codeFuncionario", "codeDocente", "idIndividuo" as Long).
 */
public interface IDIFUser {

	String getID();

	String getName();

	Object getAttribute(String key);

	boolean isInGroup(String groupId);
}
