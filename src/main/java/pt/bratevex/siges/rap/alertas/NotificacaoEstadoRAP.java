/*
 * Handles SIGES alerts raised on the pedagogical activity report table. It acts only when the
 * rapnet application is registered, the alert id matches getID, and notifications are not switched
 * off. It then reads the report's current state and looks up the notification configured for that
 * state. It passes that notification to processNotificationsToSend together with the state
 * description and subject taken from the rapnet messages. The rules instance is fetched once per
 * executor and reused.
 */
package pt.bratevex.siges.rap.alertas;

import java.util.Map;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rap.NotificacaoRap;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.rap.config.RAPConfiguration;
import pt.bratevex.siges.rap.rules.RAPRules;
import pt.bratevex.siges.rap.rules.utils.EstadoRAP;

/**
 * Executa gestão de envio de emails e gravação de notificações 
 *
 */
public class NotificacaoEstadoRAP extends AbstractNotificacaoRAP implements INetpaAlertaExecutor {

	/**
	 * Both managers are taken from the IoC registry when the executor is constructed.
	 */
	private final IMessageManager messageManager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);

	private final IRegistrationManager registrationManager = DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);

	private RAPRules relatorioRules;

	@Override
	public void execute(ISIGESDirectory siges, Sigesalerts sigesAlert)
			throws Exception {
		if (registrationManager.isApplicationRegistered("rapnet")) {
			if ("RAP.T_RELATORIO_ATIVIDADE_PEDAGOGICA".equals(sigesAlert.getTablename())) {
				if (sigesAlert.getAlertid().equals(getID())) {
					// Only the exact value "N" turns sending off; any other value, including null,
					// lets notifications go out.
					if (!"N".equals(RAPConfiguration.getInstance().getControloEnvioNotificacao())) {
						RelatorioAtividPedagogica rap = getRelatorioAtividPedagogica(siges, sigesAlert);
						if(rap != null){
  							String estado = rap.getEstado().toString();
							
							// Notifications are keyed by the text form of the state. A state with
							// no configured notification ends processing silently.
							NotificacaoRap notificacaoRelatorioAtividadePedagogica = getRelatorioRules(siges).getAllNotificacoesEstados().get(estado);
							if (notificacaoRelatorioAtividadePedagogica == null) {
								return;
							}
							
							IApplication application = DEMRegistryImpl.getRegistry().getApplication("rapnet");
							Map<String, String> messages = messageManager.getMessageList(application).getMessages();
							
							// The description is looked up by the first character of the
							// notification's state, which matches the character keys of
							// getAllWithDescriptions.
							processNotificationsToSend(siges, rap, notificacaoRelatorioAtividadePedagogica,
									"estado", EstadoRAP.getAllWithDescriptions(messages).get(notificacaoRelatorioAtividadePedagogica.getEstado().charAt(0)),
									messages, messages.get("alteracaoEstadoSubject"));
						}  
					}
				}
			}
		}
	}		

	@Override
	public Long getID() {
		return 10009L;
	}
	
	/**
	 * devolve a instancia das RAPRules
	 * @param siges
	 * @return
	 * @throws Exception
	 */
	protected RAPRules getRelatorioRules(ISIGESDirectory siges) throws Exception{
		// Fetched on first use and kept for later alerts handled by this same instance.
		if(relatorioRules == null){
			relatorioRules = RAPRules.getInstance(siges);
		}
		return relatorioRules;
	}
}
