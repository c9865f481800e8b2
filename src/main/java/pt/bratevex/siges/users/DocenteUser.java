package pt.bratevex.siges.users;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

/**
 * A signed-in lecturer. A lecturer is also a staff member: without a "codeFuncionario" attribute the lecturer's
 * code ("codeDocente") is used as the staff member's code.
 */
public class DocenteUser extends FuncionarioUser {

	private final Long codeDocente;

	public DocenteUser(IDIFUser difUser) {
		super(difUser);
		this.codeDocente = UsersUtil.getLongAttribute(difUser, ATTR_CODE_DOCENTE);
	}

	@Override
	public Long getCodeFuncionario() {
		Long code = super.getCodeFuncionario();
		return code != null ? code : codeDocente;
	}

	public Long getCodeDocente() {
		return codeDocente != null ? codeDocente : super.getCodeFuncionario();
	}
}
