// Stand-in for the framework's calculated grid column: a value computed per row (plus optional page contributions).
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.interfaces.IDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * A calculated column of a grid. For each page the grid calls {@link #prepareData(List)} once with the page's rows, then
 * {@link #getValue(Object, String)} for each row.
 */
public abstract class AbstractCalcField {

	/** Snippets the column adds to the page (a new mutable list; subclasses add to it). */
	public List<IDocumentContribution> getContributions(IDIF2TagExecutionContext tag, String calcFieldID)
			throws ConfigurationException {
		return new ArrayList<IDocumentContribution>();
	}

	/** The attribute path to sort by when the user sorts this column; null = not sortable. */
	public abstract String getOrderByField();

	public abstract String getValue(Object record, String calcFieldID) throws ConfigurationException;

	/** Called once per page before getValue (to load data for all rows of the page at once). */
	public void prepareData(List<IBeanAttributes> pageRows) throws ConfigurationException {
	}
}
