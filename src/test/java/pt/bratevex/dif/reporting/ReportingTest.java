/*
 * Exercises reports, the document repository and alert processing against the shared host and its
 * database. The host is started once before all tests, and sql seeds rows over plain JDBC as user
 * sa. One test has an RTC configuration create its report template, adds an HTML and a FreeMarker
 * area to a report instance and checks the text of the generated PDF. Another stores a document
 * and reads it back through the repository response class. The last seeds an alert, calls the
 * alerts endpoint, then looks for the new mail file in the outbox and the processed flag on the
 * alert row.
 */
package pt.bratevex.dif.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import pt.bratevex.dif.HostTestSupport;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.documents.DocumentResponseRepositoryImpl;
import pt.bratevex.dif.reporting.engine.ReportGenerationConfig;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.reporting.engine.types.ReportOutputFormat;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.startup.DIFSettings;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.siges.rtc.rules.ConfiguracaoRTCRules;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;

/**
 * Reports, document repository and alerts, through the host and the program's RTC pieces.
 */
class ReportingTest {

	@BeforeAll
	static void startHost()
	{
		// Starts the shared host first, which sets the siges.jdbc.url and dif.outbox.dir
		// properties the tests read back.
		HostTestSupport.host();
	}

	private static void sql(String... statements) throws Exception
	{
		// Statements run in order on one connection; the first that fails throws and the rest are
		// skipped, and the connection and statement are closed either way.
		try (Connection connection = DriverManager.getConnection(DIFSettings.get("siges.jdbc.url"), "sa", "");
				Statement statement = connection.createStatement()) {
			for (String s: statements)
				statement.executeUpdate(s);
		}
	}

	@Test
	void rtcReportTemplateInstanceAndPDF() throws Exception
	{
		// Seeds a configuration and a report that points at it. The report's ANO_CIVIL is the
		// value the FreeMarker area must print, and the two ids are the keys used by the lookups
		// below.
		sql("INSERT INTO RTC.T_CONFIGURACAO_RTC (ID, DESCRICAO, ATIVO, CD_INSTITUIC) VALUES (66001, 'Modelo RTC de teste', 'S', 1)",
				"INSERT INTO RTC.T_RELATORIO_TECNICO_CIENTIFICO (ID, ESTADO, ANO_CIVIL, CD_INSTITUIC, CONFIGURACAO_RTC_ID) VALUES (66101, 'E', 2031, 1, 66001)");

		ISIGESInstance siges = DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class).getSIGESInstance(null);
		ConfiguracaoRtc configuracao = siges.getRTC().getConfiguracaoRtcDataSet().get("66001");
		// Inserting the loaded configuration through the rules must give it a report template
		// whose context class is RTCReport.
		RuleResult<ConfiguracaoRtc> inserted = ConfiguracaoRTCRules.getInstance(siges).inserirConfiguracao(configuracao);
		assertTrue(inserted.isSuccess(), "inserirConfiguracao: " + inserted.getException());
		Long templateId = inserted.getResult().getReportTemplateId();
		assertNotNull(templateId);
		assertEquals("RTCReport", ReportTemplateManager.getInstance().getReportTemplate(templateId, false).getContextClassId());

