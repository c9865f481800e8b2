/*
 * Drives the FUC application end to end through HostTestSupport clients signed in as the sample
 * lecturer or staff member, checking the JSON, files and stored rows each screen leaves behind.
 * Shared fixtures are built lazily, once per run: anos() inserts the school years 2094/95 to
 * 2098/99 with their classes and regencies, and modelo() creates one model per year and caches its
 * id in modelos, so whichever test asks first creates them. Between HTTP calls and reads, the
 * helpers close the SIGES or repository session so that fuc(), republicar() and areas() see what
 * the host stored rather than cached objects. Bulk actions of the list are started and polled
 * through worker() until they report their counts.
 */
package pt.bratevex.siges.entities.fuc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import net.sf.json.JSONObject;
import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.HostTestSupport.Client;
import pt.bratevex.dif.HostTestSupport.Response;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceDocument;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.entities.system.digitalsignature.institutional.business.IBusinessDigitalSignature;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.fuc.RepublicarFuc;
import pt.bratevex.siges.model.rules.fuc.EstadoFUC;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;

/**
 * The fuc jobs through the host, as the sample lecturer and staff member, on school years 2094/95 to 2098/99 (used by
 * no other test): each pair (unit, year) belongs to one test.
 */
public class FUCJobsTest {

	/**
	 * Ajax call of the list screen that answers its grid rows; linha(), anosDaGrelha() and the
	 * grid delete append their filters to it.
	 */
	private static final String GRID = "/ListaFUCs?_ajax=getDisciplinas";

	/**
	 * Form submission of the list screen taking a multipart PDF, either for a unit, year and model
	 * or, with IDDocumentoUpload, replacing the document of a stored FUC.
	 */
	private static final String UPLOAD = "/ListaFUCs?_submit=documentUpload";

	/**
	 * School year code mapped to the id of the model modelo() created for it; each year is filled
	 * at most once, under modelo's synchronisation.
	 */
	private static final Map<String, Long> modelos = new HashMap<String, Long>();

	/**
	 * Set by anos() only after its inserts succeed, so the years, classes and regencies are
	 * inserted once per run.
	 */
	private static boolean anosCriados = false;

	/**
	 * Start-up and the models screen: the migration job, the year and institution combos, copying,
	 * opening and deleting a model, then the list's combos as each user sees them.
	 */
	@Test
	public void startUpModelsAndListCombos() throws Exception {
		Client staff = staff();
		assertEquals("FUC - Ficha de Unidade Curricular", staff.get("/").json().getJSONObject("applications").getString("fuc"));
		// the start-up migration job ran its PL/SQL block and marked itself done
		FUCApplication.MigracaoDadosFUCParaReportJobWorker.join(10000);
		// Read after the join on the job worker, so the flag is checked once the job has had its
		// chance to finish.
		assertTrue(FUCConfiguration.getInstance().getMigracaoParaReportTemplates());

		assertEquals("uc/listarconfiguracoes.jsp", page(staff.get("/ListarConfiguracoes")).getString("view"));
		// The years combo shows the formatted text 2098/2099, taken from the rows anos() inserted.
		assertTrue(ajax(staff.get("/ListarConfiguracoes?_ajax=getAnosLectivos")).toString().contains("2098/2099"));
		assertEquals("-1", ajax(staff.get("/ListarConfiguracoes?_ajax=getInstituic")).getJSONArray("result").getJSONObject(0).getString("id"));

		// a model copied from another (its report template too), opened, then deleted; a model in use cannot be
		long origem = modelo("209495");
		// Read straight from the database: the origin model's template, joined through
		// REPORT_TEMPLATE_ID, must hold exactly one area titled Atendimento.
		try (Connection c = DriverManager.getConnection(System.getProperty("siges.jdbc.url"), "sa", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM DIF.REPORT_TEMPLATE_AREA A, FUC.T_CONFIGURACAO C"
						+ " WHERE A.REPORT_TEMPLATE_ID = C.REPORT_TEMPLATE_ID AND A.TITLE = 'Atendimento' AND C.ID = " + origem)) {
			rs.next();
			assertEquals(1, rs.getInt(1)); // the new model's template has one attendance area
		}
		// Copying posts the new model's fields with operacao=COPIAR and the origin's id; the first
		// row of the answer is the copy.
		JSONObject copia = ajax(staff.post("/ListarConfiguracoes?_ajax=getConfiguracoes&operacao=COPIAR&configuracaoIdOrigem=" + origem,
				"{\"tableLectivo.codeLectivo\":\"209899\",\"tableInstituic.codeInstituic\":\"1\",\"descricao\":\"FUC teste copia\",\"permiteUpload\":\"N\",\"permiteUploadDocumentos\":\"N\"}"))
			.getJSONArray("result").getJSONObject(0);
		long copiaId = copia.getLong("id");
		// The copy gets a report template of its own instead of sharing the origin's template id.
		assertNotEquals(siges().getFUC().getConfiguracaoDataSet().get("" + origem).getReportTemplateId(), copia.getLong("reportTemplateId"));
		JSONObject configurar = page(staff.get("/ConfigurarModelo?anoLectivo=209899&codeInstituic=1&configuracaoId=" + copiaId)).getJSONObject("results");
		assertEquals("2098/2099", configurar.getString("descAnoLectivo"));
		assertEquals("FUC teste copia", configurar.getJSONObject("configuracao").getString("descricao"));
		// An empty ajax answer means the delete went through; the non-empty answer further down is
		// the refusal text.
		assertEquals("", staff.get("/ListarConfiguracoes?_ajax=delete&idToDelete=" + copiaId).json().getString("ajax"));
		// Closing the session makes the next read reload from the database, so the null shows the
		// row is gone rather than reflecting a cached object.
		SIGESFactory.closeSession();
		assertNull(siges().getFUC().getConfiguracaoDataSet().get("" + copiaId));
		// Publishing a FUC on the origin model puts the model in use, which is what makes its
		// delete below be refused.
		fucPublicada(5001L, "209495");
		assertNotEquals("", staff.get("/ListarConfiguracoes?_ajax=delete&idToDelete=" + origem).json().getString("ajax"));
		SIGESFactory.closeSession();
		assertNotNull(siges().getFUC().getConfiguracaoDataSet().get("" + origem));

		// the list and its combos, as the lecturer and as staff
		Client docente = docente();
		// The lecturer's list for 2094/95: he may not create from the list, while the staff member
		// may publish.
		JSONObject lista = page(docente.get("/ListaFUCs?codeLectivoFilter=209495"));
		assertEquals("uc/listaucs.jsp", lista.getString("view"));
		assertFalse(lista.getJSONObject("results").getBoolean("funcionarioPodeCriar"));
		assertTrue(page(staff.get("/ListaFUCs")).getJSONObject("results").getBoolean("funcionarioPodePublicar"));
		assertTrue(ajax(docente.get("/ListaFUCs?_ajax=anosLectivosFilter")).toString().contains("209495"));
		assertTrue(ajax(docente.get("/ListaFUCs?_ajax=getDescricaoModelos&codeLectivoFilter=209495")).toString().contains("\"" + origem + "\""));
		assertTrue(ajax(docente.get("/ListaFUCs?_ajax=disciplinasFilter")).toString().contains("Matemática I (5001)"));
		assertTrue(ajax(docente.get("/ListaFUCs?_ajax=periodosLectivosFilter&codeLectivoFilter=202526")).toString().contains("S1"));
		// the courses popup (an Oracle (+) join) lists the unit's course
		assertEquals(100, ajax(docente.get("/ListaFUCs?_ajax=getCursos&codeDiscipCurso=5001&codePeriodoCurso=S1")).getJSONArray("result").getJSONObject(0).getInt("codeCurso"));
	}

