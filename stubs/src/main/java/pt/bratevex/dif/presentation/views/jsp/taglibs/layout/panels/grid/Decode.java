// Stand-in for the framework's decoding grid column: shows the label of a field's code.
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.presentation.ajax.BeanValues;

/**
 * Maps a field's value to a label: {@code new Decode("permiteUpload", "S,Sim,N,-")}. A value without a label is shown as
 * it is.
 */
public class Decode extends AbstractCalcField {

	private final String field;

	private final Map<String, String> labels = new LinkedHashMap<String, String>();

	/** @param codesAndLabels "code1,label1,code2,label2..." */
	public Decode(String field, String codesAndLabels) {
		this.field = field;
		if (codesAndLabels != null) {
			String[] parts = codesAndLabels.split(",", -1);
			for (int i = 0; i + 1 < parts.length; i += 2)
				labels.put(parts[i].trim(), parts[i + 1]);
		}
	}

	public Decode(String field, Map<?, ?> codesToLabels) {
		this.field = field;
		if (codesToLabels != null)
			for (Map.Entry<?, ?> e : codesToLabels.entrySet())
				labels.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
	}

	@Override
	public String getOrderByField() {
		return field;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		String value = BeanValues.asString(BeanValues.get(record, field));
		if (value == null)
			return null;
		return labels.containsKey(value) ? labels.get(value) : value;
	}
}
