package pt.bratevex.siges.entities.ruo.funcionario.relatorio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.documents.DocumentResponseGenericImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.siges.ruo.config.RUOConfiguration;
import pt.bratevex.siges.ruo.locker.RUOLockerData;
import pt.bratevex.siges.ruo.locker.RUOLockerPool;
import pt.bratevex.utils.common.StringUtils;

/**
 * Stage for editing one organic-unit report. It runs the requested workflow action, holds a
 * per-institution, per-year edit lock, and serves a PDF preview.
 */
@StageDefinition(name = "Gestão da RUO", service = "ManutencaoRUOsService")
@View(target = "")
@Callback
public class EdicaoRUO extends AbstractManutencaoRUO
{

    /**
     * When true, execute clears the user's lock for this RUO's institution and year before
     * checking the lock status.
     */
    @Parameter
    public Boolean invalidateLock;

	@Parameter
	protected Boolean atualizar;

	@Parameter
	protected Boolean finalizar;

	@Parameter
	protected Boolean invalidar;

	@Parameter
	protected Boolean publicar;

	@Parameter
	protected String razaoInvalidacao;

	@Parameter
	protected Boolean removerPublicacao;

	@Parameter
	protected Boolean validar;

	/**
	 * The can* and haveAccao* fields cache rule checks for this stage instance. Null means the
	 * check has not run yet.
	 */
	Boolean canAtualizar					= null;

	Boolean canEditar;

	Boolean canFinalizar					= null;

	Boolean canGravarAreaRUO				= null;

	Boolean canGravarAulaPlaneadaRUO		= null;

	Boolean canInvalidarRUO					= null;

	Boolean canPublicar						= null;

	Boolean canRemoverPublicacaoRUO			= null;

	Boolean canRemoverRUO					= null;

	Boolean haveAccaoFinalizar				= null;

	Boolean haveAccaoPublicar				= null;

	Boolean haveAccaoValidar				= null;

	@View(target = "ruo/funcionario/relatorio/avisoRUOEmEdicao.jsp")
	ViewObject			 					viewAvisoRUOEmEdicao;

	@View(target = "ruo/funcionario/relatorio/edicaoRUO.jsp")
	ViewObject					 			viewEdicaoRUO;

	/**
	 * Starts false until set through the setter.
	 */
	private Boolean mostraLegendaInqueritos = false;

	@Execute
	@SuppressWarnings ("unchecked")
	protected ViewObject execute () throws DataSetException, Exception
	{
		if (ruoId != null)
		{
			if (getRUO() != null)
			{
				// Actions run before the stage results are filled and before the lock check.
				if (handleActions())
				{
					// Reload the RUO after any attempted action, so the stage results, the state
					// and the lock below reflect what the action changed.
					ruo = getRelatorioRules().getRUO(ruoId);
				}

				this.context.getStageResults().put("RUOId", ruoId);
				this.context.getStageResults().put("codeInstituicao",
						getRUO().getTableInstituic() != null ? getRUO().getTableInstituic().getCodeInstituic() : null);
				this.context.getStageResults().put("descInstituicao",
						getRUO().getTableInstituic() != null ? getRUO().getTableInstituic().getDescInstituic()
								: this.messages.get("TODAS_INSTIUICAO"));
				this.context.getStageResults().put("estado", getRUO().getEstado());

				// Fechar locker das RUOs associados ao utilizador
	            if ( this.invalidateLock != null && this.invalidateLock )
	            {
	                getRUOFlow().invalidarLockRUO( getRUO().getTableInstituic() != null ? 
	                        getRUO().getTableInstituic().getCodeInstituic() : null, getFuncionarioUser().getCodeFuncionario(), getRUO().getAnoCivil());
	            }
				
				String lockStatus = getRUOLockStatus();
				
				// Any non-null status means the lock is held elsewhere. The warning view is shown
				// and no lock is created or refreshed.
				if (lockStatus != null) return this.viewAvisoRUOEmEdicao;

				// The lock is keyed by institution code and civil year. The code is null when the
				// RUO has no institution, the same case that shows TODAS_INSTIUICAO above. The
				// session ID and user name are stored with it.
				RUOLockerData lockerData = new RUOLockerData( getRUO().getTableInstituic() != null ?
						getRUO().getTableInstituic().getCodeInstituic() : null, getFuncionarioUser().getCodeFuncionario(),
						context.getSession().getSessionID(), getFuncionarioUser().getIndividuo().getNameCompleto(),
						ruo.getAnoCivil());
				RUOLockerPool.createOrUpdateLocker(lockerData);
			}
			else
			{
				// An unknown RUO id adds an error but still falls through to the edit view. With
				// no ruoId at all, the edit view is returned with no lock taken.
				this.context.addResultMessage("error", this.messages.get("fichaInexistenteTitle"),
						this.messages.get("fichaInexistente"));
			}
		}

		return this.viewEdicaoRUO;
	}