	/** A model without a school year is refused by the database as the insert's error; the models grid still lists the others. */
	@Test
	public void aModelWithoutASchoolYearIsRefused() throws Exception {
		// The insert leaves out tableLectivo.codeLectivo; the refusal comes back as success=false
		// with a message naming the CD_LECTIVO column, and still with status 200, which page()
		// requires.
		long modelo = modelo("209495");
		JSONObject recusado = ajax(staff().post("/ListarConfiguracoes?_ajax=getConfiguracoes&operacao=INSERIR",
				"{\"tableInstituic.codeInstituic\":\"1\",\"descricao\":\"FUC sem ano\",\"permiteUpload\":\"N\",\"permiteUploadDocumentos\":\"N\"}"));
		assertFalse(recusado.getBoolean("success"), recusado.toString());
		assertTrue(recusado.getString("message").contains("CD_LECTIVO"), recusado.toString());

		// limit=1000 keeps this test's model within the page whatever models other tests made;
		// matching "id":N followed by a comma keeps id 12 from matching inside 123.
		JSONObject grelha = ajax(staff().get("/ListarConfiguracoes?_ajax=getConfiguracoes&limit=1000"));
		assertTrue(grelha.getBoolean("success"), grelha.toString());
		assertTrue(grelha.getJSONArray("result").toString().contains("\"id\":" + modelo + ","), grelha.toString());
	}

	/**
	 * Copying the published 2094/95 FUC of unit 5001 into 2095/96: the copy candidates, the copy
	 * itself and the new row of the grid.
	 */
	@Test
	public void createCopyAndTheCopyList() throws Exception {
		Client docente = docente();
		long origem = fucPublicada(5001L, "209495");
		String copiaveis = docente.get("/ListaFUCs?_ajax=FUCsParaCopia&codeLectivo=209596&codeDisciplina=5001&modeloId=" + modelo("209596"))
			.json().getJSONArray("ajax").toString();
		// The candidate list must hold the origin FUC as a key and name its year, 2094/2095.
		assertTrue(copiaveis.contains("\"key\":\"" + origem + "\"") && copiaveis.contains("2094/2095"), copiaveis);

		JSONObject copia = page(docente.get("/ListaFUCs?copiarAction=true&codeDisciplina=5001&codeInstituicao=1&codeLectivo=209596&modeloId="
				+ modelo("209596") + "&fucIdCopiar=" + origem));
		JSONObject mensagem = copia.getJSONArray("messages").getJSONObject(0);
		assertEquals("info", mensagem.getString("type"));
		// The info message lists the areas that were copied, starting with the Identifica... area.
		assertTrue(mensagem.getString("message").startsWith("Áreas copiadas da FUC de 2094/2095:<br /> Identifica"), mensagem.toString());
		assertTrue(copia.getString("redirect").startsWith("/EdicaoFUC?fucId="));

		JSONObject linha = linha(docente, 5001L, "209596");
		assertEquals("Em edição", linha.getString("estado"));
		// The redirect has the form /EdicaoFUC?fucId=N, so splitting on = yields N, and the grid's
		// action link must point to that same FUC.
		assertTrue(linha.getString("accao").contains("EdicaoFUC?fucId=" + copia.getString("redirect").split("=")[1]), linha.toString());
	}

