/*
 * Handles a numbered alert raised for a report table row: when the application is registered and
 * the notification mode is not "N", it loads the report, finds the notification set up for its
 * current state, and passes it with the localized state description to the shared sending logic.
 */
package pt.bratevex.siges.rtc.alertas;

import java.util.Map;

import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.siges.alertas.INetpaAlertaExecutor;
import pt.bratevex.siges.model.ISIGESDirectory;
import pt.bratevex.siges.model.data.rtc.NotificacaoRtc;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.rtc.config.RTCConfiguration;
import pt.bratevex.siges.rtc.rules.RelatorioTecnicoCientificoRules;
import pt.bratevex.siges.rtc.rules.utils.EstadoRTC;

public class NotificacaoEstadoRTC extends AbstractNotificacaoRTC implements INetpaAlertaExecutor {

	/**
	 * Both managers are fetched from the registry once, when the executor is constructed.
	 */
	private final IMessageManager messageManager = (IMessageManager) DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
	private final IRegistrationManager registrationManager = (IRegistrationManager) DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);


	/**
	 * Filled on first use by getRelatorioRules and reused for every later alert handled by this
	 * instance.
	 */
	private RelatorioTecnicoCientificoRules relatorioRules;


	@SuppressWarnings("unchecked")
	@Override
	public void execute(ISIGESDirectory siges,  Sigesalerts sigesAlert) throws Exception {
		// Each guard fails silently: an unregistered application, another table, another alert id
		// or mode "N" all return without sending.
		if (registrationManager.isApplicationRegistered("rtcnet")) {
			if ("RTC.T_RELATORIO_TECNICO_CIENTIFICO".equals(sigesAlert.getTablename()) && 
					sigesAlert.getAlertid().equals(getID())) {
				if (!"N".equals(RTCConfiguration.getInstance().getControloEnvioNotificacao())) {
					RelatorioTecnicoCientifico rtc = getRelatorioTecnicoCientifico(siges, sigesAlert);
					if (rtc != null) {
						// The state is turned into a string because the notifications map is keyed
						// by the state code as text.
						String estado = rtc.getEstado().toString();
						NotificacaoRtc notificacaoRelatorioTecnicoCientifico = 
								(NotificacaoRtc) getRelatorioRules(siges).getAllNotificacoesEstados().get(estado);
						// A state with no configured notification produces no mail.
						if (notificacaoRelatorioTecnicoCientifico == null) {
							return;
						}

						IApplication application = (IApplication) DEMRegistryImpl.getRegistry().getApplication(
								"rtcnet");
						Map<String, String> messages = messageManager.getMessageList(application).getMessages();

						// The description is looked up by the first character of the
						// notification's state, e.g. a state starting with 'P' selects the text
						// mapped to 'P'.
						processNotificationsToSend(siges, rtc, 
								notificacaoRelatorioTecnicoCientifico, 
								"estado", (String) EstadoRTC.getAllWithDescriptions(messages).get(
										notificacaoRelatorioTecnicoCientifico.getEstado().charAt(0)), 
								messages, messages.get("alteracaoEstadoSubject"));

					}
				}
			}
		}
	}

	@Override
	public Long getID() {
		// The alert id this executor answers to; execute ignores alerts whose id differs.
		return 10009L;
	}
	
	protected RelatorioTecnicoCientificoRules getRelatorioRules(ISIGESDirectory siges) throws Exception{
		if(this.relatorioRules == null){
			this.relatorioRules = RelatorioTecnicoCientificoRules.getInstance(siges);
		}
		return this.relatorioRules;
	}

}
