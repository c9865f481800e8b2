/*
 * Builds the RACReport course-report template and supplies its data. A static block assembles
 * named Oracle SQL strings. addDefaultAreasToTemplate stores three FreeMarker areas and links each
 * one to one or more of those queries by the same name.
 * getReportInstanceAssociatedBusinessObjectByID loads a course report by id together with its
 * course and academic year, and getContextVarsForBusinessObject turns that report into template
 * variables. Every query filters on the :businessKey placeholder, which matches the
 * RAC.T_RELATORIO_CURSO row id. The sqlTemplates map is static and shared by all instances, and
 * getSQLTemplates hands it out directly.
 */
package pt.bratevex.siges.rac.rules.utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;

import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateAreaSql;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.reporting.engine.AbstractFreeMarkerReportTemplateContext;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.reporting.engine.types.ReportTemplateContextID;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.impl.SIGESDirectoryImpl;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * The annotation takes REPORT_ID, so the id this context is registered under and the public
 * constant are always the same string.
 */
@ReportTemplateContextID(RACReportTemplateContextImpl.REPORT_ID)
public class RACReportTemplateContextImpl extends AbstractFreeMarkerReportTemplateContext {

    public static final String REPORT_ID = "RACReport";

    /**
     * Keys are the query names that the area SQL rows store through setName, for example
     * DadosRUCsCurso. The map is filled once in the static initializer and never changed here.
     * Because it is a static HashMap, any change made through getSQLTemplates is seen by every
     * instance.
     */
    private static Map<String, String> sqlTemplates = new HashMap<String, String>();

    /**
     * Classpath-relative directory that getTemplateContent resolves to find the .ftl files for
     * each area.
     */
    private static String TEMPLATE_PATH = "templates/rac";

