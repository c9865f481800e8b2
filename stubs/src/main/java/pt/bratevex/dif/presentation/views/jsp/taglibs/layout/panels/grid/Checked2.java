// Stand-in for the framework's checkbox grid column: a read-only checkbox ticked when a field has a value.
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import pt.bratevex.dif.presentation.ajax.BeanValues;

public class Checked2 extends AbstractCalcField {

	private final String checkedValue;

	private final String field;

	public Checked2(String field, String checkedValue) {
		this.field = field;
		this.checkedValue = checkedValue;
	}

	@Override
	public String getOrderByField() {
		return field;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		String value = BeanValues.asString(BeanValues.get(record, field));
		boolean checked = checkedValue != null && checkedValue.equals(value);
		return "<input type=\"checkbox\" disabled=\"disabled\"" + (checked ? " checked=\"checked\"" : "") + " />";
	}
}
