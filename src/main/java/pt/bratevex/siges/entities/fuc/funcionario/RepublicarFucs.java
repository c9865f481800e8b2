/*
 * Stage that republishes pending Fuc requests through two entry points. The AJAX handler gives
 * GenericServerProcessWorker an executor that reads requests with estado N and calls FUCFlow
 * directly for each Fuc, without first consulting FichaRules. It reports progress after each
 * request. The submit handler instead runs RepublicarFUCsThread's batch on the request thread and
 * then posts a completion message. Both paths use the injected siges instance and user, and the
 * FUCFlow is built lazily for the docentes context.
 */
package pt.bratevex.siges.entities.fuc.funcionario;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.siges.InjectFuncionario;
import pt.bratevex.dif.dem.annotations.siges.InjectSIGES;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.GenericServerProcessWorker;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IServerProcessExecutor;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.siges.SIGESException;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.fuc.RepublicarFuc;
import pt.bratevex.siges.model.rules.fuc.EstadoFUC;
import pt.bratevex.siges.model.rules.fuc.FUCFlow;
import pt.bratevex.siges.users.FuncionarioUser;
import pt.bratevex.siges.users.preferences.NetpaUserPreferencesException;

@StageDefinition(
	name="Republicar FUCs ",
	service="funcionarioservice"
)

@View(
	target="fuc/funcionario/republicarFucs.jsp"
)
@Callback
public class RepublicarFucs implements IStageInstance {
    /**
     * Supplies the "executing" text sent with each progress notification.
     */
    @InjectMessages
    protected Map<String,String> messages;

	@InjectSIGES
    protected ISIGESInstance siges;

	/**
	 * Gives access to the session the background worker is registered with.
	 */
	@Context
	IDIFContext context;

	private FUCFlow fucFlow;

	/**
	 * User passed to every flow call in the AJAX path and to the batch thread.
	 */
	@InjectFuncionario
	FuncionarioUser funcionarioUser;

	/**
	 * Entering the stage prepares nothing; all work happens in the handlers below.
	 */
	@Execute
	public void execute() throws HibernateException, IdentityManagerException, NetpaUserPreferencesException, InternalFrameworkException, SIGESException {	

    }

	/**
	 * FLOW de ficha
	 * 
	 * @return Object
	 * @throws Exception
	 */
	protected FUCFlow getFUCFlow() throws Exception {

		if (this.fucFlow == null) {
			// Created on first use and cached; not synchronized.
			this.fucFlow = FUCFlow.getInstance(siges, "docentes");
		}

		return fucFlow;
	}
    
    @OnAJAX("republicarFucs")
	public ServerProcessResult republicarFucs() throws DataSetException, MissingContextException, FlowException, RuleGroupException {

		// Stage instance for the flows
    	IStageInstance stageInstance = (IStageInstance) this;

    	// Parameters for server process worker map
		HashMap<String, Object> paramsForProcess = new HashMap<String, Object>();
    	// The stage travels through the worker's parameter map so the executor can pass it to the
    	// flow calls.
    	paramsForProcess.put("stageInstance", stageInstance);

    	// Invoke worker for the mass action server process
		return GenericServerProcessWorker.getInstance(
				new IServerProcessExecutor() {
					public void execute(GenericServerProcessWorker worker, Map<String, Object> params, String language) {

						// Stage instance for the flows
						IStageInstance stageInstance = (IStageInstance) params.get("stageInstance");

						Query<RepublicarFuc> query = siges.getFUC().getRepublicarFucDataSet().query();
			            
			            try {
			            	// Same N filter as the thread version, but this path never changes
			            	// estado.
			            	query.addFilter(new Filter("estado", FilterType.EQUALS, "N"));
			
			            	List<RepublicarFuc> listaFucsRepublicar = query.asList();
			
				            int i = 0;
				            int total = listaFucsRepublicar.size();
				            
				            worker.setTotal(total);
				            
				            for (RepublicarFuc republicarFuc : query.asList()) {
				            	
				            	Fuc fuc = siges.getFUC().getFucDataSet().get(republicarFuc.getIdFuc() + "");
				            	
				            	if ( fuc != null ) {                	
				                	
				                	// Unlike the thread version, a PUBLICADA Fuc goes from removal
				                	// straight to publish, without finalise or validate, and no
				                	// step is preceded by a rule check; other states follow the
				                	// same chains as the thread version.
				                	if (fuc.getEstado().equals(EstadoFUC.PUBLICADA.getId())) {
				                		getFUCFlow().removerPublicacaoFUC(funcionarioUser, fuc);
				                		getFUCFlow().publicarFUC(funcionarioUser, fuc, stageInstance);                		
				                    } else if (fuc.getEstado().equals(EstadoFUC.EDICAO.getId())) {
				                    	getFUCFlow().finalizarFUC(funcionarioUser, fuc, stageInstance);
				                    	getFUCFlow().validarFUC(funcionarioUser, fuc, stageInstance);
				                    	getFUCFlow().publicarFUC(funcionarioUser, fuc, stageInstance);
				                    } else if (fuc.getEstado().equals(EstadoFUC.FINALIZADA.getId())) {
				                    	getFUCFlow().validarFUC(funcionarioUser, fuc, stageInstance);
				                    	getFUCFlow().publicarFUC(funcionarioUser, fuc, stageInstance);
				                    } else if(fuc.getEstado().equals(EstadoFUC.VALIDA.getId())) {
				                    	getFUCFlow().publicarFUC(funcionarioUser, fuc, stageInstance);
				                    }
				                	
				                	// Only the processing date is set; estado stays as read, so
				                	// the request still matches the N filter afterwards.
				                	republicarFuc.setDateProcessamento(new Timestamp(Calendar.getInstance().getTimeInMillis()));
				                	siges.getFUC().getRepublicarFucDataSet().update(republicarFuc);
				            	}

				            	// Progress counts every request, including those whose Fuc was not
				            	// found, e.g. the third of ten reports 3 of 10.
				            	worker.notify(messages.get("executing"),Integer.valueOf(++i),Integer.valueOf(total));
				        	}
				            
				            worker.setProcessEnded();
				        
				        } catch (Exception e) {
							// Any exception abandons the remaining requests and marks the process
							// failed; the exception itself is not recorded.
							worker.setProcessFailed();
				        }
					}
				},
				context.getSession(),
				"republicarFucs",
				paramsForProcess,
				true
		).getResultAndCleanupAfterFinish();
    }


	@OnSubmit("republicarFucs")
	public void submit() throws MissingContextException, DataSetException, FlowException, RuleGroupException {

    	// run() is called directly instead of start(), so the whole batch executes on the
    	// submitting request's thread before the message below is added.
    	RepublicarFUCsThread thread = new RepublicarFUCsThread(funcionarioUser, siges);
		thread.run();
		// The message is added even if the batch flagged failure, since the thread's result is not
		// inspected.
		context.addResultMessage("info", "Republicar", "A republicação terminou", true);
    }
    
}
