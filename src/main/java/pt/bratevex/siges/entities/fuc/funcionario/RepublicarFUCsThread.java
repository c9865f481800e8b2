/*
 * Processes pending republication requests in one pass, moving each referenced Fuc from its
 * current state through the remaining flow steps up to publication. run loads requests with estado
 * N, fetches each Fuc, and chains remove-publication, finalise, validate and publish helpers. Each
 * helper asks FichaRules for permission before calling FUCFlow and returns a log fragment. The
 * rule and flow objects are built lazily on first use and cached in fields. Progress, failure and
 * end are written to a ServerProcessResult exposed through getResult.
 */
package pt.bratevex.siges.entities.fuc.funcionario;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.ServerProcessResult;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.fuc.RepublicarFuc;
import pt.bratevex.siges.model.rules.fuc.ConfiguracaoRules;
import pt.bratevex.siges.model.rules.fuc.EstadoFUC;
import pt.bratevex.siges.model.rules.fuc.FUCFlow;
import pt.bratevex.siges.model.rules.fuc.FichaRules;
import pt.bratevex.siges.users.FuncionarioUser;

public class RepublicarFUCsThread extends Thread implements IStageInstance {

	/**
	 * User on whose behalf every rule check and flow action is performed.
	 */
	private final FuncionarioUser	   funcionarioUser;
	/**
	 * Progress record written by run; getResult hands out this same instance.
	 */
	private final ServerProcessResult result = new ServerProcessResult();
	private final ISIGESInstance	   siges;

	/**
	 * Rule and flow helpers below stay null until their getter first builds them for the docentes
	 * context.
	 */
	private ConfiguracaoRules configuracaoRules;

	private FichaRules		  fichaRules;

	private FUCFlow fucFlow;

	public RepublicarFUCsThread(FuncionarioUser funcionarioUser, ISIGESInstance siges) {
		this.funcionarioUser = funcionarioUser;
		this.siges = siges;
	}

	/**
	 * Finalises only when canFinalizar succeeds; otherwise the fragment appends the rule's
	 * exception message when one exists, e.g. "; Não é possível finalizar fuc   - Motivo:
	 * <message>".
	 */
	private String doFinalizar(FuncionarioUser funcionarioUser, Fuc fuc) throws Exception {

		String stepLog = "";

		// Obter verificação de estado da ficha
		RuleResult<String> canFinalizar = getFichaRules().canFinalizar(funcionarioUser, fuc);

		// Verificar se ficha está em condições de ser finalizada
		if (canFinalizar.isSuccess()) {
			// The thread passes itself as the stage instance the flow call takes.
			getFUCFlow().finalizarFUC(funcionarioUser, fuc, (IStageInstance) (Object) this);
			stepLog = "; Finalizou fuc.";
		} else {
			stepLog = "; Não é possível finalizar fuc  "
					+ (canFinalizar.getException() != null ? " - Motivo: " + canFinalizar.getException().getMessage() : "");
		}

		return stepLog;
	}

	/**
	 * Same pattern as doFinalizar, gated by canPublicar and ending in publicarFUC.
	 */
	private String doPublicar(FuncionarioUser funcionarioUser, Fuc fuc) throws Exception {

		String stepLog = "";

		// Obter verificação de estado da ficha
		RuleResult<String> canPublicar = getFichaRules().canPublicar(funcionarioUser, fuc);

		// Verificar se ficha está em condições de ser publicada
		if (canPublicar.isSuccess()) {
			getFUCFlow().publicarFUC(funcionarioUser, fuc, (IStageInstance) (Object) this);
			stepLog = "; publicou fuc.";
		} else {
			stepLog = "; Não é possível publicar fuc  "
					+ (canPublicar.getException() != null ? " - Motivo: " + canPublicar.getException().getMessage() : "");
		}

		return stepLog;
	}

	/**
	 * The permission check here is a plain boolean, so a refusal fragment carries no reason.
	 */
	private String doRemoverPublicacao(FuncionarioUser funcionarioUser, Fuc fuc) throws Exception {

		String stepLog = "";

		// Verificar se pode remover publicação da ficha
		if (getFichaRules().canRemoverPublicacaoFUC(funcionarioUser, fuc)) {
			getFUCFlow().removerPublicacaoFUC(funcionarioUser, fuc);
			stepLog = "; removeu publicação";
		} else {
			stepLog = "; Não pode remover publicação ";
		}

		return stepLog;
	}

	/**
	 * Like doRemoverPublicacao, a refusal gives a fixed fragment with no reason.
	 */
	private String doValidar(FuncionarioUser funcionarioUser, Fuc fuc) throws Exception {

		String stepLog = "";

		boolean canValidar = getFichaRules().canValidarFUC(funcionarioUser, fuc);

		if (canValidar) {
			getFUCFlow().validarFUC(funcionarioUser, fuc, (IStageInstance) (Object) this);
			stepLog = "; Validou fuc.";
		} else {
			stepLog = "; Não é possível validar fuc.";
		}

		return stepLog;
	}

	/**
	 * Lazy and unsynchronized: the first call creates the instance and later calls reuse it.
	 */
	protected ConfiguracaoRules getConfiguracaoRules() throws Exception {

		if (this.configuracaoRules == null) {
			this.configuracaoRules = ConfiguracaoRules.getInstance(siges, "docentes");
		}

		return configuracaoRules;
	}

