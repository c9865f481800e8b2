/*
 * Supplies computed columns and per-row action links for a grid of curricular-unit rows, each
 * identified by year, discipline, model, institution, course, plan, branch and period. getFUCKey
 * turns those fields into a short numeric alias that is shared by all methods. prepareData runs
 * one Oracle query for the whole result list and keeps its single row in beanDadosDiscip, which
 * getValue reads through prefixed aliases. getValue fills the fucs cache before anything else, and
 * getActions only emits links for keys already in that cache. getContributions emits the
 * JavaScript functions that those links call.
 */
package pt.bratevex.siges.entities.fuc.docente.ficha.calcfields;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.siges.entities.fuc.docente.ficha.EdicaoFUC;
import pt.bratevex.siges.model.IFUCService;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.rules.fuc.ConfiguracaoRules;
import pt.bratevex.siges.model.rules.fuc.EstadoFUC;
import pt.bratevex.siges.model.rules.fuc.FichaRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.siges.users.IFuncionarioUser;
import pt.bratevex.siges.util.calcfields.AbstractCursosCalc;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class DadosFucCalcField extends AbstractCursosCalc {

	private final ConfiguracaoRules configuracaoRules;
	private final FichaRules fichaRules;
	private final IFuncionarioUser funcionarioUser;

	@Inject
	protected IFUCService fucService;

	@Inject
	protected IRulesManager rulesManager;
	
	/**
	 * Single row returned by the query in prepareData, holding columns named prefix plus alias; it
	 * stays null until that query succeeds, and getValue then leaves the derived columns empty.
	 */
	private IBeanAttributes  beanDadosDiscip = null;
	private boolean comFuc;
	/**
	 * Maps a key alias to its looked-up Fuc. A present key with a null value means the lookup ran
	 * and no FUC exists. An absent key means no lookup has run yet, or the lookup threw.
	 */
	private Map<String,Fuc> fucs = new HashMap<String,Fuc>();
	private Boolean modeGestaoUCActive;
	/**
	 * Maps each full composite key to its numeric alias string. It is never cleared, so a given
	 * row resolves to the same alias in prepareData, getValue and getActions for the life of this
	 * object.
	 */
	private Map<String,String> fucKeyAlias = new HashMap<String,String>();
	
	
	/**
	 * stageMessages and siges are inherited fields; they are assigned here because the superclass
	 * methods and the generated links read them.
	 */
	public DadosFucCalcField(Map<String,String> stageMessages, ISIGESInstance siges,
			ConfiguracaoRules configuracaoRules, FichaRules fichaRules, IFuncionarioUser funcionarioUser, boolean comFuc, Boolean modeGestaoUCActive) {
		this.stageMessages = stageMessages;
		this.siges = siges;
		this.configuracaoRules = configuracaoRules;
		this.fichaRules = fichaRules;
		this.funcionarioUser = funcionarioUser;
		this.comFuc = comFuc;
		this.modeGestaoUCActive=modeGestaoUCActive;
	}

	/**
	 * Builds the HTML links for one row. Which links appear depends on whether the row has a FUC
	 * and on the fichaRules permission checks for the current user.
	 */
	protected List<String> getActions(Object record) {
		
		List<String> result = new ArrayList<String>();
		
		GenericBeanAttributes bean = (GenericBeanAttributes) record;
		
		String codeLectivo     = bean.getAttributeAsString("codeLectivo");
		// codeDiscip and id_MODELO are required; a blank value makes Long.valueOf throw here,
		// outside the try, so the exception reaches the caller.
		Long   codeDiscip      = Long.valueOf(bean.getAttributeAsString("codeDiscip"));
		Long   modeloId        = Long.valueOf(bean.getAttributeAsString("id_MODELO"));
		String descDiscip      = bean.getAttributeAsString("descDiscip");
		
		Long   codeInstituic   = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeInstituic")))
			codeInstituic = Long.valueOf(bean.getAttributeAsString("codeInstituic"));
		
		Long   codeCurso       = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeCurso")))
			codeCurso = Long.valueOf(bean.getAttributeAsString("codeCurso"));
		
		Long codePlano		= null;
		if(StringUtils.isNotBlank(bean.getAttributeAsString("codePlano")))
			codePlano   = Long.valueOf(bean.getAttributeAsString("codePlano"));
		
		Long codeRamo		= null;
		if(StringUtils.isNotBlank(bean.getAttributeAsString("codeRamo")))
			codeRamo    = Long.valueOf(bean.getAttributeAsString("codeRamo"));
		
		String codePeriodo =null;
		if(StringUtils.isNotBlank(bean.getAttributeAsString("codePeriodo")))
			codePeriodo= bean.getAttributeAsString("codePeriodo");
		
		Fuc fuc;
		
		try {
		
			// An absent key means getValue has not yet cached a lookup for this row, or that
			// lookup failed, so the row gets no links at all.
			if (!fucs.containsKey(getFUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codeCurso, codePlano, codeRamo,codePeriodo)))
				return result;
			fuc = fucs.get(getFUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codeCurso, codePlano, codeRamo,codePeriodo));
		
			// A null Fuc means the lookup succeeded but no FUC exists yet, so only creation-type
			// actions are offered.
			if (fuc == null) {
				
				if (fichaRules.canCriarFUC(funcionarioUser, codeLectivo, codeDiscip, codeCurso,codePeriodo)) {
					// Argument order matches criar and copiar in getContributions, with absent
					// values sent as ''. Example: discipline 12, no institution, year L1, course
					// 30, no plan, branch or period, and model 7 give 12,'','L1',30,'','','',7.
					String jsParams = codeDiscip + "," + (codeInstituic == null ? "''" : codeInstituic) + ",'" + codeLectivo + "',"
									+ (codeCurso == null ? "''" : codeCurso)+","+(codePlano == null ? "''" : codePlano)+","+(codeRamo== null ? "''" : codeRamo)+ ",'"+ (codePeriodo==null ? "" : codePeriodo)+"',"+ modeloId;
					
					result.add(TagLibUtils.getLink("javascript:criar(" + jsParams + ");", null, stageMessages.get("accaoCriar"),
							stageMessages.get("accaoCriar"), null, null));
					result.add(TagLibUtils.getLink("javascript:copiar(" + jsParams + ");", null, stageMessages.get("accaoCopiar"),
							stageMessages.get("accaoCopiar"), null, null));
				
				}
				
				if ( fichaRules.canCriarFUCUploadExterno(funcionarioUser, codeLectivo, modeloId, codeDiscip, codeInstituic, codeCurso,codePeriodo)) {
					// codeLectivo is passed twice, filling both the code and the descLectivo
					// argument. The institution is not quoted, so a null one is written as the
					// JavaScript literal null rather than ''.
					result.add(TagLibUtils.getLink("javascript:inserirFUCExterna('" + codeLectivo + "','" + codeLectivo + "'," +  codeInstituic + "," + codeDiscip + ",'" + toJSHtmlLiteral(descDiscip) + "',"
							+ (codeCurso == null ? "''" : codeCurso)
							+ ","+ (codePlano == null ? "''" : codePlano)+","+(codeRamo == null ? "''" : codeRamo)+",'"+ (codePeriodo == null ? "" : codePeriodo) 
							+"',"+modeloId +");", null, 
							stageMessages.get("uploadfuc"), stageMessages.get("uploadfuc"), null, null));
				}						
				
			} else {
				
				// For an existing FUC there are two choices: the user either gets a link to modify
				// an externally uploaded document, or gets a link to the EdicaoFUC stage.
				if ( fichaRules.canModificarFUCUploadExterno(funcionarioUser, fuc)) {
					result.add(TagLibUtils.getLink("javascript:modificarFUCExterna(" + fuc.getId() + "," + codeLectivo + ",'" + toJSHtmlLiteral(descDiscip) + "');", null,
							stageMessages.get("actualizarfuc"), stageMessages.get("actualizarfuc"), null, null));
				} else {			
					// The stage link is labelled consult unless at least one of the permission
					// checks below passes.
					String desc = stageMessages.get("accaoConsultar");
					
					boolean canAtualizarConteudoDinamico = fichaRules.canAtualizarConteudoDinamicoObj(funcionarioUser, fuc);
					boolean canRemoverPublicacaoFUC = fichaRules.canRemoverPublicacaoFUC(funcionarioUser, fuc);
					
					if ( fichaRules.canCriarFUC(funcionarioUser, codeLectivo, codeDiscip, codeCurso,codePeriodo) ||
							fichaRules.canFinalizar(funcionarioUser, fuc).isSuccess() ||
							fichaRules.canValidarFUC(funcionarioUser, fuc) ||
							canAtualizarConteudoDinamico || canRemoverPublicacaoFUC ||
							fichaRules.canPublicar(funcionarioUser, fuc).isSuccess()) {
						
						// Among users holding some permission, "manage" is shown when the FUC has
						// left the editing state and dynamic content can't be updated; otherwise
						// "edit" is shown. Example: a published FUC whose publication the user may
						// remove, but whose content the user may not update, gets accaoGerir.
						if ( !fuc.getEstado().equals(EstadoFUC.EDICAO.getId()) && !canAtualizarConteudoDinamico ) 
							desc = stageMessages.get("accaoGerir");
						else
							desc = stageMessages.get("accaoEditar");
						
					}
				
					// The URL is the stage followed by, for example,
					// fucId=42&modeGestaoUCActive=true#inicioconteudo, so the edit page receives
					// the same management-mode flag as this list.
					result.add(TagLibUtils.getLink(
							TagLibUtils.getStageLinkWithParameters(EdicaoFUC.class.getSimpleName(), 
									new StringBuilder("fucId=").append(fuc.getId()).append("&")
									.append("modeGestaoUCActive").append("=").append(modeGestaoUCActive)
									.append("#inicioconteudo").toString()), 
									null, desc, desc, null, null));
				}
				// The delete link is checked separately from the branch above, so it can sit next
				// to either the modify link or the stage link.
				if ( fichaRules.canRemoverFUCObj(funcionarioUser, fuc)){
					result.add(TagLibUtils
							.getLink("javascript:eliminarFuc(" + fuc.getId() + ");", null,
									stageMessages.get("accaoEliminar"), stageMessages.get("accaoEliminar"), null, null));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Produces one named script contribution for each javascript: link that getActions can emit,
	 * plus a popup opener, followed by the superclass contributions.
	 */
	@Override
	public List<IDocumentContribution> getContributions(IDIF2TagExecutionContext tag, String calcFieldID) throws ConfigurationException {
		List<IDocumentContribution> resultList = new ArrayList<IDocumentContribution>();
		
		StringBuffer snippet;
		JavaScriptDocumentContribution contribution;

		snippet = new StringBuffer();
		
		snippet.append("function eliminarFuc(fucId){\n ");
		snippet.append("  Ext.MessageBox.confirm('"+stageMessages.get("eliminarFUC")+"', '"+stageMessages.get("desejaEliminarFUC")+"', ");
		snippet.append("    function(btn){\n");
		snippet.append("      if (btn == 'yes'){\n");
		// Nothing is sent to the server here; after confirmation the first selected record of
		// discipDocenteResponsavel_grid is flagged with the FUC id and action 'D'.
		snippet.append("        var record = discipDocenteResponsavel_grid.getSelectionModel().getSelection()[0];\n");
		snippet.append("        record.beginEdit();\n");
		snippet.append("        record.set('businessId',fucId);\n");
		snippet.append("        record.set('action','D');\n");
		snippet.append("        record.endEdit();\n");
		snippet.append("      }\n");
		snippet.append("      return false;\n");
		snippet.append("    });\n");
		snippet.append("}\n");
		
		contribution = new JavaScriptDocumentContribution("eliminarFuc");
		
		contribution.addJavaScriptSnippet(snippet.toString());
		
		resultList.add(contribution);
		
		snippet = new StringBuffer();
		
		snippet.append("function criar(codeDiscip, codeInstituicao,codeLectivo,codeCurso,codePlano,codeRamo,codePeriodo,modeloId){\n ");
		snippet.append(" Ext.MessageBox.confirm('"+stageMessages.get("accaoCriar")+"', '"+stageMessages.get("desejaCriarFUC")+"', ");
		snippet.append(" function(btn){\n");
		snippet.append(" if (btn == 'yes')\n");
		// Reloads the page on stage listafucs with criarAction=true and every row argument.
		// modeGestaoUCActive is written into the script from the server field when the script is
		// generated, not passed as an argument.
		snippet.append(" dif.ui.effects.Page.refresh('");
		snippet.append("   page?stage=listafucs&criarAction=true&'");
		snippet.append("        + 'codeDisciplina='+codeDiscip +'&codeInstituicao=' + codeInstituicao");
		snippet.append("        + '&modeloId='+modeloId");
		snippet.append("        + '&codeLectivo='+codeLectivo");
		snippet.append("        + '&codeCurso='+codeCurso ");
		snippet.append("        + '&codePlano='+codePlano ");
		snippet.append("        + '&codeRamo='+codeRamo ");
		snippet.append("        + '&codePeriodo='+codePeriodo ");
		snippet.append("        + '&modeGestaoUCActive="+modeGestaoUCActive+"'");
		snippet.append("        ,'"+stageMessages.get("criarFucProgress")+"');\n");
		snippet.append(" return false;\n");
		snippet.append(" });\n");
		snippet.append("}\n");
		
		contribution = new JavaScriptDocumentContribution("criarFUC");
		
		contribution.addJavaScriptSnippet(snippet.toString());
		
		resultList.add(contribution);
		
		snippet = new StringBuffer();
		
		snippet.append("function copiar(codeDiscip, codeInstituicao,codeLectivo,codeCurso,codePlano,codeRamo,codePeriodo,modeloId){\n ");
		// Only the year, discipline and model are forwarded; the other parameters, which
		// getActions sends in the same order as for criar, are ignored.
		snippet.append("  fucsParaCopiafunc({codeLectivo: codeLectivo, codeDisciplina: codeDiscip, modeloId: modeloId});");
		snippet.append("}\n");
		
		contribution = new JavaScriptDocumentContribution("copiarFUC");
		
		contribution.addJavaScriptSnippet(snippet.toString());
		
		resultList.add(contribution);
		
		snippet = new StringBuffer();
		
		snippet.append("function inserirFUCExterna(codeLectivo, descLectivo, codeInstituicao, codeDiscip, descDiscip,codeCurso,codePlano,codeRamo,codePeriodo,modeloId){\n");
		snippet.append("  Ext.get('descLectivoDocumentoUploadLabel').dom.innerHTML = descLectivo;\n");
		snippet.append("  Ext.get('descDiscipDocumentoUploadLabel').dom.innerHTML = descDiscip;\n");
		snippet.append("  Ext.get('codeLectivoDocumentoUpload').dom.value = codeLectivo;\n");
		snippet.append("  Ext.get('modeloIdDocumentoUpload').dom.value = modeloId;\n");
		snippet.append("  Ext.get('codeInstituicaoDocumentoUpload').dom.value = codeInstituicao;\n");
		snippet.append("  Ext.get('codeDiscipDocumentoUpload').dom.value = codeDiscip;\n");
		snippet.append("  Ext.get('codeCursoDocumentoUpload').dom.value = codeCurso;\n");
		snippet.append("  Ext.get('codePlanoDocumentoUpload').dom.value = codePlano;\n");
		snippet.append("  Ext.get('codeRamoDocumentoUpload').dom.value = codeRamo;\n");
		snippet.append("  Ext.get('codePeriodoDocumentoUpload').dom.value = codePeriodo;\n");
		// IDDocumentoUpload is left empty for a new upload. modificarFUCExterna does the reverse,
		// setting it to the FUC id and clearing the code fields, and both then open the same
		// dialog.
		snippet.append("  Ext.get('IDDocumentoUpload').dom.value = '';\n");
		snippet.append("  funccarregarDocDialog();\n");
		snippet.append("}\n");
	    
		contribution = new JavaScriptDocumentContribution("inserirFUCExterna");	    
		
		contribution.addJavaScriptSnippet(snippet.toString());
		
		resultList.add(contribution);
	    
		snippet = new StringBuffer();
		
		snippet.append("function modificarFUCExterna(fucID, descLectivo, descDiscip){\n");
		snippet.append("  Ext.get('descLectivoDocumentoUpload').dom.innerHTML = descLectivo;\n");
		snippet.append("  Ext.get('descDiscipDocumentoUpload').dom.innerHTML = descDiscip;\n");
		snippet.append("  Ext.get('codeLectivoDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('codeInstituicaoDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('codeDiscipDocumentoUpload').dom.value = '';\n");
		snippet.append("  Ext.get('IDDocumentoUpload').dom.value = fucID;\n");
		snippet.append("  funccarregarDocDialog();\n");
		snippet.append("}\n");
	    
		contribution = new JavaScriptDocumentContribution("modificarFUCExterna");	    
		
		contribution.addJavaScriptSnippet(snippet.toString());
		
		resultList.add(contribution);

	    final String FUNCTION_NAME  = "openFichaUnidadeCurricular";

	    contribution = new JavaScriptDocumentContribution(FUNCTION_NAME);
	    
	    contribution.addJavaScriptSnippet(TagLibUtils.generatePopupFunction(FUNCTION_NAME, "", ""));
	    
	    // Placed in the HEAD scope rather than the default scope used by the other contributions.
	    contribution.setScope(ScriptletScope.HEAD);
	    
	    resultList.add(contribution);
	    
	    resultList.addAll(super.getContributions(tag, calcFieldID));

		return resultList;
	}
	/**
	 * Joins the fields with underscores, writing absent values as empty, then swaps the result for
	 * its alias. Example: L1, discipline 12, model 7, course 30 and nothing else gives
	 * L1_12_7__30___; if that key is the first one seen, the method returns "0". Note that the
	 * discipline comes before the model in the key, unlike the parameter order.
	 */
	private String getFUCKey(String codeLectivo, Long modeloId, Long codeDiscip, Long codeInstituic, Long codeCurso,
			Long codePlano, Long codeRamo,String codePeriodo) {
		String fucKey=null;
		
		fucKey = 	 codeLectivo+"_"+codeDiscip+ "_"+ modeloId+"_"
				  +	(codeInstituic == null ? "" : codeInstituic) + "_"
				 +  (codeCurso == null ? "" : codeCurso) + "_"
				 +  (codePlano == null ? "" : codePlano) + "_"
				 +  (codeRamo == null ? "" : codeRamo) +"_"
				 +  (codePeriodo == null ? "" : codePeriodo)	;
		
		// Short numeric alias so the key can be used as a SQL column alias
		if (!fucKeyAlias.containsKey(fucKey)) {
			// The alias is the map size before insertion, so aliases run "0", "1", "2" and so on
			// in first-seen order and are never reused.
			fucKeyAlias.put(fucKey, fucKeyAlias.size()+"");
		}			
		
		return fucKeyAlias.get(fucKey);
	}
	
	private static String toSQLStringLiteral(String value) {
		// Doubles single quotes for use inside an SQL string literal. A null input becomes the
		// text null through String.valueOf, so the caller gets 'null' inside quotes.
		return String.valueOf(value).replace("'", "''");
	}
	
	private static String toJSHtmlLiteral(String value) {
		String html = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
		StringBuilder sb = new StringBuilder();
		for (char c : html.toCharArray()) {
			// The c < 128 test is needed because isLetterOrDigit also accepts non-ASCII letters,
			// which would otherwise pass through unescaped.
			if (c < 128 && Character.isLetterOrDigit(c))
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	public String getOrderByField() {
		// Sorting by the estado column applies only when the list was built with comFuc; otherwise
		// no order field is given.
		if (comFuc)
			return "estado";
		return null;
	}

	public int getTotalVisibleActions(Object record) {
		return 3;
	}
	

	/**
	 * First makes sure fucs holds an entry for the row's key, then returns the text for the
	 * requested column id. Any id not handled below yields an empty string.
	 */
	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		String result = "";
		GenericBeanAttributes bean = (GenericBeanAttributes) record;

		String codeLectivo     = bean.getAttributeAsString("codeLectivo");
		Long   codeDiscip      = Long.valueOf(bean.getAttributeAsString("codeDiscip"));
		Long   modeloId        = Long.valueOf(bean.getAttributeAsString("id_MODELO"));
	    Long   codeInstituic   = null;

		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeInstituic")))
			codeInstituic = Long.valueOf(bean.getAttributeAsString("codeInstituic"));
		
		Long   codeCurso       = null;
		if (StringUtils.isNotBlank(bean.getAttributeAsString("codeCurso")))
			codeCurso = Long.valueOf(bean.getAttributeAsString("codeCurso"));
		
		Long codePlano		= null;
		if(StringUtils.isNotBlank(bean.getAttributeAsString("codePlano")))
			codePlano   = Long.valueOf(bean.getAttributeAsString("codePlano"));
		
		Long codeRamo		= null;
		if(StringUtils.isNotBlank(bean.getAttributeAsString("codeRamo")))
			codeRamo    = Long.valueOf(bean.getAttributeAsString("codeRamo"));
		
		String codePeriodo =null;
		if(StringUtils.isNotBlank(bean.getAttributeAsString("codePeriodo")))
			codePeriodo= bean.getAttributeAsString("codePeriodo");
		
		String key = getFUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codeCurso,codePlano, codeRamo,codePeriodo);
		
		// The lookup runs at most once per key that succeeds. After an exception the key stays
		// absent, so a later call retries, and getActions returns nothing for that row in the
		// meantime.
		if (!fucs.containsKey(key)) {
			try {
				Fuc fuc = fichaRules.getFUC(new Long(codeDiscip),codeInstituic,codeLectivo,modeloId,codeCurso,codePlano,codeRamo, codePeriodo);
				fucs.put(key, fuc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if ("accao".equals(calcFieldID)) {
			result = super.getValue(record, calcFieldID);
		}
		else if ("estado".equals(calcFieldID)) {
			// A FUC whose state matches none of the listed states gives an empty string.
			Fuc fuc = fucs.get(getFUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codeCurso,codePlano, codeRamo,codePeriodo));
			if (fuc != null) {
				if (EstadoFUC.PUBLICADA.getId().equals(fuc.getEstado())) {
					result = stageMessages.get("fucPublicada");
				}
				else if (EstadoFUC.EDICAO.getId().equals(fuc.getEstado()) &&
						StringUtils.isBlank(fuc.getRazaoInvalidacao())) {
					result = stageMessages.get("fucEmEdicao");
				}
				else if (EstadoFUC.EDICAO.getId().equals(fuc.getEstado()) &&
						StringUtils.isNotBlank(fuc.getRazaoInvalidacao())) {
					result = stageMessages.get("fucInvalida");
				}
				else if (EstadoFUC.FINALIZADA.getId().equals(fuc.getEstado())) {
					result = stageMessages.get("fucEmValidacao");
				}
				else if (EstadoFUC.VALIDA.getId().equals(fuc.getEstado())) {
					result = stageMessages.get("fucValida");
				}
			}
			else if (fucs.containsKey(key)) {
				result = stageMessages.get("fucNaoCriada");
			}
		}
		else if ("visualizar".equals(calcFieldID)) {
			Fuc fuc = fucs.get(getFUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codeCurso,codePlano, codeRamo,codePeriodo));
			if (fuc != null) {
				// Returns the string "true" or "false"; a row without a FUC is always "false".
				return Boolean.valueOf(fichaRules.canVisualizarFUC(funcionarioUser, fuc)).toString();
			}
			return "false";
		}
		else if ("periodos".equals(calcFieldID)) {
				
					// The row's own PERIODOS value wins. Otherwise the p_ column is used, which
					// prepareData requests only when the row has no codePeriodo.
					if (StringUtils.isNotBlank(bean.getAttributeAsString("PERIODOS")))
						result = bean.getAttributeAsString("PERIODOS");
					else if (beanDadosDiscip != null)
						result = beanDadosDiscip.getAttributeAsString("p_"+key);
		}
		else if ("anos".equals(calcFieldID)) {
			if (beanDadosDiscip != null)
				result = beanDadosDiscip.getAttributeAsString("a_"+key);
		}
		else if ("cursosCalc".equals(calcFieldID)) {
			// Rows without a course fall back to the superclass. Otherwise the row's nameCurso
			// wins over the c_ column, and prepareData adds that column only when nameCurso is
			// blank.
			if (StringUtils.isBlank(bean.getAttributeAsString("codeCurso")))
				result = super.getValue(record, calcFieldID);
			else if (StringUtils.isNotBlank(bean.getAttributeAsString("nameCurso")))
				result = bean.getAttributeAsString("nameCurso");
			else if (beanDadosDiscip != null)
				result = beanDadosDiscip.getAttributeAsString("c_"+key);
		}
		else if ("planoCalc".equals(calcFieldID)) {
			// The pl_ and rm_ columns exist only for keys whose plan or branch is set, so for
			// other rows the lookup finds no such attribute.
			if (beanDadosDiscip != null) 
				result = beanDadosDiscip.getAttributeAsString("pl_"+key);

		}
		else if ("ramoCalc".equals(calcFieldID)) {
			if (beanDadosDiscip != null)
				result = beanDadosDiscip.getAttributeAsString("rm_"+key);
		}
		else if ("codeCurso".equals(calcFieldID)) {
			// Concatenating with "" turns an absent value into the text null.
			result = codeCurso+"";
		}	
		else if ("codePlano".equals(calcFieldID)) {
			result = codePlano+"";
		}
		else if ("codeRamo".equals(calcFieldID)) {
			result = codeRamo+"";
		}
	
		
		return result;
	}
	
	@Override
	protected boolean mostrarModulos()
	{
		try
		{
			// A configuration error is printed and the method answers true.
			return FUCConfiguration.getInstance().getCriarFucsParaModulos();
		}
		catch(ConfigurationException e)
		{
			e.printStackTrace();
			return true;
		}
	}
		
	/**
	 * Asks Oracle once for the years, course, plan, branch and period names of every distinct key,
	 * as columns of a single row. This avoids one query per row, and the result is what getValue
	 * reads later.
	 */
	@Override
	public void prepareData(List<IBeanAttributes> results) throws ConfigurationException { 
		
		List<String> addedKeys = new ArrayList<String>();
		
		StringBuffer query = new StringBuffer();
		query.append("SELECT \n");
		
		boolean first = true;
		for (IBeanAttributes bean : results) {
			String codeLectivo     = bean.getAttributeAsString("codeLectivo");
			Long   codeDiscip      = Long.valueOf(bean.getAttributeAsString("codeDiscip"));
			Long   modeloId        = Long.valueOf(bean.getAttributeAsString("id_MODELO"));
			Long   codeInstituic   = null;
			if (StringUtils.isNotBlank(bean.getAttributeAsString("codeInstituic")))
				codeInstituic = Long.valueOf(bean.getAttributeAsString("codeInstituic"));
			bean.getAttributeAsString("PERIODOS");
			String curso           = bean.getAttributeAsString("nameCurso");
			Long   codeCurso       = null;
			if (StringUtils.isNotBlank(bean.getAttributeAsString("codeCurso")))
				codeCurso = Long.valueOf(bean.getAttributeAsString("codeCurso"));
			Long   codePlano  = null;
			if (StringUtils.isNotBlank(bean.getAttributeAsString("codePlano")))
				codePlano = Long.valueOf(bean.getAttributeAsString("codePlano"));
			Long   codeRamo   = null;
			if (StringUtils.isNotBlank(bean.getAttributeAsString("codeRamo")))
				codeRamo = Long.valueOf(bean.getAttributeAsString("codeRamo"));
			String codePeriodo =null;
			if(StringUtils.isNotBlank(bean.getAttributeAsString("codePeriodo")))
				codePeriodo= bean.getAttributeAsString("codePeriodo");
			
			String key = getFUCKey(codeLectivo, modeloId, codeDiscip, codeInstituic, codeCurso, codePlano, codeRamo,codePeriodo); 
			// Rows sharing a key add their columns only once, since duplicate aliases would clash
			// in the SELECT list.
			if (!addedKeys.contains(key)) {
				// The comma is written only between key groups; inside a group each extra column
				// starts with its own comma.
				if (!first) query.append(",");
				// Absent numbers are written as the SQL keyword null. The period goes through
				// toSQLStringLiteral, so an absent one is sent as 'null'. Example: alias 0,
				// discipline 12, course 30, no plan, branch or period gives
				// DEVOLVE_ANOS_DISCIP_FUC(12,30,null,null, 'null') AS a_0.
				query.append("       MANU_CSE.DEVOLVE_ANOS_DISCIP_FUC(" + codeDiscip + "," + codeCurso + "," + codePlano + "," + codeRamo + ", '"+toSQLStringLiteral(codePeriodo)+"'"+") AS a_"+key+" \n");
				// The course name is fetched only when the row lacks nameCurso, matching the order
				// getValue tries its sources for cursosCalc.
				if (StringUtils.isBlank(curso))
					query.append("       ,MANU_CSE.DEVOLVE_NM_CURSO(" + codeCurso + ") AS c_"+key+" \n");
				if (codePlano!=null)
					query.append("       ,MANU_CSE.DEVOLVE_NM_PLANO(" + codeCurso + "," + codePlano + ") AS pl_"+key+" \n");
				if(codeRamo!=null)
					query.append("       ,MANU_CSE.DEVOLVE_NM_RAMO(" + codeCurso + "," + codePlano + "," + codeRamo + ") AS rm_"+key+" \n");
				// The period column is requested only for rows without a codePeriodo, which are
				// the rows where getValue may need p_.
				if(StringUtils.isBlank(codePeriodo))
					query.append("       ,MANU_CSE.DEVOLVE_PERIODO_DISCIP_FUC(" + codeDiscip +",'"+ toSQLStringLiteral(codeLectivo) +"'," + codeCurso + "," + codePlano + "," + codeRamo + ") AS p_"+key+" \n");
				
				
				first = false;
				addedKeys.add(key);
			}	
		}
		
		// With an empty result list the SELECT has no columns. The exception that follows is
		// printed, and beanDadosDiscip keeps whatever it held before.
		query.append(		"              FROM DUAL \n");
		
		SQLDataSet ds = new SQLDataSet(siges.getSession(), query.toString(), SQLDialect.ORACLE);
		try {
			// singleValue takes the one row that a SELECT from DUAL yields.
			beanDadosDiscip = ds.query().singleValue();
		} catch (DataSetException e) {
			e.printStackTrace();
		}
		
		// The superclass preparation runs after beanDadosDiscip is set and sees the same result
		// list.
		super.prepareData(results);
		
	}
}
