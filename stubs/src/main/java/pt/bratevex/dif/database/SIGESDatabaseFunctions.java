// Stand-in for the Oracle packages MANU_CSE and CALC and the function SINALIZAR_RUC: the functions the given SQL calls, as H2 aliases over the tables.
package pt.bratevex.dif.database;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static methods behind the H2 aliases of siges-schema.sql (section FUNCTIONS). H2 passes the calling connection as the
 * first argument. A null code gives null.
 */
public final class SIGESDatabaseFunctions {

	private SIGESDatabaseFunctions()
	{}

	/** MANU_CSE.DEVOLVE_NM_CURSO(curso): the course name. */
	public static String devolveNmCurso(Connection c, Long curso) throws SQLException
	{
		if (curso == null)
			return null;
		return first(c, "SELECT NM_CURSO FROM CSE.T_CURSOS WHERE CD_CURSO = ?", curso);
	}

	/** MANU_CSE.DEVOLVE_NM_PLANO(curso, plano): the plan name. */
	public static String devolveNmPlano(Connection c, Long curso, Long plano) throws SQLException
	{
		if (curso == null || plano == null)
			return null;
		return first(c, "SELECT NM_PLANO FROM CSE.T_PLANOS WHERE CD_CURSO = ? AND CD_PLANO = ?", curso, plano);
	}

	/** MANU_CSE.DEVOLVE_NM_RAMO(curso, plano, ramo): the branch name. */
	public static String devolveNmRamo(Connection c, Long curso, Long plano, Long ramo) throws SQLException
	{
		if (curso == null || plano == null || ramo == null)
			return null;
		return first(c, "SELECT NM_RAMO FROM CSE.T_RAMOS WHERE CD_CURSO = ? AND CD_PLANO = ? AND CD_RAMO = ?", curso, plano, ramo);
	}

	/** CALC.DEVOLVE_DS_PERIODO(periodo): the period description. */
	public static String devolveDsPeriodo(Connection c, String periodo) throws SQLException
	{
		if (periodo == null)
			return null;
		return first(c, "SELECT DS_PERIODO FROM SIGES.T_TBPERIODOS WHERE CD_PERIODO = ?", periodo);
	}

	/**
	 * MANU_CSE.DEVOLVE_ANOS_DISCIP_FUC(discip, curso, plano, ramo, periodo): the curricular years ("1,2") in which
	 * the unit is in the active plans (null course/plan/branch = any; a period restricts to plan rows whose
	 * CD_DUR_INSCRICAO lists it).
	 */
	public static String devolveAnosDiscipFuc(Connection c, Long discip, Long curso, Long plano, Long ramo, String periodo) throws SQLException
	{
		if (discip == null)
			return null;
		String p = periodo == null || periodo.trim().isEmpty() || "null".equals(periodo) ? null : periodo.trim();
		List<Object> args = new ArrayList<Object>();
		args.add(discip);
		StringBuilder sql = new StringBuilder("SELECT DISTINCT PD.CD_A_S_CUR FROM CSE.T_PLANDISC PD LEFT JOIN CSE.T_DISOPCAO O ON O.CD_GRUPO = PD.CD_GRUPO"
				+ " WHERE NVL(O.CD_DISCIP, PD.CD_DISCIP) = ? AND PD.CD_ACTIVA = 'S' AND PD.CD_A_S_CUR IS NOT NULL");
		where(sql, args, "PD.CD_CURSO", curso);
		where(sql, args, "PD.CD_PLANO", plano);
		where(sql, args, "PD.CD_RAMO", ramo);
		if (p != null) {
			sql.append(" AND ',' || PD.CD_DUR_INSCRICAO || ',' LIKE ?");
			args.add("%," + p + ",%");
		}
		sql.append(" ORDER BY PD.CD_A_S_CUR");
		List<String> years = values(c, sql.toString(), 1, args.toArray());
		return years.isEmpty() ? null : String.join(",", years);
	}

