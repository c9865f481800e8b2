/*
 * Drives the RAP screens over HTTP as the sample staff user: list grid and combos, creation from a
 * model or a PDF, the edit lock, edit actions, grid row actions, bulk refresh, models,
 * notification settings and the public download. Data is made through the application itself,
 * modelo by REST POST and criaRAP by the list's create action, both for institution 1, and each
 * test uses its own civil years. Some checks go past the screens: rap and setEstado read and write
 * the stored report through the SIGES instance, clearing its session before each read, while
 * RAPLockerPool, RAPFlow and the report template context are called directly. documentos gives the
 * document repository, used to show PDFs being written, replaced and deleted.
 */
package pt.bratevex.siges.entities.rap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.startup.DIFSettings;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.rap.config.RAPConfiguration;
import pt.bratevex.siges.rap.locker.RAPLockerData;
import pt.bratevex.siges.rap.locker.RAPLockerPool;
import pt.bratevex.siges.rap.rules.RAPFlow;
import pt.bratevex.siges.rap.rules.RAPRules;
import pt.bratevex.siges.users.FuncionarioUser;

/**
 * The rapnet jobs through the host, as the sample staff user (and the lecturer for the public download), on RAPs
 * and models made through the application's own screens. Civil years 2081-2090 (and 2026 for the lecturer) are this
 * class's own.
 */
public class RAPnetTest {

	/**
	 * The RAP grid endpoint: filters are appended for reads, and row actions are PUT to it with
	 * the id in the JSON body.
	 */
	private static final String LISTA = "/ListaRAPs?_ajax=relatoriosAtividadePedagofica";

	/**
	 * The models grid: POST with an operacao parameter to insert or copy, PUT to update, DELETE
	 * with &id= to remove.
	 */
	private static final String MODELOS = "/ListarConfiguracoesRAP?_ajax=getConfiguracoes";

	/**
	 * A few ASCII lines starting with the PDF header and ending with the end marker, used as the
	 * uploaded file.
	 */
	private static final byte[] PDF = "%PDF-1.4\n%RAP test\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void startUpListGridAndCombos() {
		HostTestSupport.Client c = funcionario();
		JSONObject root = c.get("/").json();
		assertEquals("Rap Net", root.getJSONObject("applications").getString("rapnet"));
		// Lower-casing makes any spelling of rap in the problem list fail the test.
		assertFalse(root.getJSONArray("problems").toString().toLowerCase().contains("rap"), root.getJSONArray("problems").toString());

		long id = criaRAP(c, 2081, modelo(c, "RAPTEST lista"));
		JSONObject page = c.get("/ListaRAPs?anoCivilFilter=2081").json();
		assertEquals("rap/funcionario/relatorio/listaRAPs.jsp", page.getString("view"));
		assertTrue(page.getJSONObject("results").getBoolean("funcionarioPodeAtualizar"));

		// The new report matches all three filters at once: state E and origin PREENCHIMENTO.
		JSONArray rows = ajax(c.get(LISTA + "&anoCivilFilter=2081&estadoFilter=E&origemFilter=PREENCHIMENTO")).getJSONArray("result");
		assertEquals(1, rows.size());
		assertEquals(id, rows.getJSONObject(0).getLong("id"));
		assertEquals("Em edição", rows.getJSONObject(0).getString("estado"));
		// The accao column holds the link to the report's edit page.
		assertTrue(rows.getJSONObject(0).getString("accao").contains("EdicaoRAP?rapId=" + id), rows.toString());
		assertEquals(0, ajax(c.get(LISTA + "&anoCivilFilter=2081&estadoFilter=P")).getInt("total"));