	/**
	 * Retorna o valor da propriedade <code>canAtualizar</code>
	 * 
	 * @return o valor da propriedade <code>canAtualizar</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se a o utilizador tem permissões para atualizar o conteúdo dinâmico da RUO
	 */
	public Boolean getCanAtualizar () throws Exception
	{
		// Evaluated once and reused on later calls within this stage instance.
		if (this.canAtualizar == null)
		{
			this.canAtualizar = getRelatorioRules().canAtualizarConteudoDinamico(getFuncionarioUser(), getRUO());
		}
		return this.canAtualizar;
	}

	/**
	 * Retorna o valor da propriedade <code>canEditar</code>
	 * 
	 * @return o valor da propriedade <code>canEditar</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se a o utilizador tem permissões para editar RUO
	 */
	public Boolean getCanEditar () throws Exception
	{
		if (this.canEditar == null)
		{
			this.canEditar = getRelatorioRules().canEditarRUO(getFuncionarioUser(), getRUO());
		}
		return this.canEditar;
	}

	/**
	 * Retorna o valor da propriedade <code>canFinalizar</code>
	 * 
	 * @return o valor da propriedade <code>canFinalizar</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador pode finalizar RUO
	 */
	public Boolean getCanFinalizar () throws Exception
	{
		if (this.canFinalizar == null)
		{
			this.canFinalizar = getRelatorioRules().canFinalizar(getFuncionarioUser(), getRUO()).isSuccess();
		}
		return this.canFinalizar;
	}

	/**
	 * Retorna o valor da propriedade <code>canInvalidarRUO</code>
	 * 
	 * @return o valor da propriedade <code>canInvalidarRUO</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador pode invalidar RUO
	 */
	public Boolean getCanInvalidarRUO () throws Exception
	{
		if (this.canInvalidarRUO == null)
		{
			this.canInvalidarRUO = getRelatorioRules().canInvalidarRUO(getFuncionarioUser(), getRUO()).isSuccess();
		}
		return this.canInvalidarRUO;
	}

	/**
	 * Retorna o valor da propriedade <code>canPublicar</code>
	 * 
	 * @return o valor da propriedade <code>canPublicar</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador pode publicar RUO
	 */
	public Boolean getCanPublicar () throws Exception
	{
		if (this.canPublicar == null)
		{
			this.canPublicar = getRelatorioRules().canPublicar(getFuncionarioUser(), getRUO()).isSuccess();
		}
		return this.canPublicar;
	}

	/**
	 * Retorna o valor da propriedade <code>canRemoverPublicacaoRUO</code>
	 * 
	 * @return o valor da propriedade <code>canRemoverPublicacaoRUO</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador pode remover a publicacao da RUO
	 */
	public boolean getCanRemoverPublicacaoRUO () throws Exception
	{
		if (this.canRemoverPublicacaoRUO == null)
		{
			this.canRemoverPublicacaoRUO = getRelatorioRules().canRemoverPublicacaoRUO(getFuncionarioUser(), getRUO());
		}
		return this.canRemoverPublicacaoRUO;
	}

	/**
	 * Retorna o valor da propriedade <code>canRemoverRUO</code>
	 * 
	 * @return o valor da propriedade <code>canRemoverRUO</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador pode remover a RUO
	 */
	public Boolean getCanRemoverRUO () throws Exception
	{
		if (this.canRemoverRUO == null)
		{
			this.canRemoverRUO = getRelatorioRules().canRemoverRUO(getFuncionarioUser(), getRUO());
		}
		return this.canRemoverRUO;
	}

