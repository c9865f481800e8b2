package pt.bratevex.siges.rac.config;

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
 * Configuration class
 *
 */
@ConfigID("RAC")
@ConfigSectionID("General")
@ConfigVirtualPathForNode("SIGES/RACnet")
public class RACConfiguration {

	public static final String ENVIA_EMAIL_DESTINATARIO = "D";

	public static final String ENVIA_EMAIL_FIXO = "E";

	public static final String NAO_ENVIA_EMAIL = "N";

	/**
	 * This holds the cached instance, which is filled by the first successful getInstance call.
	 */
	private static RACConfiguration configuration = null;

	private String certificacaoActiva;

	private String controloEnvioNotificacao;

	private String docentePodeAlterarModelo;

	private String emailFixoNotificacao;

	private String grausCursoComRAC;

	private Long limiteCaracteresSemiPrivada;

	private String modoFuncoesEntreVariosPerfis;

	private Boolean mostrarMarcaAguaPreVisualizacao;

	private Boolean mostrarMarcaAguaPrivada;

	private Boolean mostrarMarcaAguaPublica;

	private Boolean mostrarMarcaAguaSemiPrivada;
	
	private Boolean permiteCarregarRACExternas;

	private String templatePublicacaoRelatorioCurso;

	private String textoMarcaAgua;
	
	@ConfigIgnore
	public static RACConfiguration getInstance() throws ConfigurationException {
		// The configuration is read only on the first call. Later calls return the same object, so
		// stored changes are not reread here.
		if (configuration == null) {
			// IConfigurations comes from the DIF IoC registry. The class annotations supply the
			// "RAC" ID and the "General" section.
			configuration = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(RACConfiguration.class);
		}

		return configuration;
	}

	/**
	 * <p>
	 * Indica se a certificação é activa ou não.
	 * </p>
	 * <p>
	 * True é activo (default) e False é inactivo
	 * </p>
	 *
	 * @return
	 */
	@ConfigDefault("true")
	public String getCertificacaoActiva() {
		// This flag is kept as text, not Boolean, so callers compare the string with the default
		// "true".
		return certificacaoActiva;
	}

	public void setCertificacaoActiva(
			String certificacaoActiva) {
		this.certificacaoActiva = certificacaoActiva;
	}

	/**
	 * <p>
	 * Indica o controlo para envio de notificações de mudança de estado quando submete,
	 * valida ou reprova um RAC.
	 * </p>
	 * <p>
	 * N - Default - não envia e-mail;
	 * E - Envia e-mail para o e-mail fixo indicado no parametro emailFixoNotificacao.
	 * D - Envia para o e-mail do destinatário.
	 * </p>
	 *
	 * @return
	 */
	@ConfigDefault("N")
	@ConfigLOVValues("N=Não envia email,E=Envia para o email do parâmetro \"emailFixoNotificacao\",D=Envia para o destinatário")
	public String getControloEnvioNotificacao() {
		// Holds one of "N", "E" or "D", matching the constants at the top of the class.
		return controloEnvioNotificacao;
	}

	public void setControloEnvioNotificacao(
			String controloEnvioNotificacao) {
		this.controloEnvioNotificacao = controloEnvioNotificacao;
	}

	/**
	 * Define se o docente pode alterar o modelo do RAC preenchido.
	 * True = docente pode (default)
	 * False = DC pode
	 * 
	 * @return
	 */
	@ConfigDefault("true")
	public String getDocentePodeAlterarModelo() {
		// This is also text rather than Boolean, with the default "true".
		return docentePodeAlterarModelo;
	}

	public void setDocentePodeAlterarModelo(
			String docentePodeAlterarModelo) {
		this.docentePodeAlterarModelo = docentePodeAlterarModelo;
	}

	/**
	 * email para a notificação de estados do RAC. Este deverá ser enviado se o campo
	 * controlo envio notificacação estiver ativo.
	 *
	 * @return
	 */
	@ConfigDefault("")
	public String getEmailFixoNotificacao() {
		// Only meaningful when controloEnvioNotificacao is "E". The default is an empty string.
		return emailFixoNotificacao;
	}

	public void setEmailFixoNotificacao(
			String emailFixoNotificacao) {
		this.emailFixoNotificacao = emailFixoNotificacao;
	}

	/**
	 * Graus de curso que têm RAC.
	 *
	 * @return
	 */
	public String getGrausCursoComRAC() {
		// Unlike most getters here, this one has no @ConfigDefault.
		return grausCursoComRAC;
	}

	public void setGrausCursoComRAC(
			String grausCursoComRAC) {
		this.grausCursoComRAC = grausCursoComRAC;
	}

	/**
	 * <p>
	 * Indica o limite de caracteres para a opção da consulta ser semi privada, ou seja,
	 * se o número de caracteres da opção é igual ou maior ao definido neste campo então
	 * não existe possibilidade para escolher esta opção para o preenchimento dos
	 * conteúdos do RAC.
	 * </p>
	 * <p>
	 * Caso o campo seja vazio, não existe nenhum limitador para a opção semi-privada ser
	 * escolhida.
	 * </p>
	 * <p>
	 * Sem valor por defênicio
	 * </p>
	 *
	 * @return
	 */
	public Long getLimiteCaracteresSemiPrivada() {
		// Example: with 500, an option of 500 or more characters cannot be made semi-private,
		// while 499 still can.
		return limiteCaracteresSemiPrivada;
	}