    static {

        StringBuffer areaSQL = new StringBuffer();


        areaSQL = new StringBuffer();

        // DadosCurso returns exactly one row of course attributes for the report's course. It is
        // never attached to a template area. Only getContextVarsForBusinessObject runs it, and it
        // copies every column into the context map.
        areaSQL.append("SELECT C.CD_CURSO,\n");
        areaSQL.append("       NM_CURSO,\n");
        areaSQL.append("       CD_PER_INS,\n");
        areaSQL.append("       CD_TAB_PRE,\n");
        areaSQL.append("       CD_GRAU1,\n");
        areaSQL.append("       DS_GRAU1,\n");
        areaSQL.append("       CD_GRAU2,\n");
        areaSQL.append("       DS_GRAU2,\n");
        areaSQL.append("       NM_CUR_ABR,\n");
        areaSQL.append("       HOME_PAGE,\n");
        areaSQL.append("       C.CD_INSTITUIC,\n");
        areaSQL.append("       CD_ACTIVO,\n");
        areaSQL.append("       CD_DEPART,\n");
        areaSQL.append("       CD_PUBLICO,\n");
        areaSQL.append("       CD_BOLONHA,\n");
        areaSQL.append("       CD_OFICIAL,\n");
        areaSQL.append("       CD_AREA_ESTUDO,\n");
        areaSQL.append("       CD_REG_FREQ,\n");
        areaSQL.append("       VL_MINIMO_DIVIDA,\n");
        areaSQL.append("       CD_TIP_INS_ATR\n");
        areaSQL.append("  FROM RAC.T_RELATORIO_CURSO R, CURSOS C\n");
        areaSQL.append(" WHERE R.CD_CURSO = C.CD_CURSO\n");
        areaSQL.append("   AND R.ID = :businessKey");

        sqlTemplates.put("DadosCurso", areaSQL.toString());

        areaSQL = new StringBuffer();

        // Outer layer of DadosAlunosDiplomados. It turns the counts below into
        // integer-percent-style rates and guards each zero divisor with 0. Example: graduados 30
        // and nrInscritosDuracaoCurso 120 give 30*100/120 = 25 for taxaAprovacaoDuracaoCurso.
        // Example: nrGraduadoDuracaoCurso 24 and graduados 30 give 80 for
        // taxaConclusaoDuracaoCurso.
        areaSQL.append("select r.*,  \n");
        areaSQL.append("       case when(nrInscritosDuracaoCurso = 0) then 0  \n");
        areaSQL.append("       else (graduados * 100) / nrInscritosDuracaoCurso end taxaAprovacaoDuracaoCurso, \n");
        areaSQL.append("       case when(graduados = 0) then 0  \n");
        areaSQL.append("       else (nrGraduadoDuracaoCurso * 100) / graduados end taxaConclusaoDuracaoCurso \n");
        areaSQL.append("from ( \n");
        areaSQL.append("select c.*,  \n");
        // The course duration picks the enrolment count of the final curricular year and the
        // cumulative graduates up to that duration. Example: a duration of 3 uses nrInscritos3Ano
        // and graduados1Ano+graduados2Anos+graduados3Anos. Oracle DECODE without a default yields
        // NULL for durations above 3, so both rates then come out NULL.
        areaSQL.append("       decode(nrDuracaoCurso, 0, 0, \n");
        areaSQL.append("                              1, nrInscritos1Ano, \n");
        areaSQL.append("                              2, nrInscritos2Ano, \n");
        areaSQL.append("                              3, nrInscritos3Ano) nrInscritosDuracaoCurso, \n");
        areaSQL.append("       decode(nrDuracaoCurso, 0, 0, \n");
        areaSQL.append("                              1, graduados1Ano, \n");
        areaSQL.append("                              2, graduados1Ano + graduados2Anos, \n");
        areaSQL.append("                              3, graduados1Ano+graduados2Anos+graduados3Anos) nrGraduadoDuracaoCurso \n");
        areaSQL.append("from ( select h.cd_lectivo, h.cd_curso,  \n");
        // Course duration is the largest nr_duracao_curso across the course's active plans. If
        // every plan has it null, NVL falls back to the highest curricular year (cd_a_s_cur) in
        // those plans.
        areaSQL.append("(      select nvl(max(nr_duracao_curso), max(pd.cd_a_s_cur)) \n");
        areaSQL.append("       from plandisc_atrib pd, planos p  \n");
        areaSQL.append("       where pd.cd_curso = h.cd_curso  \n");
        areaSQL.append("       and pd.cd_curso = p.cd_curso  \n");
        areaSQL.append("       and pd.cd_plano = p.cd_plano \n");
        areaSQL.append("       and p.cd_activo = 'S') nrDuracaoCurso, \n");
        // COUNT ignores NULL, so each CASE without an ELSE counts only the history rows of that
        // curricular year in the report's academic year.
        areaSQL.append("              count(case when( h.cd_a_s_cur = 1 ) then 1 end) nrInscritos1Ano,  \n");
        areaSQL.append("              count(case when( h.cd_a_s_cur = 2 ) then 1 end) nrInscritos2Ano,  \n");
        areaSQL.append("              count(case when( h.cd_a_s_cur = 3 ) then 1 end) nrInscritos3Ano,  \n");
        // A final situation code of 3 is what counts a student as a graduate in this query. The
        // same test gates every graduadosNAnos column and the average.
        areaSQL.append("              count(case when( a.cd_situa_fin in (3)) then 1 end) graduados, \n");
        areaSQL.append("              count(case when( a.cd_situa_fin in (3)) then   \n");
        // For a graduate, this counts that student's history rows in the course up to the report
        // year. DECODE returns 1 only when the count equals N, and NULL otherwise, so the outer
        // COUNT tallies graduates with exactly N years on record. Example: a graduate with 2 rows
        // adds to graduados2Anos only.
        areaSQL.append("                (select decode(count(*),1,1) from histalun hi   \n");
        areaSQL.append("                 where hi.cd_lectivo <= h.cd_lectivo   \n");
        areaSQL.append("                 and hi.cd_curso = h.cd_curso   \n");
        areaSQL.append("                 and hi.cd_aluno = h.cd_aluno )  \n");
        areaSQL.append("                end) graduados1Ano,  \n");
        areaSQL.append("              count(case when( a.cd_situa_fin in (3)) then   \n");
        areaSQL.append("                (select decode(count(*),2,1) from histalun hi   \n");
        areaSQL.append("                 where hi.cd_lectivo <= h.cd_lectivo   \n");
        areaSQL.append("                 and hi.cd_curso = h.cd_curso   \n");
        areaSQL.append("                 and hi.cd_aluno = h.cd_aluno )  \n");
        areaSQL.append("                end) graduados2Anos,  \n");
        areaSQL.append("              count(case when( a.cd_situa_fin in (3)) then   \n");
        areaSQL.append("                (select decode(count(*),3,1) from histalun hi   \n");
        areaSQL.append("                 where hi.cd_lectivo <= h.cd_lectivo   \n");
        areaSQL.append("                 and hi.cd_curso = h.cd_curso   \n");
        areaSQL.append("                 and hi.cd_aluno = h.cd_aluno )  \n");
        areaSQL.append("                end) graduados3Anos,  \n");
        areaSQL.append("              count(case when( a.cd_situa_fin in (3)) then   \n");
        areaSQL.append("                (select decode(count(*),4,1) from histalun hi   \n");
        areaSQL.append("                 where hi.cd_lectivo <= h.cd_lectivo   \n");
        areaSQL.append("                 and hi.cd_curso = h.cd_curso   \n");
        areaSQL.append("                 and hi.cd_aluno = h.cd_aluno )  \n");
        areaSQL.append("                end) graduados4Anos,  \n");
        areaSQL.append("              count(case when( a.cd_situa_fin in (3)) then   \n");
        areaSQL.append("                (select decode(count(*),5,1) from histalun hi   \n");
        areaSQL.append("                 where hi.cd_lectivo <= h.cd_lectivo   \n");
        areaSQL.append("                 and hi.cd_curso = h.cd_curso   \n");
        areaSQL.append("                 and hi.cd_aluno = h.cd_aluno )  \n");
        areaSQL.append("                end) graduados5Anos,  \n");
        areaSQL.append("              count(case when( a.cd_situa_fin in (3)) then   \n");
        // Unlike the exact-match columns above, this one catches every graduate with six or more
        // history rows.
        areaSQL.append("                (select (case when count(*) >=6 then 1 else null end) from histalun hi   \n");
        areaSQL.append("                 where hi.cd_lectivo <= h.cd_lectivo   \n");
        areaSQL.append("                 and hi.cd_curso = h.cd_curso   \n");
        areaSQL.append("                 and hi.cd_aluno = h.cd_aluno )  \n");
        areaSQL.append("                end) graduados6Anos,  \n");
        // Mean final grade of the graduates. NVL turns the NULL average of an empty set into 0.
        areaSQL.append("                nvl(avg(case when( a.cd_situa_fin in (3)) then a.nr_not_fin end ),0) media  \n");
        areaSQL.append("            from RAC.T_RELATORIO_CURSO R, histalun h, cursos c, alunos a  \n");
        areaSQL.append("            where h.cd_curso = c.cd_curso  \n");
        areaSQL.append("            and h.cd_curso = a.cd_curso  \n");
        areaSQL.append("            and h.cd_aluno = a.cd_aluno  \n");
        // Students with final situation 5 are excluded from every count and average in this query.
        areaSQL.append("            and a.cd_situa_fin != 5  \n");
        areaSQL.append("            and h.cd_lectivo = r.cd_lectivo  \n");
        areaSQL.append("            and c.cd_curso = r.cd_curso  \n");
        areaSQL.append("            AND R.ID = :businessKey           \n");
        // One row per academic year and course. The joins pin both to the report row, so the query
        // yields at most one row.
        areaSQL.append("            group by h.cd_lectivo, h.cd_curso  \n");
        areaSQL.append(" )c )r \n");

        sqlTemplates.put("DadosAlunosDiplomados", areaSQL.toString());

        areaSQL = new StringBuffer();

        // Buckets the curricular units of the report's course and year by approval rate, once
        // against assessed students and once against enrolled students. The bounds are 90 and up,
        // 75 up to but not including 90, and below 75. Example: 17 approved of 20 assessed gives
        // 85, which is counted in taxaAproAvaliadosEntre75e89.
        areaSQL.append("select count(case when (taxaaprovacaoavaliados >= 90) then 1 end ) taxaAproAvaliadosSup90, \n");
        areaSQL.append("       count(case when (taxaaprovacaoavaliados >= 75 and taxaaprovacaoavaliados < 90) then 1 end ) taxaAproAvaliadosEntre75e89, \n");
        areaSQL.append("       count(case when (taxaaprovacaoavaliados < 75) then 1 end ) taxaAproAvaliadosInf75, \n");
        areaSQL.append("       count(case when (taxaaprovacaoinscrito >= 90) then 1 end ) taxaAproInscritosSup90, \n");
        areaSQL.append("       count(case when (taxaaprovacaoinscrito >= 75 and taxaaprovacaoinscrito < 90) then 1 end ) taxaAproInscritosEntre75e89, \n");
        areaSQL.append("       count(case when (taxaaprovacaoinscrito < 75) then 1 end ) taxaAproInscritosInf75 \n");
        areaSQL.append("from (  \n");
        // Each rate is computed per unit and falls back to 0 when its divisor is zero. A unit with
        // no assessed students therefore lands in the below-75 bucket.
        areaSQL.append("  select case when (avaliados=0) then 0 \n");
        areaSQL.append("              else (aprovados*100)/avaliados end taxaaprovacaoavaliados, \n");
        areaSQL.append("         case when (inscritos=0) then 0 \n");
        areaSQL.append("              else (aprovados*100)/inscritos end taxaaprovacaoinscrito               \n");
        areaSQL.append("  from (select i.cd_lectivo, i.cd_curso, i.cd_discip, \n");
        // A student counts as assessed with status 2, or with status 3 when the final grade is
        // present and not 0. Enrolled means any status other than 5. Approved means status 2 only.
        areaSQL.append("              count(decode(i.cd_status, 2, 1, 3, decode(i.nr_not_fin,null,null,0,null,1), null)) avaliados, \n");
        areaSQL.append("              count(decode(i.cd_status, 5, null,1)) inscritos, \n");
        areaSQL.append("              count(decode(i.cd_status, 2, 1)) aprovados \n");
        areaSQL.append("        from rac.t_relatorio_curso r, cursos c, inscri i \n");
        areaSQL.append("        where r.cd_curso = c.cd_curso \n");
        areaSQL.append("        and r.cd_lectivo = i.cd_lectivo \n");
        // Units are matched through the course column cd_cur_dis of the enrolment rows and grouped
        // by the unit's own cd_curso and cd_discip.
        areaSQL.append("        and r.cd_curso = i.cd_cur_dis \n");
        areaSQL.append("        and r.id = :businessKey");
        areaSQL.append("        group by i.cd_lectivo, i.cd_curso, i.cd_discip \n");
        areaSQL.append("       ) c \n");
        areaSQL.append(") \n");

        sqlTemplates.put("DadosAprovacoesUC", areaSQL.toString());

        areaSQL = new StringBuffer();

        // Tallies the unit reports of the course and year by their manual and automatic
        // classifications. A row can be counted in more than one column. Example: a manual 'N'
        // together with an automatic 'A' counts in both NEGATIVAS and DADOS_INSUFICIENTES.
        areaSQL.append("SELECT COUNT(CASE WHEN (RU.CLASSIFICACAO_UC = 'N' OR RU.CLASSIFICACAO_UC_AUTO = 'N') THEN 1 END ) NEGATIVAS, \n");
        // A unit is positive when one classification is 'P' and the other is either 'P' or NULL.
        // Any 'N' or 'A' on the other side keeps it out of POSITIVAS.
        areaSQL.append("       COUNT(CASE WHEN ((RU.CLASSIFICACAO_UC = 'P' AND RU.CLASSIFICACAO_UC_AUTO ='P') OR \n");
        areaSQL.append("                        (RU.CLASSIFICACAO_UC = 'P' AND RU.CLASSIFICACAO_UC_AUTO IS NULL) OR \n");
        areaSQL.append("                        (RU.CLASSIFICACAO_UC_AUTO = 'P' AND RU.CLASSIFICACAO_UC IS NULL )) THEN 1 END ) POSITIVAS, \n");
        areaSQL.append("       COUNT(CASE WHEN (RU.CLASSIFICACAO_UC IS NULL AND RU.CLASSIFICACAO_UC_AUTO IS NULL) THEN 1 END ) NADA_ASSINALAR, \n");
        areaSQL.append("       COUNT(CASE WHEN (RU.CLASSIFICACAO_UC_AUTO = 'A') THEN 1 END ) DADOS_INSUFICIENTES \n");
        areaSQL.append("FROM RAC.T_RELATORIO_CURSO R, RUC RU \n");
        areaSQL.append("WHERE R.CD_LECTIVO = RU.CD_LECTIVO \n");
        areaSQL.append("AND   R.CD_CURSO = RU.CD_CURSO \n");
        areaSQL.append("AND R.ID = :businessKey \n");

        sqlTemplates.put("DadosRUCsCurso", areaSQL.toString());

        areaSQL = new StringBuffer();

        // Returns one row per unit report with a negative classification in the report's year.
        // Each text column is fetched from DIF.REPORT_INSTANCE_AREA by the stored area id.
        areaSQL.append("SELECT  \n");
        // The automatic and manual situation texts are each returned only when their own
        // classification is 'N'. Otherwise the column is NULL even if an area id is stored.
        areaSQL.append("  CASE WHEN(RU.CLASSIFICACAO_UC_AUTO = 'N' AND SINALIZACAO_AUTO_AREA_ID IS NOT NULL) THEN \n");
        areaSQL.append("    (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA WHERE RIA.ID = SINALIZACAO_AUTO_AREA_ID) \n");
        areaSQL.append("  END SITUACAO_NEG_AUTO, \n");
        areaSQL.append("  CASE WHEN(RU.CLASSIFICACAO_UC = 'N' AND SIT_REL_NEGATIVA_AREA_ID IS NOT NULL) THEN \n");
        areaSQL.append("    (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA WHERE RIA.ID = SIT_REL_NEGATIVA_AREA_ID) \n");
        areaSQL.append("  END SITUACAO_NEG_MAN, \n");
        areaSQL.append("  (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA WHERE RIA.ID = PLANO_MELHORIA_AREA_ID) PLANO_MELHORIA, \n");
        areaSQL.append("  (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA WHERE RIA.ID = RECURSOS_NECESSARIOS_AREA_ID) RECURSOS_NECESSARIOS \n");
        areaSQL.append("FROM RAC.T_RELATORIO_CURSO R, RUC RU \n");
        areaSQL.append("WHERE R.CD_LECTIVO = RU.CD_LECTIVO \n");
        areaSQL.append("AND   R.CD_CURSO = RU.CD_CURSO \n");
        areaSQL.append("AND (RU.CLASSIFICACAO_UC = 'N' OR RU.CLASSIFICACAO_UC_AUTO = 'N') \n");
        areaSQL.append("AND R.ID = :businessKey \n");

        sqlTemplates.put("DadosPlanosMelhoria", areaSQL.toString());

        areaSQL = new StringBuffer();

        // Same improvement-plan extraction as DadosPlanosMelhoria, but applied to the negative
        // unit reports of the previous academic year. It also adds the current year's evaluation
        // of each plan as AVALIACAO.
        areaSQL.append("SELECT RU.ID, CASE WHEN(RU.CLASSIFICACAO_UC_AUTO = 'N' AND RU.SINALIZACAO_AUTO_AREA_ID IS NOT NULL) THEN \n");
        areaSQL.append("            (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA WHERE RIA.ID = RU.SINALIZACAO_AUTO_AREA_ID) \n");
        areaSQL.append("       END SITUACAO_NEG_AUTO, \n");
        areaSQL.append("       CASE WHEN(RU.CLASSIFICACAO_UC = 'N' AND RU.SIT_REL_NEGATIVA_AREA_ID IS NOT NULL) THEN \n");
        areaSQL.append("            (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA WHERE RIA.ID = RU.SIT_REL_NEGATIVA_AREA_ID) \n");
        areaSQL.append("       END SITUACAO_NEG_MAN, \n");
        areaSQL.append("       (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA WHERE RIA.ID = RU.PLANO_MELHORIA_AREA_ID) PLANO_MELHORIA, \n");
        areaSQL.append("       (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA WHERE RIA.ID = RU.RECURSOS_NECESSARIOS_AREA_ID) RECURSOS_NECESSARIOS, \n");
        // Finds the same unit and period in the report's own year and reads the area that
        // evaluates the earlier improvement plan.
        areaSQL.append("       (SELECT CONTENT FROM DIF.REPORT_INSTANCE_AREA RIA, RUC RU2  \n");
        areaSQL.append("                       WHERE RU2.CD_LECTIVO = R.CD_LECTIVO \n");
        areaSQL.append("                       AND   RU2.CD_PERIODO = RU.CD_PERIODO \n");
        areaSQL.append("                       AND   RU2.CD_CURSO = RU.CD_CURSO \n");
        areaSQL.append("                       AND   RU2.CD_DISCIP = RU.CD_DISCIP \n");
        areaSQL.append("                       AND   RIA.ID = RU2.AVALIA_PLANO_MELHORIA_AREA_ID ) AVALIACAO \n");
        areaSQL.append("FROM RAC.T_RELATORIO_CURSO R, RUC RU \n");
        // The previous year is the greatest TBLECTIVO code strictly below the report's year. If no
        // earlier year exists, the subquery is NULL and no rows match.
        areaSQL.append("WHERE RU.CD_LECTIVO = (SELECT MAX(CD_LECTIVO) FROM TBLECTIVO WHERE CD_LECTIVO < R.CD_LECTIVO) \n");
        areaSQL.append("AND   R.CD_CURSO = RU.CD_CURSO \n");
        areaSQL.append("AND (RU.CLASSIFICACAO_UC = 'N' OR RU.CLASSIFICACAO_UC_AUTO = 'N') \n");
        areaSQL.append("AND R.ID = :businessKey \n");

        sqlTemplates.put("DadosPlanosMelhoriaAnterior", areaSQL.toString());
    }

