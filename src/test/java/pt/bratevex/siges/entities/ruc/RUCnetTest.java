/*
 * Integration tests that drive the RUC web application through an in-process test host, acting as
 * a staff member and as a lecturer, and check both the JSON replies and the database rows behind
 * them. A shared staff session and two grid models are set up once before any test, and every
 * request helper asserts an HTTP 200 before unwrapping the reply. The helper valor reads and
 * writes tables directly, to seed data the screens cannot make and to read state the replies do
 * not expose. Each test opens its RUCs through the list's criarAction and then follows one
 * workflow: editing, classification, grid actions, bulk jobs, models, notifications or upload.
 */
package pt.bratevex.siges.entities.ruc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.HostTestSupport.Client;
import pt.bratevex.dif.HostTestSupport.Response;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.startup.DIFSettings;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;
import pt.bratevex.utils.config.IConfigurations;

/**
 * The rucnet jobs through the host, as the sample lecturer and staff member. A RUC is keyed by curricular unit, school
 * year and period (and course); each test owns its keys: 5001/202526 (editing), 5002/202526 (classification),
 * 5001/202526 of course 100 (alerts), 5002/202526 of course 100 (surveys of the validation), 5001/202425 (grid actions
 * and bulk runs), 5002/202425 (upload), 5003/202526 (automatic classification; the test makes the unit). The models of
 * institution 1 (one per year) give the grid rows; the other models are general ones, reached only by criarAction.
 */
public class RUCnetTest {

	/**
	 * The path ends with the year filter's parameter name, so callers append a year first and then
	 * further parameters, each starting with '&'.
	 */
	private static final String LISTA = "/ListaRUCs?codeLectivoFilter=";

	/**
	 * One logged-in session shared by every test; novoModelo posts through it, so it must be set
	 * before the models are made.
	 */
	private static Client staff;

	/**
	 * Grid model of 202526 with upload off; the automatic classification and notification tests
	 * open their RUCs under it.
	 */
	private static long modelo2526;

	/**
	 * Grid model of 202425 with upload on ("S"); the upload test expects its RUC to carry that
	 * flag as PERMITE_UPLOAD "S".
	 */
	private static long modelo2425;

	/**
	 * The order matters: the setting first, then the staff login, then the models, because
	 * novoModelo needs the session.
	 */
	@BeforeAll
	public static void modelos() throws Exception {
		RUCConfiguration.getInstance().setPermiteCarregarRUCExternas(true); // the RUC/General setting, as an administrator sets it
		staff = login("funcionario");
		// Institution "1" makes these two models the source of the grid rows, one per year.
		modelo2526 = novoModelo("202526", "1", "N", "RUC grelha");
		modelo2425 = novoModelo("202425", "1", "S", "RUC externo");
		// the first grid decides, once, whether the list adds the existing RUCs of a course: none exist yet
		assertTrue(ajax(staff.get(LISTA + "202526&_ajax=getDisciplinas")).getBoolean("success"));
		// Runs before any test seeds its own enrolments, so the three rows the automatic
		// classification test inserts later keep their own status and marks.
		valor("UPDATE CSE.T_INSCRI SET CD_STATUS = 2, NR_NOT_FIN = 14 WHERE CD_LECTIVO = '202526'"); // final results: these RUCs do not wait for them
	}

	// ------------------------------------------------------------------------------------------------ helpers

	private static Client login(String user) {
		// A fresh client per call, so each login is its own session; the sample users use their
		// name as their password.
		Client client = HostTestSupport.client();
		assertEquals(200, client.login(user, user).status);
		return client;
	}

	private static JSONObject page(Response r) {
		// The body is the failure message, so a refused request shows the server's reply.
		assertEquals(200, r.status, r.body);
		return r.json();
	}

	private static JSONObject ajax(Response r) {
		// Ajax calls return their payload under the "ajax" key of the page reply.
		return page(r).getJSONObject("ajax");
	}

	/** A new model through the models grid (REST POST, INSERIR); institution "-1" is a general model. */
	private static long novoModelo(String ano, String instituicao, String upload, String descricao) {
		// The values are spliced into the JSON text as they are, so each must be free of double
		// quotes and backslashes to keep the body valid JSON.
		JSONObject a = ajax(staff.post("/ListarConfiguracoesRuc?_ajax=getConfiguracoes&operacao=INSERIR", "{\"descricao\":\"" + descricao
				+ "\",\"tableLectivo.codeLectivo\":\"" + ano + "\",\"tableInstituic.codeInstituic\":\"" + instituicao + "\",\"permiteUpload\":\""
				+ upload + "\",\"permiteUploadDocumentos\":\"N\",\"escolherAnexarFuc\":\"S\",\"dateLimiteEditar\":\"2026-06-30\"}"));
		assertTrue(a.getBoolean("success"), a.toString());
		// The new model is the first row of the grid's result; its id is what callers pass as
		// modeloId.
		return a.getJSONArray("result").getJSONObject(0).getLong("id");
	}

	/** Creates (or opens) the RUC of a unit through the list's criarAction; returns its id from the redirect. */
	private static long criarRUC(Client c, long discip, String ano, long modeloId, String extra) {
		// Period S1 and institution 1 are fixed; extra carries the course keys when the RUC
		// belongs to a course, and is empty for a RUC of the unit alone.
		JSONObject p = page(c.get(LISTA + ano + "&criarAction=true&codeDisciplina=" + discip + "&codeInstituicao=1&codeLectivo=" + ano
				+ "&codePeriodo=S1&modeloId=" + modeloId + extra));
		String redirect = p.getString("redirect");
		// A redirect to the edit screen shows the RUC exists; for "/EdicaoRUC?rucId=42" the text
		// after the first '=' is "42". Any parameter after the id would make parseLong throw.
		assertTrue(redirect.startsWith("/EdicaoRUC?rucId="), p.toString());
		return Long.parseLong(redirect.substring(redirect.indexOf('=') + 1));
	}

	private static JSONObject edicao(Client c, long rucId, String params) {
		// params is either empty or a run of parameters that each start with '&'.
		return page(c.get("/EdicaoRUC?rucId=" + rucId + params));
	}