	public void setLimiteCaracteresSemiPrivada(
			Long limiteCaracteresSemiPrivada) {
		this.limiteCaracteresSemiPrivada = limiteCaracteresSemiPrivada;
	}

	/**
	 * Configuração para o modo de seleção do tipo de acesso para um determinado
	 * funcionário nas várias instituições e cursos, que no caso do colégio, em cada curso
	 * tem um departamento e em cada departamento tem um perfil. É gerada a lista de
	 * acessos sobre os cursos, em cada instituição, e se a configuração para este campo
	 * for M (default) escolhe o menor perfil encontrado para aquele funcionário. Se for
	 * A, agrega todos as permissões encontradas para obter um a matriz de permissões e
	 * poder acumular as funções em termos de permissões.
	 *
	 * A pode ser utilizado quando pretendemos que os funcionários com permissões de DC,
	 * também tenham as permissões de docente. M é default porque se tiver as permissões
	 * todas e sobretudo de topo, basta ser DC.
	 *
	 * @return
	 */
	@ConfigDefault("M")
	@ConfigLOVValues("M=Funções do menor perfil,A=Acumula as funções dos vários perfis")
	public String getModoFuncoesEntreVariosPerfis() {
		// Holds "M" or "A", as listed in @ConfigLOVValues.
		return modoFuncoesEntreVariosPerfis;
	}

	public void setModoFuncoesEntreVariosPerfis(
			String modoFuncoesEntreVariosPerfis) {
		this.modoFuncoesEntreVariosPerfis = modoFuncoesEntreVariosPerfis;
	}

	/**
	 * Indica se deve mostrar a marca de água no preview do RAC
	 * (visualização
	 * preliminar) True (default) mostra e False não mostra.
	 *
	 * @return
	 */
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaPreVisualizacao() {
		// These getters return Boolean wrappers, not primitives. The default is applied through
		// @ConfigDefault.
		return mostrarMarcaAguaPreVisualizacao;
	}

	public void setMostrarMarcaAguaPreVisualizacao(
			Boolean mostrarMarcaAguaPreVisualizacao) {
		this.mostrarMarcaAguaPreVisualizacao = mostrarMarcaAguaPreVisualizacao;
	}

	/**
	 * Indica se deve mostrar a marca d'água no relatório de consulta privada True mostra
	 *  e False (default) não mostra
	 *
	 * @return
	 */
	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPrivada() {
		return mostrarMarcaAguaPrivada;
	}

	public void setMostrarMarcaAguaPrivada(
			Boolean mostrarMarcaAguaPrivada) {
		this.mostrarMarcaAguaPrivada = mostrarMarcaAguaPrivada;
	}

	/**
	 *  Indica se deve mostrar a marca d'água no relatório de consulta pública True mostra
	 *  e False (default) não mostra
	 *
	 * @return
	 */
	@ConfigDefault("false")
	public Boolean getMostrarMarcaAguaPublica() {
		return mostrarMarcaAguaPublica;
	}

	public void setMostrarMarcaAguaPublica(
			Boolean mostrarMarcaAguaPublica) {
		this.mostrarMarcaAguaPublica = mostrarMarcaAguaPublica;
	}

	/**
	 * Indica se deve mostrar a marca d'água no relatório de consulta semi-privada True mostra
	 *  (default) e False não mostra
	 *
	 * @return
	 */
	@ConfigDefault("true")
	public Boolean getMostrarMarcaAguaSemiPrivada() {
		return mostrarMarcaAguaSemiPrivada;
	}

	public void setMostrarMarcaAguaSemiPrivada(
			Boolean mostrarMarcaAguaSemiPrivada) {
		this.mostrarMarcaAguaSemiPrivada = mostrarMarcaAguaSemiPrivada;
	}
	
	/**
	 * Indica se é permitido carregar os RACs gerados de forma externa.
	 * True permite e False (default) não permite.
	 * 
	 * @return
	 */
	@ConfigDefault("false")
	public Boolean getPermiteCarregarRACExternas() {
		return permiteCarregarRACExternas;
	}
	
	public void setPermiteCarregarRACExternas(Boolean permiteCarregarRACExternas) {
		this.permiteCarregarRACExternas = permiteCarregarRACExternas;
	}

	/**
	 * Indica qual o template a utilizar para a publicação do relatório de curso.
	 * Default templates/rac/modeloPublicacaoRAC.ftl
	 *
	 * @return
	 */
	@ConfigDefault("templates/rac/modeloPublicacaoRAC.ftl")
	public String getTemplatePublicacaoRelatorioCurso() {
		// The default is a relative template path ending in .ftl.
		return templatePublicacaoRelatorioCurso;
	}

	public void setTemplatePublicacaoRelatorioCurso(
			String templatePublicacaoRelatorioCurso) {
		this.templatePublicacaoRelatorioCurso = templatePublicacaoRelatorioCurso;
	}

	/**
	 * Indica o texto a utilizar, como marca de água.
	 *
	 * Default “Inválido para efeito de certificação”
	 *
	 * @return
	 */
	@ConfigDefault("Inválido para efeito de certificação")
	public String getTextoMarcaAgua() {
		return textoMarcaAgua;
	}

	public void setTextoMarcaAgua(String textoMarcaAgua) {
		this.textoMarcaAgua = textoMarcaAgua;
	}
}
