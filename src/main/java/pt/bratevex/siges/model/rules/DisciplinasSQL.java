/*
 * Builds the SQL text behind the FUC and RUC unit lists. A caller sets the package fields and then
 * calls build(), so every field must be set first. The constructor reads the FUC or RUC
 * configuration, which may throw ConfigurationException, to fix how finely keys are split. build()
 * wraps the key subquery from keys() with joins to the unit, course, record and model tables.
 * keys() takes distinct keys from open classes in active plans, optionally adds existing records,
 * and applies the same keyFilters() conditions to both sources.
 */
package pt.bratevex.siges.model.rules;

import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Builds the statement of the curricular unit lists (FUC and RUC): one row per curricular unit with open classes in
 * active plans (CSE.T_TURMA, T_PLANDISC, T_PLANOS, T_CURSOS), plus, when asked, every existing FUC/RUC row, each
 * with its model (the record's own, else the year's model of the institution, else the year's general models) and
 * the record's state. Rows without a model are left out (the lists need id_MODELO).
 * <p>
 * Columns (aliases the lists, their filters and calculated fields read): codeDiscip, codeLectivo, descDiscip,
 * codeFuncionario, codeInstituic, PERIODOS (period descriptions, comma-separated), ANOS (curricular years),
 * businessId (FUC/RUC id), id_MODELO, descricao_MODELO, codePeriodo, codeCurso, codePlano, codeRamo, nameCurso,
 * estado, estadoClassificacaoUc, classificacaoUc, classificacaoUcAuto, sitRelPositivaAreaId, permiteUpload,
 * reportTemplateId, reportInstanceId, surveyId.
 * <p>
 * The dataset runs a plain statement: numbers are written from Longs, codes and lists are checked by
 * {@link SQLText} (a code or list that fails the check matches nothing).
 */
final class DisciplinasSQL {

	/**
	 * Each constant names its record table, that record's model table and the record column
	 * pointing at its model; build() and keys() splice these in as table and column names.
	 */
	enum Tipo {
		FUC("FUC.T_FUC", "FUC.T_CONFIGURACAO", "CONFIGURACAO_FUC_ID"),
		RUC("RUC.T_RUC", "RUC.T_CONFIGURACAO_RUC", "CONFIGURACAO_RUC_ID");

		final String recordTable;

		final String modelTable;

		final String modelColumn;

		Tipo(String recordTable, String modelTable, String modelColumn) {
			this.recordTable = recordTable;
			this.modelTable = modelTable;
			this.modelColumn = modelColumn;
		}
	}

	/**
	 * Typed NULL casts fill the key parts and columns that are not selected, so the UNION branches
	 * and both Tipo variants keep the same column types.
	 */
	private static final String NULL_NUMBER = "CAST(NULL AS NUMBER(10))";

	private static final String NULL_TEXT = "CAST(NULL AS VARCHAR2(10))";

	private final Tipo tipo;

	String instituicoes;

	Long codeDepartamento;

	Long codeCurso;

	String codeLectivo;

	String codePeriodo;

	String filtroGraus;

	/** The regent (lecturer) whose units are listed; only used when {@link #porRegencia}. */
	Long codeFuncionario;

	/**
	 * When true, keyFilters() keeps only units the lecturer holds a regency for; with
	 * codeFuncionario null it adds "AND 1 = 0" and the list is empty.
	 */
	boolean porRegencia;

	/**
	 * When true, rows without a FUC/RUC record (R.ID null) are dropped at the end of build().
	 */
	boolean apenasComRegisto;

	/**
	 * When true, keys() adds a UNION branch over the existing records that pass the same filters.
	 */
	boolean incluirExistentes;

	/**
	 * Set only by the constructor: porPeriodo keeps the period in the key, porCurso keeps course,
	 * plan and branch; otherwise those parts are NULL, so one row covers all periods or courses.
	 */
	private boolean porPeriodo;

	private boolean porCurso;

	DisciplinasSQL(Tipo tipo) throws ConfigurationException {
		this.tipo = tipo;
		// RUCs are always split by period; for both types the course split depends on the
		// configured creation mode matching CURSO, ignoring case.
		if (tipo == Tipo.RUC) {
			porPeriodo = true;
			porCurso = FUCConfiguration.TiposCriacaoFUC.CURSO.name().equalsIgnoreCase(RUCConfiguration.getInstance().getCriarRUCsPor());
		} else {
			porPeriodo = FUCConfiguration.getInstance().isFucPorPeriodo();
			porCurso = FUCConfiguration.TiposCriacaoFUC.CURSO.name().equalsIgnoreCase(FUCConfiguration.getInstance().getCriarFUCsPor());
		}
	}

	String build() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT K.CD_DISCIP AS codeDiscip, K.CD_LECTIVO AS codeLectivo,\n");
		sql.append("       NVL(D.DS_DISCIP, D.DS_ABREVIATURA) AS descDiscip,\n");
		// Only in regency mode is the lecturer code written, as a number from the Long, so only
		// digits reach the SQL.
		sql.append("       ").append(porRegencia && codeFuncionario != null ? "CAST(" + codeFuncionario + " AS NUMBER(10))" : NULL_NUMBER)
				.append(" AS codeFuncionario,\n");
		sql.append("       K.CD_INSTITUIC AS codeInstituic,\n");
		// PERIODOS lists the key's own period when it has one; with a NULL period it lists every
		// open class period of the unit in that year.
		sql.append("       (SELECT LISTAGG(DISTINCT NVL(PE.DS_PERIODO, TT.CD_PERIODO), ',') WITHIN GROUP (ORDER BY NVL(PE.DS_PERIODO, TT.CD_PERIODO))\n");
		sql.append("          FROM CSE.T_TURMA TT LEFT JOIN SIGES.T_TBPERIODOS PE ON PE.CD_PERIODO = TT.CD_PERIODO\n");
		sql.append("         WHERE TT.CD_DISCIP = K.CD_DISCIP AND TT.CD_LECTIVO = K.CD_LECTIVO AND TT.CD_ABERTA = 'S'\n");
		sql.append("           AND (K.CD_PERIODO IS NULL OR TT.CD_PERIODO = K.CD_PERIODO)) AS PERIODOS,\n");
		// ANOS lists the curricular years from active plan rows, limited to the key's course when
		// the key has one.
		sql.append("       (SELECT LISTAGG(DISTINCT PDA.CD_A_S_CUR, ',') WITHIN GROUP (ORDER BY PDA.CD_A_S_CUR)\n");
		sql.append("          FROM CSE.T_PLANDISC PDA\n");
		sql.append("         WHERE PDA.CD_DISCIP = K.CD_DISCIP AND PDA.CD_ACTIVA = 'S'\n");
		sql.append("           AND (K.CD_CURSO IS NULL OR PDA.CD_CURSO = K.CD_CURSO)) AS ANOS,\n");
		sql.append("       R.ID AS businessId,\n");
		sql.append("       NVL(MR.ID, M.ID) AS id_MODELO,\n");
		sql.append("       NVL(MR.DESCRICAO, M.DESCRICAO) AS descricao_MODELO,\n");
		sql.append("       K.CD_PERIODO AS codePeriodo, K.CD_CURSO AS codeCurso, K.CD_PLANO AS codePlano, K.CD_RAMO AS codeRamo,\n");
		sql.append("       C.NM_CURSO AS nameCurso,\n");
		sql.append("       R.ESTADO AS estado,\n");
		if (tipo == Tipo.RUC) {
			sql.append("       R.ESTADO_CLASSIFICACAO_UC AS estadoClassificacaoUc, R.CLASSIFICACAO_UC AS classificacaoUc,\n");
			sql.append("       R.CLASSIFICACAO_UC_AUTO AS classificacaoUcAuto, R.SIT_REL_POSITIVA_AREA_ID AS sitRelPositivaAreaId,\n");
		} else {
			sql.append("       ").append(NULL_TEXT).append(" AS estadoClassificacaoUc, ").append(NULL_TEXT).append(" AS classificacaoUc,\n");
			sql.append("       ").append(NULL_TEXT).append(" AS classificacaoUcAuto, ").append(NULL_NUMBER).append(" AS sitRelPositivaAreaId,\n");
		}
		sql.append("       R.PERMITE_UPLOAD AS permiteUpload,\n");
		sql.append("       NVL(MR.REPORT_TEMPLATE_ID, M.REPORT_TEMPLATE_ID) AS reportTemplateId,\n");
		sql.append("       R.REPORT_INSTANCE_ID AS reportInstanceId,\n");
		sql.append("       ").append(NULL_NUMBER).append(" AS surveyId\n");
		// K holds the distinct keys from keys(); every other table joins onto it.
		sql.append("  FROM (").append(keys()).append(") K\n");
		sql.append("  JOIN CSE.T_TBDISCIP D ON D.CD_DISCIP = K.CD_DISCIP\n");
		sql.append("  LEFT JOIN CSE.T_CURSOS C ON C.CD_CURSO = K.CD_CURSO\n");
		// The record must match the whole key; NVL sentinels make NULL parts equal, so a key with
		// no period (e.g. FUC not split by period) finds a record whose period is also NULL.
		sql.append("  LEFT JOIN ").append(tipo.recordTable).append(" R ON R.CD_LECTIVO = K.CD_LECTIVO AND R.CD_DISCIP = K.CD_DISCIP\n");
		sql.append("       AND NVL(R.CD_INSTITUIC, -1) = NVL(K.CD_INSTITUIC, -1) AND NVL(R.CD_PERIODO, '-1') = NVL(K.CD_PERIODO, '-1')\n");
		sql.append("       AND NVL(R.CD_CURSO, -1) = NVL(K.CD_CURSO, -1) AND NVL(R.CD_PLANO, -1) = NVL(K.CD_PLANO, -1)\n");
		sql.append("       AND NVL(R.CD_RAMO, -1) = NVL(K.CD_RAMO, -1)\n");
		// MR is the model the record itself points to.
		sql.append("  LEFT JOIN ").append(tipo.modelTable).append(" MR ON MR.ID = R.").append(tipo.modelColumn).append("\n");
		// The fallback model M is joined only when there is no record. It must be active (a NULL
		// ATIVO counts as active) and of the same year. It must belong to the key's institution,
		// or have no institution when that institution has no active model of its own. Each
		// matching model gives its own row.
		sql.append("  LEFT JOIN ").append(tipo.modelTable).append(" M ON R.ID IS NULL AND M.CD_LECTIVO = K.CD_LECTIVO AND NVL(M.ATIVO, 'S') <> 'N'\n");
		sql.append("       AND (M.CD_INSTITUIC = K.CD_INSTITUIC\n");
		sql.append("            OR (M.CD_INSTITUIC IS NULL AND NOT EXISTS (SELECT 1 FROM ").append(tipo.modelTable).append(" M2\n");
		sql.append("                 WHERE M2.CD_LECTIVO = K.CD_LECTIVO AND M2.CD_INSTITUIC = K.CD_INSTITUIC AND NVL(M2.ATIVO, 'S') <> 'N')))\n");
		// Applies to both model joins: a key with neither its record's model nor a fallback model
		// is left out.
		sql.append(" WHERE NVL(MR.ID, M.ID) IS NOT NULL\n");
		if (apenasComRegisto)
			sql.append("   AND R.ID IS NOT NULL\n");
		return sql.toString();
	}

	/** The keys (year, unit, institution, period, course, plan, branch) of the list. */
	private String keys() {
		StringBuilder sql = new StringBuilder();
		// The class's institution is used, falling back to the unit's own institution.
		sql.append("SELECT DISTINCT T.CD_LECTIVO, T.CD_DISCIP, NVL(T.CD_INSTITUIC, TD.CD_INSTITUIC) AS CD_INSTITUIC,\n");
		sql.append("       ").append(porPeriodo ? "T.CD_PERIODO" : NULL_TEXT).append(" AS CD_PERIODO,\n");
		if (porCurso)
			sql.append("       T.CD_CURSO, T.CD_PLANO, T.CD_RAMO\n");
		else
			sql.append("       ").append(NULL_NUMBER).append(" AS CD_CURSO, ").append(NULL_NUMBER).append(" AS CD_PLANO, ")
					.append(NULL_NUMBER).append(" AS CD_RAMO\n");
		sql.append("  FROM CSE.T_TURMA T JOIN CSE.T_TBDISCIP TD ON TD.CD_DISCIP = T.CD_DISCIP\n");
		sql.append(" WHERE T.CD_ABERTA = 'S'\n");
		// A class counts only if its unit, directly or as an option in the plan row's group, sits
		// in an active plan row of an active plan and course. A class tied to a course must match
		// that course.
		sql.append("   AND EXISTS (SELECT 1 FROM CSE.T_PLANDISC PD\n");
		sql.append("                 JOIN CSE.T_PLANOS P ON P.CD_CURSO = PD.CD_CURSO AND P.CD_PLANO = PD.CD_PLANO\n");
		sql.append("                 JOIN CSE.T_CURSOS PC ON PC.CD_CURSO = PD.CD_CURSO\n");
		sql.append("                 LEFT JOIN CSE.T_DISOPCAO O ON O.CD_GRUPO = PD.CD_GRUPO\n");
		sql.append("                WHERE NVL(O.CD_DISCIP, PD.CD_DISCIP) = T.CD_DISCIP\n");
		sql.append("                  AND PD.CD_ACTIVA = 'S' AND P.CD_ACTIVO = 'S' AND PC.CD_ACTIVO = 'S'\n");
		sql.append("                  AND (T.CD_CURSO IS NULL OR PD.CD_CURSO = T.CD_CURSO)\n");
		// Writing longValue() means only a number can reach the SQL here.
		if (!SQLText.isAll(codeCurso))
			sql.append("                  AND PD.CD_CURSO = ").append(codeCurso.longValue()).append("\n");
		// A non-blank degree filter that fails the check becomes IN (-999) instead of being
		// dropped, so it is never widened to all degrees.
		String graus = SQLText.numberList(filtroGraus);
		if (filtroGraus != null && !filtroGraus.trim().isEmpty())
			sql.append("                  AND PC.CD_GRAU1 IN (").append(graus == null ? "-999" : graus).append(")\n");
		sql.append("              )\n");
		// The shared filters receive this branch's column expressions, since the institution and
		// department come from different tables in each branch.
		sql.append(keyFilters("T.CD_LECTIVO", "T.CD_PERIODO", "T.CD_DISCIP", "T.CD_CURSO", "NVL(T.CD_INSTITUIC, TD.CD_INSTITUIC)", "TD.CD_DEPART"));
		// UNION removes keys that are already found through classes. Records keep their stored
		// period and course, so a record whose key differs from the configured split still shows
		// as its own row.
		if (incluirExistentes) {
			sql.append("UNION\n");
			sql.append("SELECT E.CD_LECTIVO, E.CD_DISCIP, E.CD_INSTITUIC, E.CD_PERIODO, E.CD_CURSO, E.CD_PLANO, E.CD_RAMO\n");
			sql.append("  FROM ").append(tipo.recordTable).append(" E JOIN CSE.T_TBDISCIP ED ON ED.CD_DISCIP = E.CD_DISCIP\n");
			sql.append(" WHERE 1 = 1\n");
			// A record matches the course filter through its own course, or, when it has none,
			// through its unit appearing in a plan of that course.
			if (!SQLText.isAll(codeCurso))
				sql.append("   AND (E.CD_CURSO = ").append(codeCurso.longValue()).append(" OR (E.CD_CURSO IS NULL AND EXISTS (SELECT 1 FROM CSE.T_PLANDISC EPD WHERE EPD.CD_DISCIP = E.CD_DISCIP AND EPD.CD_CURSO = ")
						.append(codeCurso.longValue()).append(")))\n");
			sql.append(keyFilters("E.CD_LECTIVO", "E.CD_PERIODO", "E.CD_DISCIP", "E.CD_CURSO", "E.CD_INSTITUIC", "ED.CD_DEPART"));
		}
		return sql.toString();
	}

	private String keyFilters(String lectivo, String periodo, String discip, String curso, String instituic, String depart) {
		StringBuilder sql = new StringBuilder();
		// A code that fails the check is compared with NULL via orNothing(); that comparison is
		// never true, so nothing matches.
		if (!SQLText.isAll(codeLectivo))
			sql.append("   AND ").append(lectivo).append(" = ").append(orNothing(SQLText.literal(codeLectivo))).append("\n");
		if (!SQLText.isAll(codePeriodo))
			sql.append("   AND ").append(periodo).append(" = ").append(orNothing(SQLText.literal(codePeriodo))).append("\n");
		if (!SQLText.isAll(codeDepartamento))
			sql.append("   AND ").append(depart).append(" = ").append(codeDepartamento.longValue()).append("\n");
		// Rows with no institution pass this filter; a malformed list turns into IN (-999).
		if (instituicoes != null && !instituicoes.trim().isEmpty()) {
			String list = SQLText.numberList(instituicoes);
			sql.append("   AND (").append(instituic).append(" IS NULL OR ").append(instituic).append(" IN (")
					.append(list == null ? "-999" : list).append("))\n");
		}
		if (porRegencia) {
			if (codeFuncionario == null) {
				sql.append("   AND 1 = 0\n");
			} else {
				// The regency must be for the same lecturer, unit and year. Period and course are
				// compared only when both the regency and the row have them.
				sql.append("   AND EXISTS (SELECT 1 FROM CSP.T_REGENCIA RG WHERE RG.CD_DOCENTE = ").append(codeFuncionario.longValue());
				sql.append(" AND RG.CD_DISCIP = ").append(discip).append(" AND RG.CD_LECTIVO = ").append(lectivo);
				sql.append(" AND (RG.CD_PERIODO IS NULL OR ").append(periodo).append(" IS NULL OR RG.CD_PERIODO = ").append(periodo).append(")");
				sql.append(" AND (RG.CD_CURSO IS NULL OR ").append(curso).append(" IS NULL OR RG.CD_CURSO = ").append(curso).append("))\n");
			}
		}
		return sql.toString();
	}

	/** A literal that failed the check becomes a value no code has. */
	private static String orNothing(String literal) {
		// Comparing anything to NULL is never true in SQL, so a filter built from a rejected code
		// drops every row.
		return literal == null ? "CAST(NULL AS VARCHAR2(10))" : literal;
	}
}