	/**
	 * Bulk actions of the list on unit 5002 in 2096/97, run as workers, then deleting the FUC from
	 * the grid under locks and rights.
	 */
	@Test
	public void bulkActionsAndDeleteFromTheGrid() throws Exception {
		Client staff = staff();
		modelo("209697");
		String filtro = "&codeLectivoFilter=209697&codeDiscipFilter=5002";
		// a second open class of the unit: still one row in the grid
		sql("INSERT INTO CSE.T_TURMA (CD_LECTIVO, CD_PERIODO, CD_DISCIP, CD_TURMA, CD_CURSO, CD_PLANO, CD_RAMO, CD_INSTITUIC, CD_ABERTA)"
				+ " VALUES ('209697', 'S1', 5002, 'T2', 100, 1, 0, 1, 'S')");
		// With classes T1 (from anos()) and T2 the grid still has one row, which linha() checks
		// through its total of 1.
		assertEquals("Não criada", linha(staff, 5002L, "209697").getString("estado"));

		// Each worker answers its counts as strings, so "1" means exactly one FUC was handled.
		assertEquals("1", worker(staff, "/ListaFUCs?_ajax=criar&modocriar=criar" + filtro).getString("criadas"));
		long id = linha(staff, 5002L, "209697").getLong("businessId");
		// Finalising ends in PUBLICADA because the staff member's rights chain validation and
		// publication, as the stored state shows.
		assertEquals("1", worker(staff, "/ListaFUCs?_ajax=finalizaCriadas" + filtro).getString("finalizadas"));
		Fuc publicada = fuc(id);
		assertEquals(EstadoFUC.PUBLICADA.getId(), publicada.getEstado());
		JSONObject atualizadas = worker(staff, "/ListaFUCs?_ajax=atualizaPublicadas" + filtro);
		assertEquals("1", atualizadas.getString("atualizadas"));
		assertEquals("1", atualizadas.getString("total"));
		// Updating a published FUC regenerates its document, so the stored document id changes.
		assertNotEquals(publicada.getIdDocumento(), fuc(id).getIdDocumento());
		// estado() sets the state straight in the database, so each bulk action finds a FUC in the
		// state it acts on.
		estado(id, EstadoFUC.FINALIZADA);
		assertEquals("1", worker(staff, "/ListaFUCs?_ajax=validaFinalizadas" + filtro).getString("validadas"));
		assertEquals(EstadoFUC.PUBLICADA.getId(), fuc(id).getEstado());
		estado(id, EstadoFUC.VALIDA);
		assertEquals("1", worker(staff, "/ListaFUCs?_ajax=publicaValidas" + filtro).getString("publicadas"));
		assertEquals(EstadoFUC.PUBLICADA.getId(), fuc(id).getEstado());

		// deleting from the grid is refused while the lecturer edits it, until he signs out (which frees his locks)
		Client docente = docente();
		// Opening the edit screen takes the lecturer's lock on this FUC.
		assertEquals("fuc/docente/ficha/edicaofuc.jsp", page(docente.get("/EdicaoFUC?fucId=" + id)).getString("view"));
		String eliminar = "{\"businessId\":\"" + id + "\",\"action\":\"D\"}";
		// A PUT on the grid with action D asks to delete the row with that businessId.
		JSONObject recusada = ajax(staff.put(GRID + filtro, eliminar));
		assertFalse(recusada.getBoolean("success"));
		assertEquals("A FUC está a ser editada por outro utilizador.", recusada.getString("message"));
		// Signing out frees the lecturer's lock, so the remaining refusal below comes only from
		// the missing right.
		docente.get("/logout?logoutparam=true");
		sql("DELETE FROM WEB_CSD.T_ACCOES_PERFIS WHERE ACCAO_ID = 4 AND PERFIL_ID = 3"); // the staff member loses the right to delete a FUC
		JSONObject semDireito = ajax(staff.put(GRID + filtro, eliminar));
		// The right is put back before the asserts run, so a failing assert cannot leave the staff
		// member without it for later tests.
		sql("INSERT INTO WEB_CSD.T_ACCOES_PERFIS (ID, ACCAO_ID, PERFIL_ID) VALUES (43, 4, 3)");
		assertFalse(semDireito.getBoolean("success"), semDireito.toString());
		assertNotNull(fuc(id));
		JSONObject eliminada = ajax(staff.put(GRID + filtro, eliminar));
		assertTrue(eliminada.getBoolean("success"), eliminada.toString());
		// A successful delete answers the refreshed row, back to Não criada since the classes
		// still exist.
		assertEquals("Não criada", eliminada.getJSONArray("result").getJSONObject(0).getString("estado"));
		assertNull(fuc(id));
	}

