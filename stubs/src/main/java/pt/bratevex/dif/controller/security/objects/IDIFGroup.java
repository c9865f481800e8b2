// Stand-in for the DIF web framework: a user group.
package pt.bratevex.dif.controller.security.objects;

public interface IDIFGroup {

	String getID();
}
