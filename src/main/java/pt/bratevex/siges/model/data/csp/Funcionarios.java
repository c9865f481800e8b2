/*
 * Maps CSP.T_FUNCIONARIOS rows to a JPA entity keyed by staff code, with the activo and docente
 * flags kept as strings, an eager link to the person record and a lazy inverse set of RegDocente
 * rows. Name and email live on the person, so code that needs them goes through getIndividuo().
 * The nested FK helper builds paths over these fields and into the Individuo and RegDocente
 * helpers.
 */
package pt.bratevex.siges.model.data.csp;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A staff member; lecturers are staff with docente = "S" (CSP.T_FUNCIONARIOS, view FUNCIONARIOS).
 */
@Entity
@Table(name = "T_FUNCIONARIOS", schema = "CSP")
public class Funcionarios extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "CD_FUNCIONARIO")
	private Long codeFuncionario;

	/**
	 * Both flags are raw strings with no conversion here, so callers compare them against the
	 * stored values directly.
	 */
	@Column(name = "ACTIVO")
	private String activo;

	@Column(name = "DOCENTE")
	private String docente;

	/**
	 * This field owns ID_INDIVIDUO, so setting individuo changes which person the staff row points
	 * to on save.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ID_INDIVIDUO")
	private Individuo individuo;

	/**
	 * RegDocente.funcionarios owns CD_DOCENTE, so this set is read-only from this side and loads
	 * lazily on first access.
	 */
	@OneToMany(mappedBy = "funcionarios", fetch = FetchType.LAZY)
	private Set<RegDocente> regDocentes = new HashSet<RegDocente>(0);

	/** @return the root relation helper: <code>Funcionarios.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public Long getCodeFuncionario()
	{
		return codeFuncionario;
	}

	public void setCodeFuncionario(Long codeFuncionario)
	{
		this.codeFuncionario = codeFuncionario;
	}

	public String getActivo()
	{
		return activo;
	}

	public void setActivo(String activo)
	{
		this.activo = activo;
	}

	public String getDocente()
	{
		return docente;
	}

	public void setDocente(String docente)
	{
		this.docente = docente;
	}

	public Individuo getIndividuo()
	{
		return individuo;
	}

	public void setIndividuo(Individuo individuo)
	{
		this.individuo = individuo;
	}

	public Set<RegDocente> getRegDocentes()
	{
		return regDocentes;
	}

	public void setRegDocentes(Set<RegDocente> regDocentes)
	{
		this.regDocentes = regDocentes;
	}

	/** Relation helper of Funcionarios: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String CODEFUNCIONARIO()
		{
			return col("codeFuncionario");
		}

		public String ACTIVO()
		{
			return col("activo");
		}

		public String DOCENTE()
		{
			return col("docente");
		}

		public Individuo.FK individuo()
		{
			return new Individuo.FK(rel("individuo"));
		}

		/**
		 * For example, Funcionarios.FK().regDocentes().IDREGDOC() names the idRegdoc attribute of
		 * a staff member's registrations.
		 */
		public RegDocente.FK regDocentes()
		{
			return new RegDocente.FK(rel("regDocentes"));
		}
	}
}
