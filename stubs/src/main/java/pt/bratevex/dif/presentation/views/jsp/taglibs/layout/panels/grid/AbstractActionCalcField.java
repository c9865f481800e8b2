// Stand-in for the framework's grid column of action links: renders the links a subclass lists for each row.
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.List;

import pt.bratevex.utils.config.ConfigurationException;

/**
 * Column of action links (HTML anchors). The first {@link #getTotalVisibleActions(Object)} links are shown inline; the
 * others go into a "more" block.
 */
public abstract class AbstractActionCalcField extends AbstractCalcField {

	protected abstract List<String> getActions(Object record);

	@Override
	public String getOrderByField() {
		return null;
	}

	/** How many actions are shown inline (default: all). */
	public int getTotalVisibleActions(Object record) {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		List<String> actions = getActions(record);
		if (actions == null || actions.isEmpty())
			return "";

		int visible = Math.max(0, getTotalVisibleActions(record));
		StringBuilder html = new StringBuilder("<span class=\"gridActions\">");

		for (int i = 0; i < actions.size() && i < visible; i++) {
			if (i > 0)
				html.append(" | ");
			html.append(actions.get(i));
		}
		if (actions.size() > visible) {
			html.append(" <span class=\"gridMoreActions\">");
			for (int i = visible; i < actions.size(); i++) {
				if (i > visible)
					html.append(" | ");
				html.append(actions.get(i));
			}
			html.append("</span>");
		}
		return html.append("</span>").toString();
	}
}
