/*
 * Maps one row of SIGES.T_IDIOMAS_DIC to a JPA entity with three plain columns, and pairs it with
 * a nested FK helper that turns field names into query attribute paths. The entity has no
 * relations, so its helper offers only attribute paths.
 */
package pt.bratevex.siges.model.data.siges;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A language (SIGES.T_IDIOMAS_DIC).
 */
@Entity
@Table(name = "T_IDIOMAS_DIC", schema = "SIGES")
public class IdiomasDic extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private Long id;

	@Column(name = "SIGLA")
	private String sigla;

	@Column(name = "DESCRICAO")
	private String descricao;

	/** @return the root relation helper: <code>IdiomasDic.FK().x().Y()</code> is the path "x.y" */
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

	public String getSigla()
	{
		return sigla;
	}

	public void setSigla(String sigla)
	{
		this.sigla = sigla;
	}

	public String getDescricao()
	{
		return descricao;
	}

	public void setDescricao(String descricao)
	{
		this.descricao = descricao;
	}

	/** Relation helper of IdiomasDic: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			// The string is the Java field name id, not the column name ID, so renaming the field
			// means changing this string too.
			return col("id");
		}

		public String SIGLA()
		{
			return col("sigla");
		}

		public String DESCRICAO()
		{
			return col("descricao");
		}
	}
}
