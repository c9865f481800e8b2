/*
 * Alert executor that, for an alert on the pedagogical activity report table, loads the report,
 * finds the notification settings configured for its current state and hands them to the base
 * class to queue a staff email. It returns without sending if the rainet application is not
 * registered, the alert's table or id does not match, the send mode is N, no report row is found,
 * or no settings exist for that state. Texts from the rainet application's message list supply
 * both the state description and the mail subject.
 */
package pt.bratevex.siges.rai.alertas;

import java.util.Map;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rai.NotificacaoRai;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.rai.config.RAIConfiguration;
import pt.bratevex.siges.rai.rules.RAIRules;
import pt.bratevex.siges.rai.rules.utils.EstadoRAI;

/**
 * Sigesalerts utilizado para o envio de notificações relativas ao estado de um RelatorioAvaInst.
 * 
 * O envio da notificação depende da parametrização de notificações (NotificacaoRai) existente para 
 * o estado do RelatorioAvaInst.
 */
public class NotificacaoEstadoRAI extends AbstractNotificacaoRAI implements INetpaAlertaExecutor {
	
	/**
	 * Both managers are resolved from the IoC registry when each instance is created.
	 */
	private final IMessageManager        messageManager          = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
	private final IRegistrationManager 	 registrationManager	 = DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);
	
	/**
	 * Loaded on first use by getRelatorioRules and then reused by this instance.
	 */
	private RAIRules relatorioRules;
	
	@Override
	public void execute(ISIGESDirectory siges, Sigesalerts sigesAlert) throws Exception {
		
		if (!registrationManager.isApplicationRegistered("rainet")){
			return ;
		}
		
		// The alert must be for this table and carry this executor's id, 10009; mode N turns all
		// these notifications off.
		if ("RAI.T_RELATORIO_ATIVID_PEDAGOGICA".equals(sigesAlert.getTablename())
				&& (sigesAlert.getAlertid().equals(this.getID()))
				&& !RAIConfiguration.NAO_ENVIA_EMAIL.equals(RAIConfiguration.getInstance().getControloEnvioNotificacao())) {
								
			RelatorioAvaInst relatorioAtividadePedagogica = getRelatorioAvaInst(siges, sigesAlert);
			if (relatorioAtividadePedagogica != null)
			{
				// Obter a NotificacaoRai para o estado do RelatorioAtividadePedagogica
				String estado = relatorioAtividadePedagogica.getEstado().toString();
				
				// Notification settings are keyed by the report's state as a string; a state with
				// no entry sends nothing.
				NotificacaoRai notificacaoRelatorioAtividadePedagogica = getRelatorioRules(siges).getAllNotificacoesEstados().get(estado);
				if (notificacaoRelatorioAtividadePedagogica == null) {
					return;
				}
				
				IApplication application = DEMRegistryImpl.getRegistry().getApplication("rainet");
				Map<String,String> messages = messageManager.getMessageList(application).getMessages();
				
				// The description passed in is looked up by the first character of the
				// notification's state; the subject comes from the "alteracaoEstadoSubject"
				// message.
				processNotificationsToSend(siges, relatorioAtividadePedagogica,  
						notificacaoRelatorioAtividadePedagogica, "estado", EstadoRAI.getAllWithDescriptions(messages).get(notificacaoRelatorioAtividadePedagogica.getEstado().charAt(0)),
						messages, messages.get("alteracaoEstadoSubject"));
			}
		}
	}

	@Override
	public Long getID() {
		// Fixed alert id, compared with the alert's id in execute.
		return 10009L;
	}

	protected RAIRules getRelatorioRules(ISIGESDirectory siges) throws Exception
	{
		// Builds the rules object on the first call only; later calls return the same one.
		if (relatorioRules == null) {
			relatorioRules = RAIRules.getInstance(siges);
		}
		
		return relatorioRules;
	}
	
}
