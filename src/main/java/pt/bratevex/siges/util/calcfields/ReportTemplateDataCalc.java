/*
 * Supplies each grid row's report template URL. prepareData must run first: it collects the rows'
 * reportTemplateId values and loads all those templates in one query into a map. getValue then
 * reads that map for each row, returning null when a row has no id or no loaded template.
 */
package pt.bratevex.siges.util.calcfields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.AbstractCalcField;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;

public class ReportTemplateDataCalc extends AbstractCalcField {

	protected IReportManagerService dbService = (IReportManagerService) DIFIoCRegistry.getRegistry()
			.getImplementation(IReportManagerService.class);
	/**
	 * Keyed by template id and kept per instance, so entries from earlier prepareData calls are
	 * kept.
	 */
	Map<Long, String> templateURLPorConfiguracao = new HashMap<Long, String>();

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) {
		IBeanAttributes generic = (IBeanAttributes) record;
		String reportId = generic.getAttributeAsString("reportTemplateId");
		// Long.valueOf throws NumberFormatException on a non-numeric id.
		if (StringUtils.isNotBlank(reportId))
			return templateURLPorConfiguracao.get(Long.valueOf(reportId));

		return null;
	}

	@Override
	public void prepareData(List<IBeanAttributes> results) {
		List<String> codigos = new ArrayList<String>();
		for (IBeanAttributes bean : results) {
			String codigo = bean.getAttributeAsString("reportTemplateId");
			if (StringUtils.isNotBlank(codigo))
				codigos.add(bean.getAttributeAsString("reportTemplateId"));
		}
		// On a DataSetException the stack trace is printed and the map gains no entries from this
		// call, so getValue returns null for these rows.
		if (!codigos.isEmpty()) {
			try {
				List<ReportTemplate> list = dbService.getReportTemplateDataSet().query()
						.in("id", CollectionUtils.listToCommaSeparatedString(codigos)).asList();
				for (ReportTemplate template : list) {
					templateURLPorConfiguracao.put(template.getId(), template.getTemplateUrl());
				}
			} catch (DataSetException e) {
				e.printStackTrace();
			}
		}
	}
}
