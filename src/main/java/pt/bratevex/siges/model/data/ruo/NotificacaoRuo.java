/*
 * Maps one row of RUO.T_NOTIFICACAO_RUO with a String estado, a notify flag, an email string and a
 * message, and no relation to any other entity. The accessors pass values through unchecked. The
 * nested FK helper turns the five field names into attribute path strings.
 */
package pt.bratevex.siges.model.data.ruo;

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
 * A notification rule of RUO reports per state (RUO.T_NOTIFICACAO_RUO).
 */
@Entity
@Table(name = "T_NOTIFICACAO_RUO", schema = "RUO")
public class NotificacaoRuo extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids are drawn one per insert from RUO.SEQ_NOTIFICACAO_RUO.
	 */
	@Id
	@SequenceGenerator(name = "NotificacaoRuoSeq", sequenceName = "RUO.SEQ_NOTIFICACAO_RUO", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "NotificacaoRuoSeq")
	@Column(name = "ID")
	private Long id;

	/**
	 * estado is a String here, but RelatorioUnidadeOrganica maps its ESTADO as a Character, so
	 * matching a rule to a report's state means converting between the two types.
	 */
	@Column(name = "ESTADO")
	private String estado;

	@Column(name = "NOTIFICAR_FUNCIONARIOS")
	private String notificarFuncionarios;

	/**
	 * The value is stored as one String, and this class does no splitting or validation of
	 * addresses.
	 */
	@Column(name = "EMAIL_FUNCIONARIOS")
	private String emailFuncionarios;

	@Column(name = "MSG_FUNCIONARIOS")
	private String msgFuncionarios;

	/** @return the root relation helper: <code>NotificacaoRuo.FK().x().Y()</code> is the path "x.y" */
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

	/** Relation helper of NotificacaoRuo: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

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

		/**
		 * As with the other paths, the string is the field name and has to follow any rename of
		 * msgFuncionarios.
		 */
		public String MSGFUNCIONARIOS()
		{
			return col("msgFuncionarios");
		}
	}
}
