// Stand-in for the framework's static combo box answer: key/label records given by the stage.
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.ajax.BeanValues;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.ajax.JSONRawData;
import pt.bratevex.dif.presentation.ajax.JSONValues;

/**
 * Answers {"success":true,"comboId":..,"total":N,"result":[{"id":key,"description":label},..]} in the records' order.
 */
public class JSONResponseComboBox implements IJSONResponse {

	private final String comboId;

	private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

	public JSONResponseComboBox(String comboId, IDIFContext context) {
		this.comboId = comboId;
	}

	static Map<String, Object> record(Object key, Object label) {
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		record.put("id", key == null ? null : BeanValues.asString(key));
		record.put("description", label == null ? null : BeanValues.asString(label));
		return record;
	}

	static String write(String comboId, List<Map<String, Object>> records) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", Boolean.TRUE);
		if (comboId != null)
			answer.put("comboId", comboId);
		answer.put("total", records.size());
		answer.put("result", records);
		return JSONValues.write(answer);
	}

	public String getComboId() {
		return comboId;
	}

	public JSONRawData getRawData(IDIFContext context) {
		return new JSONRawData(new ArrayList<Map<String, Object>>(records));
	}

	/** key → label, in the map's order (a null key is an empty choice). */
	public void setRecords(Map<?, ?> keyToLabel) {
		records.clear();
		if (keyToLabel != null)
			for (Map.Entry<?, ?> e : keyToLabel.entrySet())
				records.add(record(e.getKey(), e.getValue()));
	}

	/** One record per bean: its keyAttribute and labelAttribute. */
	public void setRecords(List<?> beans, String keyAttribute, String labelAttribute) {
		records.clear();
		if (beans != null)
			for (Object bean : beans)
				records.add(record(BeanValues.get(bean, keyAttribute), BeanValues.get(bean, labelAttribute)));
	}

	public void setRecordsFromBeans(List<?> beans, String keyAttribute, String labelAttribute) {
		setRecords(beans, keyAttribute, labelAttribute);
	}

	public String toJSON(IDIFContext context) {
		return write(comboId, records);
	}
}
