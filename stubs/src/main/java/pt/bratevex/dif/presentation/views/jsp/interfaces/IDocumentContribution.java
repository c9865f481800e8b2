// Stand-in for the framework's page contribution (a snippet a grid column adds to the page).
package pt.bratevex.dif.presentation.views.jsp.interfaces;

/**
 * A piece of content that a component contributes to the page it is rendered in. The id de-duplicates contributions.
 */
public interface IDocumentContribution {

	String getId();

	String getContent();
}
