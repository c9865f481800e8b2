package pt.bratevex.siges.users.preferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.UsersUtil;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * The preferences of the signed-in user, kept in the session: lecturer or staff member (from the user's groups and
 * SIGES codes) and the staff member's institutions.
 * <p>
 * The data model keeps no link between a staff member and institutions, so a staff member works for every
 * institution of SIGES.T_TBINSTITUIC; the list is read once per session.
 */
public class NetpaUserPreferences implements NetpaPreferences, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String GRUPO_DOCENTES = "docentes";

	public static final String GRUPO_FUNCIONARIOS = "funcionariosAdministrativos";

	private static final String SESSION_KEY = NetpaUserPreferences.class.getName();

	private final String userId;

	private final boolean docente;

	private final boolean funcionario;

	private final Long codeFuncionario;

	private final Long codeDocente;

	private String instituicoesFuncionario;

	/**
	 * The preferences of the context's signed-in user (kept in the session). Without a signed-in user the
	 * preferences are neither lecturer nor staff member.
	 *
	 * @throws NetpaUserPreferencesException when there is no context
	 */
	public static NetpaUserPreferences getUserPreferences(IDIFContext context) throws NetpaUserPreferencesException, ConfigurationException {
		if (context == null)
			throw new NetpaUserPreferencesException("No request context: the user's preferences cannot be read");
		IDIFSession session = context.getSession();
		IDIFUser user = session == null ? null : session.getUser();
		if (session != null && user != null) {
			Object cached = session.getAttribute(SESSION_KEY);
			if (cached instanceof NetpaUserPreferences && user.getID() != null && user.getID().equals(((NetpaUserPreferences) cached).userId))
				return (NetpaUserPreferences) cached;
		}
		NetpaUserPreferences preferences = new NetpaUserPreferences(user);
		if (session != null && user != null)
			session.addAttribute(SESSION_KEY, preferences);
		return preferences;
	}

	/**
	 * A lecturer: in group "docentes" with a lecturer code ("codeDocente").
	 */
	public static boolean isDocente(IDIFUser user) {
		return user != null && user.isInGroup(GRUPO_DOCENTES) && UsersUtil.getLongAttribute(user, FuncionarioUser.ATTR_CODE_DOCENTE) != null;
	}

	/**
	 * An administrative staff member: in group "funcionariosAdministrativos".
	 */
	public static boolean isFuncionario(IDIFUser user) {
		return user != null && user.isInGroup(GRUPO_FUNCIONARIOS);
	}

	protected NetpaUserPreferences(IDIFUser user) {
		this.userId = user == null ? null : user.getID();
		this.docente = isDocente(user);
		this.funcionario = isFuncionario(user);
		this.codeFuncionario = UsersUtil.getLongAttribute(user, FuncionarioUser.ATTR_CODE_FUNCIONARIO);
		this.codeDocente = UsersUtil.getLongAttribute(user, FuncionarioUser.ATTR_CODE_DOCENTE);
	}

	@Override
	public boolean isDocente() {
		return docente;
	}

	@Override
	public boolean isFuncionario() {
		return funcionario;
	}

	public String getUserId() {
		return userId;
	}

	public Long getCodeFuncionario() {
		return codeFuncionario;
	}

	public Long getCodeDocente() {
		return codeDocente;
	}

	/**
	 * The comma-separated codes of the staff member's institutions (every institution, see the class comment); ""
	 * when there are none or they cannot be read.
	 */
	@Override
	public synchronized String getInstituicoesFuncionario() {
		if (instituicoesFuncionario == null) {
			try {
				ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
				Query<TableInstituic> query = siges.getSIGES().getTableInstituicDataSet().query();
				query.sortBy("codeInstituic");
				List<String> codes = new ArrayList<String>();
				for (TableInstituic instituic : query.asList())
					codes.add(String.valueOf(instituic.getCodeInstituic()));
				instituicoesFuncionario = String.join(",", codes);
			} catch (Exception e) {
				System.err.println("[NetpaUserPreferences] cannot read the institutions of " + userId + ": " + e);
				return "";
			}
		}
		return instituicoesFuncionario;
	}

	@Override
	public String toString() {
		return "NetpaUserPreferences[" + userId + ", docente=" + docente + ", funcionario=" + funcionario + "]";
	}
}
