package pt.bratevex.siges.rtc.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * General configurations for the RTC module
 */
@ConfigID("RTC")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/RTCnet")
public class RTCConfiguration {

	/**
	 * These three codes match the list of values for controloEnvioNotificacao: D sends to the
	 * recipient, E sends to emailFixoNotificacao, N sends nothing.
	 */
	public static final String		ENVIA_EMAIL_DESTINATARIO 		= "D";
	public static final String		ENVIA_EMAIL_FIXO 				= "E";
	public static final String		NAO_ENVIA_EMAIL 				= "N";

	private static RTCConfiguration configuration = null;

	/**
	 * Marked so the configuration reader does not take this static getter for a setting.
	 */
	@ConfigIgnore
	public static RTCConfiguration getInstance() throws ConfigurationException {
		// Read on the first call only; every later call returns the same cached object, so values
		// changed in the stored configuration after that are not picked up.
		if (configuration == null) {
			configuration = (RTCConfiguration) ((IConfigurations)DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class)).readConfiguration(RTCConfiguration.class);
		}
		return configuration;
	}

	/**
	 * Kept as text, not Boolean, so callers compare the string; the default is "true".
	 */
	private String certificacaoActiva;
	private String controloEnvioNotificacao;
	private String emailFixoNotificacao;
	private Long limiteCaracteresSemiPrivada;
	/**
	 * Holds M (functions of the lowest profile) or A (functions of all profiles accumulated), M by
	 * default.
	 */
	private String modoFuncoesEntreVariosPerfis;
	private Boolean mostrarMarcaAguaPreVisualizacao;
	private Boolean mostrarMarcaAguaPrivada;
	private Boolean mostrarMarcaAguaPublica;
	private Boolean mostrarMarcaAguaSemiPrivada;
	/**
	 * Path of a FreeMarker template, relative to wherever templates are resolved.
	 */
	private String templatePublicacao;
	private String textoMarcaAgua;

	/**
	 * Whether the certification process is active
	 */
	@ConfigDefault("true")
	public String getCertificacaoActiva() {
		return certificacaoActiva;
	}

	public void setCertificacaoActiva(String certificacaoActiva) {
		this.certificacaoActiva = certificacaoActiva;
	}

	/**
	 * Notification email control: no email, the fixed email address or the recipient
	 */
	@ConfigDefault("N")
	@ConfigLOVValues("N=N\u00e3o envia email,E=Envia para o email do par\u00e2metro \"emailFixoNotificacao\",D=Envia para o destinat\u00e1rio")
	public String getControloEnvioNotificacao() {
		return controloEnvioNotificacao;
	}

	public void setControloEnvioNotificacao(String controloEnvioNotificacao) {
		this.controloEnvioNotificacao = controloEnvioNotificacao;
	}

	/**
	 * Email fixo para notificação de alterações de estado
	 */
	@ConfigDefault("")
	public String getEmailFixoNotificacao() {
		return emailFixoNotificacao;
	}

	public void setEmailFixoNotificacao(String emailFixoNotificacao) {
		this.emailFixoNotificacao = emailFixoNotificacao;
	}

	/**
	 * Limite de caracteres para o envio de uma versão semi-pública do relatório
	 */
	public Long getLimiteCaracteresSemiPrivada() {
		return limiteCaracteresSemiPrivada;
	}

	public void setLimiteCaracteresSemiPrivada(Long limiteCaracteresSemiPrivada) {
		this.limiteCaracteresSemiPrivada = limiteCaracteresSemiPrivada;
	}

	/**
	 * Sistema funciona pelo menor perfil ou acumula as funcionalidades de um utilizador com vários perfis
	 */
	@ConfigDefault("M")
	@ConfigLOVValues("M=Fun\u00e7\u00f5es do menor perfil,A=Acumula as fun\u00e7\u00f5es dos v\u00e1rios perfis")
	public String getModoFuncoesEntreVariosPerfis() {
		return modoFuncoesEntreVariosPerfis;
	}

	public void setModoFuncoesEntreVariosPerfis(String modoFuncoesEntreVariosPerfis) {
		this.modoFuncoesEntreVariosPerfis = modoFuncoesEntreVariosPerfis;
	}

	/**
	 * Display the watermark on the preview
	 */
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaPreVisualizacao() {
		return mostrarMarcaAguaPreVisualizacao;
	}

	public void setMostrarMarcaAguaPreVisualizacao(Boolean mostrarMarcaAguaPreVisualizacao) {
		this.mostrarMarcaAguaPreVisualizacao = mostrarMarcaAguaPreVisualizacao;
	}

	/**
	 * Display the watermark on the private version of the report
	 */
	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPrivada() {
		return mostrarMarcaAguaPrivada;
	}

	public void setMostrarMarcaAguaPrivada(Boolean mostrarMarcaAguaPrivada) {
		this.mostrarMarcaAguaPrivada = mostrarMarcaAguaPrivada;
	}

	/**
	 * Display the watermark on the public version of the report
	 */
	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPublica() {
		return mostrarMarcaAguaPublica;
	}

	public void setMostrarMarcaAguaPublica(Boolean mostrarMarcaAguaPublica) {
		this.mostrarMarcaAguaPublica = mostrarMarcaAguaPublica;
	}

	/**
	 * Display the watermark on the semi-public version of the report
	 */
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaSemiPrivada() {
		return mostrarMarcaAguaSemiPrivada;
	}

	public void setMostrarMarcaAguaSemiPrivada(Boolean mostrarMarcaAguaSemiPrivada) {
		this.mostrarMarcaAguaSemiPrivada = mostrarMarcaAguaSemiPrivada;
	}

	/**
	 * Template do relatório de publicação
	 */
	@ConfigDefault("templates/rtc/modeloPublicacaoRTC.ftl")
	public String getTemplatePublicacao() {
		return templatePublicacao;
	}

	public void setTemplatePublicacao(String templatePublicacao) {
		this.templatePublicacao = templatePublicacao;
	}

	/**
	 * Texto da marca de água
	 */
	@ConfigDefault("Inv\u00e1lido para efeito de certifica\u00e7\u00e3o")
	public String getTextoMarcaAgua() {
		return textoMarcaAgua;
	}

	public void setTextoMarcaAgua(String textoMarcaAgua) {
		this.textoMarcaAgua = textoMarcaAgua;
	}

}
