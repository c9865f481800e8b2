// Stand-in for the framework's grid column joining several fields of a row (e.g. a composite row id).
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.ajax.BeanValues;

/**
 * Joins the values of the given fields; the i-th separator goes after the i-th value (the last separator is reused when
 * there are fewer separators than gaps). Null values are empty.
 */
public class ConcatenateFields extends AbstractCalcField {

	private final List<String> fields = new ArrayList<String>();

	private final List<String> separators;

	public ConcatenateFields(String commaSeparatedFields, List<String> separators) {
		for (String f : commaSeparatedFields.split(","))
			if (!f.trim().isEmpty())
				fields.add(f.trim());
		this.separators = separators == null ? new ArrayList<String>() : separators;
	}

	@Override
	public String getOrderByField() {
		return fields.isEmpty() ? null : fields.get(0);
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < fields.size(); i++) {
			if (i > 0 && !separators.isEmpty())
				result.append(separators.get(Math.min(i - 1, separators.size() - 1)));
			String value = BeanValues.asString(BeanValues.get(record, fields.get(i)));
			result.append(value == null ? "" : value);
		}
		return result.toString();
	}
}
