/*
 * Fills a grid column with the text returned by SIGESStoredProcedures.getAnoLectivoDescription for
 * a record's codeLectivo. The code is read either through a Fuc's lectivo table or from a generic
 * SQL bean attribute named codeLectivo.
 */
package pt.bratevex.siges.entities.fuc.docente.ficha.calcfields;

import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.storedprocs.SIGESStoredProcedures;

public class DescAnoLectivoCalcField extends AbstractCalcField {

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		// Starting from an empty string means an unrecognised record type, a null code or a failed
		// lookup all produce "" rather than null.
		String result = "";
		String codeLectivo = null;
		
		if ( record instanceof Fuc ) {
			// FUC entity: ITableLectivo
			codeLectivo = ((Fuc) record).getTableLectivo().getCodeLectivo();
		} else if ( record instanceof GenericBeanAttributes ) {
			// SQL - GenericBeanAttributes
			codeLectivo = ((GenericBeanAttributes) record).getAttributeAsString("codeLectivo");
		}
		
		if ( codeLectivo != null ) {
			try {
				result = SIGESStoredProcedures.getAnoLectivoDescription(codeLectivo);
			} catch (Exception e) {
				// A lookup failure is printed and swallowed, so the column shows the empty
				// default.
				e.printStackTrace();
			}
		}
		
		return result;
	}

}
