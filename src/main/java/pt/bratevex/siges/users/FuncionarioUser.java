package pt.bratevex.siges.users;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.csp.Funcionarios;
import pt.bratevex.siges.model.data.csp.Individuo;

/**
 * A signed-in staff member: the code comes from the user's "codeFuncionario" attribute and the person is read
 * from the SIGES directory when first asked for.
 */
public class FuncionarioUser implements IFuncionarioUser {

	public static final String ATTR_CODE_FUNCIONARIO = "codeFuncionario";

	public static final String ATTR_CODE_DOCENTE = "codeDocente";

	public static final String ATTR_ID_INDIVIDUO = "idIndividuo";

	private final IDIFUser difUser;

	private final Long codeFuncionario;

	private Individuo individuo;

	public FuncionarioUser(IDIFUser difUser) {
		this.difUser = difUser;
		this.codeFuncionario = UsersUtil.getLongAttribute(difUser, ATTR_CODE_FUNCIONARIO);
	}

	@Override
	public Long getCodeFuncionario() {
		return codeFuncionario;
	}

	@Override
	public IDIFUser getDIFUser() {
		return difUser;
	}

	/**
	 * The staff member's person row, read once through the SIGES directory (csp Funcionarios by code). Throws
	 * IllegalStateException when the staff member cannot be read.
	 */
	@Override
	public synchronized Individuo getIndividuo() {
		if (individuo == null && getCodeFuncionario() != null) {
			try {
				ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class)
						.getSIGESInstance(null);
				Funcionarios funcionario = siges.getCSP().getFuncionariosDataSet().get(getCodeFuncionario().toString());
				if (funcionario != null) {
					individuo = funcionario.getIndividuo();
					// read now, while the session that loaded it is open
					if (individuo != null)
						individuo.getNameCompleto();
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read the person of staff member " + getCodeFuncionario(), e);
			}
		}
		return individuo;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + (difUser != null ? difUser.getID() : null) + ", codeFuncionario="
				+ codeFuncionario + "]";
	}
}