	protected FUCFlow getFUCFlow() throws Exception {

		if (this.fucFlow == null) {
			this.fucFlow = FUCFlow.getInstance(siges, "docentes");
		}

		return fucFlow;
	}

	protected FichaRules getFichaRules() throws Exception {

		if (this.fichaRules == null) {
			this.fichaRules = FichaRules.getInstance(siges, "docentes");
		}

		return fichaRules;
	}

	public ServerProcessResult getResult() {
		return this.result;
	}

	@Override
	public void run() {

        // Setup server process result
        this.result.setHasStarted(true);
        // Provisional total of 1 and count 0 until the pending list is loaded below.
        this.result.setCurrentActionDescription("A republicar fucs");
        this.result.setTotalCount(1);
        this.result.setCurrentCount(0);


        System.out.println("REPUBLICAR FUCS: A republicar fucs [INICIO]");

        Query<RepublicarFuc> query = siges.getFUC().getRepublicarFucDataSet().query();
        
        try {
            // Only requests still marked N are taken; each processed one is set to S below, so
            // after its update it no longer matches this filter.
            query.addFilter(new Filter("estado", FilterType.EQUALS, "N"));

            List<RepublicarFuc> listaFucsRepublicar = query.asList();

            int i = 0;
            int total = listaFucsRepublicar.size();

            System.out.println("REPUBLICAR FUCS: Vão ser processadas " + total + " Fucs.");

            // The total comes from this first asList call, while the loop iterates a second asList
            // call.
            this.result.setTotalCount(total);
            this.result.setCurrentActionDescription("A republicar fucs");

			for (RepublicarFuc republicarFuc : query.asList()) {
            	
            	// The Fuc is fetched by its id as a string; a request whose Fuc is not found is
            	// neither updated nor logged but still counted in progress.
            	Fuc fuc = siges.getFUC().getFucDataSet().get(republicarFuc.getIdFuc() + "");
            	
            	if ( fuc != null ) {                	
            		
            		String stepLog = "";
            		stepLog = "Estado inicial: " + fuc.getEstado();
                	
                	// The state picks the entry point: PUBLICADA runs all four steps, EDICAO
                	// three, FINALIZADA two, VALIDA only publish, and any other state runs none
                	// but is still marked S. Every step in the chain is attempted even if an
                	// earlier one was refused, and each outcome is appended to the log.
                	if (fuc.getEstado().equals(EstadoFUC.PUBLICADA.getId())) {
                		stepLog = stepLog + doRemoverPublicacao(funcionarioUser, fuc);
                		stepLog = stepLog + doFinalizar(funcionarioUser, fuc);
                		stepLog = stepLog + doValidar(funcionarioUser, fuc);
                		stepLog = stepLog + doPublicar(funcionarioUser, fuc);                		
                    } else if (fuc.getEstado().equals(EstadoFUC.EDICAO.getId())) {
                    	stepLog = stepLog + doFinalizar(funcionarioUser, fuc);
                    	stepLog = stepLog + doValidar(funcionarioUser, fuc);
                    	stepLog = stepLog + doPublicar(funcionarioUser, fuc);
                    } else if (fuc.getEstado().equals(EstadoFUC.FINALIZADA.getId())) {
                    	stepLog = stepLog + doValidar(funcionarioUser, fuc);
                    	stepLog = stepLog + doPublicar(funcionarioUser, fuc);
                    } else if(fuc.getEstado().equals(EstadoFUC.VALIDA.getId())) {
                    	stepLog = stepLog + doPublicar(funcionarioUser, fuc);
                    }
                	
                	// Marks the request as processed and stamps the current time.
                	republicarFuc.setEstado('S');
                	republicarFuc.setDateProcessamento(new Timestamp(Calendar.getInstance().getTimeInMillis()));

                	// Reloading the Fuc makes the log's final state reflect what the flow calls
                	// left, e.g. "Estado inicial: A; Finalizou fuc.; Validou fuc.; publicou fuc.;
                	// Estado final: B".
                	Fuc fucFinal = siges.getFUC().getFucDataSet().get(republicarFuc.getIdFuc() + "");
                	stepLog = stepLog + "; Estado final: " + fucFinal.getEstado();

                	republicarFuc.setStepLog(stepLog);
                	siges.getFUC().getRepublicarFucDataSet().update(republicarFuc);
            	}
                
            	this.result.setCurrentCount(++i);

                // Integer percentage, e.g. 3 of 8 done gives 300 / 8 = 37.
                int percentagemExecutada = (this.result.getCurrentCount()*100) / this.result.getTotalCount(); 

                System.out.println("REPUBLICAR FUCS: Percentage republicadas: " + percentagemExecutada + " %");    	            
            }
        } catch (Exception e) {
            // Any exception stops the rest of the batch and flags failure; the end markers below
            // are still set.
            this.result.setHasFailed(true);
            e.printStackTrace();
        }

        System.out.println("REPUBLICAR FUCS: A republicar fucs [TERMINOU]");
        this.result.setHasEnded(true);
        this.result.setFinishDate(new Date());
	}
		
}
