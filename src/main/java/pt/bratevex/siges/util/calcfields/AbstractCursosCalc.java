/*
 * Supplies a grid calculated field that shows, for each discipline row, the course it belongs to,
 * or a link opening a dialog when there are several. prepareData must run first: it queries the
 * courses of every listed discipline that has no course code and fills cursosPorDiscip. getValue
 * then reads that map for each record. getContributions adds the page script that the link calls.
 * Subclasses decide through mostrarModulos how the discipline code is resolved in the query.
 */
package pt.bratevex.siges.util.calcfields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractActionCalcField;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Calc field que vai buscar os cursos das disciplinas
 */
public abstract class AbstractCursosCalc extends AbstractActionCalcField{
	
    /** The siges. */
    @InjectSIGES
    protected ISIGESInstance siges;
    
    
    /**
     * Labels looked up by key; getValue uses the "varios" entry as the text and title of the
     * multi-course link, so it must be set before getValue is called.
     */
    protected Map<String, String> stageMessages;
    
    /**
     * Maps a discipline code to its "code - name" course labels. It is written only by prepareData
     * and read by getValue, and it is never cleared, so a second prepareData call appends to the
     * existing lists.
     */
    Map<String, List<String>> cursosPorDiscip = new HashMap<String, List<String>>();
    
    /**
     * Adds a head script, showCursosList, that reloads the course grid's store with the discipline
     * and period as request parameters and then opens the courses dialog; the links from getValue
     * call it.
     */
    @Override
    public List<IDocumentContribution> getContributions( IDIF2TagExecutionContext tag, String calcFieldID )
            throws ConfigurationException{
        List<IDocumentContribution> contributions = super.getContributions(tag, calcFieldID);
        StringBuffer buffer = new StringBuffer();
        buffer.append( "function showCursosList(codeDiscip,codePeriod){\n" );
        buffer.append( "     cursosGrid_grid.store.reload({params:{codeDiscipCurso:codeDiscip,codePeriodoCurso:codePeriod}});" );
        buffer.append( "     funccursosDialog();" );
        buffer.append( "}" );
        JavaScriptDocumentContribution contrib = new JavaScriptDocumentContribution( "showCursosList" );
        contrib.setScope( ScriptletScope.HEAD );
        contrib.addJavaScriptSnippet( buffer.toString() );
        contributions.add( contrib );
        return contributions;
    }

    @Override
    public String getValue( Object record, String calcFieldID )
            throws ConfigurationException{
        // Only the "cursosCalc" field is computed here; any other field ID goes to the parent
        // class.
        if ("cursosCalc".equals( calcFieldID )){
            String result = "-";
            GenericBeanAttributes generic = (GenericBeanAttributes) record;
            String codeDiscip = generic.getAttributeAsString( "codeDiscip" );
            String codePeriodo = generic.getAttributeAsString( "codeperiodo" );
            
            // Disciplines with no entry show "-", either because prepareData skipped them or
            // because the query found no course. A list is only created when a label is added to
            // it, so get(0) never meets an empty list.
            if (cursosPorDiscip.containsKey( codeDiscip )){
                if(cursosPorDiscip.get( codeDiscip ).size() <= 1 ){
                    result = cursosPorDiscip.get( codeDiscip ).get(0);
                }else{
                    // The discipline code is inserted into the call unquoted while the period is
                    // quoted; for codeDiscip 123 and period "S1" the call becomes
                    // showCursosList(123,'S1').
                    result = TagLibUtils.getLink( "javascript:showCursosList(" + codeDiscip + ",'" + codePeriodo + "')", 
                            null, stageMessages.get( "varios" ) , stageMessages.get( "varios" ), null, null);
                }
            }
            
            return result;
        
        }
        return super.getValue( record, calcFieldID );
    }
    
    /**
     * When true, the query resolves a discipline to its option discipline, falling back to the
     * plan discipline; when false, plan disciplines with ESTRUTURA_DISCIP 'M' keep their own code.
     */
    protected abstract boolean mostrarModulos();
    
