/*
 * Holds the RUO module settings. getInstance asks the IConfigurations implementation from the DIF
 * IoC registry to build and fill this class, then keeps the result in a static field. Each
 * getter/setter pair is one property, and most getters declare a ConfigDefault value. Two of them
 * also declare ConfigLOVValues, the list of codes allowed for that property.
 */
package pt.bratevex.siges.ruo.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("RUO")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/RUOnet")
public class RUOConfiguration {
	
	/**
	 * These three codes match the D/E/N values listed for controloEnvioNotificacao. E sends to
	 * emailFixoNotificacao, D sends to the recipient and N sends no email.
	 */
	public static final String ENVIA_EMAIL_DESTINATARIO 	= "D";
	public static final String ENVIA_EMAIL_FIXO 			= "E";
	public static final String NAO_ENVIA_EMAIL 				= "N";
	
	/**
	 * Stays null until the first successful getInstance call and is never reset here. After that,
	 * every call returns the same object, so later changes to the stored configuration are not
	 * picked up through this method.
	 */
	private static RUOConfiguration configuration			= null;
		
	
	@ConfigIgnore
	public static RUOConfiguration getInstance() throws ConfigurationException {
		
		// If readConfiguration throws ConfigurationException, the field is never assigned, so the
		// next call tries the read again.
		if (configuration == null) {
			configuration = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(RUOConfiguration.class);
		}
		
		return configuration;
	}
	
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
	
	@ConfigDefault("true")
	public String getCertificacaoActiva() {
		return certificacaoActiva;
	}

	public void setCertificacaoActiva(String certificacaoActiva) {
		this.certificacaoActiva = certificacaoActiva;
	}
	
	/**
	 * Default N means no notification email is sent until the setting is changed.
	 */
	@ConfigDefault("N")
	@ConfigLOVValues("N=Não envia email,E=Envia para o email do parâmetro \"emailFixoNotificacao\",D=Envia para o destinatário")
	public String getControloEnvioNotificacao() {
		return controloEnvioNotificacao;
	}
	
	public void setControloEnvioNotificacao(String controloEnvioNotificacao) {
		this.controloEnvioNotificacao = controloEnvioNotificacao;
	}
	
	/**
	 * The empty default only matters when controloEnvioNotificacao is E, which sends to this
	 * address.
	 */
	@ConfigDefault("")
	public String getEmailFixoNotificacao() {
		return emailFixoNotificacao;
	}
	
	public void setEmailFixoNotificacao(String emailFixoNotificacao) {
		this.emailFixoNotificacao = emailFixoNotificacao;
	}
		
	/**
	 * This is the only property here with no ConfigDefault, so callers should not count on a value
	 * being present.
	 */
	public Long getLimiteCaracteresSemiPrivada() {
		return limiteCaracteresSemiPrivada;
	}
	
	public void setLimiteCaracteresSemiPrivada(Long limiteCaracteresSemiPrivada) {
		this.limiteCaracteresSemiPrivada = limiteCaracteresSemiPrivada;
	}
	
	/**
	 * M keeps the functions of the lowest profile, and A adds up the functions of all the user's
	 * profiles.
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
	 * The watermark flags go by visibility: preview and semi-private default to true, private and
	 * public default to false.
	 */
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaPreVisualizacao() {
		return mostrarMarcaAguaPreVisualizacao;
	}
	
	public void setMostrarMarcaAguaPreVisualizacao(Boolean mostrarMarcaAguaPreVisualizacao) {
		this.mostrarMarcaAguaPreVisualizacao = mostrarMarcaAguaPreVisualizacao;
	}
	
	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPrivada() {
		return mostrarMarcaAguaPrivada;
	}
	
	public void setMostrarMarcaAguaPrivada(Boolean mostrarMarcaAguaPrivada) {
		this.mostrarMarcaAguaPrivada = mostrarMarcaAguaPrivada;
	}
	
	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPublica() {
		return mostrarMarcaAguaPublica;
	}
	
	public void setMostrarMarcaAguaPublica(Boolean mostrarMarcaAguaPublica) {
		this.mostrarMarcaAguaPublica = mostrarMarcaAguaPublica;
	}
	
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaSemiPrivada() {
		return mostrarMarcaAguaSemiPrivada;
	}
	
	public void setMostrarMarcaAguaSemiPrivada(Boolean mostrarMarcaAguaSemiPrivada) {
		this.mostrarMarcaAguaSemiPrivada = mostrarMarcaAguaSemiPrivada;
	}
	
	@ConfigDefault("templates/ruo/modeloPublicacaoRUO.ftl")
	public String getTemplatePublicacao() {
		return templatePublicacao;
	}
	
	public void setTemplatePublicacao(String templatePublicacao) {
		this.templatePublicacao = templatePublicacao;
	}
	
	/**
	 * This is the watermark text drawn when one of the flags above is on.
	 */
	@ConfigDefault("Inválido para efeito de certificação")
	public String getTextoMarcaAgua() {
		return textoMarcaAgua;
	}
	
	public void setTextoMarcaAgua(String textoMarcaAgua) {
		this.textoMarcaAgua = textoMarcaAgua;
	}

}