	/**
	 * Loading an external PDF as the FUC of unit 5002 in 2097/98, refusing a non-PDF file, then
	 * replacing the document.
	 */
	@Test
	public void uploadAndReplaceAnExternalPdf() throws Exception {
		FUCConfiguration configuracao = FUCConfiguration.getInstance();
		// External FUCs are switched on in the shared configuration and switched back off in the
		// finally block, so later tests see them off again.
		configuracao.setPermiteCarregarFUCExternas(true);
		try {
			Client staff = staff();
			// A model of its own with permiteUpload=S, made directly rather than through modelo().
			long modelo = ajax(staff.post("/ListarConfiguracoes?_ajax=getConfiguracoes&operacao=INSERIR",
					"{\"tableLectivo.codeLectivo\":\"209798\",\"tableInstituic.codeInstituic\":\"1\",\"descricao\":\"FUC teste upload\",\"permiteUpload\":\"S\",\"permiteUploadDocumentos\":\"N\"}"))
				.getJSONArray("result").getJSONObject(0).getLong("id");
			// a second model of 2097/98 (no test lists that year's grid)
			String[] campos = { "codeLectivoDocumentoUpload=209798", "codeDiscipDocumentoUpload=5002", "codeInstituicaoDocumentoUpload=1",
					"modeloIdDocumentoUpload=" + modelo };
			// A .txt upload is answered with a message instead of being stored.
			JSONObject texto = page(staff.postMultipart(UPLOAD, "docEntry", "fuc.txt", "texto".getBytes(StandardCharsets.UTF_8), campos));
			assertEquals("O ficheiro tem de ser um PDF.", texto.getJSONArray("messages").getJSONObject(0).getString("message"));

			byte[] pdf = pdf("FUC carregada");
			page(staff.postMultipart(UPLOAD, "docEntry", "fuc.pdf", pdf, campos));
			String publicacao = "/FichaUnidadeCurricular?anoLectivo=209798&codeDiscip=5002&codInstituic=1&publica=true&_document=publicacaoFUC&modeloId=" + modelo;
			// The published document for that unit, year and model, fetched without signing in,
			// must equal the uploaded PDF byte for byte.
			assertArrayEquals(pdf, HostTestSupport.client().get(publicacao).bytes);

			SIGESFactory.closeSession();
			// The FUC the upload created is found through its model, which singleValue requires to
			// have a single FUC.
			Fuc fuc = siges().getFUC().getFucDataSet().query().equals(Fuc.FK().configuracao().ID(), "" + modelo).singleValue();
			assertEquals("S", fuc.getPermiteUpload());
			byte[] novo = pdf("FUC substituída");
			// Sending only IDDocumentoUpload replaces that FUC's document; the same public URL
			// then serves the new bytes.
			page(staff.postMultipart(UPLOAD, "docEntry", "nova.pdf", novo, "IDDocumentoUpload=" + fuc.getId()));
			assertArrayEquals(novo, HostTestSupport.client().get(publicacao).bytes);
		} finally {
			configuracao.setPermiteCarregarFUCExternas(false);
		}
	}

	/**
	 * The edit screen of unit 5002 in 2094/95: a missing FUC, refused actions, then finalise,
	 * update, remove the publication, validate and invalidate.
	 */
	@Test
	public void editScreenAndItsSixActions() throws Exception {
		Client docente = docente();
		// An id matching no FUC still answers 200, with a message titled FUC inexistente.
		JSONObject inexistente = page(docente.get("/EdicaoFUC?fucId=999999999"));
		assertEquals("FUC inexistente", inexistente.getJSONArray("messages").getJSONObject(0).getString("title"));

		long id = cria(docente, 5002L, "209495");
		String edicao = "/EdicaoFUC?fucId=" + id;
		JSONObject aberta = page(docente.get(edicao)).getJSONObject("results");
		assertEquals("E", aberta.getString("estado"));
		assertEquals("2094/2095", aberta.getString("anoLectivoFormatado"));
		assertEquals("Introdução à Gestão [5002]", aberta.getString("descricaoDisciplina"));

		// a refused condition: a FUC in edition cannot be published
		JSONObject publicar = page(docente.get(edicao + "&publicar=true"));
		// The refused condition rule's detail, STATUS_INVALIDO, appears in bold within the
		// message.
		assertTrue(publicar.getJSONArray("messages").getJSONObject(0).getString("message").contains("<b>STATUS_INVALIDO</b>"), publicar.toString());
		// a mandatory area left empty: finalising is refused and names it
		ReportInstanceArea area = obrigatoriaVazia(fuc(id).getReportInstanceId());
		JSONObject finalizar = page(docente.get(edicao + "&finalizar=true"));
		// The message is HTML-escaped, so the area name is matched in its entity form.
		assertTrue(finalizar.getJSONArray("messages").getJSONObject(0).getString("message").contains("Identifica&ccedil;&atilde;o"), finalizar.toString());
		assertEquals("E", finalizar.getJSONObject("results").getString("estado"));
		// Filling the area and closing the repository session lets the next finalise read the
		// filled content.
		area.setContent("<p>Preenchida</p>");
		areas().update(area);
		DIFRepositoryFactory.closeSession();

		// this lecturer may finalise, validate and publish: finalising runs the whole chain, the private PDF signed
		assertEquals("P", page(docente.get(edicao + "&finalizar=true")).getJSONObject("results").getString("estado"));
		Fuc publicada = fuc(id);
		assertNotNull(publicada.getIdDocumentoSemiprivado());
		assertNotNull(publicada.getIdDocumentoPrivado());
		// The signature for the private PDF must be registered under the id
		// FUC-Privada-Accreditation.
		assertEquals("FUC-Privada-Accreditation",
				DIFIoCRegistry.getRegistry().getImplementation(IBusinessDigitalSignature.class, "FUC-Privada-Accreditation").getId());
		// Updating keeps the FUC at P but regenerates its private document, hence the new private
		// id.
		assertEquals("P", page(docente.get(edicao + "&atualizar=true")).getJSONObject("results").getString("estado"));
		assertNotEquals(publicada.getIdDocumentoPrivado(), fuc(id).getIdDocumentoPrivado());
		// Removing the publication sends the FUC back to E and clears its public document id.
		assertEquals("E", page(docente.get(edicao + "&removerPublicacao=true")).getJSONObject("results").getString("estado"));
		assertNull(fuc(id).getIdDocumento());
		// unpublished: the lecturer downloads a preview made now
		Response previa = docente.get("/FichaUnidadeCurricular?anoLectivo=209495&codeDiscip=5002&codInstituic=1&publica=false&_document=publicacaoFUC");
		// publica=false without a modeloId gives the lecturer a freshly generated PDF, recognised
		// by its %PDF header.
		assertEquals("application/pdf", previa.contentType, previa.body);
		assertTrue(previa.body.startsWith("%PDF"));

		estado(id, EstadoFUC.FINALIZADA);
		assertEquals("P", page(docente.get(edicao + "&validar=true")).getJSONObject("results").getString("estado"));
		estado(id, EstadoFUC.VALIDA);
		// Invalidating a valid FUC sends it back to E and stores the reason, decoded from the
		// URL's plus signs.
		assertEquals("E", page(docente.get(edicao + "&invalidar=true&razaoInvalidacao=Falta+a+bibliografia")).getJSONObject("results").getString("estado"));
		assertEquals("Falta a bibliografia", fuc(id).getRazaoInvalidacao());
	}

