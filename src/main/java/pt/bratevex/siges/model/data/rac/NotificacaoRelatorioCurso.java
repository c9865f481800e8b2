/*
 * Maps rows of RAC.T_NOTIFICACAO_RELATORIO_CURSO, each keyed by a state and a situation. A row
 * holds whether to notify staff or the course's responsible teacher, a staff email field, and the
 * message text for each group. It has no relations. The nested FK helper gives flat paths for
 * looking up the row that matches a given state.
 */
package pt.bratevex.siges.model.data.rac;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A notification rule of course reports per state (RAC.T_NOTIFICACAO_RELATORIO_CURSO).
 */
@Entity
@Table(name = "T_NOTIFICACAO_RELATORIO_CURSO", schema = "RAC")
public class NotificacaoRelatorioCurso extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is taken one value at a time from RAC.SEQ_NOTIFICACAO_RELATORIO_CURSO.
	 */
	@Id
	@SequenceGenerator(name = "NotificacaoRelatorioCursoSeq", sequenceName = "RAC.SEQ_NOTIFICACAO_RELATORIO_CURSO", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "NotificacaoRelatorioCursoSeq")
	@Column(name = "ID")
	private Long id;

	/**
	 * The state here is a String, while Fuc and RepublicarFuc store it as a Character. Queries
	 * must pass a String value for this field.
	 */
	@Column(name = "ESTADO")
	private String estado;

	/**
	 * The notify flags are plain Strings with no checks in this class.
	 */
	@Column(name = "NOTIFICAR_FUNCIONARIOS")
	private String notificarFuncionarios;

	/**
	 * The staff email is one String column. This class does not split it or check its format, so
	 * the code that sends mail must interpret its contents.
	 */
	@Column(name = "EMAIL_FUNCIONARIOS")
	private String emailFuncionarios;

	@Column(name = "MSG_FUNCIONARIOS")
	private String msgFuncionarios;

	@Column(name = "SITUACAO")
	private String situacao;

	/**
	 * The flag and message for the course's responsible teacher are kept apart from the staff pair
	 * above, so each group can be switched on and given its own text independently.
	 */
	@Column(name = "NOTIFICAR_DOC_RESP_CURSO")
	private String notificarDocRespCurso;

	@Column(name = "MSG_DOC_RESP_CURSO")
	private String msgDocRespCurso;

	/** @return the root relation helper: <code>NotificacaoRelatorioCurso.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getEstado()
	{
		return estado;
	}

	public void setEstado(String estado)
	{
		this.estado = estado;
	}

	public String getNotificarFuncionarios()
	{
		return notificarFuncionarios;
	}

	public void setNotificarFuncionarios(String notificarFuncionarios)
	{
		this.notificarFuncionarios = notificarFuncionarios;
	}

	public String getEmailFuncionarios()
	{
		return emailFuncionarios;
	}

	public void setEmailFuncionarios(String emailFuncionarios)
	{
		this.emailFuncionarios = emailFuncionarios;
	}

	public String getMsgFuncionarios()
	{
		return msgFuncionarios;
	}

	public void setMsgFuncionarios(String msgFuncionarios)
	{
		this.msgFuncionarios = msgFuncionarios;
	}

	public String getSituacao()
	{
		return situacao;
	}

	public void setSituacao(String situacao)
	{
		this.situacao = situacao;
	}

	public String getNotificarDocRespCurso()
	{
		return notificarDocRespCurso;
	}

	public void setNotificarDocRespCurso(String notificarDocRespCurso)
	{
		this.notificarDocRespCurso = notificarDocRespCurso;
	}

	public String getMsgDocRespCurso()
	{
		return msgDocRespCurso;
	}

	public void setMsgDocRespCurso(String msgDocRespCurso)
	{
		this.msgDocRespCurso = msgDocRespCurso;
	}

	/** Relation helper of NotificacaoRelatorioCurso: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		/**
		 * A null path makes this the root helper, so for example ESTADO() gives "estado".
		 */
		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String ESTADO()
		{
			return col("estado");
		}

		public String NOTIFICARFUNCIONARIOS()
		{
			return col("notificarFuncionarios");
		}

		public String EMAILFUNCIONARIOS()
		{
			return col("emailFuncionarios");
		}

		public String MSGFUNCIONARIOS()
		{
			return col("msgFuncionarios");
		}

		public String SITUACAO()
		{
			return col("situacao");
		}

		public String NOTIFICARDOCRESPCURSO()
		{
			return col("notificarDocRespCurso");
		}

		/**
		 * Gives "msgDocRespCurso" from the root, the field name rather than the column
		 * MSG_DOC_RESP_CURSO.
		 */
		public String MSGDOCRESPCURSO()
		{
			return col("msgDocRespCurso");
		}
	}
}
