/*
 * Builds the FreeMarker report context for curricular-unit sheets (Fuc records). When a template
 * is created, it seeds it with thirteen HTML placeholder areas, each persisted through the
 * template-area data set. It also offers user profiles from a Perfis query, loads a Fuc by id with
 * its related tables joined, and turns that Fuc into template variables. After publishing, it
 * converts the rendered areas into AreasFuc rows plus a content map keyed by area id.
 * getContextVarsForBusinessObject casts its argument to Fuc and reads the discipline and
 * academic-year rows, which is what the lookup method's inner joins load.
 */
package pt.bratevex.siges.entities.fuc.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.reporting.engine.AbstractFreeMarkerReportTemplateContext;
import pt.bratevex.dif.reporting.engine.AbstractReportUserProfile;
import pt.bratevex.dif.reporting.engine.IReportUserProfile;
import pt.bratevex.dif.reporting.engine.ReportAreaResult;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.reporting.engine.types.ReportTemplateContextID;
import pt.bratevex.siges.model.data.fuc.AreasFuc;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.web_csd.Perfis;
import pt.bratevex.siges.model.impl.SIGESDirectoryImpl;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;
import pt.bratevex.siges.users.profiles.ReportUserProfileFuncaoDocenteImpl;
import pt.bratevex.siges.users.profiles.ReportUserProfileFuncionarioImpl;
import pt.bratevex.siges.users.profiles.ReportUserProfileRegenciaImpl;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * The annotation reads REPORT_ID, so this class is registered under the identifier held in that
 * constant.
 */
@ReportTemplateContextID(FUCReportTemplateContextImpl.REPORT_ID)

public class FUCReportTemplateContextImpl extends AbstractFreeMarkerReportTemplateContext {
	
	/**
	 * Changing this value changes the identifier carried by the annotation above.
	 */
	public static final String	REPORT_ID	= "FUCReport";
	
	/**
	 * Adds the default areas to the report template instance
	 * @param reportTemplate The instance of the template
	 * @throws DataSetException
	 */
	@Override
	public void addDefaultAreasToTemplate(ReportTemplate reportTemplate) throws DataSetException {
		
		// Positions start at 1 and go up by one per area, so the call order below is the order the
		// areas appear in. Post-increment hands each helper the current value: the identification
		// area gets 1 and Outros gets 13. Moving one call renumbers every area after it. Each
		// helper inserts its area in its own call, so an exception from one stops the helpers
		// after it from running.
		Long areaPos = 1L;
		Long identificacaoPosition = areaPos++;
		criarIdentificacaoUC(reportTemplate, identificacaoPosition);
		Long detalhesPosition = areaPos++;
		criarDetalhesUC(reportTemplate, detalhesPosition);
		Long cargaPosition = areaPos++;
		criarCargaHoraria(reportTemplate, cargaPosition);
		Long docentesPosition = areaPos++;
		criarDocentes(reportTemplate, docentesPosition);
		Long atendimentoPosition = areaPos++;
		criarAtendimento(reportTemplate, atendimentoPosition);
		Long apresentacaoPosition = areaPos++;
		criarApresentacao(reportTemplate, apresentacaoPosition);
		Long competenciasPosition = areaPos++;
		criarCompetencias(reportTemplate, competenciasPosition);
		Long conteudoPosition = areaPos++;
		criarConteudoProgramatico(reportTemplate, conteudoPosition);
		Long planificacaoPosition = areaPos++;
		criarPlanificacao(reportTemplate, planificacaoPosition);
		Long bibliografiaPosition = areaPos++;
		criarBibliografia(reportTemplate, bibliografiaPosition);
		Long avaliacaoPosition = areaPos++;
		criarMetodosAvaliacao(reportTemplate, avaliacaoPosition);
		Long ensinoPosition = areaPos++;
		criarMetodosEnsino(reportTemplate, ensinoPosition);
		Long outrosPosition = areaPos++;
		criarOutros(reportTemplate, outrosPosition);
	}

