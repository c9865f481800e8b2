package pt.bratevex.siges.model.rules.csd;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.ContextParameter;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.siges.SIGESException;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.utils.inspection.Named;

/**
 * Access management: the actions (Accoes.accao, e.g. "CRIAR", "VALIDAR") a user may run in an application
 * (Accoes.aplicacao, {@link AcessosAplicationId#getId()}), read from the profiles of WEB_CSD:
 * <ul>
 * <li>profiles of the staff member himself (T_PERFIS.CD_FUNCIONARIO);</li>
 * <li>profiles of a teaching function the lecturer holds in the school year (CSP.T_DOCENTE_FUNCAO; for a civil
 * year, the school years that overlap it);</li>
 * <li>for one curricular unit: profiles of the regency type of the lecturer's regency of that unit in that year
 * (CSP.T_REGENCIA, whose null period/course stand for every period/course).</li>
 * </ul>
 * Each profile grants the actions linked to it in T_ACCOES_PERFIS. The mode (the applications'
 * "modoFuncoesEntreVariosPerfis") combines several profiles: "A" accumulates the actions of all of them; "M" (and
 * any other value) keeps only those of the smallest profile, i.e. the one with the lowest id among the profiles
 * that grant actions in the application.
 */
@RuleGroup(name = "GestaoAcessos", parentGroup = "NETPA.CSD")
public abstract class GestaoAcessosRules extends AbstractRuleGroup {

	public static final String MODO_ACUMULA = "A";

	public static final String MODO_MENOR_PERFIL = "M";

