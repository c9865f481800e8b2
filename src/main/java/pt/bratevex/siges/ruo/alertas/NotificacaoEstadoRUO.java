/*
 * Alert executor with id 10009 that, when an alert fires for a RelatorioUnidadeOrganica row, finds
 * the notification configured for the report's current state and sends it through the inherited
 * helpers. execute acts only when the "ruonet" application is registered, the alert names the
 * RUO.T_RELATORIO_UNIDADE_ORGANICA table, the alert id equals getID() and the sending mode is not
 * "N".
 */
package pt.bratevex.siges.ruo.alertas;

import java.util.Map;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.ruo.NotificacaoRuo;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.ruo.config.RUOConfiguration;
import pt.bratevex.siges.ruo.rules.RelatorioUnidadeOrganicaRules;
import pt.bratevex.siges.ruo.rules.utils.EstadoRUO;

public class NotificacaoEstadoRUO extends AbstractNotificacaoRUO implements INetpaAlertaExecutor {

	private final IMessageManager messageManager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
	private final IRegistrationManager registrationManager = DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);
	/**
	 * Filled lazily by getRelatorioRules and kept for the life of this executor, so the directory
	 * passed on the first call decides the instance used afterwards.
	 */
	private RelatorioUnidadeOrganicaRules relatorioRules;
	
	public void execute(ISIGESDirectory siges, Sigesalerts sigesAlert) throws Exception {
		if (registrationManager.isApplicationRegistered("ruonet") &&	// ensure application is registered
			("RUO.T_RELATORIO_UNIDADE_ORGANICA".equals(sigesAlert.getTablename())) &&
			(sigesAlert.getAlertid().equals(getID())) &&
			!("N".equals(RUOConfiguration.getInstance().getControloEnvioNotificacao()))) {
			RelatorioUnidadeOrganica ruo = getRelatorioUnidadeOrganica(siges, sigesAlert);
			if (ruo != null) {
				String estado = ruo.getEstado().toString();
				// Notifications are keyed by state code string; a state with no configured
				// notification ends the call quietly.
				NotificacaoRuo notificacao = getRelatorioRules(siges).getAllNotificacoesEstados().get(estado);
				if (notificacao == null) {
					return;
				}
				IApplication application = DEMRegistryImpl.getRegistry().getApplication("ruonet");
				// The "ruonet" messages supply both the state description and the subject under
				// "alteracaoEstadoSubject".
				Map<String, String> messages = this.messageManager.getMessageList(application).getMessages();
				
				// The description is found by the first character of the notification's state, for
				// example 'E' to whatever EstadoRUO maps to that code.
				processNotificationsToSend(
					siges, 
					ruo, 
					notificacao, 
					"estado", 
					EstadoRUO.getAllWithDescriptions(messages).get(notificacao.getEstado().charAt(0)), 
					messages, 
					messages.get("alteracaoEstadoSubject"));
			}
		}
	}

	/**
	 * Compared against the alert's id in execute, so only alerts with id 10009 are handled here.
	 */
	public Long getID() {
		return 10009L;
	}
	protected RelatorioUnidadeOrganicaRules getRelatorioRules(ISIGESDirectory siges) throws Exception {
		if (relatorioRules == null) {
			relatorioRules = RelatorioUnidadeOrganicaRules.getInstance(siges);
		}
		return relatorioRules;
	}
}
