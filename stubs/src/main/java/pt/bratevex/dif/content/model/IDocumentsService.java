// Stand-in for the framework's content (CMS) service: the stored content items.
package pt.bratevex.dif.content.model;

import pt.bratevex.dif.content.model.data.ContentItem;
import pt.bratevex.dif.model.dataset.IDataSet;

public interface IDocumentsService {

	/** The content items, by their content id. */
	IDataSet<ContentItem> getContentItemDataSet();
}
