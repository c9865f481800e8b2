/*
 * Maps WEB_CSD.T_ACCOES_PERFIS rows, each tying one Accoes to one Perfis through ACCAO_ID and
 * PERFIL_ID, so a profile's granted actions are the rows that name it. The FK helper steps from
 * here into either side, reusing that entity's own helper.
 */
package pt.bratevex.siges.model.data.web_csd;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * An action granted to a profile (WEB_CSD.T_ACCOES_PERFIS).
 */
@Entity
@Table(name = "T_ACCOES_PERFIS", schema = "WEB_CSD")
public class AccoesPerfis extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "AccoesPerfisSeq", sequenceName = "WEB_CSD.SEQ_ACCOES_PERFIS", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "AccoesPerfisSeq")
	@Column(name = "ID")
	private Long id;

	/**
	 * Both links are EAGER, so loading a grant also loads its action and its profile. Through
	 * Perfis, it also loads that profile's eager staff member, teaching function and regency type.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ACCAO_ID")
	private Accoes accoes;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PERFIL_ID")
	private Perfis perfis;

	/** @return the root relation helper: <code>AccoesPerfis.FK().x().Y()</code> is the path "x.y" */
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

	public Accoes getAccoes()
	{
		return accoes;
	}

	public void setAccoes(Accoes accoes)
	{
		this.accoes = accoes;
	}

	public Perfis getPerfis()
	{
		return perfis;
	}

	public void setPerfis(Perfis perfis)
	{
		this.perfis = perfis;
	}

	/** Relation helper of AccoesPerfis: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public Accoes.FK accoes()
		{
			// Returns the Accoes helper rooted at accoes. For example,
			// AccoesPerfis.FK().accoes().ACCAO() is the path accoes.accao.
			return new Accoes.FK(rel("accoes"));
		}

		public Perfis.FK perfis()
		{
			return new Perfis.FK(rel("perfis"));
		}
	}
}