	/** Submits the classification form; submitAction is a button label ("" for a plain save). */
	private static JSONObject classificar(Client c, long rucId, String submitAction, String campos) {
		// The label is URL-encoded because labels hold spaces and accents; "Aprovar plano e
		// validar RUC" is sent as "Aprovar+plano+e+validar+RUC". campos must already be
		// form-encoded, as NEGATIVA is.
		return page(c.postForm("/ClassificacaoUC?rucId=" + rucId + "&_submit=classificacaoForm", campos + "&submitAction="
				+ URLEncoder.encode(submitAction, StandardCharsets.UTF_8)));
	}

	/**
	 * A negative signalling with its description; the tests show that without the description the
	 * form reports an error, and that saving this sets CLASSIFICACAO_UC to "N".
	 */
	private static final String NEGATIVA = "sinalizacaoPositiva=N&sinalizacaoNegativa=S&descricaoSituacaoRelevanteNegativa=Taxa+de+sucesso+baixa";

	/**
	 * Adds the plan and the resources; the tests show that leaving out the plan's description is
	 * refused as a form error.
	 */
	private static final String PLANO = NEGATIVA + "&descricaoPlanoMelhoria=Tutorias+semanais&descricaoRecursosNecessarios=Dois+monitores";

	/** Runs a bulk job of the list over the rows of one unit and year until its worker ends. */
	private static JSONObject worker(String job, String ano, long discip) throws InterruptedException {
		// The same request is repeated up to 100 times, 100 ms apart, so the job gets roughly ten
		// seconds plus request time. The loop returns the props of the first reply whose hasEnded
		// is true; their counts arrive as strings.
		for (int i = 0; i < 100; i++) {
			JSONObject a = ajax(staff.get(LISTA + ano + "&codeDiscipFilter=" + discip + "&_ajax=" + job));
			if (a.getBoolean("hasEnded"))
				return a.getJSONObject("props");
			Thread.sleep(100);
		}
		// Reached only after 100 replies without hasEnded.
		throw new AssertionError(job + " did not end");
	}

	/** A grid row action (REST PUT businessId/action) on the list of a year. */
	private static JSONObject accao(String ano, long rucId, String action) {
		// The row is named by businessId, sent as a string, with an empty reason. The tests use
		// the actions "F", "REFRESH", "R" and "D" and read the outcome from message, success and
		// the returned row.
		return ajax(staff.put(LISTA + ano + "&_ajax=getDisciplinas", "{\"businessId\":\"" + rucId + "\",\"action\":\"" + action + "\",\"reason\":\"\"}"));
	}

