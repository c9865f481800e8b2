// Stand-in for the DIF web framework: a hook before a stage is dispatched (binding key only).
package pt.bratevex.dif.controller.interceptors;

public interface IDIFInterceptorBeforeDispatch {
}