    public void prepareData(List<IBeanAttributes> results) throws ConfigurationException {
    
        List<String> codigosDiscip = new ArrayList<String>();
        
	     // Only rows whose course code is blank are looked up; rows that already carry a course
	     // get no map entry and show "-".
	     for (IBeanAttributes bean : results) {
	    		if(StringUtils.isBlank( bean.getAttributeAsString( "codeCurso" ) )){
	    	        codigosDiscip.add( bean.getAttributeAsString( "codeDiscip" ) );
	        	}
	     }
	     
	   // No query runs when no row needs a lookup, which also keeps the IN list from being empty.
	   if(codigosDiscip.size() > 0){
	        
	        String sql = "\n" +
	                        "SELECT DISTINCT  ";
	        
	        if(mostrarModulos()){
	            sql += " NVL(OPC.CD_DISCIP, PD.CD_DISCIP) AS codeDiscip\n" +
                        "";
	        }else{
	            // The codeDiscip expression here must match the one in the IN filter below, so
	            // that returned keys equal the requested codes.
	            sql += " DECODE(ESTRUTURA_DISCIP,'M', PD.CD_DISCIP, NVL(OPC.CD_DISCIP, PD.CD_DISCIP)) AS codeDiscip \n" +
	                    "";
	        }
	        
	        // nameCurso appends " (abbr)" unless the abbreviation is null or equals the course
	        // code as text; course 10 "Gestão" with abbreviation "GES" gives "Gestão (GES)".
	        sql += ",C.CD_CURSO AS codeCurso ,\n" +
	                        "       C.NM_CURSO ||\n" +
	                        "       DECODE(C.Nm_Cur_Abr,\n" +
	                        "              NULL,\n" +
	                        "              '',\n" +
	                        "              DECODE(C.Nm_Cur_Abr,\n" +
	                        "                     TO_CHAR(C.CD_CURSO),\n" +
	                        "                     '',\n" +
	                        "                     ' (' || C.Nm_Cur_Abr || ')')) AS nameCurso \n" +
	                        " FROM PLANDISC PD, DISOPCAO OPC, CURSOS C , PLANOS P \n" +
	                        " WHERE PD.CD_GRUPO = OPC.CD_GRUPO(+)\n" +
	                        "   AND PD.Cd_Curso = C.Cd_Curso \n" +
	                        "   AND PD.CD_CURSO = P.CD_CURSO\n" +
	                        "   AND PD.Cd_Plano = P.CD_PLANO " +
	                        "   AND PD.Cd_Activa = 'S' \n" +
	                        "    AND C.CD_PUBLICO = 'S' AND C.CD_ACTIVO = 'S'\n " +
	                        "AND NVL(OPC.Publico, 'S') = 'S'\n" +
	                        " and NVL(OPC.Cd_Activa,'S') = 'S'\n" +
	                        " AND pd.publico = 'S'   AND P.CD_PUBLICO = 'S'\n" +
	                        " AND P.CD_ACTIVO = 'S' " +
	                        "";
	        
	        if(mostrarModulos()){
	            sql += "   AND NVL(OPC.CD_DISCIP, PD.CD_DISCIP) IN (" + CollectionUtils.listToCommaSeparatedString( codigosDiscip ) + ")\n";
	        }else{
	            sql += "   AND DECODE(ESTRUTURA_DISCIP,'M', PD.CD_DISCIP, NVL(OPC.CD_DISCIP, PD.CD_DISCIP)) IN (" + CollectionUtils.listToCommaSeparatedString( codigosDiscip ) + ")\n";
	        }
	        
	        
	        SQLDataSet ds = new SQLDataSet(siges.getSession(), sql, SQLDialect.ORACLE);
	        
	        try {
	            // Each row adds one "codeCurso - nameCurso" label under its discipline, so a
	            // discipline offered by two courses gets a two-item list and a link in getValue.
	            List<IBeanAttributes> queryResult = ds.query().asList();
	            for(IBeanAttributes bean : queryResult){
	                String key = bean.getAttributeAsString( "codeDiscip" );
	                if(!cursosPorDiscip.containsKey( key )){
	                    cursosPorDiscip.put( key, new ArrayList<String>() );
	                }
	                cursosPorDiscip.get( key ).add(bean.getAttributeAsString( "codeCurso" ) + " - " + bean.getAttributeAsString( "nameCurso" ));
	            }
	        } catch (DataSetException e) {
	            // On a query failure the trace is printed and the map keeps whatever it already
	            // held, so the affected rows show "-".
	            e.printStackTrace();
	        }
	     }
    }


}
