// Stand-in for the framework's tag execution context handed to calculated fields (no members used).
package pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces;

public interface IDIF2TagExecutionContext {
}
