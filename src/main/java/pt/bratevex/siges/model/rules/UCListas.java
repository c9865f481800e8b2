package pt.bratevex.siges.model.rules;

import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.ISIGESDirectory;

/**
 * The SQL datasets of the curricular unit lists (see {@link DisciplinasSQL} for the rows and columns), shared by
 * {@link CSERules} (a staff member's institutions) and CSDRules (a lecturer's regencies).
 */
public final class UCListas {

	private UCListas() {}

	/**
	 * The units with open classes in active plans, limited to the institutions in the list.
	 */
	public static RuleResult<SQLDataSet> disciplinas(ISIGESDirectory siges, boolean fuc, String instituicoes, Long codeDepartamento,
			Long codeCurso, String codeLectivo, String codePeriodo, String filtroGraus, boolean apenasComRegisto,
			Boolean mostrarTodasExistentes) {
		try {
			DisciplinasSQL sql = new DisciplinasSQL(fuc ? DisciplinasSQL.Tipo.FUC : DisciplinasSQL.Tipo.RUC);
			sql.instituicoes = instituicoes;
			sql.codeDepartamento = codeDepartamento;
			sql.codeCurso = codeCurso;
			sql.codeLectivo = codeLectivo;
			sql.codePeriodo = codePeriodo;
			sql.filtroGraus = filtroGraus;
			sql.apenasComRegisto = apenasComRegisto;
			sql.incluirExistentes = Boolean.TRUE.equals(mostrarTodasExistentes);
			return dataSet(siges, sql);
		} catch (Exception e) {
			return new RuleResult<SQLDataSet>(e);
		}
	}

	/**
	 * The units with open classes in active plans that the lecturer is regent of.
	 */
	public static RuleResult<SQLDataSet> regencias(ISIGESDirectory siges, boolean fuc, String codeLectivo, Long codeFuncionario,
			Long codeDepartamento, Long codeCurso, String codePeriodo, boolean apenasComRegisto, Boolean mostrarTodasExistentes) {
		try {
			DisciplinasSQL sql = new DisciplinasSQL(fuc ? DisciplinasSQL.Tipo.FUC : DisciplinasSQL.Tipo.RUC);
			sql.porRegencia = true;
			sql.codeFuncionario = codeFuncionario;
			sql.codeDepartamento = codeDepartamento;
			sql.codeCurso = codeCurso;
			sql.codeLectivo = codeLectivo;
			sql.codePeriodo = codePeriodo;
			sql.apenasComRegisto = apenasComRegisto;
			sql.incluirExistentes = Boolean.TRUE.equals(mostrarTodasExistentes);
			return dataSet(siges, sql);
		} catch (Exception e) {
			return new RuleResult<SQLDataSet>(e);
		}
	}

	private static RuleResult<SQLDataSet> dataSet(ISIGESDirectory siges, DisciplinasSQL sql) {
		SQLDataSet dataSet = new SQLDataSet(siges.getCSE().getCursosDataSet().getSession(), sql.build(), SQLDialect.ORACLE);
		return new RuleResult<SQLDataSet>(true, dataSet);
	}
}
