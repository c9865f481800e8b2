// Stand-in for the DIF content (CMS) service: content items in the table DIF.CONTENT_ITEM, on the DIF repository session.
package pt.bratevex.dif.reporting;

import pt.bratevex.dif.content.model.IDocumentsService;
import pt.bratevex.dif.content.model.data.ContentItem;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

public class DocumentsServiceImpl implements IDocumentsService {

	private final IDataSet<ContentItem> contentItemDataSet = new HibernateDataSet<ContentItem>(ContentItem.class,
			DIFRepositoryFactory::getSession);

	@Override
	public IDataSet<ContentItem> getContentItemDataSet()
	{
		return contentItemDataSet;
	}
}
