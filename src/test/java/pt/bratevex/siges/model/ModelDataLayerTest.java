/*
 * Checks the SIGES model layer directly on a private in-memory H2 database in Oracle mode, created
 * once before all tests and seeded by DatabaseInitializer, through the directories of one
 * ISIGESInstance shared by the tests. The reads check sample rows and foreign-key navigation. The
 * FUC test inserts, queries, updates and deletes, closing the session between steps so that each
 * read goes back to the database. The RAC test runs every SQL template of the course report
 * context through SQLDataSet. The URL property is saved and restored so that tests that run later
 * see their own setting.
 */
package pt.bratevex.siges.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.bratevex.dif.database.DatabaseInitializer;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.siges.model.data.cse.Ramos;
import pt.bratevex.siges.model.data.csp.Funcionarios;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.impl.SIGESInstanceInitializerImpl;
import pt.bratevex.siges.rac.rules.utils.RACReportTemplateContextImpl;

/**
 * The SIGES model on an in-memory H2 database with the schema and the sample data: reads and writes through the
 * program's directories, and given SQL of the RAC report context through SQLDataSet.
 */
public class ModelDataLayerTest {

	/**
	 * Null when the property was unset, in which case closeDatabase clears it instead of restoring
	 * it.
	 */
	private static String previousUrl;
	private static ISIGESInstance siges;

