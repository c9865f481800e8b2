/*
 * Runs as an alert executor for course reports. When an alert matches this executor's id, it finds
 * the notification setup for the report's current state and hands it to the inherited
 * processNotificationsToSend, together with the state description and the racnet message texts.
 * The rules object that maps states to setups is built on first use and reused by this instance.
 */
package pt.bratevex.siges.rac.alertas;

import java.util.Map;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rac.NotificacaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.rac.config.RACConfiguration;
import pt.bratevex.siges.rac.rules.RelatorioCursoRules;
import pt.bratevex.siges.rac.rules.utils.EstadoRAC;

public class NotificacaoEstadoRAC extends AbstractNotificacaoRAC implements INetpaAlertaExecutor {
	
	private final IMessageManager messageManager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
	private final IRegistrationManager registrationManager = DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);

	private RelatorioCursoRules relatorioRules;

	public void execute(ISIGESDirectory siges, Sigesalerts sigesAlert) throws Exception {
		
		
		// Work goes ahead only for alerts on the RAC.T_RELATORIO_CURSO table whose id equals
		// getID, with racnet registered and a control setting other than "N"; otherwise the alert
		// is ignored.
		if (this.registrationManager.isApplicationRegistered("racnet") && "RAC.T_RELATORIO_CURSO".equals(sigesAlert.getTablename()) && sigesAlert.getAlertid().equals(getID()) && !"N".equals(RACConfiguration.getInstance().getControloEnvioNotificacao())) {

			RelatorioCurso rac = getRelatorioCurso(siges, sigesAlert);

			if (rac != null) {
				String estado = rac.getEstado().toString();
				// The lookup key is the report state's string form, and a state with no configured
				// setup sends no mail.
				NotificacaoRelatorioCurso notificacaoRelatorioCurso = getRelatorioRules(siges).getAllNotificacoesEstados().get(estado);
				if (notificacaoRelatorioCurso == null) {
					return;
				}

				IApplication application = DEMRegistryImpl.getRegistry().getApplication("racnet");
				Map<String, String> messages = this.messageManager.getMessageList(application).getMessages();
				// The state description is keyed by the first character of the notification's
				// state.
				processNotificationsToSend(siges, rac, notificacaoRelatorioCurso,"estado", EstadoRAC.getAllWithDescriptions(messages).get(notificacaoRelatorioCurso.getEstado().charAt(0)), messages, messages.get("alteracaoEstadoSubject"));

			}
		}
	}

	@Override
	public Long getID() {
		return 10008L;
	}
	

	/**
	 * Builds the rules once from the first directory passed and keeps them for later calls, even
	 * if a different directory is given then.
	 */
	protected RelatorioCursoRules getRelatorioRules(ISIGESDirectory siges) throws Exception {
		if (this.relatorioRules == null) {
			this.relatorioRules = RelatorioCursoRules.getInstance(siges);
		}
		return this.relatorioRules;
	}
	
}