	/**
	 * MANU_CSE.DEVOLVE_PERIODO_DISCIP_FUC(discip, lectivo, curso, plano, ramo): the descriptions ("1.º Semestre,...")
	 * of the periods with open classes of the unit in the school year (null course/plan/branch = any).
	 */
	public static String devolvePeriodoDiscipFuc(Connection c, Long discip, String lectivo, Long curso, Long plano, Long ramo) throws SQLException
	{
		if (discip == null || lectivo == null)
			return null;
		List<Object> args = new ArrayList<Object>();
		args.add(discip);
		args.add(lectivo);
		StringBuilder sql = new StringBuilder("SELECT DISTINCT P.CD_PERIODO, P.DS_PERIODO FROM CSE.T_TURMA T, SIGES.T_TBPERIODOS P"
				+ " WHERE T.CD_PERIODO = P.CD_PERIODO AND T.CD_DISCIP = ? AND T.CD_LECTIVO = ? AND NVL(T.CD_ABERTA, 'S') = 'S'");
		where(sql, args, "T.CD_CURSO", curso);
		where(sql, args, "T.CD_PLANO", plano);
		where(sql, args, "T.CD_RAMO", ramo);
		sql.append(" ORDER BY P.CD_PERIODO");
		List<String> periods = values(c, sql.toString(), 2, args.toArray());
		return periods.isEmpty() ? null : String.join(",", periods);
	}

	/**
	 * SINALIZAR_RUC(lectivo, instituic, discip, periodo, curso, plano, ramo): the automatic signalling of a curricular
	 * unit from its enrolments (CSE.T_INSCRI) of the school year, counted as RAC's pass-rate SQL counts them (evaluated =
	 * status 2, or status 3 with a final grade; approved = status 2; enrolled = any status but 5). A null course or
	 * period = any; institution, plan and branch are not in that table. A marker ("A" waiting for the final results, "N"
	 * under 75% approved of the evaluated, else "P") followed by its text.
	 */
	public static String[] sinalizarRuc(Connection c, String lectivo, Long instituic, Long discip, String periodo, Long curso, Long plano, Long ramo)
			throws SQLException
	{
		List<Object> args = new ArrayList<Object>();
		args.add(lectivo);
		args.add(discip);
		StringBuilder sql = new StringBuilder("SELECT COUNT(CASE WHEN CD_STATUS <> 5 THEN 1 END),"
				+ " COUNT(CASE WHEN CD_STATUS = 2 OR CD_STATUS = 3 AND NVL(NR_NOT_FIN, 0) <> 0 THEN 1 END), COUNT(CASE WHEN CD_STATUS = 2 THEN 1 END)"
				+ " FROM CSE.T_INSCRI WHERE CD_LECTIVO = ? AND CD_DISCIP = ?");
		where(sql, args, "CD_CUR_DIS", curso);
		where(sql, args, "CD_DURACAO", periodo);
		long inscritos, avaliados, aprovados;
		try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
			for (int i = 0; i < args.size(); i++)
				ps.setObject(i + 1, args.get(i));
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				inscritos = rs.getLong(1);
				avaliados = rs.getLong(2);
				aprovados = rs.getLong(3);
			}
		}
		if (avaliados == 0)
			return new String[] { "A", "A unidade curricular aguarda os resultados finais (inscritos: " + inscritos + "; avaliados: 0)." };
		String taxa = BigDecimal.valueOf(aprovados * 100).divide(BigDecimal.valueOf(avaliados), 2, RoundingMode.HALF_UP).stripTrailingZeros()
				.toPlainString().replace('.', ',');
		return new String[] { aprovados * 100 < 75 * avaliados ? "N" : "P",
				"Taxa de aprovação dos avaliados: " + taxa + "% (aprovados: " + aprovados + "; avaliados: " + avaliados + ")." };
	}

	private static String first(Connection c, String sql, Object... args) throws SQLException
	{
		List<String> values = values(c, sql, 1, args);
		return values.isEmpty() ? null : values.get(0);
	}

	/** Appends " AND column = ?" when the value is given. */
	private static void where(StringBuilder sql, List<Object> args, String column, Object value)
	{
		if (value != null) {
			sql.append(" AND ").append(column).append(" = ?");
			args.add(value);
		}
	}

	/** @return the distinct values of column <code>column</code> of the rows, in order */
	private static List<String> values(Connection c, String sql, int column, Object[] args) throws SQLException
	{
		Set<String> values = new LinkedHashSet<String>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String v = rs.getString(column);
					if (v != null)
						values.add(v);
				}
			}
		}
		return new ArrayList<String>(values);
	}
}