		ReportTemplateManager manager = ReportTemplateManager.getInstance();
		// The instance is tied to the seeded report's id, so its areas are filled from that row.
		ReportInstance instance = manager.newReportInstance(templateId, "66101", "RTC de teste");
		IReportManagerService reports = DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);

		ReportInstanceArea html = new ReportInstanceArea();
		html.setReportInstance(instance);
		html.setTitle("Area de teste");
		html.setShowTitle(true);
		html.setType(AreaType.HTML.getDBRepresentation());
		html.setContent("<p>Conteudo da area de teste</p>");
		html.setMandatory(true);
		// The next position is asked for before each insert, so each area is placed after those
		// already stored.
		html.setPosition(manager.getReportInstanceNextPosition(instance.getId()));
		reports.getReportInstanceAreaDataSet().insert(html);

		ReportInstanceArea freeMarker = new ReportInstanceArea();
		freeMarker.setReportInstance(instance);
		freeMarker.setTitle("Dados do relatorio");
		freeMarker.setType(AreaType.FREE_MARKER.getDBRepresentation());
		// ${ANO_CIVIL} is filled from the report row, so the PDF must show the seeded year.
		freeMarker.setContent("<p>Ano civil ${ANO_CIVIL} do relatorio</p>");
		freeMarker.setPosition(manager.getReportInstanceNextPosition(instance.getId()));
		reports.getReportInstanceAreaDataSet().insert(freeMarker);

		// The only mandatory area is the HTML one, and it has content, so no unfilled mandatory
		// area is reported.
		assertTrue(manager.isMandatoryAreasFilled(instance.getId()).isEmpty());

		byte[] pdf = manager.generate(instance.getId(), new ReportGenerationConfig(ReportOutputFormat.PDF, "PT"), null).toByteArray();
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive.
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			text.append(new PdfTextExtractor(reader).getTextFromPage(page));

		assertTrue(text.toString().contains("Conteudo da area de teste"), text.toString());
		assertTrue(text.toString().contains("Ano civil 2031 do relatorio"), text.toString());
	}

	@Test
	void documentComesBackThroughTheRepositoryResponse() throws Exception
	{
		byte[] bytes = "documento de teste".getBytes(StandardCharsets.UTF_8);
		DocumentRepositoryEntry entry = new DocumentRepositoryEntry();
		entry.setBytes(bytes);
		entry.setName("Documento de teste");
		entry.setDescription("Documento de teste");
		entry.setFileName("teste.txt");
		entry.setMimeType("text/plain");
		entry.setCreatorID("funcionario");

		// Only the id of the stored entry is passed on; the response class must read the bytes and
		// file name back by that id alone.
		Long id = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).addDocument(entry).getId();
		DocumentResponseRepositoryImpl response = new DocumentResponseRepositoryImpl(id);

		assertArrayEquals(bytes, response.getBytes());
		assertEquals("teste.txt", response.getFileName());
	}

	@Test
	void alertRowLeavesAMailInTheOutbox() throws Exception
	{
		// Seeds a report in state E, turns on staff notification for state E with a recipient and
		// a message, and adds an unprocessed alert row for that report.
		sql("INSERT INTO RTC.T_RELATORIO_TECNICO_CIENTIFICO (ID, ESTADO, ANO_CIVIL, CD_INSTITUIC) VALUES (66102, 'E', 2032, 1)",
				"UPDATE RTC.T_NOTIFICACAO_RTC SET NOTIFICAR_FUNCIONARIOS = 'S', EMAIL_FUNCIONARIOS = 'qualidade.rtc@example.org', "
						+ "MSG_FUNCIONARIOS = '<p>O relatorio mudou de estado: ${estado}</p>' WHERE ESTADO = 'E'",
				"INSERT INTO SIGES.T_SIGESALERTS (ID, ALERTID, TABLENAME, TABLEROWID, PROCESSADO, DATE_CRIACAO) "
						+ "VALUES (66301, 10009, 'RTC.T_RELATORIO_TECNICO_CIENTIFICO', '66102', 'N', SYSDATE)");
		// The current send-control value is saved so the finally block can restore it, and the
		// rules cache is invalidated after each change so the rules read the new notification
		// settings.
		String controloEnvio = RTCConfiguration.getInstance().getControloEnvioNotificacao();
		RTCConfiguration.getInstance().setControloEnvioNotificacao(RTCConfiguration.ENVIA_EMAIL_DESTINATARIO);
		RelatorioTecnicoCientificoRules.invalidateCache();

		// The outbox files present beforehand are listed, so only mails written by this run are
		// examined.
		File outbox = new File(DIFSettings.get("dif.outbox.dir"));
		List<String> before = outbox.exists() ? Arrays.asList(outbox.list()) : new ArrayList<String>();

		HostTestSupport.Response response;
		try {
			// The finally block restores the send control and the notification row even when the
			// call fails, so other tests see the original settings.
			response = HostTestSupport.client().get("/_alerts");
		} finally {
			RTCConfiguration.getInstance().setControloEnvioNotificacao(controloEnvio);
			sql("UPDATE RTC.T_NOTIFICACAO_RTC SET NOTIFICAR_FUNCIONARIOS = 'N', EMAIL_FUNCIONARIOS = NULL, MSG_FUNCIONARIOS = NULL WHERE ESTADO = 'E'");
			RelatorioTecnicoCientificoRules.invalidateCache();
		}
		assertEquals(200, response.status, response.body);
		// At least one because other unprocessed alert rows may be handled in the same run.
		assertTrue(response.json().getInt("processed") >= 1, response.body);

		List<String> mails = new ArrayList<String>();
		for (File file: outbox.listFiles())
			if (!before.contains(file.getName()) && file.getName().endsWith(".eml"))
				mails.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// One of the new mails must go to the configured recipient and carry the fixed part of the
		// configured message.
		assertTrue(mails.stream().anyMatch(m -> m.contains("To: qualidade.rtc@example.org") && m.contains("O relatorio mudou de estado")),
				"new mails: " + mails);

		try (Connection connection = DriverManager.getConnection(DIFSettings.get("siges.jdbc.url"), "sa", "");
				Statement statement = connection.createStatement();
				ResultSet row = statement.executeQuery("SELECT PROCESSADO FROM SIGES.T_SIGESALERTS WHERE ID = 66301")) {
			assertTrue(row.next());
			// After processing, the alert row seeded with PROCESSADO 'N' must read 'S'.
			assertEquals("S", row.getString(1));
		}
	}
}
