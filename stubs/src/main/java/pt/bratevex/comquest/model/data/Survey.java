// Stand-in for the survey system: a survey (table COMQUEST.SURVEY), read through a DIF dataset.
package pt.bratevex.comquest.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

@Entity
@Table(schema = "COMQUEST", name = "SURVEY")
public class Survey extends AbstractBeanRelationsAttributes {

	/** Relation paths of Survey: <code>Survey.FK().account().ID()</code> is "account.id". */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public Account.FK account()
		{
			return new Account.FK(rel("account"));
		}

		public String ID()
		{
			return col("id");
		}

		public String TITLE()
		{
			return col("title");
		}
	}

	public static FK FK()
	{
		return new FK(null);
	}

	private Account account;

	private Long id;

	private String title;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ACCOUNT_ID")
	public Account getAccount()
	{
		return account;
	}

	public void setAccount(Account account)
	{
		this.account = account;
	}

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

	@Column(name = "TITLE")
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
