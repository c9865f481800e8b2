/*
 * Maps CSP.T_INDIVIDUO rows to a JPA entity with a numeric key and the person's short name, full
 * name and email. A FK helper returns the path of each attribute. The entity has no relations of
 * its own, and Funcionarios reaches it through its eager individuo link.
 */
package pt.bratevex.siges.model.data.csp;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A person (CSP.T_INDIVIDUO, view INDIVIDUO).
 */
@Entity
@Table(name = "T_INDIVIDUO", schema = "CSP")
public class Individuo extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No generator is declared, so idIndividuo must be assigned before persisting.
	 */
	@Id
	@Column(name = "ID_INDIVIDUO")
	private Long idIndividuo;

	/**
	 * nome and nameCompleto are separate columns, and neither is derived from the other here.
	 */
	@Column(name = "NOME")
	private String nome;

	@Column(name = "NM_COMPLETO")
	private String nameCompleto;

	@Column(name = "EMAIL")
	private String email;

	/** @return the root relation helper: <code>Individuo.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getIdIndividuo()
	{
		return idIndividuo;
	}

	public void setIdIndividuo(Long idIndividuo)
	{
		this.idIndividuo = idIndividuo;
	}

	public String getNome()
	{
		return nome;
	}

	public void setNome(String nome)
	{
		this.nome = nome;
	}

	public String getNameCompleto()
	{
		return nameCompleto;
	}

	public void setNameCompleto(String nameCompleto)
	{
		this.nameCompleto = nameCompleto;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	/** Relation helper of Individuo: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String IDINDIVIDUO()
		{
			return col("idIndividuo");
		}

		public String NOME()
		{
			return col("nome");
		}

		public String NAMECOMPLETO()
		{
			return col("nameCompleto");
		}

		/**
		 * From a staff record, this path is reached as Funcionarios.FK().individuo().EMAIL().
		 */
		public String EMAIL()
		{
			return col("email");
		}
	}
}
