// Stand-in for the DIF web framework: the REST verb of a request.
package pt.bratevex.dif.controller.objects;

public enum RESTAction {
	GET, POST, PUT, DELETE
}