	/**
	 * Builds the presentation area: one styled paragraph holding bracketed sample text. Like every
	 * helper below, it creates a fresh ReportTemplateArea linked to the given template, fills it
	 * in and inserts it at once.
	 */
	private void criarApresentacao(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		// Accented letters are written as HTML character entities, both in titles and in content,
		// because the area is stored and shown as HTML.
		area.setTitle("Apresenta&ccedil;&atilde;o UC");
		area.setShowTitle(true);
		// The stored value is the database form of the HTML type; translateFinalResults later maps
		// HTML areas to tipo "L".
		area.setType(AreaType.HTML.getDBRepresentation());
		area.setContent("<p style=\"font-family:Arial, Helvetica, sans-serif; " +
				"font-size:0.8em; margin:0; padding:0;\">[Pretende-se apresentar" +
				" os m&eacute;todos utilizados para o desenvolvimento do racioc&iacute;nio l&oacute;gico]</p>");
		// All thirteen helpers set the same flags: title shown, customizable, not mandatory and
		// not private. Only the title, the content and the position differ between them.
		area.setCustomizable(true);
		area.setMandatory(false);
		// The position comes from the counter in addDefaultAreasToTemplate, so here it is 6.
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// The insert writes the row at once; a DataSetException propagates through
		// addDefaultAreasToTemplate, and any areas already inserted stay in place.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	/**
	 * Attendance table with a header row and three placeholder rows, one for the responsible
	 * teacher and two for others.
	 */
	private void criarAtendimento(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		// Every data row pairs a header cell naming the teacher with three cells: a weekday range,
		// a start and end time, and a building plus room.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Atendimento");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// The first row only labels the columns. Each following row repeats the same bracketed
		// "[Preencher ...]" markers for the user to replace.
		area.setContent("<table cellspacing=\"3\" cellpadding=\"2\" style=\"width:100%; font-family:Arial, Helvetica, " +
				"sans-serif; font-size:0.8em; margin-top:15px; ;\" caption=\"Atendimento\" summary=\"Detalhes do hor&aacute;rio " +
				"de atendimento dos Docentes\">\n<tbody>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"width:15%; text-align:left; " +
				"border: 1px solid #ccc; background-color: #ccc;\" id=\"row1\" scope=\"row\">Docente</th>\n<td headers=" +
				"\"itemcolumn col1\">Dias da semana</td>\n<td headers=\"itemcolumn col2\">Intervalo de horas</td>\n" +
				"<td headers=\"itemcolumn col3\">Sala</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; " +
				"border: 1px solid #ccc; background-color: #ccc;\" id=\"row2\" scope=\"row\">[Preencher Nome Responsavel]" +
				"</th>\n<td headers=\"itemcolumn col1\">[Preencher dia semana] a [Preencher dia semana]" +
				"</td>\n<td headers=\"itemcolumn col2\">[Preencher Hora Inicio] &agrave;s [Preencher Hora Fim]" +
				"</td>\n<td headers=\"itemcolumn col3\">[Preencher Edificio], [Preencher Sala]</td>\n</tr>\n<tr " +
				"bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border: 1px solid #ccc; background-color: " +
				"#ccc;\" id=\"row2\" scope=\"row\">[Preencher Docente 1]</th>\n<td headers=\"itemcolumn col1\">" +
				"[Preencher dia semana] a [Preencher dia semana]</td>\n<td headers=\"itemcolumn col2\">[Preencher " +
				"Hora Inicio] &agrave;s [Preencher Hora Fim]</td>\n<td headers=\"itemcolumn col3\">[Preencher " +
				"Edificio], [Preencher Sala]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left;" +
				" border: 1px solid #ccc; background-color: #ccc;\" id=\"row2\" scope=\"row\">[Preencher " +
				"Docente 2]</th>\n<td headers=\"itemcolumn col1\">[Preencher dia semana] a [Preencher dia semana]" +
				"</td>\n<td headers=\"itemcolumn col2\">[Preencher Hora Inicio] &agrave;s [Preencher Hora Fim]" +
				"</td>\n<td headers=\"itemcolumn col3\">[Preencher Edificio], [Preencher Sala]</td>\n</tr>\n</tbody>\n</table>");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Position 5, between the teachers table and the presentation paragraph.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarBibliografia(ReportTemplate reportTemplate, Long areaPos)
			throws DataSetException {

		// Builds the bibliography area: a square-bulleted list with two identical placeholder
		// entries.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Bibliografia");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// Each entry follows the pattern author surname, first names, title in a bold span, then
		// publication details; a second reference is added by copying one li element.
		area.setContent("<ul style=\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em; " +
				"margin-left:30px;\">\n  <li style=\"list-style:square;\">[Preencher APELIDO], " +
				"[Preencher Primeiros Nomes] - <span class=\"bold\">[Preencher T&iacute;tulo]" +
				"</span>. [Preencher Edi&ccedil;&atilde;o. Local de publica&ccedil;&atilde;o" +
				" :Editor, Ano de publica&ccedil;&atilde;o. Descri&ccedil;&atilde;o f&iacute;sica." +
				" S&eacute;rie. ISBN)]</li>\n  <li style=\"list-style:square;\">[Preencher APELIDO], " +
				"[Preencher Primeiros Nomes] - <span class=\"bold\">[Preencher T&iacute;tulo]" +
				"</span>. [Preencher Edi&ccedil;&atilde;o. Local de publica&ccedil;&atilde;o" +
				" :Editor, Ano de publica&ccedil;&atilde;o. Descri&ccedil;&atilde;o f&iacute;sica." +
				" S&eacute;rie. ISBN)]</li>\n</ul>\n");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	/**
	 * Builds the workload table: eight contact-hour types, then rows for unsupervised hours and
	 * total hours.
	 */
	private void criarCargaHoraria(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Carga Hor&aacute;ria");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// "Horas Contacto" has rowspan 9, which covers its own otherwise empty row plus the eight
		// type rows T, TP, PL, TC, S, E, OT and O (1 + 8 = 9). The "Anual" header and its cell sit
		// on the T row with rowspan 8, so they run down beside all eight types. Adding or removing
		// a type row means changing both spans.
		area.setContent("<table cellspacing=\"3\" cellpadding=\"2\" style=\"width:100%; font-family:Arial, Helvetica, " +
				"sans-serif; font-size:0.8em; margin-top:15px; ;\" caption=\"Carga Hor&aacute;ria\" summary=\"Dados da " +
				"Carga Hor&aacute;ria\">\n<tbody>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"width:15%; text-align:middle; " +
				"border: 1px solid #ccc; background-color: #ccc;\" id=\"row\" scope=\"row\" rowspan=\"9\">Horas Contacto" +
				"</th>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"width:25%; text-align:left; border: 1px solid #ccc;" +
				" background-color: #ccc;\" id=\"row1\" scope=\"row\">(T) Te&oacute;rico </th>\n<td style=\"width:15%; " +
				"text-align:left;\" headers=\"itemcolumn col1\">[Preencher]</td>\n<th style=\"width:15%;  text-align:middle;" +
				" border: 1px solid #ccc; background-color: #ccc;\" id=\"row1\" scope=\"row\" rowspan=\"8\">Anual</th>\n<td headers" +
				"=\"itemcolumn col2\" rowspan=\"8\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left;" +
				" border: 1px solid #ccc; background-color: #ccc;\" id=\"row2\" scope=\"row\">(TP) Te&oacute;rico Pratico</th>" +
				"\n<td headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left;" +
				" border: 1px solid #ccc; background-color: #ccc;\" id=\"row3\" scope=\"row\">(PL) Pr&aacute;tica Laboratorial" +
				"</th>\n<td headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th" +
				" style=\"text-align:left; border: 1px solid #ccc; background-color: #ccc;\" id=\"row4\" scope=" +
				"\"row\">(TC) Trabalho de campo</th>\n<td headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n" +
				"<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border: 1px solid #ccc; background-color: " +
				"#ccc;\" id=\"row5\" scope=\"row\">(S) Semin&aacute;rio</th>\n<td headers=\"itemcolumn col1\">" +
				"[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border: 1px" +
				" solid #ccc; background-color: #ccc;\" id=\"row6\" scope=\"row\">(E) Est&aacute;gio</th>\n<td" +
				" headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=" +
				"\"text-align:left; border: 1px solid #ccc; background-color: #ccc;\" id=\"row7\" scope=\"row\">" +
				"(OT) Orienta&ccedil;&atilde;o e tutorial</th>\n<td headers=\"itemcolumn col1\">[Preencher]" +
				"</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border: 1px solid #ccc;" +
				" background-color: #ccc;\" id=\"row8\" scope=\"row\">(O) Outra</th>\n<td headers=\"itemcolumn" +
				" col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<td colspan=\"5\">&nbsp;</td>\n" +
				"</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border: 1px solid #ccc; background" +
				"-color: #ccc;\" id=\"row2\" scope=\"row\" colspan=\"4\">Horas dedicadas (Trabalho n&atilde;o " +
				"acompanhado</th>\n<td headers=\"itemcolumn col2\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">" +
				"\n<td colspan=\"5\">&nbsp;</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border:" +
				" 1px solid #ccc; background-color: #ccc;\" id=\"row2\" scope=\"row\" colspan=\"4\">Total de horas " +
				"de trabalho (Horas de contacto + horas dedicadas)</th>\n<td headers=\"itemcolumn col2\">[Preencher]</td>" +
				"\n</tr>\n</tbody>\n</table>");
		// The total-hours row is only a labelled placeholder; nothing here adds the contact and
		// dedicated hours together.
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Inserted at position 3, after the identification and details tables.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarCompetencias(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		// Builds the competences area: an intro sentence and three square bullets. Here the
		// bullets hold sample phrases rather than bracketed markers.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Compet&ecirc;ncias");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// The paragraph and the list carry their own inline font styles, so they render the same
		// wherever the HTML is placed.
		area.setContent("<p style=\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em; " +
				"margin:0; padding:0;\">Ao concluir a unidade curricular o discente deve ter adquirido" +
				" as seguintes compet&ecirc;ncias:</p>\n<ul style=\"font-family:Arial, Helvetica, " +
				"sans-serif; font-size:0.8em; margin-left:30px;\">\n  <li style=\"list-style:square;\">" +
				"Identificar o melhor m&eacute;todo</li>\n    <li style=\"list-style:square;\">Conhecer " +
				"as diferen&ccedil;as</li>\n    <li style=\"list-style:square;\">Explicar as vantagens" +
				"</li>\n</ul>");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Position 7.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarConteudoProgramatico(ReportTemplate reportTemplate,
			Long areaPos) throws DataSetException {

		// Builds the syllabus area: an ordered list of two topics, each followed by a nested list
		// holding one description.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Conte&uacute;do program&aacute;tico");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// The first nested list numbers its item with letters (type "a"); the second marks its
		// item with a circle type. A new topic needs both the topic li and its nested list.
		area.setContent("<p style=\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em; " +
				"margin:0; padding:0;\">Descri&ccedil;&atilde;o dos conte&uacute;dos</p>\n" +
				"<ol style=\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em;\">\n  " +
				"<li>[Preencher T&oacute;pico]</li>\n    <ol type=\"a\">\n    <li>[Preencher " +
				"Descritivo]</li>\n    </ol>\n    <li>[Preencher T&oacute;pico]</li>\n    <ol>" +
				"\n    <li type=\"circle\">[Preencher Descritivo]</li>\n    </ol>\n</ol>\n");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Position 8, between competences and planning.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarDetalhesUC(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		// Builds the course-details table of eight label/value rows: course, curricular plan,
		// scientific area, mandatory or optional, curricular year, period, ECTS and prerequisites.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Detalhes da Unidade Curricular");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// This table uses margin-top:30px, where the other tables use 15px. Only the first row
		// sets the 15% label width; the rows below follow that column.
		area.setContent("<table cellspacing=\"3\" cellpadding=\"2\" style=\"width:100%; font-family:Arial, " +
				"Helvetica, sans-serif; font-size:0.8em; margin-top:30px; ;\" caption=\"Detalhes da Unidade " +
				"Curricular\" summary=\"Dados detalhados da Unidade Curricular\">\n<tbody>\n<tr " +
				"bgcolor=\"#f2f2f2\">\n<th style=\"width:15%; text-align:left; border: 1px solid #ccc;" +
				" background-color: #ccc;\"  id=\"row1\" scope=\"row\">Curso</th>\n<td headers=\"" +
				"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"" +
				"text-align:left; border: 1px solid #ccc; background-color: #ccc;\" id=\"row2\" scope" +
				"=\"row\">Plano Curricular</th>\n<td headers=\"itemcolumn col1\">[Preencher]</td>\n" +
				"</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border: 1px solid #ccc;" +
				" background-color: #ccc;\" id=\"row3\" scope=\"row\">&Aacute;rea Cient&iacute;fica</th>\n" +
				"<td headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th" +
				" style=\"text-align:left; border: 1px solid #ccc; background-color: #ccc;\" id=\"row4\" " +
				"scope=\"row\">Obrigat&oacute;ria/Opcional</th>\n<td headers=\"itemcolumn col1\">" +
				"[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border: " +
				"1px solid #ccc; background-color: #ccc;\" id=\"row5\" scope=\"row\">Ano Curricular</th>" +
				"\n<td headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n" +
				"<th style=\"text-align:left; border: 1px solid #ccc; background-color: #ccc;\" id=" +
				"\"row6\" scope=\"row\">Per&iacute;odo</th>\n<td headers=\"itemcolumn col1\">" +
				"[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; " +
				"border: 1px solid #ccc; background-color: #ccc;\" id=\"row7\" scope=\"row\">ECTS</th>" +
				"\n<td headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n" +
				"<th style=\"text-align:left; border: 1px solid #ccc; background-color: #ccc;\" id=\"" +
				"row8\" scope=\"row\">Preced&ecirc;ncias/requisitos</th>\n<td headers=\"itemcolumn col1" +
				"\">[Preencher]</td>\n</tr>\n</tbody>\n</table>");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Position 2, directly after identification.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarDocentes(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		// Builds the teachers table: one row for the person responsible and one for the other
		// teachers.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Docentes");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// Both rows have six cells in the same order: name, qualification, phone, email and two
		// extra contacts. A column added to one row must be added to the other as well.
		area.setContent("<table cellspacing=\"3\" cellpadding=\"2\" style=\"width:100%; font-family:Arial," +
				" Helvetica, sans-serif; font-size:0.8em; margin-top:15px; ;\" caption=\"Docentes\" " +
				"summary=\"Dados dos Docentes\">\n<tbody>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"width:15%;" +
				" text-align:left; border: 1px solid #ccc; background-color: #ccc;\" id=\"row1\" scope=" +
				"\"row\">Respons&aacute;vel</th>\n<td headers=\"itemcolumn col1\">[Preencher Nome]</td>" +
				"\n<td headers=\"itemcolumn col2\">[Preencher Habililita&ccedil;&atilde;o]</td>\n<td headers" +
				"=\"itemcolumn col3\">[Preencher Telefone]</td>\n<td headers=\"itemcolumn col4\">[Preencher Email]" +
				"</td>\n<td headers=\"itemcolumn col5\">[Preencher Contacto 1]</td>\n<td headers=\"itemcolumn " +
				"col6\">[Preencher Contacto 2]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left;" +
				" border: 1px solid #ccc; background-color: #ccc;\" id=\"row2\" scope=\"row\">Docentes</th>\n" +
				"<td headers=\"itemcolumn col1\">[Preencher Nome]</td>\n<td headers=\"itemcolumn col2\">[Preencher " +
				"Habililita&ccedil;&atilde;o]</td>\n<td headers=\"itemcolumn col3\">[Preencher Telefone]</td>\n<td " +
				"headers=\"itemcolumn col4\">[Preencher Email]</td>\n<td headers=\"itemcolumn col5\">[Preencher " +
				"Contacto 1]</td>\n<td headers=\"itemcolumn col6\">[Preencher Contacto 2]</td>\n</tr>\n</tbody>\n</table>");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Position 4.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarIdentificacaoUC(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		// Builds the identification area, which is always first because it receives position 1.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Identifica&ccedil;&atilde;o");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// Four label/value rows: central institution, organic unit, academic year and curricular
		// unit. The label column is 25% wide here, against 15% in the other tables.
		area.setContent("<table cellspacing=\"3\" cellpadding=\"2\" style=\"width:100%; font-family:Arial, Helvetica, " +
				"sans-serif; font-size:0.8em; margin-top:15px; ;\" caption=\"Identifica&ccedil;&atilde;o\" summary=" +
				"\"Identifica&ccedil;&atilde;o\">\n<tbody>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"width:25%; text-align:left; " +
				"border: 1px solid #ccc; background-color: #ccc;\" id=\"row1\" scope=\"row\">Institui&ccedil;&atilde;o Central" +
				":</th>\n<td headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left;" +
				" border: 1px solid #ccc; background-color: #ccc;\" id=\"row2\" scope=\"row\">Unidade Org&acirc;nica: </th>\n" +
				"<td headers=\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left;" +
				" border: 1px solid #ccc; background-color: #ccc;\" id=\"row3\" scope=\"row\">Ano Lectivo:</th>\n<td headers=" +
				"\"itemcolumn col1\">[Preencher]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left; border: 1px" +
				" solid #ccc; background-color: #ccc;\" id=\"row4\" scope=\"row\">Unidade Curricular:</th>\n<td headers=" +
				"\"itemcolumn col1\">[Preencher]</td>\n</tr>\n</tbody>\n</table>");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// A failure here stops addDefaultAreasToTemplate before any other area is created, because
		// this is the first insert.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarMetodosAvaliacao(ReportTemplate reportTemplate,
			Long areaPos) throws DataSetException {

		// Builds the assessment area as a single sentence template, not a table.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("M&eacute;todos de avalia&ccedil;&atilde;o");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// The bold span marks the assessment element or period; the rest of the sentence asks for
		// its date and its weight in the final grade. The sentence itself states that the element
		// is compulsory.
		area.setContent("<p style=\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em; margin:0; padding:0;\">" +
				"<span style=\"font-weight:bold;\">[Preencher Elemento de avalia&ccedil;&atilde;o / &Eacute;poca de" +
				" avalia&ccedil;&atilde;o]</span>, na [Preencher Data da avalia&ccedil;&atilde;o], com o peso de " +
				"[Preencher Percentagem/Pondera&ccedil;&atilde;o] para a nota final da unidade curricular, sendo " +
				"obrigat&oacute;ria a sua realiza&ccedil;&atilde;o.</p>\n");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Position 11.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarMetodosEnsino(ReportTemplate reportTemplate,
			Long areaPos) throws DataSetException {

		// Builds the teaching-methods area: three paragraphs of ready-made prose with no bracketed
		// markers, so a user edits the text itself.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("M&eacute;todos de ensino");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// Each paragraph repeats the same inline style, so paragraphs can be reordered or removed
		// independently.
		area.setContent("<p style=\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em; " +
				"margin:0; padding:0;\">As aulas desdobram-se entre te&oacute;ricas e pr&aacute;ticas.</p>\n" +
				"<p style=\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em; margin:0; padding:0;\">No " +
				"&acirc;mbito das aulas te&oacute;ricas ser&aacute; utilizada a metodologia expositiva, estudos d" +
				"e casos, e os alunos ter&atilde;o a oportunidade de acompanhar e participar no planeamento e realiza" +
				"&ccedil;&atilde;o de estudos experimental.</p>\n<p style=\"font-family:Arial, Helvetica, sans-serif;" +
				" font-size:0.8em; margin:0; padding:0;\">No &acirc;mbito das aulas de pr&aacute;tica laboratorial ser&atilde;o" +
				" feitos trabalhos em grupo de exerc&iacute;cios pr&aacute;ticos de laborat&oacute;rio para " +
				"avalia&ccedil;&atilde;o com acompanhamento.</p>");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Position 12.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarOutros(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		// Builds the last default area (position 13): a study-visit heading, a sentence with
		// place, date, address and departure time, then an objectives subheading over two bullets.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Outros");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// The date marker asks for the dd-mm-yyyy form and the time marker for hh:mm; the HTML
		// does not check either value.
		area.setContent("<h3 style=\" font-family:Arial, Helvetica, sans-serif; font-size:0.9em; " +
				"margin-top:3px; margin-bottom:3px; text-decoration:underline;\">Visitas de Estudo" +
				"</h3>\n<p style=\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em; " +
				"margin:0; padding:0;\">[Preencher Local da visita de estudo], no dia [Preencher" +
				" dd-mm-yyyy], na morada [Preencher morada], com hora de partida [Preencher hh:mm" +
				"].</p>\n<br />\n<h4 style=\" font-family:Arial, Helvetica, sans-serif; font-size:" +
				"0.9em; margin-top:3px; margin-bottom:3px;\">Objectivos a atingir:</h4>\n<ul style=" +
				"\"font-family:Arial, Helvetica, sans-serif; font-size:0.8em; margin-left:30px;\">\n  " +
				"<li style=\"list-style:square;\">[Preencher]</li>\n    <li style=\"list-style:square;\">" +
				"[Preencher]</li>\n</ul>");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Inserted last, so a failure in any earlier helper means this area is never created.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	private void criarPlanificacao(ReportTemplate reportTemplate, Long areaPos) throws DataSetException {

		// Builds the planning table of weeks and lessons: week 1 holds lessons 1 and 2, while
		// weeks 2 and 3 hold one lesson each.
		ReportTemplateArea area = new ReportTemplateArea();
		area.setReportTemplate(reportTemplate);
		area.setTitle("Planifica&ccedil;&atilde;o");
		area.setShowTitle(true);
		area.setType(AreaType.HTML.getDBRepresentation());
		// "Semana 1" has rowspan 3, covering its own empty row plus the two lesson rows under it
		// (1 + 2 = 3). The other weeks put their header and single lesson on one row. Each lesson
		// row holds a lesson, a planned date and a summary.
		area.setContent("<table style=\"width:100%; font-family:Arial, Helvetica, sans-serif; font-size:" +
				"0.8em; margin-top:15px;\" cellspacing=\"3\" cellpadding=\"2\" caption=\"Planifica&ccedil;&atilde;o" +
				"\" summary=\"Planifica&ccedil;&atilde;o detalhada das [Preencher Aula 4]s\">\n<tbody>\n" +
				"<tr bgcolor=\"#f2f2f2\">\n<th style=\"width:15%; text-align:left;border: 1px solid #ccc; " +
				"background-color: #ccc;\" id=\"row1\" scope=\"row\" rowspan=\"3\">Semana 1</th>\n</tr>\n" +
				"<tr>\n<td headers=\"itemcolumn col1\" style=\"width:15%;\">[Preencher Aula 1]</td>\n<td " +
				"headers=\"itemcolumn col2\" style=\"width:15%;\">[Preencher Data prevista]</td>\n<td " +
				"headers=\"itemcolumn col3\">[Preencher Sum&aacute;rio]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">" +
				"\n<td headers=\"itemcolumn col1\">[Preencher Aula 2]</td>\n<td headers=\"itemcolumn col2\">" +
				"[Preencher Data prevista]</td>\n<td headers=\"itemcolumn col3\">[Preencher Sum&aacute;rio]" +
				"</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">\n<th style=\"text-align:left;border: 1px solid #ccc; " +
				"background-color: #ccc;\" id=\"row2\" scope=\"row\">Semana 2</th>\n<td headers=\"itemcolumn col1" +
				"\">[Preencher Aula 3]</td>\n<td headers=\"itemcolumn col2\">[Preencher Data prevista]</td>\n<td" +
				" headers=\"itemcolumn col3\">[Preencher Sum&aacute;rio]</td>\n</tr>\n<tr bgcolor=\"#f2f2f2\">" +
				"\n<th style=\"text-align:left;border: 1px solid #ccc; background-color: #ccc;\" id=\"row2\" " +
				"scope=\"row\">Semana3</th>\n<td headers=\"itemcolumn col1\">[Preencher Aula 4]</td>\n<td " +
				"headers=\"itemcolumn col2\">[Preencher Data prevista]</td>\n<td headers=\"itemcolumn col3\">" +
				"[Preencher Sum&aacute;rio]</td>\n</tr>\n</tbody>\n</table>");
		area.setCustomizable(true);
		area.setMandatory(false);
		area.setPosition(areaPos);
		area.setPrivate_(false);

		// Position 9, between the syllabus and the bibliography.
		area = this.getDBService().getReportTemplateAreaDataSet().insert(area);
	}

	@Override
	public Map<String, IReportUserProfile> getAvailableUserProfiles() {
		// Keys are the profile ids built below, so two rows that produce the same id leave only
		// the later one in the map.
		Map<String, IReportUserProfile> result = new HashMap<String, IReportUserProfile>();

		try {
			// A new directory object is built on each call to reach the Perfis data set.
			Query<Perfis> query = new SIGESDirectoryImpl(null).getWEBCSD().getPerfisDataSet().query();
			// Left outer joins keep a Perfis row even when it has no teaching function, regency
			// type or employee; the branches below then test which of these is present.
			query.addJoin(Perfis.FK().tableFuncaoDoc(), JoinType.LEFT_OUTER_JOIN);
			query.addJoin(Perfis.FK().tableTipoRegencia(), JoinType.LEFT_OUTER_JOIN);
			// Joining the employee's individual loads the name used as the description in the
			// first branch.
			query.addJoin(Perfis.FK().funcionarios().individuo(), JoinType.LEFT_OUTER_JOIN);
			// The three profile codes are passed as one comma-separated string.
			query.in("perfil", "FUNC_FUC,REGENCIA,FUNCAO_DOCENTE");

			for (Perfis perfil : query.asList()) {
				AbstractReportUserProfile accessArea = null;
				Long codePerfil = null;

				// The checks run in order: employee first, then teaching function, then regency. A
				// row with more than one of these set yields only the first match; a row with none
				// leaves accessArea null and is skipped.
				if (perfil.getFuncionarios() != null) {
					codePerfil = perfil.getFuncionarios().getCodeFuncionario();
					accessArea = new ReportUserProfileFuncionarioImpl(codePerfil);
					// The id joins the profile code and the numeric code with a hyphen; for
					// example, profile "FUNC_FUC" with employee code 42 gives "FUNC_FUC-42".
					accessArea.setId(perfil.getPerfil() + "-" + codePerfil);
					accessArea.setDescription(perfil.getFuncionarios().getIndividuo().getNome());
				} else if (perfil.getTableFuncaoDoc() != null) {
					codePerfil = perfil.getTableFuncaoDoc().getCodeFuncaoDoc();
					accessArea = new ReportUserProfileFuncaoDocenteImpl(codePerfil);
					accessArea.setId(perfil.getPerfil() + "-" + codePerfil);
					accessArea.setDescription(perfil.getTableFuncaoDoc().getDescFuncaoDoc());
				} else if (perfil.getTableTipoRegencia() != null) {
					codePerfil = perfil.getTableTipoRegencia().getId();
					accessArea = new ReportUserProfileRegenciaImpl(codePerfil);
					accessArea.setId(perfil.getPerfil() + "-" + codePerfil);
					accessArea.setDescription(perfil.getTableTipoRegencia().getDescricao());
				}

				if (accessArea != null) {
					result.put(accessArea.getId(), accessArea);
				}
			}
		} catch (DataSetException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public Map<String, Object> getContextVarsForBusinessObject(IBeanAttributes businessObject) {
		// Each value placed here is available under its key to the FreeMarker template.
		Map<String, Object> ctxVars = new CaseInsensitiveHashMap();

		// The cast throws ClassCastException for any other bean; the Fuc returned by
		// getReportInstanceAssociatedBusinessObjectByID fits.
		Fuc fuc = (Fuc) businessObject;
		ctxVars.put("fuc", fuc);
		// The academic year and discipline are dereferenced without null checks. The lookup method
		// joins both tables with NORMAL joins, so a Fuc found there has them.
		ctxVars.put("anoLectivoFormatado", SIGESStoredProcedures.getAnoLectivoDescription(fuc.getTableLectivo().getCodeLectivo()));
		ctxVars.put("descricaoDisciplina", fuc.getTableDiscip().getDescDiscip());
		// The institution comes from an outer join and can be missing; in that case the template
		// receives "Geral".
		String instituicao = (fuc.getTableInstituic() == null) ? "Geral" : fuc.getTableInstituic().getDescInstituic();
		ctxVars.put("descInstituicao", instituicao);
		// The period map comes from a stored procedure and does not depend on this Fuc, so every
		// report gets the same value.
		ctxVars.put("duracaoMap", SIGESStoredProcedures.getPeriodoMap());
		ctxVars.put("codeDiscip", fuc.getTableDiscip().getCodeDiscip());

		return ctxVars;
	}

	@Override
	public IBeanAttributes getReportInstanceAssociatedBusinessObjectByID(String businessKey) {
		IBeanAttributes result = null;

		try {
			// Because the discipline and the academic year use NORMAL joins, a Fuc lacking either
			// row is not matched.
			Query<Fuc> query = new SIGESDirectoryImpl(null).getFUC().getFucDataSet().query();
			query.addJoin(Fuc.FK().tableDiscip(), JoinType.NORMAL); // INNER JOIN TABLE_DISCIP !!
			query.addJoin(Fuc.FK().tableDiscip().tableDepart(), JoinType.LEFT_OUTER_JOIN); // LEFT OUTER JOIN TABLE_DEPART
			query.addJoin(Fuc.FK().tableLectivo(), JoinType.NORMAL); // INNER JOIN TABLE_LECTIVO !!
			query.addJoin(Fuc.FK().tableInstituic(), JoinType.LEFT_OUTER_JOIN); // LEFT OUTER JOIN TABLE_INSTITUIC
			// Courses and their institution are outer-joined, so a Fuc with no course still loads.
			query.addJoin(Fuc.FK().cursos(), JoinType.LEFT_OUTER_JOIN); // LEFT OUTER JOIN CURSOS
			query.addJoin(Fuc.FK().cursos().tableInstituic(), JoinType.LEFT_OUTER_JOIN); // LEFT OUTER JOIN TABLE_INSTITUIC
			// The business key is compared with the id column as given; the string is not parsed
			// here.
			query.equals("id", businessKey);
			result = query.singleValue();
		} catch (DataSetException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public Map<String, String> getSQLTemplates() {
		// This context supplies no SQL templates and returns null instead of a map.
		return null;
	}

	@Override
	public String getTemplateURL() throws ConfigurationException {
		// The template location is read from the FUC configuration singleton; a
		// ConfigurationException passes straight to the caller.
		return FUCConfiguration.getInstance().getTemplatePublicacaoFuc();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> translateFinalResults(Map<String, Object> finalResults) {
		// The published areas are stored under ReportTemplateManager.PUBLISHED_REPORT_AREAS_ID.
		// The cast is unchecked, and a missing entry makes the loop below fail with
		// NullPointerException.
		List<ReportAreaResult> reportInstanceAreas = (List<ReportAreaResult>) finalResults.get(ReportTemplateManager.PUBLISHED_REPORT_AREAS_ID);

		// One AreasFuc is built per published area, in list order; mapContent holds each area's
		// rendered text under the same id.
		List<AreasFuc> areasFuc = new ArrayList<AreasFuc>();
		Map<String, String> mapContent = new HashMap<String, String>();

		for (ReportAreaResult areaResult : reportInstanceAreas) {
			ReportInstanceArea areaReport = areaResult.getArea();
			AreasFuc areaFuc = new AreasFuc();

			// FreeMarker areas get tipo "G", while HTML and chart areas both get "L". Any other
			// type leaves tipo unset.
			if (AreaType.isFreeMarker(areaReport.getType())) {
				areaFuc.setTipo("G");
			} else if (AreaType.isHTML(areaReport.getType())) {
				areaFuc.setTipo("L");
			} else if (AreaType.isChart(areaReport.getType())) {
				areaFuc.setTipo("L");
			}

			// The boolean title flag becomes the character 'S' or 'N'.
			if (areaReport.isShowTitle()) {
				areaFuc.setTituloVisivel('S');
			} else {
				areaFuc.setTituloVisivel('N');
			}

			// The order is the area's position, so the default layout gives values 1 to 13.
			areaFuc.setOrdem(areaReport.getPosition());
			areaFuc.setNomeArea(areaReport.getTitle());
			// The area id, as a string, is the link between an AreasFuc entry and its text in
			// mapContent.
			areaFuc.setContentId(areaReport.getId().toString());

			// Null rendered content is stored as an empty string; a repeated id would replace the
			// earlier text.
			mapContent.put(areaFuc.getContentId().toString(), StringUtils.nvl(areaResult.getAreaContent(), ""));

			areasFuc.add(areaFuc);
		}

		// Both results are added to the map passed in, which is then returned, so the caller's map
		// is changed in place.
		finalResults.put("areas", areasFuc);
		finalResults.put("mapContent", mapContent);

		return finalResults;
	}
}