    /**
     * Creates the three default areas at positions 1, 2 and 3, in the same order as the calls.
     * areaPos advances after each call, so adding an area means adding another take-and-increment
     * step.
     */
    @Override
    public void addDefaultAreasToTemplate(ReportTemplate reportTemplate) throws DataSetException {
        Long areaPos = 1L;

        Long alunosDiplomadosPos = areaPos;
        areaPos++;
        criarDadosAlunosDiplomados(reportTemplate, alunosDiplomadosPos);

        Long aprovacoesUCPos = areaPos;
        areaPos++;
        criarDadosAprovacoesUC(reportTemplate, aprovacoesUCPos);

        Long rucsPos = areaPos;
        areaPos++;
        criarDadosRUCs(reportTemplate, rucsPos);
    }

    /**
     * Each criar method follows the same two-step order. First it inserts the area, then it
     * inserts the SQL rows pointing at the returned area. The SQL rows need the area as stored,
     * which is why the insert result replaces the local reference.
     */
    private void criarDadosAlunosDiplomados(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

        ReportTemplateArea area = new ReportTemplateArea();
        area.setReportTemplate(reportTemplate);
        area.setTitle("Síntese dos resultados globais do curso");
        area.setShowTitle(true);
        area.setType(AreaType.FREE_MARKER.getDBRepresentation());
        // The body of the area is the FreeMarker file contents. If reading the file fails, an
        // empty string is stored.
        area.setContent(getTemplateContent("modeloRelatorioCursoAlunosDiplomados.ftl"));
        area.setCustomizable(false);
        area.setMandatory(false);
        area.setPosition(areaPos);
        area.setPrivate_(false);
        area = getDBService().getReportTemplateAreaDataSet().insert(area);

        ReportTemplateAreaSql areaSql = new ReportTemplateAreaSql();
        areaSql.setName("DadosAlunosDiplomados");
        // The SQL row name is the variable key that the query is registered under, and it matches
        // the sqlTemplates key it is read from.
        areaSql.setSql(sqlTemplates.get("DadosAlunosDiplomados"));
        // A null data source is set on every SQL row created here.
        areaSql.setSqlDataSource(null);
        areaSql.setReportTemplateArea(area);
        getDBService().getReportTemplateAreaSqlDataSet().insert(areaSql);
    }