	/**
	 * Retorna o valor da propriedade <code>canUploadDocumentos</code>
	 * 
	 * @return o valor da propriedade <code>canUploadDocumentos</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador pode efetuar upload de documentos
	 */
	public Boolean getCanUploadDocumentos () throws Exception
	{
		// Not cached, so the rule runs on every call.
		return getRelatorioRules().canUploadDocumentos(getFuncionarioUser(), getRUO());
	}

	/**
	 * Retorna o valor da propriedade <code>haveAccaoFinalizar</code>
	 * 
	 * @return o valor da propriedade <code>haveAccaoFinalizar</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador tem ação de finalização
	 */
	public Boolean getHaveAccaoFinalizar () throws Exception
	{
		if (this.haveAccaoFinalizar == null)
		{
			this.haveAccaoFinalizar = getRelatorioRules().haveAccaoFinalizar(getFuncionarioUser(), getRUO());
		}
		return this.haveAccaoFinalizar;
	}

	/**
	 * Retorna o valor da propriedade <code>haveAccaoPublicar</code>
	 * 
	 * @return o valor da propriedade <code>haveAccaoPublicar</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador tem ações de publicação
	 */
	public Boolean getHaveAccaoPublicar () throws Exception
	{
		if (this.haveAccaoPublicar == null)
		{
			this.haveAccaoPublicar = getRelatorioRules().haveAccaoPublicar(getFuncionarioUser(), getRUO());
		}
		return this.haveAccaoPublicar;
	}

	/**
	 * Retorna o valor da propriedade <code>haveAccaoValidar</code>
	 * 
	 * @return o valor da propriedade <code>haveAccaoValidar</code>
	 * @throws Exception Ocorrendo uma exceção ao verificar se o utilizador tem ações de validação
	 */
	public Boolean getHaveAccaoValidar () throws Exception
	{
		if (this.haveAccaoValidar == null)
		{
			this.haveAccaoValidar = getRelatorioRules().haveAccaoValidar(getFuncionarioUser(), getRUO());
		}
		return this.haveAccaoValidar;
	}

    /**
     * Query string for a link that re-enters this stage with invalidateLock=true.
     */
    public String getInvalidateParameters ()
    {
        return "RUOId=" + this.ruoId + "&invalidateLock=true";
    }

	/**
	 * Retorna o valor da propriedade <code>mostraLegendaInqueritos</code>
	 * 
	 * @return o valor da propriedade <code>mostraLegendaInqueritos</code>
	 */
	public Boolean getMostraLegendaInqueritos ()
	{
		return this.mostraLegendaInqueritos;
	}

	/**
	 * Altera o valor da propriedade <code>mostraLegendaInqueritos</code>
	 * 
	 * @param mostraLegendaInqueritos Novo valor para a propriedade <code>mostraLegendaInqueritos</code>
	 */
	public void setMostraLegendaInqueritos (Boolean mostraLegendaInqueritos)
	{
		this.mostraLegendaInqueritos = mostraLegendaInqueritos;
	}

    @OnDocument("previewRUO")
    public IDocumentResponse getPreviewRUO(IDIFContext context) throws Exception {
		DocumentResponseGenericImpl response = new DocumentResponseGenericImpl("", "application/pdf");

		// The watermark setting comes from RUOConfiguration for every preview.
		ByteArrayOutputStream outStream = getRelatorioRules().gerarModelo(getRUO(), RUOConfiguration.getInstance().getMostrarMarcaAguaPreVisualizacao(), (IStageInstance) this);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());

		response.setData(inputStream);

		// Inline disposition asks the browser to display the PDF rather than download it. The file
		// name is whatever the response reports.
		response.getHeaders().put("Content-Disposition", "inline;filename=\"" + response.getFileName() + "\"");

