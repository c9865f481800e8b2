package pt.bratevex.siges.entities.fuc.interceptor;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorBeforeDispatch;

/**
 * Hook of the fuc application run before a stage is dispatched (bound in FUCAppModule). The FUC
 * stages need nothing done there: locks are taken and freed by the stages themselves and by the
 * SSO logout interceptor.
 */
public class FUCAppDIFInterceptor implements IDIFInterceptorBeforeDispatch {

}
