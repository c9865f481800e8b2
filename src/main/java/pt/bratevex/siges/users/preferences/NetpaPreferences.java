package pt.bratevex.siges.users.preferences;

/**
 * The profile of the signed-in user as the NETPA applications see it.
 */
public interface NetpaPreferences {

	/**
	 * The user is a lecturer (group "docentes" with a lecturer code).
	 */
	boolean isDocente();

	/**
	 * The user is an administrative staff member (group "funcionariosAdministrativos").
	 */
	boolean isFuncionario();

	/**
	 * The comma-separated codes of the institutions the staff member works for.
	 */
	String getInstituicoesFuncionario();
}