        return response;
    }
    
    public RUOLockerData getRUOLockData()
    {
        // Uses the ruo field directly, so it must already be loaded. The key matches the one used
        // by createOrUpdateLocker: institution code or null, plus civil year.
        return RUOLockerPool.getLockerData( ruo.getTableInstituic() != null ? 
                ruo.getTableInstituic().getCodeInstituic() : null, ruo.getAnoCivil());
    }
    

    /**
     * Returns null when no RUO is loaded, or when validateLock returns null for this user and
     * session. execute treats any other value as a lock held elsewhere.
     */
    public String getRUOLockStatus() throws Exception {
        String result = null;
        if (ruo != null) {
			result = RUOLockerPool.validateLock(ruo.getTableInstituic() != null ?
					ruo.getTableInstituic().getCodeInstituic() : null, getFuncionarioUser().getCodeFuncionario(), ruo.getAnoCivil(), context.getSession().getSessionID());
        }
        return result;
    }

	/**
	 * @see pt.bratevex.dif.dem.interfaces.IStageDefinition#getStageName()
	 */
	@Override
	public String getStageName ()
	{
		// Gives "edicaoruo".
		return EdicaoRUO.class.getSimpleName().toLowerCase();
	}

	/**
	 * Processa os parametros recebidos para executar as ações.
	 * 
	 * @return true se foi processada alguma ação e a RUO deve ser recarregada, false caso contrário
	 */
	private boolean handleActions ()
	{
		// Only the first true flag is handled, in this order: finalizar, publicar,
		// removerPublicacao, validar, invalidar, atualizar. The result is true whenever one was
		// attempted, even if it failed. Exceptions are caught and reported, never rethrown.
		boolean refreshRUO = false;
		
		if (this.finalizar != null && this.finalizar)
		{
			refreshRUO = true;
			try
			{
				FlowActionResult<Boolean> result = getRUOFlow().finalizarRUO(getFuncionarioUser(), getRUO(), (IStageInstance) this);
			
				if (!result.getResult().equals(FlowActionResults.SUCCESS))
				{
					String mandatory = "";
					if (result.getException() != null)
					{
						String message = result.getException().getMessage();
						if (result.getException().getMessage().contains("["))
						{
							// The required-field list is everything after this marker. For
							// example, "...canFinalizarObj: The condition rule was invalid [a, b]"
							// gives " [a, b]". Without the marker, mandatory stays empty and no
							// error message is added.
							String textoToFind = "canFinalizarObj: The condition rule was invalid";
							int index = message.indexOf(textoToFind);
							
							if(index >= 0) {
							    mandatory = message.substring(index + textoToFind.length(),
                                        message.length());
							}
						}
					}
			
					if (StringUtils.isNotBlank(mandatory))
					{
						context.addResultMessage("error", messages.get("finalizingRUORequiredFieldsTitle"), 
								messages.get("finalizingRUORequiredFieldsDesc1") +
								(!mandatory.contains("[null]") ? "<b>" + mandatory + "</b> " + messages.get("publishingRUORequiredFieldsDesc2") : ""), true, true);
					}
				}
				else
				{
					context.addResultMessage("info", this.messages.get("relatorioUnidadeOrganica"),
							this.messages.get("RUOEmValidacaoSucesso"), true, true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("finalizingRUOFailureTitle"), this.messages.get("finalizingRUOFailureDesc"), true, true);
			}
		}
		else if (this.publicar != null && this.publicar)
		{
			refreshRUO = true;
			try
			{
				FlowActionResult<Boolean> result = getRUOFlow().publicarRUO(getFuncionarioUser(), this.ruo, (IStageInstance) this);
			
				if (!result.getResult().equals(FlowActionResults.SUCCESS))
				{
					String warningMessage = "";
					if (result.getException() != null)
					{
						String message = result.getException().getMessage();
						// First match wins, so pending surveys take precedence over an invalid
						// status and over the bracketed field list.
						if (message.contains("INQUERITOS_PENDENTES")) warningMessage = messages.get("inqueritosPendentesImpedemPublicacao");
						else if (message.contains("STATUS_INVALIDO")) warningMessage = messages.get("publishingRUORequiredStatus");
						else if (result.getException().getMessage().contains("["))
						{
							// split[1] is the text between the first and second '['. Its last
							// character is dropped as the closing bracket. For example, "Missing
							// [a, b]" gives "a, b]", then "a, b".
							String[] split = result.getException().getMessage().split("\\[");
							String mandatory = split[1].substring(0, split[1].length()-1);
							warningMessage = messages.get("publishingRUORequiredFieldsDesc1") + "<b>" + mandatory + "</b> " + messages.get("publishingRUORequiredFieldsDesc2");
						}	
					}

					// A failure whose message matches none of the cases adds no message.
					if (StringUtils.isNotBlank(warningMessage))
					{
						context.addResultMessage("error", messages.get("publishingRUORequiredFieldsTitle"), 
								warningMessage, true, true);
					}
				}
				else
				{
					context.addResultMessage("info", this.messages.get("relatorioUnidadeOrganica"),
						this.messages.get("RUOPublicadaSucesso"), true, true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("publishingRUOFailureTitle"), this.messages.get("publishingRUOFailureDesc"), true, true);
			}
		}
		else if (this.removerPublicacao != null && this.removerPublicacao)
		{
			refreshRUO = true;
			try
			{
				getRUOFlow().removerPublicacaoRUO(getFuncionarioUser(), this.ruo);
				context.addResultMessage("info", this.messages.get("relatorioUnidadeOrganica"), this.messages.get("RUOremoverPublicacaoSucesso"), true, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("removeRUOFailureTitle"), this.messages.get("removeRUOFailureDesc"), true, true);
			}
		}
		else if (this.validar != null && this.validar)
		{
			refreshRUO = true;
			try
			{
				FlowActionResult<Boolean> result = getRUOFlow().validarRUO(getFuncionarioUser(), this.ruo, (IStageInstance) this, true);
				
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null)
				{
					String message = result.getException().getMessage();
					// These are separate ifs, so one failure can add several messages.
					if (message.contains("INQUERITOS_PENDENTES")) context.addResultMessage("error", this.messages.get("validaRUOFailureTitle"), this.messages.get("inqueritosPendentesImpedemValidacao"), true, true);
					if (message.contains("PLANO_MELHORIA_POR_APROVAR")) context.addResultMessage("error", this.messages.get("validaRUOFailureTitle"), this.messages.get("planoMelhoriaPorAprovar"), true, true);
					if (message.contains("STATUS_INVALIDO")) context.addResultMessage("error", this.messages.get("validaRUOFailureTitle"), this.messages.get("validatingRUORequiredStatus"), true, true);
				}
				else
				{
					context.addResultMessage("info", this.messages.get("relatorioUnidadeOrganica"), this.messages.get("RUOValidadaSucesso"), true, true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("validarRUOFailureTitle"), this.messages.get("validarRUOFailureDesc"), true, true);
			}
		}
		else if (this.invalidar != null && this.invalidar)
		{
			refreshRUO = true;
			try
			{
				FlowActionResult<Boolean> result = getRUOFlow().invalidarRUO(getFuncionarioUser(), this.ruo, this.razaoInvalidacao);
				if (!result.getResult().equals(FlowActionResults.SUCCESS) && result.getException() != null)
				{
					String message = result.getException().getMessage();
					// Unlike validation, only one of these messages is added.
					if (message.contains("INQUERITOS_PENDENTES")) context.addResultMessage("error", this.messages.get("invalidaRUOFailureTitle"), this.messages.get("inqueritosPendentesImpedemInValidacao"), true, true);
					else if (message.contains("STATUS_INVALIDO")) context.addResultMessage("error", this.messages.get("invalidaRUOFailureTitle"), this.messages.get("invalidatingRUORequiredStatus"), true, true);
				}
				else
				{
					context.addResultMessage("info", this.messages.get("relatorioUnidadeOrganica"), this.messages.get("RUOInvalidadaSucesso"), true, true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("invalidaRUOFailureTitle"), this.messages.get("invalidaRUOFailureDesc"), true, true);
			}
		}
		else if (this.atualizar != null && this.atualizar)
		{
			refreshRUO = true;
			try
			{
				// No success message is added for this action. Its failure message is added
				// without the two boolean flags the other actions pass.
				getRUOFlow().atualizarConteudoDinamico(getFuncionarioUser(), this.ruo, (IStageInstance) this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				context.addResultMessage("error", this.messages.get("atualizarRUOCFailureTitle"), this.messages.get("atualizarRUOFailureDesc"));
			}
		}

		return refreshRUO;
	}
}
