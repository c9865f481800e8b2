// Stand-in for the survey system: an account that owns surveys (table COMQUEST.ACCOUNT).
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

@Entity
@Table(schema = "COMQUEST", name = "ACCOUNT")
public class Account extends AbstractBeanRelationsAttributes {

	/** Relation paths of Account. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String NAME()
		{
			return col("name");
		}
	}

	public static FK FK()
	{
		return new FK(null);
	}

	private Long id;

	private String name;

	@Id
	@Column(name = "ID")
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	@Column(name = "NAME")
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