	@BeforeAll
	static void openDatabase() throws Exception
	{
		previousUrl = System.getProperty(SIGESFactory.URL_KEY);
		// System.nanoTime makes the database name new on each run; DB_CLOSE_DELAY=-1 keeps the
		// in-memory data while connections close, and MODE=Oracle with DEFAULT_NULL_ORDERING=HIGH
		// makes H2 follow Oracle's syntax and null ordering.
		System.setProperty(SIGESFactory.URL_KEY,
				"jdbc:h2:mem:modeldatalayer" + System.nanoTime() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		DatabaseInitializer.initialize();
		// A second run over the same database must neither fail nor duplicate the sample data.
		DatabaseInitializer.initialize(); // idempotent
		siges = new SIGESInstanceInitializerImpl().getSIGESInstance(null);
	}

	@AfterAll
	static void closeDatabase()
	{
		// Ends any session the tests left open before the property is put back.
		SIGESFactory.closeSession();
		if (previousUrl == null)
			System.clearProperty(SIGESFactory.URL_KEY);
		else
			System.setProperty(SIGESFactory.URL_KEY, previousUrl);
	}

	@Test
	void sampleDataThroughTheDirectories() throws Exception
	{
		assertEquals(1L, siges.getSIGES().getTableInstituicDataSet().get("1").getCodeInstituic());
		Funcionarios docente = siges.getCSP().getFuncionariosDataSet().get("101");
		assertEquals(1001L, docente.getIndividuo().getIdIndividuo());
		assertNotNull(docente.getIndividuo().getEmail());

		// Ramos has a composite key written as "100:1:0", and its id prints back in the same form.
		Ramos ramo = siges.getCSE().getRamosDataSet().get("100:1:0");
		assertEquals("100:1:0", ramo.getId().toString());
		assertEquals(100L, ramo.getPlanos().getCursos().getCodeCurso());

		// As RelatorioRules.funcionarioPodeAccao asks it
		Query<AccoesPerfis> acessos = siges.getWEBCSD().getAccoesPerfisDataSet().query();
		acessos.addJoin(AccoesPerfis.FK().accoes(), JoinType.NORMAL);
		acessos.equals(AccoesPerfis.FK().perfis().funcionarios().CODEFUNCIONARIO(), "201");
		acessos.equals(AccoesPerfis.FK().accoes().APLICACAO(), "RUC");
		acessos.equals(AccoesPerfis.FK().accoes().ACCAO(), "PUBLICAR");
		// Exactly one PUBLICAR access on the RUC application reaches staff member 201 through the
		// joined profiles.
		assertEquals(1L, acessos.count());
	}

	@Test
	void fucFoundUpdatedAndDeleted() throws Exception
	{
		Configuracao modelo = new Configuracao();
		modelo.setDescricao("Modelo FUC");
		modelo.setTableLectivo(siges.getCSE().getTableLectivoDataSet().get("202526"));
		modelo = siges.getFUC().getConfiguracaoDataSet().insert(modelo);

		Fuc fuc = new Fuc();
		fuc.setEstado('E');
		fuc.setTableLectivo(modelo.getTableLectivo());
		fuc.setTableDiscip(siges.getCSE().getTableDiscipDataSet().get("5001"));
		fuc.setTableInstituic(siges.getSIGES().getTableInstituicDataSet().get("1"));
		fuc.setTablePeriodos(siges.getSIGES().getTablePeriodosDataSet().get("S1"));
		fuc.setCursos(siges.getCSE().getCursosDataSet().get("100"));
		fuc.setRamos(siges.getCSE().getRamosDataSet().get("100:1:0"));
		fuc.setConfiguracao(modelo);
		IDataSet<Fuc> fucs = siges.getFUC().getFucDataSet();
		Long id = fucs.insert(fuc).getId();
		assertNotNull(id);

		Query<Fuc> query = fucs.query();
		query.addJoin(Fuc.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN);
		query.equals(Fuc.FK().tableDiscip().CODEDISCIP(), "5001");
		query.equals(Fuc.FK().tableLectivo().CODELECTIVO(), "202526");
		// A raw SQL filter refers to the main table by the alias this_ and picks the new row by
		// rowid.
		query.addFilter(new Filter(FilterType.SQL, "this_.CD_PERIODO = 'S1' AND this_.rowid = '" + id + "'"));
		Fuc found = query.singleValue();
		assertEquals(id, found.getId());
		assertEquals("Modelo FUC", found.getAttributeAsString(Fuc.FK().configuracao().DESCRICAO()));

		found.setEstado('P');
		fucs.update(found);
		// Closing the session makes the next get read the row again instead of reusing the updated
		// object.
		SIGESFactory.closeSession();
		assertEquals(Character.valueOf('P'), fucs.get(id.toString()).getEstado());

		fucs.delete(id.toString());
		SIGESFactory.closeSession();
		// get answers null once the row is gone.
		assertNull(fucs.get(id.toString()));
	}

	@Test
	void givenSqlOfTheCourseReportContext() throws Exception
	{
		ConfiguracaoRelatorioCurso modelo = new ConfiguracaoRelatorioCurso();
		modelo.setDescricao("Modelo RAC");
		modelo.setTableLectivo(siges.getCSE().getTableLectivoDataSet().get("202526"));
		modelo = siges.getRAC().getConfiguracaoRelatorioCursoDataSet().insert(modelo);

		RelatorioCurso rac = new RelatorioCurso();
		rac.setEstado('E');
		rac.setCursos(siges.getCSE().getCursosDataSet().get("100"));
		rac.setTableLectivo(modelo.getTableLectivo());
		rac.setTableInstituic(siges.getSIGES().getTableInstituicDataSet().get("1"));
		rac.setConfiguracaoRelatorioCurso(modelo);
		rac = siges.getRAC().getRelatorioCursoDataSet().insert(rac);

		// The stand-in database trigger raised the course report alert for the new row
		Query<Sigesalerts> alerts = siges.getSIGES().getSigesalertsDataSet().query();
		alerts.equals("tablename", "RAC.T_RELATORIO_CURSO");
		alerts.equals("tablerowid", rac.getId().toString());
		// singleValue also requires that exactly one alert exists for the new row.
		assertEquals(10008L, alerts.singleValue().getAlertid());

		// The first commit's own path: the "DadosCurso" SQL over RAC.T_RELATORIO_CURSO and CURSOS
		RACReportTemplateContextImpl context = new RACReportTemplateContextImpl();
		Map<String, Object> vars = context.getContextVarsForBusinessObject(rac);
		assertEquals("Licenciatura em Gestão", String.valueOf(vars.get("NM_CURSO")));
		assertEquals("2025/2026", vars.get("anoLectivoFormatado"));

		// Every SQL template of that context runs against the schema
		for (Map.Entry<String, String> template : context.getSQLTemplates().entrySet()) {
			// :businessKey is replaced as text with the report id before the SQL runs.
			String sql = template.getValue().replace(":businessKey", rac.getId().toString());
			List<?> rows = new SQLDataSet(siges.getSession(), sql, SQLDialect.ORACLE).query().asList();
			assertNotNull(rows, template.getKey());
		}
		// Besides running, the context must offer at least six templates.
		assertTrue(context.getSQLTemplates().size() >= 6);
	}
}
