/*
 * Handles SIGES alert 10006 on table RUC.T_RUC by sending notifications about a RUC's state. Once
 * "rucnet" is registered and the notification control setting is anything other than "N", the RUC
 * is loaded through getRuc. The notification configured for its estado is then picked.
 * processNotificationsToSend receives it together with a localized description from the rucnet
 * message list and the subject "alteracaoEstadoSubject".
 */
package pt.bratevex.siges.entities.ruc.alertas;

import java.util.Map;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.entities.ruc.rules.RelatorioRules;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.ruc.NotificacaoRuc;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.model.rules.ruc.EstadoRUC;
import pt.bratevex.siges.model.rules.ruc.config.RUCConfiguration;

public class NotificacaoSituacaoRuc extends AbstractNotificacaoRuc implements INetpaAlertaExecutor {

	/**
	 * Resolved from the IoC registry when the executor is constructed.
	 */
	private final IMessageManager				messageManager		= (IMessageManager) DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);

	private final IRegistrationManager			registrationManager	= (IRegistrationManager) DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);

	/**
	 * Cached after the first getRelatorioRules call.
	 */
	private RelatorioRules relatorioRules;

	@Override
	public void execute(ISIGESDirectory siges, Sigesalerts sigesAlert) throws Exception {

		if (registrationManager.isApplicationRegistered("rucnet")) {
			// The alert must come from the RUC table and match this executor's id. A null or
			// missing control value does not block sending.
			if( "RUC.T_RUC".equals(sigesAlert.getTablename()) && sigesAlert.getAlertid().equals(this.getID()) && 
				!"N".equals(RUCConfiguration.getInstance().getControloEnvioNotificacao()) ) {

				Ruc ruc = getRuc(siges, sigesAlert);

				if(ruc != null) {
					// The lookup key is the RUC's estado converted to a string, with no default
					// for an empty state.
					NotificacaoRuc notificacaoRuc = getRelatorioRules(siges).getAllNotificacoesEstados().get(
							ruc.getEstado().toString());
					
					IApplication application = DEMRegistryImpl.getRegistry().getApplication("rucnet");
					Map<String, String> messages = messageManager.getMessageList(application).getMessages();
					
					// The EstadoRUC descriptions are keyed by the first character of the
					// notification's estado string.
					this.processNotificationsToSend(siges, ruc, notificacaoRuc, "estado", EstadoRUC.getAllWithDescriptions(messages).get(notificacaoRuc.getEstado().charAt(0)), messages, messages.get("alteracaoEstadoSubject"));
				}
			}
		}

	}

	@Override
	public Long getID() {
		return 10006L;
	}

	/**
	 * The rules are created on the first call and reused afterwards, even when a different siges
	 * is passed.
	 */
	protected RelatorioRules getRelatorioRules(ISIGESDirectory siges) throws Exception {
		if (relatorioRules == null) {
			relatorioRules = RelatorioRules.getInstance(siges);
		}
		return relatorioRules;
	}

}
