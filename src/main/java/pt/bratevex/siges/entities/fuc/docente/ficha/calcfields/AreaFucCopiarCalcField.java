/*
 * Supplies one grid column value per area record by looking up the record's id, in string form, in
 * a map handed over at construction; with no map, every value is null.
 */
package pt.bratevex.siges.entities.fuc.docente.ficha.calcfields;

import java.util.Map;

import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.siges.model.data.fuc.AreasFuc;

public class AreaFucCopiarCalcField extends AbstractCalcField {

	private final Map<String, String> areaContentToCopy;

	public AreaFucCopiarCalcField(Map<String, String> areaContentToCopy) {
		this.areaContentToCopy = areaContentToCopy;
	}

	/* (non-Javadoc)
	 * @see pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField#getOrderByField()
	 */
	@Override
	public String getOrderByField() {
		return null;
	}

	/* (non-Javadoc)
	 * @see pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.CalcFieldInterface#getValue(java.lang.Object, java.lang.String)
	 */
	@Override
	public String getValue(Object record, String calcFieldID) {
		// The cast expects each record to be an AreasFuc; any other type throws
		// ClassCastException.
		AreasFuc areaFuc = (AreasFuc) record;
		if ( areaContentToCopy != null ) {
			// Keys are the id's string form, so id 7 reads key "7"; an id absent from the map also
			// yields null.
			return areaContentToCopy.get(areaFuc.getId().toString());
		} else {
			return null;
		}
	}

}