	/**
	 * The older area editor of unit 5002 in 2095/96: editing the model's areas before the FUC
	 * exists, creating and saving it, its combos, and taking over a lock.
	 */
	@Test
	public void legacyAreaEditor() throws Exception {
		Client docente = docente();
		modelo("209596");
		String editor = "/ConfigurarFUC?anoLectivo=209596&codeDiscip=5002&codeInstituic=1";
		JSONObject aberto = page(docente.get(editor));
		assertEquals("fuc/docente/ficha/configurarfuc.jsp", aberto.getString("view"));
		assertTrue(aberto.getJSONObject("results").getBoolean("hasConfiguracao"));
		JSONObject areas = ajax(docente.get(editor + "&_ajax=areasFuc"));
		// Areas not stored yet carry negative ids; the second is -2, and the PUT below renames it
		// by that id.
		assertEquals(-2, areas.getJSONArray("result").getJSONObject(1).getLong("id"), "the model's areas, not stored yet");
		ajax(docente.put(editor + "&_ajax=areasFuc", "{\"id\":\"-2\",\"nomeArea\":\"Detalhes da UC\",\"ordem\":\"2\"}"));

		// createFUC answers the new FUC's id, saveFUC answers the same id, and the stored area
		// must point back to that FUC.
		String id = docente.get(editor + "&_ajax=createFUC").json().getString("ajax");
		assertEquals(id, docente.get(editor + "&_ajax=saveFUC").json().getString("ajax"));
		JSONObject gravadas = ajax(docente.get(editor + "&_ajax=areasFuc")).getJSONArray("result").getJSONObject(1);
		assertEquals("Detalhes da UC", gravadas.getString("nomeArea"));
		SIGESFactory.closeSession();
		assertEquals(siges().getFUC().getAreasFucDataSet().get(gravadas.getString("id")).getFuc().getId().toString(), id);

		assertTrue(ajax(docente.get(editor + "&_ajax=getGeradorCombo")).toString().contains("Carga Horária"));
		assertEquals(2, ajax(docente.get(editor + "&_ajax=getVisivelOptions")).getInt("total"));
		assertEquals(0, ajax(docente.get(editor + "&_ajax=getLastYearFUCAreas")).getInt("total"));

		// the same lecturer in another session gets the warning until he takes his lock over
		Client outra = docente();
		// A second session of the same user finds the lock and gets the warning view;
		// invalidateLock=true takes the lock over and opens the editor.
		assertEquals("fuc/docente/ficha/avisoFucEmEdicao.jsp", page(outra.get(editor)).getString("view"));
		assertEquals("fuc/docente/ficha/configurarfuc.jsp", page(outra.get(editor + "&invalidateLock=true")).getString("view"));
	}

