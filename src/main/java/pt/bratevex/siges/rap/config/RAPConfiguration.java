/*
 * Holds the RAPnet settings, read through the IConfigurations implementation taken from the IoC
 * registry. The result is cached in a static field, so every caller shares one instance. Class
 * annotations place the settings under the "RAP" identifier and the "General" section. Getter
 * annotations give the default values and the allowed value lists used for each property.
 */
package pt.bratevex.siges.rap.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("RAP")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/RAPnet")
public class RAPConfiguration {

	/**
	 * These three codes match the value list of controloEnvioNotificacao. AbstractNotificacaoRAP
	 * compares against the same letters as literals.
	 */
	public static final String ENVIA_EMAIL_DESTINATARIO = "D";
	public static final String ENVIA_EMAIL_FIXO = "E";
	public static final String NAO_ENVIA_EMAIL = "N";
	
	/**
	 * Filled on the first successful getInstance call; nothing shown ever resets it.
	 */
	private static RAPConfiguration configuration = null;
	
	private String certificacaoActiva;
	private String controloEnvioNotificacao;
	private String emailFixoNotificacao;
	private Long limiteCaracteresSemiPrivada;
	private String modoFuncoesEntreVariosPerfis;
	private Boolean mostrarMarcaAguaPreVisualizacao;
	private Boolean mostrarMarcaAguaPrivada;
	private Boolean mostrarMarcaAguaPublica;
	private Boolean mostrarMarcaAguaSemiPrivada;
	private String templatePublicacao;
	private String textoMarcaAgua;
	
	@ConfigIgnore
	public static RAPConfiguration getInstance() throws ConfigurationException {
		if (configuration == null) {
			configuration = ((IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class))
					.readConfiguration(RAPConfiguration.class);
		}
		return configuration;
	}

	/**
	 * Held as a String even though its default is "true", so callers compare text rather than a
	 * boolean.
	 */
	@ConfigDefault(value = "true")
	public String getCertificacaoActiva() {
		return certificacaoActiva;
	}

	public void setCertificacaoActiva(String certificacaoActiva) {
		this.certificacaoActiva = certificacaoActiva;
	}
	
	/**
	 * "E" sends only when emailFixoNotificacao is non-blank. "D" uses the address stored on each
	 * notification. "N", or any other value, sends nothing.
	 */
	@ConfigDefault(value = "N")
	@ConfigLOVValues("N=Não envia email,E=Envia para o email do parâmetro \"emailFixoNotificacao\",D=Envia para o destinatário")
	public String getControloEnvioNotificacao() {
		return controloEnvioNotificacao;
	}

	public void setControloEnvioNotificacao(String controloEnvioNotificacao) {
		this.controloEnvioNotificacao = controloEnvioNotificacao;
	}

	/**
	 * With this empty default, mode "E" sends nothing until an address is configured.
	 */
	@ConfigDefault(value = "")
	public String getEmailFixoNotificacao() {
		return emailFixoNotificacao;
	}

	public void setEmailFixoNotificacao(String emailFixoNotificacao) {
		this.emailFixoNotificacao = emailFixoNotificacao;
	}

	/**
	 * This is the only getter without a ConfigDefault annotation, so it has no declared default
	 * value.
	 */
	public Long getLimiteCaracteresSemiPrivada() {
		return limiteCaracteresSemiPrivada;
	}

	public void setLimiteCaracteresSemiPrivada(Long limiteCaracteresSemiPrivada) {
		this.limiteCaracteresSemiPrivada = limiteCaracteresSemiPrivada;
	}

	/**
	 * "M" limits a user with several profiles to the functions of the smallest profile; "A" grants
	 * the combined functions of all of them.
	 */
	@ConfigDefault("M")
	@ConfigLOVValues("M=Funções do menor perfil,A=Acumula as funções dos vários perfis")
	public String getModoFuncoesEntreVariosPerfis() {
		return modoFuncoesEntreVariosPerfis;
	}

	public void setModoFuncoesEntreVariosPerfis(String modoFuncoesEntreVariosPerfis) {
		this.modoFuncoesEntreVariosPerfis = modoFuncoesEntreVariosPerfis;
	}

	/**
	 * Among the watermark flags, only preview and semi-private default to shown; private and
	 * public default to hidden.
	 */
	@ConfigDefault(value = "true")
	public Boolean getMostrarMarcaAguaPreVisualizacao() {
		return mostrarMarcaAguaPreVisualizacao;
	}

	public void setMostrarMarcaAguaPreVisualizacao(Boolean mostrarMarcaAguaPreVisualizacao) {
		this.mostrarMarcaAguaPreVisualizacao = mostrarMarcaAguaPreVisualizacao;
	}

	@ConfigDefault(value = "false")
	public Boolean getMostrarMarcaAguaPrivada() {
		return mostrarMarcaAguaPrivada;
	}

	public void setMostrarMarcaAguaPrivada(Boolean mostrarMarcaAguaPrivada) {
		this.mostrarMarcaAguaPrivada = mostrarMarcaAguaPrivada;
	}

	@ConfigDefault(value = "false")
	public Boolean getMostrarMarcaAguaPublica() {
		return mostrarMarcaAguaPublica;
	}

	public void setMostrarMarcaAguaPublica(Boolean mostrarMarcaAguaPublica) {
		this.mostrarMarcaAguaPublica = mostrarMarcaAguaPublica;
	}

	@ConfigDefault(value = "true")
	public Boolean getMostrarMarcaAguaSemiPrivada() {
		return mostrarMarcaAguaSemiPrivada;
	}

	public void setMostrarMarcaAguaSemiPrivada(Boolean mostrarMarcaAguaSemiPrivada) {
		this.mostrarMarcaAguaSemiPrivada = mostrarMarcaAguaSemiPrivada;
	}

	/**
	 * Default path of the template used for publication.
	 */
	@ConfigDefault(value = "templates/rap/modeloPublicacaoRAP.ftl")
	public String getTemplatePublicacao() {
		return templatePublicacao;
	}

	public void setTemplatePublicacao(String templatePublicacao) {
		this.templatePublicacao = templatePublicacao;
	}

	/**
	 * Default watermark text for documents that are not valid for certification.
	 */
	@ConfigDefault(value = "Inválido para efeito de certificação")
	public String getTextoMarcaAgua() {
		return textoMarcaAgua;
	}

	public void setTextoMarcaAgua(String textoMarcaAgua) {
		this.textoMarcaAgua = textoMarcaAgua;
	}
	
	
}