	private static Object valor(String sql, Object... params) throws Exception {
		// A new JDBC connection per call, on the application's own database URL;
		// try-with-resources closes the statement and the connection even when an assertion fails
		// further up.
		try (Connection c = DriverManager.getConnection(DIFSettings.get(SIGESFactory.URL_KEY), "sa", ""); PreparedStatement s = c.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so params[0] binds the first '?'.
			for (int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			// Only text beginning exactly with "SELECT", in upper case and without leading blanks,
			// is run as a query; INSERT, UPDATE and the rest return the row count as an Integer.
			if (!sql.startsWith("SELECT"))
				return s.executeUpdate();
			try (ResultSet rs = s.executeQuery()) {
				// Only the first column of the first row is returned; no row gives null, which is
				// how the tests prove a delete.
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	private static String ruc(String coluna, long rucId) throws Exception {
		// The column name is concatenated into the SQL, so only fixed names from the tests go
		// here; the id is bound.
		Object v = valor("SELECT " + coluna + " FROM RUC.T_RUC WHERE ID = ?", rucId);
		// Values are compared as text, so state "E" or a numeric id compare the same way whatever
		// their SQL type.
		return v == null ? null : v.toString();
	}

	private static void assertContains(String text, JSONObject page) {
		// A substring match on the serialised messages array; the whole page is printed on
		// failure.
		assertTrue(mensagens(page).contains(text), page.toString());
	}

	private static String mensagens(JSONObject page) {
		return page.getJSONArray("messages").toString();
	}

	private static int paginas(byte[] pdf) throws Exception {
		// The first four bytes are read as ISO-8859-1 to check the PDF header before parsing;
		// fewer than four bytes throws an index error instead.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
		return new PdfReader(pdf).getNumberOfPages();
	}

	// ------------------------------------------------------------------------------------------------ jobs

	/** Job 1: the start moves the old CriarRUCsPorCurso setting to CriarRUCsPor once. */
	@Test
	public void arranqueMigraParametroAntigo() throws Exception {
		// An anonymous home page lists the registered applications; this shows rucnet is
		// registered under its display name.
		assertEquals("RUC Net", page(HostTestSupport.client().get("/")).getJSONObject("applications").getString("rucnet"));
		IConfigurations configs = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
		// Only the old key is written, so the migration's input is exactly "false".
		Properties old = new Properties();
		old.put("CriarRUCsPorCurso", "false");
		configs.writeConfiguration("RUC", "General", old);
		// init is run again by hand after the host's start, so the migration runs against the key
		// written above; "false" is expected to become "UC".
		new RUCnetApplication().init();
		assertEquals("UC", configs.readConfiguration("RUC", "General").getProperty("CriarRUCsPor"));
	}

	/** Jobs 2, 4, 5: the list, its grid with the RUC columns and filters, the combos; lecturers see their units. */
	@Test
	public void listaGrelhaEFiltros() throws Exception {
		// The list page's view and the flag that lets staff create RUCs.
		JSONObject lista = page(staff.get(LISTA + "202526"));
		assertEquals("uc/listaucs.jsp", lista.getString("view"));
		assertTrue(lista.getJSONObject("results").getBoolean("funcionarioPodeCriar"), lista.toString());

		JSONObject grelha = ajax(staff.get(LISTA + "202526&_ajax=getDisciplinas&codeDiscipFilter=5002"));
		// The first row of the grid filtered to unit 5002 must carry every RUC column named below.
		JSONObject linha = grelha.getJSONArray("result").getJSONObject(0);
		assertEquals(5002, linha.getInt("codeDiscip"));
		for (String campo : new String[] {"estado", "accao", "classificacaoUC", "planoMelhoria", "cursosCalc", "descAnoLectivo"})
			assertTrue(linha.containsKey(campo), campo + " " + linha);
		// The situation filter is only checked to be accepted.
		assertTrue(ajax(staff.get(LISTA + "202526&_ajax=getDisciplinas&situacaoFilter=SINAL_AGUA")).getBoolean("success"));
		// The CSV export's header is its first CRLF-terminated line, with columns split by ';'.
		String[] colunas = staff.get(LISTA + "202526&_ajax=getDisciplinas&_export=csv").body.split("\r\n")[0].split(";");
		// A set drops duplicates, so its size equals the array length only when no header repeats.
		assertEquals(colunas.length, new HashSet<String>(Arrays.asList(colunas)).size(), Arrays.toString(colunas)); // each column once
		// The state filter for units without a RUC is only checked to be accepted.
		JSONObject porCriar = ajax(staff.get(LISTA + "202526&_ajax=getDisciplinas&estadoFilter=POR_CRIAR"));
		assertTrue(porCriar.getBoolean("success"), porCriar.toString());

		// The test expects the year being listed at the second position of the years combo.
		assertEquals("202526", ajax(staff.get(LISTA + "202526&_ajax=anosLectivosFilter")).getJSONArray("result").getJSONObject(1).getString("id"));
		assertEquals("S1", ajax(staff.get(LISTA + "202526&_ajax=periodosLectivosFilter")).getJSONArray("result").getJSONObject(0).getString("id"));
		assertTrue(ajax(staff.get(LISTA + "202526&_ajax=getDescricaoModelos")).toString().contains("RUC grelha"));
		// Each combo must return at least one entry for the sample data.
		for (String combo : new String[] {"cursosFilter", "departamentosFilter", "disciplinasFilter", "docentesFilter", "getInstituic"})
			assertTrue(ajax(staff.get(LISTA + "202526&_ajax=" + combo)).getInt("total") >= 1, combo);

		Client docente = login("docente");
		// The lecturer's grid must be non-empty and hold only unit 5001.
		JSONArray linhas = ajax(docente.get(LISTA + "202526&_ajax=getDisciplinas")).getJSONArray("result");
		assertFalse(linhas.isEmpty());
		for (int i = 0; i < linhas.size(); i++)
			assertEquals(5001, linhas.getJSONObject(i).getInt("codeDiscip"));
	}

	/**
	 * Jobs 3, 13-16, 19, 20, 28, 34, 35: the surveys of a model, then a lecturer creates and edits a RUC; a pending survey
	 * refuses the finalising; the lock keeps others out; finalise (up to publishing), refresh, remove the publication,
	 * the preview and the download.
	 */
	@Test
	public void edicaoComInqueritosBloqueioEPublicacao() throws Exception {
		// A general model ("-1"), so its survey link touches none of the grid models.
		long modelo = novoModelo("202526", "-1", "N", "RUC inqueritos");
		String inqueritos = "/ConfigurarInqueritosRuc?configuracaoId=" + modelo;
		assertEquals("202526", page(staff.get(inqueritos)).getJSONObject("results").getString("codeLectivo"));
		assertEquals("1", ajax(staff.get(inqueritos + "&_ajax=listaInqueritosComquest")).getJSONArray("result").getJSONObject(0).getString("id"));
		assertEquals("S1", ajax(staff.get(inqueritos + "&_ajax=periodos&codeLectivo=202526")).getJSONArray("result").getJSONObject(0).getString("id"));
		// Links survey 1 to the model for period S1, required at finalising only (finalizar=S,
		// validar=N, publicar=N); the reply row carries the survey's name.
		JSONObject inquerito = ajax(staff.post(inqueritos + "&_ajax=listaInqueritosConfiguracaoRuc&descricao=Pedagogico&surveyId=1"
				+ "&finalizar=S&validar=N&publicar=N&tablePeriodos_codePeriodo=S1", "{}"));
		assertEquals("Inquérito pedagógico", inquerito.getJSONArray("result").getJSONObject(0).getString("surveyNameCalc"), inquerito.toString());

		Client docente = login("docente");
		// The lecturer opens the RUC, so the lecturer's session holds its edit lock; a new RUC
		// starts in state "E".
		long rucId = criarRUC(docente, 5001, "202526", modelo, "");
		assertEquals("E", ruc("ESTADO", rucId));
		JSONObject edicao = edicao(docente, rucId, "");
		assertEquals("ruc/docente/relatorio/edicaoruc.jsp", edicao.getString("view"));
		// The linked survey shows as pending on the edit screen, keyed by the link's description.
		assertTrue(edicao.getJSONObject("results").getJSONObject("listaInqueritosUnicos").getJSONObject("Pedagogico").getBoolean("pending"));

		// the lock: another user gets the warning and cannot break it; the same user in another session can
		assertEquals("ruc/docente/relatorio/avisoRucEmEdicao.jsp", edicao(staff, rucId, "&invalidateLock=true").getString("view"));
		Client outraSessao = login("docente");
		assertEquals("ruc/docente/relatorio/avisoRucEmEdicao.jsp", edicao(outraSessao, rucId, "").getString("view"));
		assertEquals("ruc/docente/relatorio/edicaoruc.jsp", edicao(outraSessao, rucId, "&invalidateLock=true").getString("view"));
		page(outraSessao.get(LISTA + "202526")); // reopening the list frees the lecturer's locks

		// A pending survey refuses the finalising, and the state stays "E".
		assertContains("inquéritos por preencher", edicao(docente, rucId, "&finalizar=true&anexarFuc=false"));
		assertEquals("E", ruc("ESTADO", rucId));
		// Marks survey instance 1 as answered straight in the database.
		valor("UPDATE COMQUEST.SURVEY_INSTANCE SET IS_VALID_RESPONSE = 'Y' WHERE ID = 1"); // the lecturer answers it in the survey system

		// The preview of a RUC still in edition renders as a one-page PDF.
		Response preview = docente.get("/EdicaoRUC?rucId=" + rucId + "&_document=previewruc");
		assertEquals(1, paginas(preview.bytes));
		String home = "/RelatorioUnidadeCurricular?_document=publicacaoRUC&anoLectivo=202526&codeDiscip=5001&codInstituic=1&codePeriodo=S1";
		assertEquals(1, paginas(docente.get(home).bytes)); // not published yet: a preview

		// With the survey answered the finalising goes through; anexarFuc=false is stored as "N"
		// in ANEXAR_FUC.
		JSONObject finalizada = edicao(docente, rucId, "&finalizar=true&anexarFuc=false");
		assertTrue(mensagens(finalizada).contains("finalizada"), finalizada.toString());
		assertEquals("P", ruc("ESTADO", rucId)); // the lecturer may also validate and publish
		assertEquals("N", ruc("ANEXAR_FUC", rucId));
		// The private document's id is kept to show that a refresh replaces it.
		String privado = ruc("ID_DOCUMENTO_PRIVADO", rucId);
		assertNotNull(privado);
		// Once published, the lecturer's home link returns a PDF rather than a JSON page.
		assertTrue(docente.get(home).contentType.contains("pdf"));
		assertEquals("null", HostTestSupport.client().get(home).json().getString("view")); // anonymous: no document
		assertEquals("uc/error.jsp", docente.get(home.replace("S1", "S9")).json().getString("view")); // no such RUC: RucException

		// The refresh regenerates the document, so its private id changes.
		edicao(docente, rucId, "&atualizar=true");
		assertNotEquals(privado, ruc("ID_DOCUMENTO_PRIVADO", rucId));
		// Removing the publication returns the RUC to "E" and clears the public document's id.
		assertContains("removida", edicao(docente, rucId, "&removerPublicacao=true"));
		assertEquals("E", ruc("ESTADO", rucId));
		assertNull(ruc("ID_DOCUMENTO", rucId));
	}

	/** A survey linked to a model after its RUC was opened blocks the RUC's validation at once; unlinked, it no longer does. */
	@Test
	public void inqueritoLigadoDepoisBloqueiaValidacao() throws Exception {
		// A general model with no surveys, so the RUC opened below has none.
		long modelo = novoModelo("202526", "-1", "N", "RUC inquerito da validacao");
		// A course RUC, with course 100, plan 1 and branch 0.
		long rucId = criarRUC(staff, 5002, "202526", modelo, "&codeCurso=100&codePlano=1&codeRamo=0");
		assertTrue(edicao(staff, rucId, "").getJSONObject("results").getJSONObject("listaInqueritosUnicos").isEmpty());
		// A positive classification, so no improvement plan holds up finalising.
		classificar(staff, rucId, "", "sinalizacaoPositiva=S&sinalizacaoNegativa=N&descricaoSituacaoRelevantePositiva=Boa+taxa");

		String inqueritos = "/ConfigurarInqueritosRuc?configuracaoId=" + modelo + "&_ajax=listaInqueritosConfiguracaoRuc";
		// The link requires the survey at validation (validar=S); its id is kept for the delete
		// below.
		long ligacao = ajax(staff.post(inqueritos + "&descricao=Pedagogico&surveyId=1&finalizar=N&validar=S&publicar=N&tablePeriodos_codePeriodo=S1", "{}"))
				.getJSONArray("result").getJSONObject(0).getLong("id");
		// The finalising works because the survey applies only to validation.
		edicao(staff, rucId, "&finalizar=true");
		assertEquals("F", ruc("ESTADO", rucId));
		// The newly linked survey refuses validation at once, and the state stays "F".
		assertContains("impedem a validação", edicao(staff, rucId, "&validar=true"));
		assertEquals("F", ruc("ESTADO", rucId));

		// A REST DELETE removes the link; validation then succeeds and the RUC goes to "P".
		assertTrue(ajax(staff.delete(inqueritos + "&id=" + ligacao)).getBoolean("success"));
		assertContains("validada", edicao(staff, rucId, "&validar=true"));
		assertEquals("P", ruc("ESTADO", rucId));
	}

	/**
	 * Jobs 21-27, 14, 15, 18: classification, signalling and the improvement plan; the form's required fields; the refused
	 * finalising (plan to propose, a mandatory area left empty); invalidation; approve the plan and validate.
	 */
	@Test
	public void classificacaoEPlanoDeMelhoria() throws Exception {
		long modelo = novoModelo("202526", "-1", "N", "RUC com area obrigatoria");
		// Adds a mandatory HTML area titled "Objetivos" to the model's template before any RUC
		// exists, so the RUC created next has the area in its report.
		Object template = valor("SELECT REPORT_TEMPLATE_ID FROM RUC.T_CONFIGURACAO_RUC WHERE ID = ?", modelo);
		valor("INSERT INTO DIF.REPORT_TEMPLATE_AREA (ID, REPORT_TEMPLATE_ID, TITLE, TYPE, MANDATORY, POSITION) "
				+ "VALUES (NEXT VALUE FOR DIF.SEQ_REPORT_TEMPLATE_AREA, ?, 'Objetivos', 'HTML', 'Y', 2)", template);
		long rucId = criarRUC(staff, 5002, "202526", modelo, "");

		JSONObject abertura = page(staff.get("/ClassificacaoUC?rucId=" + rucId));
		assertEquals("ruc/docente/relatorio/classificacaoUC.jsp", abertura.getString("view"));
		// A RUC not yet classified shows "-" as its state on the classification screen.
		assertEquals("-", abertura.getJSONObject("results").getString("estado"));

		// A negative signalling with no description; the error keys are lower case, and the
		// positive description is not required here.
		JSONObject semDescricao = classificar(staff, rucId, "", "sinalizacaoPositiva=N&sinalizacaoNegativa=S");
		assertTrue(semDescricao.getJSONObject("errors").containsKey("descricaosituacaorelevantenegativa"), semDescricao.toString());
		assertFalse(semDescricao.getJSONObject("errors").containsKey("descricaosituacaorelevantepositiva"));
		// A positive signalling with its description is stored as CLASSIFICACAO_UC "P".
		classificar(staff, rucId, "", "sinalizacaoPositiva=S&sinalizacaoNegativa=N&descricaoSituacaoRelevantePositiva=Boa+taxa");
		assertEquals("P", ruc("CLASSIFICACAO_UC", rucId));

		// Switching to negative sets "N", and the reply says the RUC waits for an improvement
		// plan.
		assertContains("Aguarda plano de melhoria", classificar(staff, rucId, "", NEGATIVA));
		assertEquals("N", ruc("CLASSIFICACAO_UC", rucId));
		// Saving the plan creates its report area, so PLANO_MELHORIA_AREA_ID gets a value.
		classificar(staff, rucId, "", PLANO);
		assertNotNull(ruc("PLANO_MELHORIA_AREA_ID", rucId));
		JSONObject semPlano = classificar(staff, rucId, "", NEGATIVA + "&descricaoRecursosNecessarios=Dois+monitores");
		assertTrue(semPlano.getJSONObject("errors").containsKey("descricaoplanomelhoria"), semPlano.toString());

		// The finalising is refused while the plan has not been proposed.
		assertContains("Falta propor o plano de melhoria", edicao(staff, rucId, "&finalizar=true"));
		assertContains("Não foi possível reabrir", classificar(staff, rucId, "Rejeitar plano de melhoria", PLANO)); // nothing proposed yet
		// Proposing sets ESTADO_CLASSIFICACAO_UC to "P"; rejecting reopens the plan and clears it
		// to null; it is then proposed again.
		assertContains("foi proposto", classificar(staff, rucId, "Propor plano de melhoria", PLANO));
		assertEquals("P", ruc("ESTADO_CLASSIFICACAO_UC", rucId));
		assertContains("reaberto", classificar(staff, rucId, "Rejeitar plano de melhoria", PLANO));
		assertNull(ruc("ESTADO_CLASSIFICACAO_UC", rucId));
		classificar(staff, rucId, "Propor plano de melhoria", PLANO);

		// The empty mandatory area now refuses the finalising, naming the area in brackets.
		assertContains("[Objetivos]", edicao(staff, rucId, "&finalizar=true"));
		valor("UPDATE DIF.REPORT_INSTANCE_AREA SET CONTENT = '<p>Objetivos da UC</p>' WHERE TITLE = 'Objetivos' AND REPORT_INSTANCE_ID = ?",
				Long.valueOf(ruc("REPORT_INSTANCE_ID", rucId))); // filled in the report editor
		// With the area filled, the finalising goes through to "F".
		edicao(staff, rucId, "&finalizar=true");
		assertEquals("F", ruc("ESTADO", rucId)); // the validation that follows waits for the plan's approval
		assertContains("não permite a publicação", edicao(staff, rucId, "&publicar=true")); // not validated yet

		// Invalidation returns the RUC to "E" and stores the given reason.
		assertContains("invalidada", edicao(staff, rucId, "&invalidar=true&razaoInvalidacao=Rever+o+plano"));
		assertEquals("E", ruc("ESTADO", rucId));
		assertEquals("Rever o plano", ruc("RAZAO_INVALIDACAO", rucId));
		// Finalised again, then the plan is approved and the RUC validated in one action:
		// situation "A", state "P".
		edicao(staff, rucId, "&finalizar=true");
		JSONObject aprovada = classificar(staff, rucId, "Aprovar plano e validar RUC", PLANO);
		assertTrue(mensagens(aprovada).contains("validada"), aprovada.toString());
		assertEquals("A", ruc("ESTADO_CLASSIFICACAO_UC", rucId));
		assertEquals("P", ruc("ESTADO", rucId));
	}

	/** Jobs 6-11, 15, 25: grid row actions (lock refused, refresh refused, remove, delete) and the bulk runs, FUC attached. */
	@Test
	public void accoesDaGrelhaEProcessosEmLote() throws Exception {
		// the FUC of the same unit and year, published through the fuc screens
		page(staff.post("/ListarConfiguracoes?_ajax=getConfiguracoes&operacao=INSERIR", "{\"descricao\":\"FUC para RUC\",\"tableLectivo.codeLectivo\":\"202425\","
				+ "\"tableInstituic.codeInstituic\":\"-1\",\"permiteUpload\":\"N\",\"permiteUploadDocumentos\":\"N\"}"));
		// The newest FUC model of the year is the one just inserted.
		Object modeloFUC = valor("SELECT MAX(ID) FROM FUC.T_CONFIGURACAO WHERE CD_LECTIVO = '202425'");
		String fuc = page(staff.get("/ListaFUCs?criarAction=true&codeDisciplina=5001&codeInstituicao=1&codeLectivo=202425&codePeriodo=S1&modeloId=" + modeloFUC))
				.getString("redirect");
		// The redirect already holds a query string, so the finalising flag is appended with '&'.
		page(staff.get(fuc + "&finalizar=true"));

		String porCriar = LISTA + "202425&_ajax=getDisciplinas&estadoFilter=POR_CRIAR&codeDiscipFilter=5001";
		// Before the bulk run, unit 5001 of 202425 has exactly one row without a RUC.
		assertEquals(1, ajax(staff.get(porCriar)).getInt("total"));
		// The bulk create makes that one RUC; its id is then read from the table, as the job does
		// not return it.
		JSONObject criadas = worker("criar", "202425", 5001);
		assertEquals("1", criadas.getString("total"));
		assertEquals("1", criadas.getString("criadas")); // through the automatic classification's PL/SQL block
		assertEquals(0, ajax(staff.get(porCriar)).getInt("total"));
		long rucId = ((Number) valor("SELECT ID FROM RUC.T_RUC WHERE CD_DISCIP = 5001 AND CD_LECTIVO = '202425'")).longValue();
		assertEquals("E", ruc("ESTADO", rucId));

		Client docente = login("docente");
		// The lecturer's open edit screen holds the lock, so the grid action "F" is refused with
		// the lock message.
		edicao(docente, rucId, "");
		assertEquals("A RUC está a ser editada por outro utilizador.", accao("202425", rucId, "F").getString("message"));
		// Reopening the list as the lecturer releases the lock before the next grid actions.
		page(docente.get(LISTA + "202425"));
		assertEquals("P", ruc("CLASSIFICACAO_UC_AUTO", rucId)); // the sample's final results: classified at creation, nothing to refresh
		JSONObject refresh = accao("202425", rucId, "REFRESH");
		// A refresh with nothing to update is refused, with a message naming the rule.
		assertTrue(refresh.getString("message").contains("canActualizarClassificacaoUC"), refresh.toString());

		// A negative classification and a proposed plan, so validation has to wait for approval.
		classificar(staff, rucId, "", NEGATIVA);
		classificar(staff, rucId, "Propor plano de melhoria", PLANO);
		// The bulk finalise counts no RUC, and the state read next is already "F".
		assertEquals("0", worker("finalizaCriadas", "202425", 5001).getString("finalizadas"));
		assertEquals("F", ruc("ESTADO", rucId)); // finalised; its validation waits for the plan's approval
		// Validation counts none until the plan is approved, then one, leaving "V".
		assertEquals("0", worker("validaFinalizadas", "202425", 5001).getString("validadas"));
		assertContains("aprovado", classificar(staff, rucId, "Aprovar plano de melhoria", PLANO));
		assertEquals("1", worker("validaFinalizadas", "202425", 5001).getString("validadas"));
		assertEquals("V", ruc("ESTADO", rucId));
		// The bulk publish moves it to "P"; the published PDF has more than one page because the
		// FUC's pages follow.
		assertEquals("1", worker("publicaValidas", "202425", 5001).getString("publicadas"));
		assertEquals("P", ruc("ESTADO", rucId));
		byte[] publicado = staff.get("/RelatorioUnidadeCurricular?_document=publicacaoRUC&anoLectivo=202425&codeDiscip=5001&codInstituic=1&codePeriodo=S1").bytes;
		assertTrue(paginas(publicado) > 1, "the FUC's pages follow the RUC's");

		// "R" removes the publication, and the returned row shows the RUC back in edition.
		JSONObject removida = accao("202425", rucId, "R");
		assertTrue(removida.getBoolean("success"), removida.toString());
		assertEquals("Em edição", removida.getJSONArray("result").getJSONObject(0).getString("estado"));
		// "D" deletes the RUC, so its row is gone.
		JSONObject removidaRUC = accao("202425", rucId, "D");
		assertTrue(removidaRUC.getBoolean("success"), removidaRUC.toString());
		assertNull(ruc("ID", rucId));
	}

	/**
	 * Jobs 3, 6, 11, 14 (automatic classification): a unit without final results waits for them and cannot be finalised; once
	 * they are written, the grid's refresh and the bulk update classify its RUCs by the pass rate of the evaluated.
	 */
	@Test
	public void classificacaoAutomatica() throws Exception {
		// Unit 5003 is created in course 100 with an open class in 202526 S1 and no enrolments, so
		// it has no final results yet.
		valor("INSERT INTO CSE.T_TBDISCIP (CD_DISCIP, DS_DISCIP, CD_INSTITUIC, CD_DEPART) VALUES (5003, 'Estatística', 1, 10)");
		valor("INSERT INTO CSE.T_PLANDISC (CD_CURSO, CD_PLANO, CD_RAMO, CD_DISCIP, CD_A_S_CUR, CD_ACTIVA, CD_DUR_INSCRICAO) VALUES (100, 1, 0, 5003, 1, 'S', 'S1')");
		valor("INSERT INTO CSE.T_TURMA (CD_LECTIVO, CD_PERIODO, CD_DISCIP, CD_TURMA, CD_CURSO, CD_PLANO, CD_RAMO, CD_INSTITUIC, CD_ABERTA) "
				+ "VALUES ('202526', 'S1', 5003, 'T1', 100, 1, 0, 1, 'S')");
		// Two RUCs of the same unit: one for course 100 and one for the unit alone.
		long doCurso = criarRUC(staff, 5003, "202526", modelo2526, "&codeCurso=100&codePlano=1&codeRamo=0");
		long daUC = criarRUC(staff, 5003, "202526", modelo2526, "");
		// Without final results the automatic classification is "A" and its area says it waits for
		// them.
		assertEquals("A", ruc("CLASSIFICACAO_UC_AUTO", daUC));
		assertTrue(area(daUC).contains("aguarda os resultados finais"), area(daUC));
		// The finalising is refused while the data is missing.
		assertContains("aguarda dados", edicao(staff, daUC, "&finalizar=true"));
		// The list is reopened before the grid actions on these RUCs, as in the other tests.
		page(staff.get(LISTA + "202526"));

		// Three enrolments: two with status 2 (marks 12 and 15) and one with status 3 (mark 6).
		valor("INSERT INTO CSE.T_INSCRI (CD_LECTIVO, CD_CURSO, CD_ALUNO, CD_DISCIP, CD_DURACAO, CD_STATUS, NR_NOT_FIN, CD_CUR_DIS) VALUES "
				+ "('202526', 100, 1, 5003, 'S1', 2, 12, 100), ('202526', 100, 2, 5003, 'S1', 2, 15, 100), ('202526', 100, 3, 5003, 'S1', 3, 6, 100)");
		// The grid's refresh reclassifies the course RUC from these results.
		assertTrue(accao("202526", doCurso, "REFRESH").getBoolean("success"));
		assertEquals("N", ruc("CLASSIFICACAO_UC_AUTO", doCurso)); // 2 of 3: under 75%
		// 2 of 3 passes is 66.666…%, shown with two decimals and a comma as the separator.
		assertTrue(area(doCurso).contains("66,67%"), area(doCurso));
		// The bulk update reports one RUC updated, after which the unit's RUC also holds "N".
		assertEquals("1", worker("atualizarRUC", "202526", 5003).getString("atualizadas"));
		assertEquals("N", ruc("CLASSIFICACAO_UC_AUTO", daUC));
		// A negative automatic result now asks for an improvement plan before finalising.
		assertContains("Falta propor o plano de melhoria", edicao(staff, daUC, "&finalizar=true"));
	}

	private static String area(long rucId) throws Exception {
		// CAST turns the stored content into a String; a RUC without this area makes Long.valueOf
		// throw on the null id.
		return (String) valor("SELECT CAST(CONTENT AS VARCHAR2(4000)) FROM DIF.REPORT_INSTANCE_AREA WHERE ID = ?", Long.valueOf(ruc("SINALIZACAO_AUTO_AREA_ID", rucId)));
	}

	/** Jobs 31-33: the models grid (update, copy, configure, export, import, delete) and the model's own screen. */
	@Test
	public void modelosExportacaoEImportacao() throws Exception {
		long modelo = novoModelo("202526", "-1", "N", "RUC modelos");
		String grelha = "/ListarConfiguracoesRuc?_ajax=getConfiguracoes";
		// The test expects the model just made to be the first general model of 202526, with links
		// to its configuration and its surveys.
		JSONObject linha = ajax(staff.get(grelha + "&anoLectivoSearch=202526&codeInstituicSearch=-1")).getJSONArray("result").getJSONObject(0);
		assertTrue(linha.getString("operacoes").contains("/ConfigurarModeloRuc?configuracaoId=" + modelo), linha.toString());
		assertTrue(linha.getString("operacoes").contains("/ConfigurarInqueritosRuc?configuracaoId="), linha.toString());
		assertFalse(linha.getString("operacoes").contains("codeInstituic=null"), linha.toString()); // a general model's link opens it
		JSONObject configurar = page(staff.get("/ConfigurarModeloRuc?configuracaoId=" + modelo + "&anoLectivo=202526")).getJSONObject("results");
		// The model's screen formats the year as "2025/2026" and names a general model for all
		// institutions.
		assertEquals("2025/2026", configurar.getString("descAnoLectivo"));
		assertEquals("Todas as instituições", configurar.getString("descInstituicao"));

		// The REST PUT changes the description and the template path, and the database join
		// confirms the path.
		JSONObject alterado = ajax(staff.put(grelha + "&id=" + modelo, "{\"id\":" + modelo + ",\"descricao\":\"RUC modelos 2\",\"tempateUrl\":\"templates/ruc/outro.ftl\"}"));
		assertEquals("RUC modelos 2", alterado.getJSONArray("result").getJSONObject(0).getString("descricao"), alterado.toString());
		assertEquals("templates/ruc/outro.ftl", valor("SELECT T.TEMPLATE_URL FROM DIF.REPORT_TEMPLATE T, RUC.T_CONFIGURACAO_RUC C "
				+ "WHERE T.ID = C.REPORT_TEMPLATE_ID AND C.ID = ?", modelo));
		// Copying into 202425 carries the source template's areas: exactly one, as the count
		// checks.
		JSONObject copia = ajax(staff.post(grelha + "&operacao=COPIAR&configuracaoIdOrigem=" + modelo, "{\"descricao\":\"RUC copia\","
				+ "\"tableLectivo.codeLectivo\":\"202425\",\"tableInstituic.codeInstituic\":\"-1\",\"permiteUpload\":\"N\",\"permiteUploadDocumentos\":\"N\"}"));
		long modeloCopia = copia.getJSONArray("result").getJSONObject(0).getLong("id");
		assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM DIF.REPORT_TEMPLATE_AREA A, RUC.T_CONFIGURACAO_RUC C "
				+ "WHERE A.REPORT_TEMPLATE_ID = C.REPORT_TEMPLATE_ID AND C.ID = ?", modeloCopia)).longValue());

		// The export is JSON holding the model's year.
		Response exportacao = staff.get("/ListarConfiguracoesRuc?_document=export&configuracaoId=" + modelo);
		assertTrue(exportacao.body.contains("\"codeLectivo\":\"202526\""), exportacao.body);
		// The highest id before the import, so the imported model is the one above it in 202425
		// that has a template.
		Object ultimo = valor("SELECT MAX(ID) FROM RUC.T_CONFIGURACAO_RUC");
		page(staff.postMultipart("/ListarConfiguracoesRuc?_submit=importConfForm", "importacaoJSON", "modelo.json", exportacao.bytes,
				"codeLectivoImportar=202425", "codeInstituicImportar=-1", "descricaoImportar=RUC importado"));
		Object importado = valor("SELECT ID FROM RUC.T_CONFIGURACAO_RUC WHERE ID > ? AND CD_LECTIVO = '202425' AND REPORT_TEMPLATE_ID IS NOT NULL", ultimo);
		assertEquals("RUC importado", valor("SELECT DESCRICAO FROM RUC.T_CONFIGURACAO_RUC WHERE ID = ?", importado));

		// The ajax delete returns an empty payload; the copy goes by REST DELETE and the first
		// model by the ajax delete.
		assertEquals("", page(staff.get("/ListarConfiguracoesRuc?_ajax=delete&idToDelete=" + importado)).getString("ajax"));
		assertTrue(ajax(staff.delete(grelha + "&id=" + modeloCopia)).getBoolean("success"));
		staff.get("/ListarConfiguracoesRuc?_ajax=delete&idToDelete=" + modelo);
		// One query over all three ids returns null only when none of them is left.
		assertNull(valor("SELECT ID FROM RUC.T_CONFIGURACAO_RUC WHERE ID IN (?, ?, ?)", modelo, modeloCopia, importado));
	}

	/**
	 * Jobs 29, 30, 36, 37, 17: the e-mail settings by state and by situation; a RUC of course 100 goes through its plan
	 * and is validated on the edit screen; the alerts mail staff, the unit's regent and the course head.
	 */
	@Test
	public void notificacoesPorEstadoESituacao() throws Exception {
		RUCConfiguration.getInstance().setControloEnvioNotificacao("D");
		String estados = "/ConfiguracoesRuc?_ajax=notificacoesEstado";
		// The state "P" row is switched on for staff, the unit's regent and the course head, each
		// with a template using ${estado} or ${curso}; its description comes back as "Publicada".
		JSONObject estado = ajax(staff.put(estados, "{\"id\":" + valor("SELECT ID FROM RUC.T_NOTIFICACAO_RUC WHERE ESTADO = 'P'") + ",\"notificarFuncionarios\":\"S\",\"emailFuncionarios\":\"x@example.org\","
				+ "\"msgFuncionarios\":\"RUC-ESTADO ${estado} ${curso}\",\"notificarDocRespUc\":\"S\",\"msgDocRespUc\":\"RUC-REGENTE ${estado}\","
				+ "\"notificarDocRespCurso\":\"S\",\"msgDocRespCurso\":\"RUC-CURSO ${curso}\"}"));
		long id = estado.getJSONArray("result").getJSONObject(0).getLong("id");
		assertEquals("Publicada", estado.getJSONArray("result").getJSONObject(0).getString("descricaoCalc"));
		// A PUT carrying only the e-mail changes that field and succeeds.
		assertTrue(ajax(staff.put(estados + "&id=" + id, "{\"id\":" + id + ",\"emailFuncionarios\":\"qualidade.ruc@example.org\"}")).getBoolean("success"));
		// A row for state "E" is added and then deleted through REST.
		long outro = ajax(staff.post(estados, "{\"estado\":\"E\",\"notificarFuncionarios\":\"N\"}")).getJSONArray("result").getJSONObject(0).getLong("id");
		assertTrue(ajax(staff.delete(estados + "&id=" + outro)).getBoolean("success"));
		String situacoes = "/ConfiguracoesRuc?_ajax=notificacoesSituacao";
		// The situation "A" row mails staff, and its description comes back as "Plano aprovado".
		JSONObject situacao = ajax(staff.put(situacoes, "{\"id\":" + valor("SELECT ID FROM RUC.T_NOTIFICACAO_RUC WHERE SITUACAO = 'A'") + ",\"notificarFuncionarios\":\"S\",\"emailFuncionarios\":\"qualidade.ruc@example.org\","
				+ "\"msgFuncionarios\":\"RUC-SITUACAO ${situacao} ${curso}\"}"));
		long sid = situacao.getJSONArray("result").getJSONObject(0).getLong("id");
		assertEquals("Plano aprovado", situacao.getJSONArray("result").getJSONObject(0).getString("descricaoCalc"));
		// The regent is switched off for that situation; the grid then holds three situation rows.
		ajax(staff.put(situacoes + "&id=" + sid, "{\"id\":" + sid + ",\"notificarDocRespUc\":\"N\"}"));
		assertEquals(3, ajax(staff.get(situacoes)).getInt("total"));

		// The situation "N" row mails staff, so the plan being reopened sends a mail.
		ajax(staff.put(situacoes, "{\"id\":" + valor("SELECT ID FROM RUC.T_NOTIFICACAO_RUC WHERE SITUACAO = 'N'") + ",\"notificarFuncionarios\":\"S\","
				+ "\"emailFuncionarios\":\"qualidade.ruc@example.org\",\"msgFuncionarios\":\"RUC-SITUACAO ${situacao} ${curso}\"}"));

		// A course RUC, so ${curso} resolves to the course's name and code.
		long rucId = criarRUC(staff, 5001, "202526", modelo2526, "&codeCurso=100&codePlano=1&codeRamo=0");
		classificar(staff, rucId, "", NEGATIVA);
		classificar(staff, rucId, "Propor plano de melhoria", PLANO);
		page(staff.get("/_alerts")); // the proposal: its situation's row is off
		classificar(staff, rucId, "Rejeitar plano de melhoria", PLANO); // reopened: waits for the plan again
		page(staff.get("/_alerts"));
		assertTrue(caixa().contains("RUC-SITUACAO Aguarda plano de melhoria Licenciatura em Gestão (100)"), caixa());
		classificar(staff, rucId, "Propor plano de melhoria", PLANO);
		// Finalised, then the plan is approved, leaving the RUC in "F" for the validation on the
		// edit screen.
		edicao(staff, rucId, "&finalizar=true");
		classificar(staff, rucId, "Aprovar plano de melhoria", PLANO);
		assertEquals("F", ruc("ESTADO", rucId));
		assertContains("validada", edicao(staff, rucId, "&validar=true"));
		assertEquals("P", ruc("ESTADO", rucId)); // validated and, with the right to publish, published

		// The alert run handles at least four pending notifications, which are checked by text in
		// the outbox below.
		assertTrue(page(staff.get("/_alerts")).getInt("processed") >= 4);
		String caixa = caixa();
		assertTrue(caixa.contains("To: qualidade.ruc@example.org") && caixa.contains("RUC-ESTADO Publicada Licenciatura em Gestão (100)"), caixa);
		assertTrue(caixa.contains("RUC-SITUACAO Plano aprovado Licenciatura em Gestão (100)"), caixa);
		assertTrue(caixa.contains("To: ana.docente@example.org") && caixa.contains("RUC-REGENTE Publicada"), caixa);
		assertTrue(caixa.contains("RUC-CURSO Licenciatura em Gestão (100)"), caixa);
	}

	/** @return the mails of the outbox, one after the other */
	private static String caixa() throws Exception {
		StringBuilder outbox = new StringBuilder();
		// Every file of the outbox folder is joined in the order the file system lists them, so
		// callers match by contains only; a missing folder makes listFiles return null.
		for (File mail : new File(DIFSettings.get("dif.outbox.dir")).listFiles())
			outbox.append(new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8)).append("\n----\n");
		return outbox.toString();
	}

