// Stand-in for the framework's yes/no grid column: one of two labels depending on a field's value.
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import pt.bratevex.dif.presentation.ajax.BeanValues;

public class Checked extends AbstractCalcField {

	private final String checkedValue;

	private final String field;

	private final String labelFalse;

	private final String labelTrue;

	public Checked(String field, String checkedValue, String labelTrue, String labelFalse) {
		this.field = field;
		this.checkedValue = checkedValue;
		this.labelTrue = labelTrue;
		this.labelFalse = labelFalse;
	}

	@Override
	public String getOrderByField() {
		return field;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		String value = BeanValues.asString(BeanValues.get(record, field));
		return checkedValue != null && checkedValue.equals(value) ? labelTrue : labelFalse;
	}
}
