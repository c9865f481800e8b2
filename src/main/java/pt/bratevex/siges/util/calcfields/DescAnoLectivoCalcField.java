/*
 * Shows the academic year description in a grid column in place of the year code. getValue reads
 * the code from one of three record types, asks a stored procedure for its description, and falls
 * back to an empty string.
 */
package pt.bratevex.siges.util.calcfields;

import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.Histalun;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;

/**
 * A calculated field which returns the academic year description instead of the year code
 */
public class DescAnoLectivoCalcField extends AbstractCalcField {

	@Override
	public String getOrderByField() {
		// Returning null offers no column to sort this field by.
		return null;
	}

	@Override
	public String getValue(Object record,String calcFieldID){
		String result = "";
		String codeLectivo = null;
		if( record instanceof Fuc ){
			codeLectivo = ((Fuc) record).getTableLectivo().getCodeLectivo();
		}else if( record instanceof Cursos ){
			// For a course record, the year comes from the first student history entry in its
			// collection.
			codeLectivo = ((Histalun)((Cursos) record).getHistaluns().iterator().next()).getTableLectivo().getCodeLectivo();
		}else if (record instanceof GenericBeanAttributes){
			codeLectivo =((GenericBeanAttributes) record).getAttributeAsString("codeLectivo");
		}
		if( codeLectivo != null ){
			// If there is no code, or the stored procedure call throws, the cell stays empty
			// because the exception is printed and result keeps "".
			try {
				result = SIGESStoredProcedures.getAnoLectivoDescription( codeLectivo );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
