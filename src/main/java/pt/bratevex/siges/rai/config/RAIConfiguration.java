/*
 * Holds the RAI module's general settings, read through the IConfigurations implementation from
 * the IoC registry on first request and then kept in a static field. The class annotations give
 * the reader the config id, section and node path. Getter annotations give each setting's default
 * and, for coded settings, the allowed codes with labels. The D, E and N constants are the
 * send-mode codes that the alert classes compare with getControloEnvioNotificacao to decide
 * whether mail is sent and to which address.
 */
package pt.bratevex.siges.rai.config;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("RAI")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/RAInet")
public class RAIConfiguration
{
	/**
	 * Mode D: send to the recipient address held in the notification settings.
	 */
	public static final String ENVIA_EMAIL_DESTINATARIO = "D";

	/**
	 * Mode E: send to the single address in emailFixoNotificacao.
	 */
	public static final String ENVIA_EMAIL_FIXO = "E";

	/**
	 * Mode N: NotificacaoEstadoRAI sends nothing in this mode.
	 */
	public static final String NAO_ENVIA_EMAIL = "N";

	/**
	 * Null until the first getInstance call succeeds.
	 */
	private static RAIConfiguration configuration = null;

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
	public static RAIConfiguration getInstance() throws ConfigurationException
	{
		// If readConfiguration throws, the field stays null and the next call tries again.
		if (configuration == null)
		{
			configuration = ((IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class))
				.readConfiguration(RAIConfiguration.class);
		}
		return configuration;
	}

	/**
	 * This flag is a String defaulting to "true", unlike the Boolean watermark flags below.
	 */
	@ConfigDefault("true")
	public String getCertificacaoActiva()
	{
		return certificacaoActiva;
	}

	public void setCertificacaoActiva(String certificacaoActiva)
	{
		this.certificacaoActiva = certificacaoActiva;
	}

	/**
	 * Defaults to N, so notifications stay off until another code is configured.
	 */
	@ConfigDefault("N")
	@ConfigLOVValues("N=Não envia email,E=Envia para o email do parâmetro \"emailFixoNotificacao\",D=Envia para o destinatário")
	public String getControloEnvioNotificacao()
	{
		return controloEnvioNotificacao;
	}

	public void setControloEnvioNotificacao(String controloEnvioNotificacao)
	{
		this.controloEnvioNotificacao = controloEnvioNotificacao;
	}

	/**
	 * Empty by default; with mode E and this blank, processNotificationsToSend queues nothing.
	 */
	@ConfigDefault("")
	public String getEmailFixoNotificacao()
	{
		return emailFixoNotificacao;
	}

	public void setEmailFixoNotificacao(String emailFixoNotificacao)
	{
		this.emailFixoNotificacao = emailFixoNotificacao;
	}
	

	/**
	 * Unlike the other getters, this one has no ConfigDefault annotation.
	 */
	public Long getLimiteCaracteresSemiPrivada() {
		return limiteCaracteresSemiPrivada;
	}

	public void setLimiteCaracteresSemiPrivada(Long limiteCaracteresSemiPrivada) {
		this.limiteCaracteresSemiPrivada = limiteCaracteresSemiPrivada;
	}

	/**
	 * Allowed codes are M and A, with M as the default.
	 */
	@ConfigDefault("M")
	@ConfigLOVValues("M=Funções do menor perfil,A=Acumula as funções dos vários perfis")
	public String getModoFuncoesEntreVariosPerfis()
	{
		return modoFuncoesEntreVariosPerfis;
	}

	public void setModoFuncoesEntreVariosPerfis(String modoFuncoesEntreVariosPerfis)
	{
		this.modoFuncoesEntreVariosPerfis = modoFuncoesEntreVariosPerfis;
	}

	/**
	 * Of the four watermark flags, preview and semi-private default to true, private and public to
	 * false.
	 */
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaPreVisualizacao()
	{
		return mostrarMarcaAguaPreVisualizacao;
	}

	public void setMostrarMarcaAguaPreVisualizacao(Boolean mostrarMarcaAguaPreVisualizacao)
	{
		this.mostrarMarcaAguaPreVisualizacao = mostrarMarcaAguaPreVisualizacao;
	}

	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPrivada()
	{
		return mostrarMarcaAguaPrivada;
	}

	public void setMostrarMarcaAguaPrivada(Boolean mostrarMarcaAguaPrivada)
	{
		this.mostrarMarcaAguaPrivada = mostrarMarcaAguaPrivada;
	}

	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPublica()
	{
		return mostrarMarcaAguaPublica;
	}

	public void setMostrarMarcaAguaPublica(Boolean mostrarMarcaAguaPublica)
	{
		this.mostrarMarcaAguaPublica = mostrarMarcaAguaPublica;
	}

	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaSemiPrivada()
	{
		return mostrarMarcaAguaSemiPrivada;
	}

	public void setMostrarMarcaAguaSemiPrivada(Boolean mostrarMarcaAguaSemiPrivada)
	{
		this.mostrarMarcaAguaSemiPrivada = mostrarMarcaAguaSemiPrivada;
	}
	
	/*
	 * Template publicação 
	 */
	@ConfigDefault("templates/rai/modeloPublicacaoRAI.ftl")
	public String getTemplatePublicacao()
	{
		return templatePublicacao;
	}
	
	public void setTemplatePublicacao(String templatePublicacao)
	{
		this.templatePublicacao = templatePublicacao;
	}

	/**
	 * Default watermark text when none is configured.
	 */
	@ConfigDefault("Inválido para efeito de certificação")
	public String getTextoMarcaAgua()
	{
		return textoMarcaAgua;
	}
	
	public void setTextoMarcaAgua(String textoMarcaAgua)
	{
		this.textoMarcaAgua = textoMarcaAgua;
	}
	
}