	/** Job 12: an external PDF creates a published RUC, a non-PDF is refused, a new PDF replaces the document. */
	@Test
	public void carregamentoDePDFExterno() throws Exception {
		// A text file is refused with a message that mentions PDF.
		JSONObject recusado = page(staff.postMultipart(LISTA + "202425&_submit=documentUpload", "docEntry", "ruc.txt",
				"texto".getBytes(StandardCharsets.UTF_8), "codeLectivoDocumentoUpload=202425"));
		assertTrue(mensagens(recusado).contains("PDF"), recusado.toString());

		// A RUC of the same unit and year under another model, which must stay untouched by the
		// upload.
		long outroModelo = criarRUC(staff, 5002, "202425", novoModelo("202425", "-1", "N", "RUC de outro modelo"), "");
		// The upload names unit, institution, period and the 202425 grid model, and creates that
		// model's RUC already published.
		page(staff.postMultipart(LISTA + "202425&_submit=documentUpload", "docEntry", "ruc.pdf", pdf("RUC carregada"), "codeLectivoDocumentoUpload=202425",
				"codeDiscipDocumentoUpload=5002", "codeInstituicaoDocumentoUpload=1", "codePeriodoDocumentoUpload=S1", "modeloIdDocumentoUpload=" + modelo2425));
		long rucId = ((Number) valor("SELECT ID FROM RUC.T_RUC WHERE CD_DISCIP = 5002 AND CD_LECTIVO = '202425' AND CONFIGURACAO_RUC_ID = ?", modelo2425)).longValue();
		assertEquals("E", ruc("ESTADO", outroModelo)); // the RUC of the other model is not the one the upload publishes
		assertEquals("P", ruc("ESTADO", rucId));
		assertEquals("S", ruc("PERMITE_UPLOAD", rucId));
		String documento = ruc("ID_DOCUMENTO", rucId);

		// A second upload naming the RUC by id replaces its document, so ID_DOCUMENTO changes and
		// the home link serves the one-page new file.
		page(staff.postMultipart(LISTA + "202425&_submit=documentUpload", "docEntry", "ruc2.pdf", pdf("Nova versão"), "IDDocumentoUpload=" + rucId));
		assertNotEquals(documento, ruc("ID_DOCUMENTO", rucId));
		Response home = staff.get("/RelatorioUnidadeCurricular?_document=publicacaoRUC&anoLectivo=202425&codeDiscip=5002&codInstituic=1&codePeriodo=S1");
		assertEquals(1, paginas(home.bytes));
	}

	private static byte[] pdf(String text) throws Exception {
		// Builds a one-page PDF holding one paragraph of text; close must run before toByteArray,
		// since it finishes writing the document into the stream.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		com.lowagie.text.Document document = new com.lowagie.text.Document();
		com.lowagie.text.pdf.PdfWriter.getInstance(document, out);
		document.open();
		document.add(new com.lowagie.text.Paragraph(text));
		document.close();
		return out.toByteArray();
	}
}
