/*
 * Builds a grid column that shows the courses each row's subject code belongs to. prepareData
 * gathers the codeDiscip of every result row, runs one Oracle query for all of them, and fills
 * cursosPorDiscip, so it must run before getValue. getValue then reads only that map: "-" when
 * nothing was found, the single course text when there is one, or a link that calls the
 * showCursosList script. getContributions puts that script in the page head, where it reloads
 * cursosGrid_grid with the subject code and opens the courses dialog.
 */
package pt.bratevex.siges.util.calcfields;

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
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public class CursosCalc extends AbstractCalcField {
	
	/**
	 * Maps a subject code to "codeCurso - nameCurso" entries. It is filled by prepareData and
	 * never cleared, so entries from earlier calls stay.
	 */
	Map<String, List<String>> cursosPorDiscip = new HashMap<String, List<String>>();
	ISIGESInstance isigesInstance;
	Map<String, String> messages;
	
	
	
	public CursosCalc(ISIGESInstance isigesInstance, Map<String, String> messages){
		this.messages = messages;
		this.isigesInstance = isigesInstance;
	}
	
	  public List<IDocumentContribution> getContributions(IDIF2TagExecutionContext tag, String calcFieldID)
	        throws ConfigurationException {
	      List<IDocumentContribution> contributions = super.getContributions(tag, calcFieldID);
	      
	      StringBuffer buffer = new StringBuffer();
	      
	      buffer.append("function showCursosList(codeDiscip){\n");
	      // The subject code reaches the reloaded grid's store as the request parameter
	      // codeDiscipCurso.
	      buffer.append("     cursosGrid_grid.store.reload({params:{codeDiscipCurso:codeDiscip}});");
	      buffer.append("     funccursosDialog();");
	      buffer.append("}");
	      JavaScriptDocumentContribution contrib = new JavaScriptDocumentContribution("showCursosList");
	          // HEAD scope defines the function in the page head, where the links produced by
	          // getValue can call it.
	          contrib.setScope(ScriptletScope.HEAD);
	        contrib.addJavaScriptSnippet(buffer.toString());
	        
	        contributions.add(contrib);
	        
	      return contributions;
	    }
	
	public String getOrderByField() {
		return null;
	}
	
	public String getValue(Object record, String calcFieldID) {
	
		GenericBeanAttributes generic = (GenericBeanAttributes) record;
		String result = "-";
		String codeDiscip =  generic.getAttributeAsString("codeDiscip");
		if (cursosPorDiscip.containsKey(codeDiscip) ){ 
			
			// Lists are created only just before an entry is added, so a present key never has an
			// empty list and get(0) finds an entry.
			if (cursosPorDiscip.get(codeDiscip).size() <=  1)
				result = cursosPorDiscip.get(codeDiscip).get(0);
			else
				result = TagLibUtils.getLink("javascript:showCursosList("+codeDiscip+")", null, messages.get("varios"),  messages.get("varios"), null, null);
		}
	
		return result;
	}
	
	
	public void prepareData(List<IBeanAttributes> results) throws ConfigurationException
	{
		List<String> codigosDiscip = new ArrayList<String>();
		for (IBeanAttributes bean: results)
			codigosDiscip.add(bean.getAttributeAsString("codeDiscip"));
		// Stops early when there are no rows, so the query never gets an empty IN () list.
		if (codigosDiscip.isEmpty())
			return;
		
		
		String sql = "\nSELECT DISTINCT  ";
		
		if (FUCConfiguration.getInstance().getCriarFucsParaModulos()) {
			sql +=" NVL(OPC.CD_DISCIP, PD.CD_DISCIP) AS codeDiscip\n"; 
		} else {
			// When FUCs are not created for modules, rows whose ESTRUTURA_DISCIP is 'M' keep the
			// plan's own subject code instead of the option's code.
			sql += " DECODE(ESTRUTURA_DISCIP,'M', PD.CD_DISCIP, NVL(OPC.CD_DISCIP, PD.CD_DISCIP)) AS codeDiscip \n";
		}

		// nameCurso adds " (abbreviation)" to the name unless the abbreviation is null or equals
		// the course code as text; for example, abbreviation "GES" gives "Gestão (GES)", and
		// abbreviation "123" for course 123 gives just "Gestão".
		sql+= ",C.CD_CURSO AS codeCurso ,\n"
				+ "       C.NM_CURSO ||\n"
				+ "       DECODE(C.Nm_Cur_Abr,\n"
				+ "              NULL,\n"
				+ "              '',\n"
				+ "              DECODE(C.Nm_Cur_Abr,\n"
				+ "                     TO_CHAR(C.CD_CURSO),\n"
				+ "                     '',\n"
				+ "                     ' (' || C.Nm_Cur_Abr || ')')) AS nameCurso \n"
				+ " FROM PLANDISC PD, DISOPCAO OPC, CURSOS C , PLANOS P \n"
				+ " WHERE PD.CD_GRUPO = OPC.CD_GRUPO(+)\n"
						+ "   AND PD.Cd_Curso = C.Cd_Curso \n"
						+ "   AND PD.CD_CURSO = P.CD_CURSO\n"
						+ "   AND PD.Cd_Plano = P.CD_PLANO "
						+ "   AND PD.Cd_Activa = 'S' \n"
						+ "    AND C.CD_PUBLICO = 'S' AND C.CD_ACTIVO = 'S'\n"
						+ " AND NVL(OPC.Publico, 'S') = 'S'\n"
						+ " and NVL(OPC.Cd_Activa,'S') = 'S'\n"
						+ " AND pd.publico = 'S'   AND P.CD_PUBLICO = 'S'\n"
						+ " AND P.CD_ACTIVO = 'S' ";
		
		// This filter repeats the same codeDiscip expression as the select list, so the returned
		// keys match the codes gathered from the rows.
		if (FUCConfiguration.getInstance().getCriarFucsParaModulos()) {
			sql += "   AND NVL(OPC.CD_DISCIP, PD.CD_DISCIP) IN ("+CollectionUtils.listToCommaSeparatedString(codigosDiscip)+")\n";
		} else {
			sql += "   AND DECODE(ESTRUTURA_DISCIP,'M', PD.CD_DISCIP, NVL(OPC.CD_DISCIP, PD.CD_DISCIP)) IN ("+CollectionUtils.listToCommaSeparatedString(codigosDiscip)+")\n";
		}
		
		
		SQLDataSet ds = new SQLDataSet(isigesInstance.getSession(),sql,SQLDialect.ORACLE);
		try {
			for (IBeanAttributes bean : ds.query().asList()) {
				String key = bean.getAttributeAsString("codeDiscip");
				if (!cursosPorDiscip.containsKey(key))
					cursosPorDiscip.put(key, new ArrayList<>());
				// The entry reads, for example, "123 - Gestão (GES)", and it is shown as is when a
				// subject has only one course.
				cursosPorDiscip.get(key).add(bean.getAttributeAsString("codeCurso")+" - "+bean.getAttributeAsString("nameCurso"));
			}
		} catch (DataSetException e) {
			// After a query error the map holds only what was added before the error, and codes
			// without entries show "-".
			e.printStackTrace();
		}
		
	}

}