    private void criarDadosAprovacoesUC(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

        ReportTemplateArea area = new ReportTemplateArea();
        area.setReportTemplate(reportTemplate);
        // The second area holds the approval-rate buckets per curricular unit from
        // DadosAprovacoesUC.
        area.setTitle("Desempenho Escolar nas Unidades Curriculares do Curso");
        area.setShowTitle(true);
        area.setType(AreaType.FREE_MARKER.getDBRepresentation());
        area.setContent(getTemplateContent("modeloRelatorioCursoDadosAprovacoesUC.ftl"));
        area.setCustomizable(false);
        area.setMandatory(false);
        area.setPosition(areaPos);
        area.setPrivate_(false);
        area = getDBService().getReportTemplateAreaDataSet().insert(area);

        ReportTemplateAreaSql areaSql = new ReportTemplateAreaSql();
        areaSql.setName("DadosAprovacoesUC");
        areaSql.setSql(sqlTemplates.get("DadosAprovacoesUC"));
        areaSql.setSqlDataSource(null);
        areaSql.setReportTemplateArea(area);
        getDBService().getReportTemplateAreaSqlDataSet().insert(areaSql);

    }

    /**
     * The improvement-plan area is the only one with several queries. All three SQL rows below
     * point at the same stored area.
     */
    private void criarDadosRUCs(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

        ReportTemplateArea area = new ReportTemplateArea();
        area.setReportTemplate(reportTemplate);
        area.setTitle("Plano de Ação para a Melhoria");
        area.setShowTitle(true);
        area.setType(AreaType.FREE_MARKER.getDBRepresentation());
        area.setContent(getTemplateContent("modeloRelatorioCursoDadosRUCs.ftl"));
        area.setCustomizable(false);
        area.setMandatory(false);
        area.setPosition(areaPos);
        area.setPrivate_(false);
        area = getDBService().getReportTemplateAreaDataSet().insert(area);

        ReportTemplateAreaSql areaSql = new ReportTemplateAreaSql();
        areaSql.setName("DadosRUCsCurso");
        areaSql.setSql(sqlTemplates.get("DadosRUCsCurso"));
        areaSql.setSqlDataSource(null);
        areaSql.setReportTemplateArea(area);
        getDBService().getReportTemplateAreaSqlDataSet().insert(areaSql);

        // A new ReportTemplateAreaSql is created for each query, so each insert gets its own row
        // rather than a reused object.
        areaSql = new ReportTemplateAreaSql();
        areaSql.setName("DadosPlanosMelhoria");
        areaSql.setSql(sqlTemplates.get("DadosPlanosMelhoria"));
        areaSql.setSqlDataSource(null);
        areaSql.setReportTemplateArea(area);
        getDBService().getReportTemplateAreaSqlDataSet().insert(areaSql);

        areaSql = new ReportTemplateAreaSql();
        areaSql.setName("DadosPlanosMelhoriaAnterior");
        areaSql.setSql(sqlTemplates.get("DadosPlanosMelhoriaAnterior"));
        areaSql.setSqlDataSource(null);
        areaSql.setReportTemplateArea(area);
        getDBService().getReportTemplateAreaSqlDataSet().insert(areaSql);

    }