	private static IRulesManager ruleManager = DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);

	public static GestaoAcessosRules getInstance(ISIGESDirectory siges) throws MissingContextException, RuleGroupException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("sigesdirectory", siges);
		return ruleManager.getRuleGroupInstance(GestaoAcessosRules.class, parameters);
	}

	@ContextParameter
	ISIGESDirectory sigesDirectory;

	public GestaoAcessosRules() {
		super();
	}

	/**
	 * The actions on one curricular unit (FUC/RUC): own profiles, teaching functions of the year and the regency of
	 * the unit.
	 */
	@RuleExecution(name = "getAccoes", description = "Acções de um utilizador sobre uma unidade curricular")
	public List<String> getAccoes(@Named("codeLectivo") String codeLectivo, @Named("codeDiscip") Long codeDiscip,
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("aplicacao") String aplicacao, @Named("codeCurso") Long codeCurso,
			@Named("codePeriodo") String codePeriodo, @Named("modo") String modo) throws SIGESException {
		Contexto contexto = new Contexto();
		contexto.lectivos.add(codeLectivo);
		contexto.codeDiscip = codeDiscip;
		contexto.codeCurso = codeCurso;
		contexto.codePeriodo = codePeriodo;
		return accoes(funcionarioUser, aplicacao, modo, contexto);
	}

	/**
	 * The actions on one course in a school year (RAC): own profiles and teaching functions of the year.
	 */
	@RuleExecution(name = "getAccoesCurso", description = "Acções de um utilizador sobre um curso")
	public List<String> getAccoesCurso(@Named("codeLectivo") String codeLectivo, @Named("codeCurso") Long codeCurso,
			@Named("funcionarioUser") IFuncionarioUser funcionarioUser, @Named("aplicacao") String aplicacao, @Named("modo") String modo)
			throws SIGESException {
		Contexto contexto = new Contexto();
		contexto.lectivos.add(codeLectivo);
		contexto.codeCurso = codeCurso;
		return accoes(funcionarioUser, aplicacao, modo, contexto);
	}

	/**
	 * The actions on the technical-scientific report of a civil year (RTC).
	 */
	@RuleExecution(name = "getAccoesTecnicoCientifico", description = "Acções de um utilizador sobre o relatório técnico-científico")
	public List<String> getAccoesTecnicoCientifico(@Named("anoCivil") Long anoCivil, @Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("aplicacao") String aplicacao, @Named("modo") String modo) throws SIGESException {
		return accoes(funcionarioUser, aplicacao, modo, Contexto.anoCivil(anoCivil));
	}

	/**
	 * The actions on the institutional evaluation report of a civil year (RAI).
	 */
	@RuleExecution(name = "getAccoesAvaliaInst", description = "Acções de um utilizador sobre o relatório de avaliação institucional")
	public List<String> getAccoesAvaliaInst(@Named("anoCivil") Long anoCivil, @Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("aplicacao") String aplicacao, @Named("modo") String modo) throws SIGESException {
		return accoes(funcionarioUser, aplicacao, modo, Contexto.anoCivil(anoCivil));
	}

	/**
	 * The actions on the pedagogical activity report of a civil year (RAP).
	 */
	@RuleExecution(name = "getAccoesAtividadePedagogica", description = "Acções de um utilizador sobre o relatório de atividade pedagógica")
	public List<String> getAccoesAtividadePedagogica(@Named("anoCivil") Long anoCivil, @Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("aplicacao") String aplicacao, @Named("modo") String modo) throws SIGESException {
		return accoes(funcionarioUser, aplicacao, modo, Contexto.anoCivil(anoCivil));
	}

	/**
	 * The actions on the organic unit report of a civil year (RUO).
	 */
	@RuleExecution(name = "getAccoesUnidadeOrganica", description = "Acções de um utilizador sobre o relatório da unidade orgânica")
	public List<String> getAccoesUnidadeOrganica(@Named("anoCivil") Long anoCivil, @Named("funcionarioUser") IFuncionarioUser funcionarioUser,
			@Named("aplicacao") String aplicacao, @Named("modo") String modo) throws SIGESException {
		return accoes(funcionarioUser, aplicacao, modo, Contexto.anoCivil(anoCivil));
	}

	/** Where the user acts: school years (null = any), and for a curricular unit its code, course and period. */
	private static final class Contexto {

		final List<String> lectivos = new ArrayList<String>();

		boolean qualquerAno = false;

		Long codeDiscip;

		Long codeCurso;

		String codePeriodo;

		/** The school years that overlap the civil year (2025: "202425" and "202526"); any year when null. */
		static Contexto anoCivil(Long anoCivil) {
			Contexto contexto = new Contexto();
			if (anoCivil == null) {
				contexto.qualquerAno = true;
			} else {
				contexto.lectivos.add((anoCivil - 1) + String.valueOf(anoCivil).substring(Math.max(0, String.valueOf(anoCivil).length() - 2)));
				contexto.lectivos.add(anoCivil + String.valueOf(anoCivil + 1).substring(Math.max(0, String.valueOf(anoCivil + 1).length() - 2)));
			}
			return contexto;
		}
	}

	private List<String> accoes(IFuncionarioUser funcionarioUser, String aplicacao, String modo, Contexto contexto) throws SIGESException {
		List<String> result = new ArrayList<String>();
		Long codeFuncionario = funcionarioUser == null ? null : funcionarioUser.getCodeFuncionario();
		if (codeFuncionario == null || aplicacao == null)
			return result;

		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT P.ID, A.ACCAO FROM WEB_CSD.T_PERFIS P\n");
		sql.append("  JOIN WEB_CSD.T_ACCOES_PERFIS AP ON AP.PERFIL_ID = P.ID\n");
		sql.append("  JOIN WEB_CSD.T_ACCOES A ON A.ID = AP.ACCAO_ID\n");
		sql.append(" WHERE A.APLICACAO = ?\n");
		params.add(aplicacao);
		sql.append("   AND (P.CD_FUNCIONARIO = ?\n");
		params.add(codeFuncionario);
		sql.append("        OR P.CD_FUNCAO_DOC IN (SELECT F.CD_FUNCAO_DOC FROM CSP.T_DOCENTE_FUNCAO F WHERE F.CD_DOCENTE = ?");
		params.add(codeFuncionario);
		if (!contexto.qualquerAno) {
			sql.append(" AND F.CD_LECTIVO IN (");
			for (int i = 0; i < contexto.lectivos.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
				params.add(contexto.lectivos.get(i));
			}
			sql.append(")");
		}
		sql.append(")\n");
		if (contexto.codeDiscip != null && contexto.lectivos.size() == 1 && contexto.lectivos.get(0) != null) {
			sql.append("        OR P.ID_TIPO_REGENCIA IN (SELECT R.ID_TIPO_REGENCIA FROM CSP.T_REGENCIA R");
			sql.append(" WHERE R.CD_DOCENTE = ? AND R.CD_DISCIP = ? AND R.CD_LECTIVO = ?");
			params.add(codeFuncionario);
			params.add(contexto.codeDiscip);
			params.add(contexto.lectivos.get(0));
			if (contexto.codePeriodo != null && !"-1".equals(contexto.codePeriodo)) {
				sql.append(" AND (R.CD_PERIODO IS NULL OR R.CD_PERIODO = ?)");
				params.add(contexto.codePeriodo);
			}
			if (contexto.codeCurso != null && contexto.codeCurso != -1L) {
				sql.append(" AND (R.CD_CURSO IS NULL OR R.CD_CURSO = ?)");
				params.add(contexto.codeCurso);
			}
			sql.append(")\n");
		}
		sql.append("       )\n");
		sql.append(" ORDER BY P.ID, A.ACCAO");

		// profile id -> its actions, in profile order
		Map<Long, Set<String>> porPerfil = new LinkedHashMap<Long, Set<String>>();
		try {
			Session session = sigesDirectory.getWEBCSD().getPerfisDataSet().getSession();
			@SuppressWarnings("deprecation")
			Connection connection = session.connection();
			try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
				for (int i = 0; i < params.size(); i++)
					statement.setObject(i + 1, params.get(i));
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						Long perfil = rs.getLong(1);
						Set<String> accoes = porPerfil.get(perfil);
						if (accoes == null) {
							accoes = new LinkedHashSet<String>();
							porPerfil.put(perfil, accoes);
						}
						accoes.add(rs.getString(2));
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new SIGESException("Cannot read the actions of staff member " + codeFuncionario + " in " + aplicacao, e);
		}

		Set<String> accoes = new LinkedHashSet<String>();
		for (Set<String> perfil : porPerfil.values()) {
			accoes.addAll(perfil);
			if (!MODO_ACUMULA.equalsIgnoreCase(modo))
				break;
		}
		result.addAll(accoes);
		return result;
	}
}