		JSONArray instituicoes = ajax(c.get("/ListaRAPs?_ajax=getInstituic")).getJSONArray("result");
		assertEquals("-2", instituicoes.getJSONObject(0).getString("id"));
		// The models combo for institution 1 offers the model just made.
		assertTrue(ajax(c.get("/ListaRAPs?_ajax=configuracoesRAP&codeInstituicCriar=1")).getJSONArray("result").toString().contains("RAPTEST lista"));
	}

	@Test
	public void createFromTheListAndEditUnderALock() {
		HostTestSupport.Client c = funcionario();
		long id = criaRAP(c, 2082, modelo(c, "RAPTEST lock"));
		JSONObject edit = c.get("/EdicaoRAP?rapId=" + id).json();
		assertEquals("rap/funcionario/relatorio/edicaoRAP.jsp", edit.getString("view"));
		assertEquals("E", edit.getJSONObject("results").getString("estado"));
		assertEquals("Instituto Politécnico de Exemplo", edit.getJSONObject("results").getString("descInstituicao"));

		// the same user in another session sees the warning, and may take the lock over
		HostTestSupport.Client other = funcionario();
		assertEquals("rap/funcionario/relatorio/avisoRAPEmEdicao.jsp", other.get("/EdicaoRAP?rapId=" + id).json().getString("view"));
		// invalidateLock moves the lock to the second session, so the first now gets the warning.
		assertEquals("rap/funcionario/relatorio/edicaoRAP.jsp", other.get("/EdicaoRAP?rapId=" + id + "&invalidateLock=true").json().getString("view"));
		assertEquals("rap/funcionario/relatorio/avisoRAPEmEdicao.jsp", c.get("/EdicaoRAP?rapId=" + id).json().getString("view"));

		// a lock of another user cannot be invalidated (netpa.RAP.canInvalidarLockRAP refuses)
		RAPLockerPool.createOrUpdateLocker(new RAPLockerData(1L, 999L, "another-session", "Outro Funcionário", 2082L));
		assertEquals("rap/funcionario/relatorio/avisoRAPEmEdicao.jsp", c.get("/EdicaoRAP?rapId=" + id + "&invalidateLock=true").json().getString("view"));
		// The refused takeover leaves user 999 as holder; the lock is then removed so later
		// requests are not blocked.
		assertEquals(Long.valueOf(999), RAPLockerPool.getLockerUser(1L, 2082L));
		RAPLockerPool.removeLocker(1L, 2082L);

		// opening the list again frees this user's locks of this session
		other.get("/ListaRAPs");
		assertEquals("rap/funcionario/relatorio/edicaoRAP.jsp", c.get("/EdicaoRAP?rapId=" + id).json().getString("view"));
	}

	@Test
	public void editActionsChangeTheStateAndMakeThePdfs() throws Exception {
		HostTestSupport.Client c = funcionario();
		long id = criaRAP(c, 2083, modelo(c, "RAPTEST edicao"));
		String edit = "/EdicaoRAP?rapId=" + id;

		// refused by the state: each answer names why
		assertEquals("O estado da RAP não permite a validação.", message(c.get(edit + "&validar=true")));
		assertEquals("O estado da RAP não permite a invalidação.", message(c.get(edit + "&invalidar=true&razaoInvalidacao=x")));
		assertEquals("O estado da RAP não permite a publicação.", message(c.get(edit + "&publicar=true")));

		// this user may finalise, validate and publish: finalising carries the RAP to published with its three PDFs
		JSONObject finalizada = c.get(edit + "&finalizar=true").json();
		assertEquals("P", finalizada.getJSONObject("results").getString("estado"));
		RelatorioAtividPedagogica rap = rap(id);
		assertNotNull(rap.getIdDocumento());
		assertNotNull(rap.getIdDocumentoSemiprivado());
		assertNotNull(rap.getIdDocumentoPrivado());
		// ISO-8859-1 maps each byte to one char, so the header check works on binary content.
		assertTrue(new String(documentos().getDocument(rap.getIdDocumentoPrivado()).getBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		HostTestSupport.Response preview = c.get(edit + "&_document=previewRAP");
		assertEquals("application/pdf", preview.contentType);
		assertTrue(preview.body.startsWith("%PDF"));

		c.get(edit + "&atualizar=true");
		// A refresh stores a new private PDF under a new id.
		assertNotEquals(rap.getIdDocumentoPrivado(), rap(id).getIdDocumentoPrivado());

		assertEquals("A publicação da RAP foi removida.", message(c.get(edit + "&removerPublicacao=true")));
		assertEquals(Character.valueOf('E'), rap(id).getEstado());
		// Removing the publication returns to E and clears the private document id.
		assertNull(rap(id).getIdDocumentoPrivado());

		// a RAP in validation (a state this user's own actions pass through) is sent back to edition with a reason,
		// or validated and so published
		setEstado(id, 'F');
		assertEquals("A RAP foi invalidada.", message(c.get(edit + "&invalidar=true&razaoInvalidacao=Falta%20o%20resumo")));
		assertEquals("Falta o resumo", rap(id).getRazaoInvalidacao());
		// The grid shows the invalidated report as "Invalidada".
		assertTrue(ajax(c.get(LISTA + "&anoCivilFilter=2083")).getJSONArray("result").getJSONObject(0).getString("estado").equals("Invalidada"));
		setEstado(id, 'F');
		assertEquals("A RAP foi validada.", message(c.get(edit + "&validar=true")));
		assertEquals(Character.valueOf('P'), rap(id).getEstado());
		// Validation records its date as well as moving the report on to P.
		assertNotNull(rap(id).getDateValidacao());
	}

	@Test
	public void gridRowActionsByRest() throws Exception {
		HostTestSupport.Client c = funcionario();
		long id = criaRAP(c, 2084, modelo(c, "RAPTEST grid"));
		// c's request takes the edit lock for its session.
		c.get("/EdicaoRAP?rapId=" + id);

		// locked by this user in another session: nothing runs
		HostTestSupport.Client other = funcionario();
		JSONObject locked = ajax(other.put(LISTA, action(id, "F")));
		assertFalse(locked.getBoolean("success"));
		assertEquals("A RAP está aberta para edição noutra sessão.", locked.getString("message"));

		// c opening the list frees its lock, so the next refusal comes from the state rule and not
		// from the lock.
		c.get("/ListaRAPs");
		JSONObject refused = ajax(other.put(LISTA, action(id, "V")));
		assertFalse(refused.getBoolean("success"));
		// Validating from E fails on the state rule, whose message is passed through as it is.
		assertEquals("netpa.RAP.canValidarRAPObj: The condition rule was invalid [STATUS_INVALIDO]", refused.getString("message"));

		JSONObject publicada = ajax(other.put(LISTA, action(id, "F")));
		assertTrue(publicada.getBoolean("success"), publicada.toString());
		assertEquals("Publicada", publicada.getJSONArray("result").getJSONObject(0).getString("estado"));
		// Action R takes the published report back to edition.
		assertEquals("Em edição", ajax(other.put(LISTA, action(id, "R"))).getJSONArray("result").getJSONObject(0).getString("estado"));

		assertTrue(ajax(other.delete(LISTA + "&id=" + id)).getBoolean("success"));
		assertEquals(0, ajax(other.get(LISTA + "&anoCivilFilter=2084")).getInt("total"));

		// a published RAP deleted from the grid takes its private PDF with it
		long apagada = criaRAP(c, 2091, modelo(c, "RAPTEST grid apagada"));
		assertTrue(ajax(other.put(LISTA, action(apagada, "F"))).getBoolean("success"));
		Long privado = rap(apagada).getIdDocumentoPrivado();
		assertTrue(ajax(other.delete(LISTA + "&id=" + apagada)).getBoolean("success"));
		// The deleted report's private PDF is gone from the repository.
		assertNull(documentos().getDocument(privado));
	}

	@Test
	public void creationFormFromAModelOrAPdfAndReplacingTheUploadedFile() throws Exception {
		HostTestSupport.Client c = funcionario();
		long modelo = modelo(c, "RAPTEST form");

		// the model is required when creating from a model
		JSONObject semModelo = c.postForm("/ListaRAPs?_submit=criarRAPForm", "codeInstituicCriar=1&anoCivilCriar=2085&tipoCriacao=C").json();
		assertTrue(semModelo.getJSONObject("errors").containsKey("configuracaorapidcriar"), semModelo.toString());
		// The refused form created nothing for 2085.
		assertEquals(0, ajax(c.get(LISTA + "&anoCivilFilter=2085")).getInt("total"));

		c.postForm("/ListaRAPs?_submit=criarRAPForm", "codeInstituicCriar=1&anoCivilCriar=2085&tipoCriacao=C&configuracaoRAPIdCriar=" + modelo);
		assertEquals("Em edição", ajax(c.get(LISTA + "&anoCivilFilter=2085")).getJSONArray("result").getJSONObject(0).getString("estado"));

		// The same PDF bytes are refused under a .txt name and accepted under a .pdf name below,
		// so the check follows the file name.
		HostTestSupport.Response naoPdf = c.postMultipart("/ListaRAPs?_submit=criarRAPForm", "docEntryCriar", "relatorio.txt", PDF,
			"codeInstituicCriar=1", "anoCivilCriar=2086", "tipoCriacao=D");
		assertEquals("O ficheiro tem de ser um PDF.", message(naoPdf));
		c.postMultipart("/ListaRAPs?_submit=criarRAPForm", "docEntryCriar", "relatorio.pdf", PDF, "codeInstituicCriar=1", "anoCivilCriar=2086",
			"tipoCriacao=D");
		JSONObject carregada = ajax(c.get(LISTA + "&anoCivilFilter=2086&origemFilter=FICHEIRO")).getJSONArray("result").getJSONObject(0);
		// A report made from a file goes straight to Publicada.
		assertEquals("Publicada", carregada.getString("estado"));
		long id = carregada.getLong("id");
		Long primeiro = rap(id).getIdDocumento();
		// The stored document keeps the uploaded length.
		assertEquals(PDF.length, documentos().getDocument(primeiro).getBytes().length);

		// RAPFlow.modificarRAPUploadExterno: only a RAP made from a file takes another file
		RAPFlow flow = RAPFlow.getInstance(siges());
		DocumentRepositoryEntry novo = new DocumentRepositoryEntry();
		novo.setBytes("%PDF-1.4\n%novo\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
		novo.setFileName("novo.pdf");
		novo.setMimeType("pdf");
		FlowActionResult<RelatorioAtividPedagogica> modificada = flow.modificarRAPUploadExterno(funcionarioUser(), id, novo);
		assertEquals(FlowActionResults.SUCCESS, modificada.getResult(), String.valueOf(modificada.getException()));
		// The replacement stores a new document and removes the old one from the repository.
		assertNotEquals(primeiro, rap(id).getIdDocumento());
		assertNull(documentos().getDocument(primeiro));

		long doModelo = ajax(c.get(LISTA + "&anoCivilFilter=2085")).getJSONArray("result").getJSONObject(0).getLong("id");
		// Report 2085 was made from a model, so the upload flow refuses it.
		FlowActionResult<RelatorioAtividPedagogica> recusada = flow.modificarRAPUploadExterno(funcionarioUser(), doModelo, novo);
		assertEquals(FlowActionResults.FAILED, recusada.getResult());
		assertTrue(recusada.getException().getMessage().startsWith("netpa.RAP.canModificarRAPUploadExterno: The condition rule was invalid"),
			recusada.getException().getMessage());
	}

	@Test
	public void bulkRefreshOfPublishedRaps() throws Exception {
		HostTestSupport.Client c = funcionario();
		long modelo = modelo(c, "RAPTEST bulk");
		long publicada = criaRAP(c, 2087, modelo);
		c.get("/EdicaoRAP?rapId=" + publicada + "&finalizar=true");
		// Opening the list frees this session's lock on the report before the bulk refresh runs.
		c.get("/ListaRAPs");
		Long antes = rap(publicada).getIdDocumentoPrivado();

		JSONObject progress = ajax(c.get("/ListaRAPs?_ajax=atualizaPublicadas&anoCivilFilter=2087"));
		// Polls at most 100 times, 100 ms apart, about 10 seconds in all.
		for (int poll = 0; poll < 100 && !progress.getBoolean("hasEnded"); poll++) {
			Thread.sleep(100);
			progress = ajax(c.get("/ListaRAPs?_ajax=atualizaPublicadas"));
		}
		assertTrue(progress.getBoolean("hasEnded"), progress.toString());
		// Progress counters come back as strings: one refreshed out of one.
		assertEquals("1", progress.getJSONObject("props").getString("atualizadas"));
		assertEquals("1", progress.getJSONObject("props").getString("total"));
		assertNotEquals(antes, rap(publicada).getIdDocumentoPrivado());
	}

	@Test
	public void publicDownloadOfARap() {
		HostTestSupport.Client c = funcionario();
		long id = criaRAP(c, 2026, modelo(c, "RAPTEST home"));
		String home = "/RelatorioAtividadePedagogica?_document=publicacaoRAP&codInstituic=1&anoCivil=";

		// a lecturer with RAP actions in that year: a preview while unpublished, the private PDF once published
		HostTestSupport.Client docente = HostTestSupport.client();
		// The lecturer signs in separately; login must answer 200.
		assertEquals(200, docente.login("docente", "docente").status);
		HostTestSupport.Response preview = docente.get(home + "2026");
		// Before publication the lecturer gets a PDF preview, with the body as the failure
		// message.
		assertEquals("application/pdf", preview.contentType, preview.body);
		c.get("/EdicaoRAP?rapId=" + id + "&finalizar=true");
		HostTestSupport.Response publicada = docente.get(home + "2026");
		assertTrue(publicada.body.startsWith("%PDF"), publicada.body);

		// no one signed in: no document; no such RAP: the error
		assertFalse(HostTestSupport.client().get(home + "2026").body.startsWith("%PDF"));
		// No report exists for 2080, so both requests get the error page with its message.
		assertTrue(docente.get(home + "2080").body.contains("A RAP pedida não existe"));
		assertEquals("uc/error.jsp", docente.get(home + "2080").json().getString("view"));
	}

	@Test
	public void emailSettingsAndTheStateChangeAlert() throws Exception {
		HostTestSupport.Client c = funcionario();
		String grelha = "/ConfiguracoesRAP?_ajax=notificacoesEstado";
		// The notification row for state P, read from the dataset, is the one the grid PUT edits.
		long notificacao = siges().getRAP().getNotificacaoRapDataSet().query().equals("estado", "P").singleValue().getId();
		JSONObject nova = ajax(c.put(grelha, "{\"id\":" + notificacao + ",\"notificarFuncionarios\":\"S\",\"emailFuncionarios\":\"x@example.org\","
			+ "\"msgFuncionarios\":\"<p>RAP ${relatorio.anoCivil}: ${estado}</p>\"}"));
		// The row's computed description names the state, "Publicada".
		assertEquals("Publicada", nova.getJSONArray("result").getJSONObject(0).getString("descricaoCalc"));
		// A PUT with only the address changes that field and leaves notification on.
		assertTrue(ajax(c.put(grelha, "{\"id\":" + notificacao + ",\"emailFuncionarios\":\"rap.qualidade@example.org\"}")).getBoolean("success"));

		RAPConfiguration configuracao = RAPConfiguration.getInstance();
		// Mail goes to the recipients only inside try; the finally block sets the mode to no mail
		// and turns the notification off, so later tests send none.
		configuracao.setControloEnvioNotificacao(RAPConfiguration.ENVIA_EMAIL_DESTINATARIO);
		try {
			long id = criaRAP(c, 2088, modelo(c, "RAPTEST alerta"));
			// Finalising reaches P, which triggers the edited notification; /_alerts is requested
			// before the outbox is read.
			c.get("/EdicaoRAP?rapId=" + id + "&finalizar=true");
			c.get("/_alerts");
		}
		finally {
			configuracao.setControloEnvioNotificacao(RAPConfiguration.NAO_ENVIA_EMAIL);
			c.put(grelha, "{\"id\":" + notificacao + ",\"notificarFuncionarios\":\"N\"}");
		}
		boolean enviado = false;
		for (File mail : new File(DIFSettings.get("dif.outbox.dir")).listFiles()) {
			String texto = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
			// One matching file is enough: the recipient header and the rendered message "<p>RAP
			// 2088: Publicada</p>" must both appear in it.
			enviado |= texto.contains("To: rap.qualidade@example.org") && texto.contains("<p>RAP 2088: Publicada</p>");
		}
		assertTrue(enviado);
	}

	@Test
	public void modelsListCopyExportImportConfigureAndDelete() {
		HostTestSupport.Client c = funcionario();
		long modelo = modelo(c, "RAPTEST modelo");
		JSONObject copia = ajax(c.post(MODELOS + "&operacao=COPIAR&configuracaoIdOrigem=" + modelo,
			"{\"descricao\":\"RAPTEST modelo copia\",\"ativo\":\"S\",\"tableInstituic.codeInstituic\":\"-1\"}"));
		long idCopia = copia.getJSONArray("result").getJSONObject(0).getLong("id");
		// The copy is made inactive by a PUT carrying only its id and the flag.
		assertTrue(ajax(c.put(MODELOS, "{\"id\":" + idCopia + ",\"ativo\":\"N\"}")).getBoolean("success"));
		// the institution combo's "all institutions" entry makes the model general
		assertTrue(ajax(c.put(MODELOS, "{\"id\":" + idCopia + ",\"tableInstituic.codeInstituic\":\"-1\"}")).getBoolean("success"));

		HostTestSupport.Response export = c.get("/ListarConfiguracoesRAP?_document=export&configuracaoId=" + modelo);
		JSONObject exportado = JSONObject.fromObject(export.body);
		// The export carries the model's institution, 1, and names the RAPReport template context.
		assertEquals(1, exportado.getJSONObject("jsonRAP").getInt("codeInstituic"));
		assertEquals("RAPReport", exportado.getJSONObject("jsonReportTemplate").getString("contextClassId"));

		// The exported bytes are imported again as a file, under institution 1 and a new
		// description.
		c.postMultipart("/ListarConfiguracoesRAP?_submit=importConfForm", "importacaoJSON", "modelo.json", export.bytes, "codeInstituicImportar=1",
			"descricaoImportar=RAPTEST modelo importado");
		JSONObject importado = ajax(c.get(MODELOS + "&descricaoSearch=RAPTEST%20modelo%20importado")).getJSONArray("result").getJSONObject(0);
		// The imported model is inactive.
		assertEquals("N", importado.getString("ativo"));

		JSONObject configurar = c.get("/ConfigurarModeloRAP?codeInstituic=1&configuracaoId=" + importado.getLong("id")).json();
		// The configure page answers the institution's description and the model's own
		// description.
		assertEquals("Instituto Politécnico de Exemplo", configurar.getJSONObject("results").getString("descInstituicao"));
		assertEquals("RAPTEST modelo importado", configurar.getJSONObject("results").getJSONObject("configuracao").getString("descricao"));

		// a model a RAP was made from keeps its report template: it cannot be deleted
		criaRAP(c, 2090, modelo);
		// Model "modelo" has report 2090 made from it, so its delete answers a non-empty message,
		// while the unused copy is deleted with an empty answer.
		assertFalse(c.get("/ListarConfiguracoesRAP?_ajax=delete&idToDelete=" + modelo).json().getString("ajax").isEmpty());
		assertEquals("", c.get("/ListarConfiguracoesRAP?_ajax=delete&idToDelete=" + idCopia).json().getString("ajax"));
		assertTrue(ajax(c.delete(MODELOS + "&id=" + importado.getLong("id"))).getBoolean("success"));
		// "RAPTEST modelo" matches the original, its copy and the imported model; with the other
		// two removed, one row remains.
		JSONArray restantes = ajax(c.get(MODELOS + "&descricaoSearch=RAPTEST%20modelo")).getJSONArray("result");
		assertEquals(1, restantes.size(), restantes.toString());
		assertEquals(modelo, restantes.getJSONObject(0).getLong("id"));
	}

	@Test
	public void reportTemplateContextGivesTheRowOfTheRap() throws Exception {
		HostTestSupport.Client c = funcionario();
		long id = criaRAP(c, 2089, modelo(c, "RAPTEST contexto"));
		RelatorioAtividPedagogica rap = rap(id);
		// The RAPReport context gives template variables for the report: ano_civil, ESTADO and
		// now.
		Map<String, Object> vars = ReportTemplateManager.getReportTemplateContext("RAPReport").getContextVarsForBusinessObject(rap);
		assertEquals("2089", String.valueOf(vars.get("ano_civil")));
		assertEquals("E", String.valueOf(vars.get("ESTADO")));
		assertNotNull(vars.get("now"));
		// Looking the business object up by id string returns the same report.
		assertEquals(Long.valueOf(id), ((RelatorioAtividPedagogica) ReportTemplateManager.getReportTemplateContext("RAPReport")
			.getReportInstanceAssociatedBusinessObjectByID(String.valueOf(id))).getId());
	}

	// ----- helpers -----

	private static HostTestSupport.Client funcionario() {
		HostTestSupport.Client c = HostTestSupport.client();
		// Signing in must answer 200 or the test fails at once.
		assertEquals(200, c.login("funcionario", "funcionario").status);
		return c;
	}

	/** A model of institution 1 made through ListarConfiguracoesRAP (REST POST, operacao=INSERIR). */
	private static long modelo(HostTestSupport.Client c, String descricao) {
		// POSTs operacao=INSERIR for an active model; the institution goes in the field
		// "tableInstituic.codeInstituic".
		JSONObject answer = ajax(c.post(MODELOS + "&operacao=INSERIR",
			"{\"descricao\":\"" + descricao + "\",\"ativo\":\"S\",\"tableInstituic.codeInstituic\":\"1\"}"));
		assertTrue(answer.getBoolean("success"), answer.toString());
		return answer.getJSONArray("result").getJSONObject(0).getLong("id");
	}

	/** A RAP of institution 1 made by the list's create action; answers its id from the redirect to the edit stage. */
	private static long criaRAP(HostTestSupport.Client c, int anoCivil, long modelo) {
		JSONObject answer = c.get("/ListaRAPs?criarAction=true&codeInstituicao=1&anoCivil=" + anoCivil + "&modeloId=" + modelo).json();
		String redirect = answer.getString("redirect");
		// For a redirect of "/EdicaoRAP?RAPId=42", the text after the only '=' gives 42.
		assertTrue(redirect.startsWith("/EdicaoRAP?RAPId="), answer.toString());
		return Long.parseLong(redirect.substring(redirect.indexOf('=') + 1));
	}

	private static String action(long id, String action) {
		// Row action body with an empty reason; for example action(7, "R") gives
		// {"id":7,"businessId":"7","action":"R","reason":""}.
		return "{\"id\":" + id + ",\"businessId\":\"" + id + "\",\"action\":\"" + action + "\",\"reason\":\"\"}";
	}

	private static String message(HostTestSupport.Response r) {
		assertEquals(200, r.status, r.body);
		JSONArray messages = r.json().getJSONArray("messages");
		// Exactly one message is required, and the body is shown when the count differs.
		assertEquals(1, messages.size(), r.body);
		return messages.getJSONObject(0).getString("message");
	}

	private static JSONObject ajax(HostTestSupport.Response r) {
		assertEquals(200, r.status, r.body);
		return r.json().getJSONObject("ajax");
	}

	private static ISIGESInstance siges() throws Exception {
		return DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
	}

	private static RelatorioAtividPedagogica rap(long id) throws Exception {
		ISIGESInstance siges = siges();
		// The session is cleared first so getRAP reloads the report rather than answering a copy
		// held from an earlier read.
		siges.getSession().clear();
		return RAPRules.getInstance(siges).getRAP(id);
	}

	/** Puts the RAP in a state that this user's own actions only pass through. */
	private static void setEstado(long id, char estado) throws Exception {
		RelatorioAtividPedagogica rap = rap(id);
		rap.setEstado(estado);
		// Writes the state directly through the dataset, bypassing the flow rules; the next rap()
		// read clears the session and sees it.
		siges().getRAP().getRelatorioAtividPedagogicaDataSet().update(rap);
	}

	private static IDocumentRepositoryManager documentos() {
		return DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
	}

	private static FuncionarioUser funcionarioUser() {
		return new FuncionarioUser(new IDIFUser() {

			public String getID() {
				return "funcionario";
			}

			public String getName() {
				return "Funcionário de Exemplo";
			}

			public Object getAttribute(String key) {
				// Answers codeFuncionario 201 and idIndividuo 2001, and null for every other
				// attribute.
				return "codeFuncionario".equals(key) ? Long.valueOf(201) : "idIndividuo".equals(key) ? Long.valueOf(2001) : null;
			}

			public boolean isInGroup(String groupId) {
				// The user belongs only to the funcionariosAdministrativos group.
				return "funcionariosAdministrativos".equals(groupId);
			}
		});
	}
}