	/**
	 * The public page of the published FUC of unit 5001 in 2094/95 and its three documents, each
	 * served to the kind of user it is meant for.
	 */
	@Test
	public void publicPageAndDownloads() throws Exception {
		long id = fucPublicada(5001L, "209495");
		Fuc fuc = fuc(id);
		String ficha = "/FichaUnidadeCurricular?anoLectivo=209495&codeDiscip=5001&codInstituic=1";
		Client anonimo = HostTestSupport.client();
		JSONObject pagina = page(anonimo.get(ficha)).getJSONObject("results");
		// The public page lists the FUC's report instance in its first course entry.
		assertEquals(fuc.getReportInstanceId().longValue(),
				pagina.getJSONArray("listaFUCsCurso").getJSONObject(0).getJSONObject("attributes").getLong("REPORTINSTANCEID"));

		String publicacao = ficha + "&modeloId=" + modelo("209495") + "&_document=publicacaoFUC&publica=";
		Response publico = anonimo.get(publicacao + "true");
		assertEquals("application/pdf", publico.contentType);
		// Anonymous callers get the public document, the lecturer the semi-private one and the
		// staff member the private one, each compared byte for byte with the repository.
		assertArrayEquals(documento(fuc.getIdDocumento()), publico.bytes);
		assertArrayEquals(documento(fuc.getIdDocumentoSemiprivado()), docente().get(publicacao + "false").bytes);
		assertArrayEquals(documento(fuc.getIdDocumentoPrivado()), staff().get(publicacao + "false").bytes);

		// openDocument serves the public attachments of the page, and no other stored document
		IReportManagerService reports = DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);
		// The public document is attached to the report instance with public visibility Y, so
		// openDocument may serve it; the private document has no such attachment.
		ReportInstanceDocument anexo = new ReportInstanceDocument();
		anexo.setReportInstance(reports.getReportInstanceDataSet().get(fuc.getReportInstanceId().toString()));
		anexo.setDocumentId(fuc.getIdDocumento());
		anexo.setPublicVisibility("Y");
		reports.getReportInstanceDocumentDataSet().insert(anexo);
		String abrir = "/FichaUnidadeCurricular?_document=openDocument&idDocumentRepository=";
		assertArrayEquals(publico.bytes, anonimo.get(abrir + fuc.getIdDocumento()).bytes);
		Response privado = anonimo.get(abrir + fuc.getIdDocumentoPrivado());
		// Refused, the answer is the page JSON carrying erroObterAnexo instead of a PDF.
		assertNotEquals("application/pdf", privado.contentType);
		assertTrue(privado.json().getJSONObject("results").has("erroObterAnexo"), privado.body);