    /**
     * Builds the template variables for one course report. Fixed entries come first, then every
     * DadosCurso column. The map is case-insensitive, so a column named like a fixed key, in any
     * case, would replace that key's value.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject) {

        Map<String, Object> map = new CaseInsensitiveHashMap<Object>();
        RelatorioCurso relatorioCurso = (RelatorioCurso) businessObject;
        GenericBeanAttributes bean;

        // openTransaction reports whether a transaction was already active. Commit and rollback
        // below run only when this method started the transaction, leaving an outer one to its
        // owner.
        Session session = SIGESFactory.getSession(null);
        boolean wasActive = SIGESFactory.openTransaction(null);

        try{

            // The report id is put into the SQL by plain text replacement of :businessKey before
            // the query runs on the session's JDBC connection.
            SQLDataSet sqlDataSet = new SQLDataSet(session.connection(), sqlTemplates.get("DadosCurso").replace(":businessKey", relatorioCurso.getId().toString()), SQLDialect.ORACLE);
            // DadosCurso is expected to match exactly one row, through the join of the report to
            // its course.
            bean = (GenericBeanAttributes) sqlDataSet.query().singleValue();

            // These calls read the course and academic-year relations of the report.
            // getReportInstanceAssociatedBusinessObjectByID fetches both with joins.
            map.put("anoLectivo", relatorioCurso.getTableLectivo().getCodeLectivo());
            // The raw academic-year code goes under anoLectivo, and its description from the
            // stored procedure goes under anoLectivoFormatado.
            map.put("anoLectivoFormatado", SIGESStoredProcedures.getAnoLectivoDescription(relatorioCurso.getTableLectivo().getCodeLectivo()));
            map.put("nomeCurso", relatorioCurso.getCursos().getNameCurso());
            map.put("now", DateUtils.simpleDateToString(new Date()));

            for (String key : bean.getAttributeNames()) {
                map.put(key, bean.getAttribute(key));
            }

            // The commit happens after every variable is read, so a failure while copying leaves
            // the transaction to the catch block or to its owner.
            if (!wasActive) {
                session.getTransaction().commit();
            }

        } catch (DataSetException e){
            e.printStackTrace();

            // A query failure is rolled back only for a transaction opened here, then rethrown
            // unchecked, so callers never receive a partly filled map.
            if (!wasActive) {
                session.getTransaction().rollback();
            }
            throw new RuntimeException(e);
        }
        

        return map;
    }

    /**
     * Loads the course report whose id equals businessKey, joining its course and academic year.
     * On DataSetException it prints the trace and returns null instead of throwing.
     */
    @Override
    public IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(String businessKey) {
        IBeanAttributes result = null;
        try {
            Query<RelatorioCurso> query = (new SIGESDirectoryImpl(null)).getRAC().getRelatorioCursoDataSet().query();
            query.addJoin(RelatorioCurso.FK().cursos(), JoinType.NORMAL);
            query.addJoin(RelatorioCurso.FK().tableLectivo(), JoinType.NORMAL);
            query.equals("id", businessKey);
            result = query.singleValue();
        } catch (DataSetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the shared static map itself, not a copy.
     */
    public Map<String, String> getSQLTemplates() {
        return sqlTemplates;
    }

    private String getTemplateContent(String templateName) {
        // The directory is located through the context class loader, and its URL path is used as a
        // file-system path with the template name appended.
        File file = new File(Thread.currentThread().getContextClassLoader().getResource(TEMPLATE_PATH).getPath() + "/" + templateName);

        try {
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The publication template URL comes from the RAC configuration singleton. A
     * ConfigurationException from it passes straight to the caller.
     */
    public String getTemplateURL() throws ConfigurationException {
    	return RACConfiguration.getInstance().getTemplatePublicacaoRelatorioCurso();
    }    
}
