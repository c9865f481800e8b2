package pt.bratevex.siges.model.data.web_csd;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A regency type (WEB_CSD.T_TIPO_REGENCIA).
 */
@Entity
@Table(name = "T_TIPO_REGENCIA", schema = "WEB_CSD")
public class TableTipoRegencia extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private Long id;

	@Column(name = "DESCRICAO")
	private String descricao;

	/** @return the root relation helper: <code>TableTipoRegencia.FK().x().Y()</code> is the path "x.y" */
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

	public String getDescricao()
	{
		return descricao;
	}

	public void setDescricao(String descricao)
	{
		this.descricao = descricao;
	}

	/** Relation helper of TableTipoRegencia: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String DESCRICAO()
		{
			return col("descricao");
		}
	}
}
