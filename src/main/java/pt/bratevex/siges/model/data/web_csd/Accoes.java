/*
 * Maps WEB_CSD.T_ACCOES rows to a JPA entity, each row holding an application name, an action name
 * and a description, alongside a nested FK helper for attribute paths. AccoesPerfis refers to
 * these rows through ACCAO_ID to grant them to profiles.
 */
package pt.bratevex.siges.model.data.web_csd;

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
 * An action of an application, e.g. aplicacao "RUC", accao "PUBLICAR" (WEB_CSD.T_ACCOES).
 */
@Entity
@Table(name = "T_ACCOES", schema = "WEB_CSD")
public class Accoes extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from WEB_CSD.SEQ_ACCOES one value per insert (allocationSize = 1). Hibernate fills
	 * id when the entity is persisted, taking the value from the sequence at that point.
	 */
	@Id
	@SequenceGenerator(name = "AccoesSeq", sequenceName = "WEB_CSD.SEQ_ACCOES", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "AccoesSeq")
	@Column(name = "ID")
	private Long id;

	@Column(name = "APLICACAO")
	private String aplicacao;

	@Column(name = "ACCAO")
	private String accao;

	@Column(name = "DESCRICAO")
	private String descricao;

	/** @return the root relation helper: <code>Accoes.FK().x().Y()</code> is the path "x.y" */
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

	public String getAplicacao()
	{
		return aplicacao;
	}

	public void setAplicacao(String aplicacao)
	{
		this.aplicacao = aplicacao;
	}

	public String getAccao()
	{
		return accao;
	}

	public void setAccao(String accao)
	{
		this.accao = accao;
	}

	public String getDescricao()
	{
		return descricao;
	}

	public void setDescricao(String descricao)
	{
		this.descricao = descricao;
	}

	/** Relation helper of Accoes: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		/**
		 * The helper paths use field names. For example, Accoes.FK().APLICACAO() is the path
		 * aplicacao at the root, because FK() starts from a null path.
		 */
		public String APLICACAO()
		{
			return col("aplicacao");
		}

		public String ACCAO()
		{
			return col("accao");
		}

		public String DESCRICAO()
		{
			return col("descricao");
		}
	}
}
