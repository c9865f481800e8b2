package pt.bratevex.siges.model.rules.ruc.config;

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
 * Settings of the RUC application (configuration "RUC", section "General").
 */
@ConfigID("RUC")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/RUCnet")
public class RUCConfiguration {

	public static final String ENVIA_EMAIL_DESTINATARIO = "D";

	public static final String ENVIA_EMAIL_FIXO = "E";

	public static final String NAO_ENVIA_EMAIL = "N";

	/**
	 * Filled by the first successful getInstance call and kept afterwards.
	 */
	private static RUCConfiguration configuration = null;

	private String certificacaoActiva;

	private String controloEnvioNotificacao;

	private Boolean criarRUCsParaModulos;

	private String criarRUCsPor;

	private String emailFixoNotificacao;

	private String grausCursoComRUC;

	private Long limiteCaracteresSemiPrivada;

	private String modoFuncoesEntreVariosPerfis;

	private Boolean mostrarMarcaAguaPreVisualizacao;

	private Boolean mostrarMarcaAguaPrivada;

	private Boolean permiteCarregarRUCExternas;

	private String templatePublicacaoRuc;

	private String textoMarcaAgua;

	@ConfigIgnore
	public static RUCConfiguration getInstance() throws ConfigurationException {
		// Read once from the configurations manager of the IoC registry; the class annotations give
		// the "RUC" id and the "General" section.
		if (configuration == null) {
			configuration = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(RUCConfiguration.class);
		}

		return configuration;
	}

	/**
	 * Whether the private PDF is digitally signed: "true" (default) or "false". Kept as text.
	 */
	@ConfigDefault("true")
	public String getCertificacaoActiva() {
		return certificacaoActiva;
	}

	public void setCertificacaoActiva(String certificacaoActiva) {
		this.certificacaoActiva = certificacaoActiva;
	}

	/**
	 * E-mail notifications on state or situation changes: N (default) none, E to the fixed address
	 * emailFixoNotificacao, D to the recipients.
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
	 * Whether RUCs are also created for the modules of a curricular unit. False by default.
	 */
	@ConfigDefault("false")
	public Boolean getCriarRUCsParaModulos() {
		return criarRUCsParaModulos;
	}

	public void setCriarRUCsParaModulos(Boolean criarRUCsParaModulos) {
		this.criarRUCsParaModulos = criarRUCsParaModulos;
	}

	/**
	 * How RUCs are created: one per curricular unit (UC, default) or one per course (CURSO); the
	 * values are the names of FUCConfiguration.TiposCriacaoFUC.
	 */
	@ConfigDefault("UC")
	@ConfigLOVValues("UC=Por unidade curricular,CURSO=Por curso")
	public String getCriarRUCsPor() {
		return criarRUCsPor;
	}

	public void setCriarRUCsPor(String criarRUCsPor) {
		this.criarRUCsPor = criarRUCsPor;
	}

	/**
	 * Address used when controloEnvioNotificacao is E. Empty by default.
	 */
	@ConfigDefault("")
	public String getEmailFixoNotificacao() {
		return emailFixoNotificacao;
	}

	public void setEmailFixoNotificacao(String emailFixoNotificacao) {
		this.emailFixoNotificacao = emailFixoNotificacao;
	}

	/**
	 * Course degrees that have RUCs (a filter of the RUC list). No default: all degrees.
	 */
	public String getGrausCursoComRUC() {
		return grausCursoComRUC;
	}

	public void setGrausCursoComRUC(String grausCursoComRUC) {
		this.grausCursoComRUC = grausCursoComRUC;
	}

	/**
	 * Character limit of private content in the semi-private PDF. No default: no limit.
	 */
	public Long getLimiteCaracteresSemiPrivada() {
		return limiteCaracteresSemiPrivada;
	}

	public void setLimiteCaracteresSemiPrivada(Long limiteCaracteresSemiPrivada) {
		this.limiteCaracteresSemiPrivada = limiteCaracteresSemiPrivada;
	}

	/**
	 * How the actions of an employee with several profiles are combined: M (default) the smallest
	 * profile, A all profiles together.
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
	 * Watermark on the preview PDF. True by default.
	 */
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaPreVisualizacao() {
		return mostrarMarcaAguaPreVisualizacao;
	}

	public void setMostrarMarcaAguaPreVisualizacao(Boolean mostrarMarcaAguaPreVisualizacao) {
		this.mostrarMarcaAguaPreVisualizacao = mostrarMarcaAguaPreVisualizacao;
	}

	/**
	 * Watermark on the private and semi-private PDFs. False by default.
	 */
	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPrivada() {
		return mostrarMarcaAguaPrivada;
	}

	public void setMostrarMarcaAguaPrivada(Boolean mostrarMarcaAguaPrivada) {
		this.mostrarMarcaAguaPrivada = mostrarMarcaAguaPrivada;
	}

	/**
	 * Whether RUCs may be uploaded as an external PDF. False by default.
	 */
	@ConfigDefault("false")
	public Boolean getPermiteCarregarRUCExternas() {
		return permiteCarregarRUCExternas;
	}

	public void setPermiteCarregarRUCExternas(Boolean permiteCarregarRUCExternas) {
		this.permiteCarregarRUCExternas = permiteCarregarRUCExternas;
	}

	/**
	 * Publication template of the RUC.
	 */
	@ConfigDefault("templates/ruc/modeloPublicacaoRUC.ftl")
	public String getTemplatePublicacaoRuc() {
		return templatePublicacaoRuc;
	}

	public void setTemplatePublicacaoRuc(String templatePublicacaoRuc) {
		this.templatePublicacaoRuc = templatePublicacaoRuc;
	}

	/**
	 * Watermark text.
	 */
	@ConfigDefault("Inválido para efeito de certificação")
	public String getTextoMarcaAgua() {
		return textoMarcaAgua;
	}

	public void setTextoMarcaAgua(String textoMarcaAgua) {
		this.textoMarcaAgua = textoMarcaAgua;
	}
}