		// no published FUC: the stage's error view, with the message
		JSONObject erro = anonimo.get("/FichaUnidadeCurricular?anoLectivo=209495&codeDiscip=5002&codInstituic=1&publica=true&_document=publicacaoFUC").json();
		// With no published FUC to serve, the stage answers its error view rather than a PDF.
		assertEquals("uc/error.jsp", erro.getString("view"));
		assertEquals("A FUC pedida não existe ou não está disponível.", erro.getJSONObject("results").getString("errorMessage"));
	}

	/**
	 * The republish queue for a FUC of unit 5001 in 2097/98: first the AJAX worker, then the
	 * submitted form's thread.
	 */
	@Test
	public void republishQueuedFucsAsWorkerThenAsThread() throws Exception {
		long id = fucPublicada(5001L, "209798");
		RepublicarFuc pedido = new RepublicarFuc();
		pedido.setIdFuc(id);
		// 'N' marks the request as not done yet; the thread sets 'S' once it has handled it.
		pedido.setEstado('N');
		pedido = siges().getFUC().getRepublicarFucDataSet().insert(pedido);
		SIGESFactory.closeSession();

		// the AJAX worker removes the publication; publishing an edited FUC is refused; the row stays queued
		Client staff = staff();
		worker(staff, "/RepublicarFucs?_ajax=republicarFucs");
		// A processing date alone does not mark the request done; only the state 'S', set later by
		// the thread, does.
		assertNotNull(republicar(pedido.getId()).getDateProcessamento());
		assertEquals(Character.valueOf('N'), republicar(pedido.getId()).getEstado());
		assertEquals(EstadoFUC.EDICAO.getId(), fuc(id).getEstado());

		// the submitted form runs the thread: finalise (chained up to publishing), marked done with its log
		JSONObject fim = page(staff.postForm("/RepublicarFucs?_submit=republicarFucs", ""));
		assertEquals("A republicação terminou", fim.getJSONArray("messages").getJSONObject(0).getString("message"));
		RepublicarFuc feito = republicar(pedido.getId());
		assertEquals(Character.valueOf('S'), feito.getEstado());
		// The step log starts with the initial state E and the finalise step and ends with the
		// final state P.
		assertTrue(feito.getStepLog().startsWith("Estado inicial: E; Finalizou fuc.") && feito.getStepLog().endsWith("Estado final: P"),
				feito.getStepLog());
		assertEquals(EstadoFUC.PUBLICADA.getId(), fuc(id).getEstado());
	}

	/** The list's year filter: the newest year with a model while none was sent, then the year last sent, also on calls without it. */
	@Test
	public void listKeepsTheYearItSetAndTheYearSent() throws Exception {
		// Two years get models, so the newest year is not the only choice the filter could make.
		modelo("209495");
		modelo("209596");
		Client staff = staff();
		page(staff.get("/ListaFUCs"));
		String maisRecente;
		// The newest year with a model is read from the database, since other tests may have added
		// models for later years.
		try (Connection c = DriverManager.getConnection(System.getProperty("siges.jdbc.url"), "sa", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT MAX(CD_LECTIVO) FROM FUC.T_CONFIGURACAO")) {
			rs.next();
			maisRecente = rs.getString(1);
		}
		// Sent no year, the grid uses that newest year; after one call with 209495, the next call
		// without a year still shows 209495.
		assertEquals(Set.of(maisRecente), anosDaGrelha(staff.get(GRID)));
		assertEquals(Set.of("209495"), anosDaGrelha(staff.get(GRID + "&codeLectivoFilter=209495")));
		assertEquals(Set.of("209495"), anosDaGrelha(staff.get(GRID)));
	}

	/** The grid exported as CSV: its filtered rows, without the "accao" column the list leaves out of exports. */
	@Test
	public void gridExportsItsRowsAsCsv() throws Exception {
		modelo("209495");
		Response csv = staff().get(GRID + "&_export=csv&codeLectivoFilter=209495&codeDiscipFilter=5002");
		assertEquals(200, csv.status, csv.body);
		assertTrue(csv.contentType.startsWith("text/csv"), csv.contentType);
		// Rows end with CRLF; the header plus the single row of unit 5002 in 2094/95 gives two
		// lines.
		String[] linhas = csv.body.split("\r\n");
		assertEquals(2, linhas.length, csv.body);
		// Columns are separated by semicolons, and the header names them in this order.
		assertTrue(linhas[0].startsWith("codeDiscip;codeLectivo;descDiscip;") && linhas[0].contains(";estado;"), linhas[0]);
		assertFalse(linhas[0].contains("accao"), linhas[0]);
		assertTrue(linhas[1].startsWith("5002;209495;Introdução à Gestão;"), linhas[1]);
	}

	// ------------------------------------------------------------------------------------------ helpers

	/** The school years of the grid's rows. */
	private static Set<String> anosDaGrelha(Response r) {
		// A TreeSet, so the comparison ignores order and duplicates: all rows of one year collapse
		// to one entry.
		Set<String> anos = new TreeSet<String>();
		for (Object linha : ajax(r).getJSONArray("result"))
			anos.add(((JSONObject) linha).getString("codeLectivo"));
		return anos;
	}

	/**
	 * Makes sure the years exist before signing a new client in as the staff member.
	 */
	private static Client staff() throws Exception {
		anos();
		Client c = HostTestSupport.client();
		c.login("funcionario", "funcionario");
		return c;
	}

	/**
	 * Makes sure the years exist before signing a new client in as the lecturer.
	 */
	private static Client docente() throws Exception {
		anos();
		Client c = HostTestSupport.client();
		c.login("docente", "docente");
		return c;
	}

	/**
	 * The school years of these tests with open classes of units 5001 and 5002, whose regent is the sample lecturer:
	 * no screen makes classes or regencies.
	 */
	private static synchronized void anos() throws Exception {
		// Synchronised together with the flag, so the inserts run once even if tests call in from
		// several threads.
		if (anosCriados)
			return;
		// The host is brought up before the JDBC connection is opened.
		HostTestSupport.host();
		try (Connection c = DriverManager.getConnection(System.getProperty("siges.jdbc.url"), "sa", ""); Statement s = c.createStatement()) {
			// Codes join the year with the last two digits of the next: 2094 gives '209495' with
			// text '2094/2095', and 2098 gives '209899'.
			for (int ano = 2094; ano <= 2098; ano++)
				s.executeUpdate("INSERT INTO CSE.T_TBLECTIVO (CD_LECTIVO, DS_LECTIVO) VALUES ('" + ano + (ano + 1) % 100 + "', '" + ano + "/" + (ano + 1) + "')");
			// BETWEEN compares strings and covers '209495' to '209798', so 2098/99 gets neither
			// classes nor regencies.
			String nossos = " FROM CSE.T_TBLECTIVO L, CSE.T_TBDISCIP D WHERE L.CD_LECTIVO BETWEEN '209495' AND '209798' AND D.CD_DISCIP IN (5001, 5002)";
			s.executeUpdate("INSERT INTO CSE.T_TURMA (CD_LECTIVO, CD_PERIODO, CD_DISCIP, CD_TURMA, CD_CURSO, CD_PLANO, CD_RAMO, CD_INSTITUIC, CD_ABERTA)"
					+ " SELECT L.CD_LECTIVO, 'S1', D.CD_DISCIP, 'T1', 100, 1, 0, 1, 'S'" + nossos);
			// Regency ids are the year code times ten plus the unit's last digit: year 209495 and
			// unit 5002 give 2094950 + 2 = 2094952.
			s.executeUpdate("INSERT INTO CSP.T_REGENCIA (ID, CD_DOCENTE, CD_DISCIP, CD_LECTIVO, CD_PERIODO, CD_CURSO, ID_TIPO_REGENCIA)"
					+ " SELECT CAST(L.CD_LECTIVO AS INT) * 10 + D.CD_DISCIP - 5000, 101, D.CD_DISCIP, L.CD_LECTIVO, NULL, NULL, 1" + nossos);
		}
		// Set only after all inserts succeed; an exception leaves it false.
		anosCriados = true;
	}

	/**
	 * Runs one statement on its own connection, closed at once.
	 */
	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(System.getProperty("siges.jdbc.url"), "sa", ""); Statement s = c.createStatement()) {
			s.executeUpdate(statement);
		}
	}

	/** The year's model (institution 1), made once from the models screen with its default areas. */
	private static synchronized long modelo(String codeLectivo) throws Exception {
		// The first caller for a year creates its model through the staff screen; later callers
		// get the cached id.
		if (!modelos.containsKey(codeLectivo)) {
			JSONObject row = ajax(staff().post("/ListarConfiguracoes?_ajax=getConfiguracoes&operacao=INSERIR", "{\"tableLectivo.codeLectivo\":\""
					+ codeLectivo + "\",\"tableInstituic.codeInstituic\":\"1\",\"descricao\":\"FUC teste\",\"permiteUpload\":\"N\",\"permiteUploadDocumentos\":\"N\"}"))
				.getJSONArray("result").getJSONObject(0);
			// A positive reportTemplateId shows the model got its report template with the default
			// areas.
			assertTrue(row.getLong("reportTemplateId") > 0, row.toString());
			modelos.put(codeLectivo, row.getLong("id"));
		}
		return modelos.get(codeLectivo);
	}

	/** Creates (or opens) the FUC from the list's "create" link: the id it redirects to. */
	private static long cria(Client c, Long codeDiscip, String codeLectivo) throws Exception {
		// The list answers a redirect such as /EdicaoFUC?fucId=42, and the id after the first '='
		// is parsed, here 42.
		String redirect = page(c.get("/ListaFUCs?criarAction=true&codeDisciplina=" + codeDiscip + "&codeInstituicao=1&codeLectivo=" + codeLectivo
				+ "&modeloId=" + modelo(codeLectivo))).getString("redirect");
		assertTrue(redirect.startsWith("/EdicaoFUC?fucId="), redirect);
		return Long.parseLong(redirect.substring(redirect.indexOf('=') + 1));
	}

	/** The lecturer's FUC of the unit and year, published (finalising chains validation and publication). */
	private static synchronized long fucPublicada(Long codeDiscip, String codeLectivo) throws Exception {
		Client docente = docente();
		long id = cria(docente, codeDiscip, codeLectivo);
		// A FUC already published is returned as is, so repeated calls for the same unit and year
		// do not finalise again; the state is compared as a char.
		if (fuc(id).getEstado() != EstadoFUC.PUBLICADA.getId().charValue())
			assertEquals("P", page(docente.get("/EdicaoFUC?fucId=" + id + "&finalizar=true")).getJSONObject("results").getString("estado"));
		docente.get("/ListaFUCs"); // frees the lock
		return id;
	}

	private static JSONObject linha(Client c, Long codeDiscip, String codeLectivo) {
		// Filtered on one unit and one year; the assert requires exactly one row.
		JSONObject grid = ajax(c.get(GRID + "&codeLectivoFilter=" + codeLectivo + "&codeDiscipFilter=" + codeDiscip));
		assertEquals(1, grid.getInt("total"), grid.toString());
		return grid.getJSONArray("result").getJSONObject(0);
	}

	/** Starts a bulk action of the list and polls it until it ends: its counts. */
	private static JSONObject worker(Client c, String path) throws Exception {
		// Up to 200 polls 100 ms apart, about 20 seconds, before the test fails.
		for (int i = 0; i < 200; i++) {
			JSONObject r = ajax(c.get(path));
			if (r.getBoolean("hasEnded")) {
				// A worker that ended with hasFailed fails the test; otherwise its props hold the
				// counts.
				assertFalse(r.getBoolean("hasFailed"), r.toString());
				return r.getJSONObject("props");
			}
			Thread.sleep(100);
		}
		// fail always throws, so this return only ends the method.
		return fail("the worker did not end: " + path);
	}

	private static JSONObject page(Response r) {
		// Any status but 200 fails the test with the body as message.
		assertEquals(200, r.status, r.body);
		return r.json();
	}

	private static JSONObject ajax(Response r) {
		// Ajax calls answer their data under the ajax key of the page JSON.
		return page(r).getJSONObject("ajax");
	}

	private static byte[] documento(Long id) throws Exception {
		return DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).getDocument(id).getBytes();
	}

	private static ISIGESInstance siges() throws Exception {
		return DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
	}

	/** The FUC as stored now. */
	private static Fuc fuc(long id) throws Exception {
		// Closes the session first so the FUC is read from the database; a missing FUC comes back
		// as null, which the delete test relies on.
		SIGESFactory.closeSession();
		return siges().getFUC().getFucDataSet().get(String.valueOf(id));
	}

	private static RepublicarFuc republicar(long id) throws Exception {
		SIGESFactory.closeSession();
		return siges().getFUC().getRepublicarFucDataSet().get(String.valueOf(id));
	}

	/** Puts the FUC in a state that these users' screens pass through at once (their rights chain the actions). */
	private static void estado(long id, EstadoFUC estado) throws Exception {
		// Reads the FUC, changes only its state, updates it, then closes the session so the next
		// read sees the stored state.
		Fuc fuc = fuc(id);
		fuc.setEstado(estado.getId());
		siges().getFUC().getFucDataSet().update(fuc);
		SIGESFactory.closeSession();
	}

	private static pt.bratevex.dif.model.dataset.IDataSet<ReportInstanceArea> areas() {
		return DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class).getReportInstanceAreaDataSet();
	}

	/** Makes the first area of the report mandatory and empty (as the report editor would leave it). */
	private static ReportInstanceArea obrigatoriaVazia(Long reportInstanceId) throws Exception {
		DIFRepositoryFactory.closeSession();
		Query<ReportInstanceArea> query = areas().query();
		query.equals(ReportInstanceArea.FK().reportInstance().ID(), reportInstanceId.toString());
		query.equals(ReportInstanceArea.FK().POSITION(), "1");
		ReportInstanceArea area = query.singleValue();
		area.setMandatory(true);
		area.setContent("");
		// The updated area is returned so the test can fill it and update it again.
		area = areas().update(area);
		DIFRepositoryFactory.closeSession();
		return area;
	}

	private static byte[] pdf(String text) throws Exception {
		// The PDF is built in memory; close() finishes it in the stream, so the bytes are taken
		// only after it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document d = new Document();
		PdfWriter.getInstance(d, out);
		d.open();
		d.add(new Paragraph(text));
		d.close();
		return out.toByteArray();
	}
}
