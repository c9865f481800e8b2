/*
 * Maps CSE.T_TBLECTIVO rows to a JPA entity keyed by a text year code, with a description and
 * three lazy inverse collections of configuration entities that point back to the year. Each
 * collection is mappedBy the tableLectivo field of the other entity, so it is only a read side. A
 * configuration is linked to a year by setting that field, not by adding it to these sets. The
 * nested FK helper builds paths over the two columns and into the three configuration helpers.
 */
package pt.bratevex.siges.model.data.cse;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;

/**
 * A school year, e.g. "202526" (CSE.T_TBLECTIVO, view TBLECTIVO).
 */
@Entity
@Table(name = "T_TBLECTIVO", schema = "CSE")
public class TableLectivo extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is a String with no generator, so it must be set before persisting and is matched as
	 * text, not as a number.
	 */
	@Id
	@Column(name = "CD_LECTIVO")
	private String codeLectivo;

	@Column(name = "DS_LECTIVO")
	private String descLectivo;

	/**
	 * Configuracao.tableLectivo owns CD_LECTIVO, so adding to this set alone writes nothing. Lazy
	 * fetch loads the set on first access, which needs an open persistence context.
	 */
	@OneToMany(mappedBy = "tableLectivo", fetch = FetchType.LAZY)
	private Set<Configuracao> configuracaos = new HashSet<Configuracao>(0);

	/**
	 * Same rule as above: ConfiguracaoRuc.tableLectivo owns the link, and the set loads lazily.
	 */
	@OneToMany(mappedBy = "tableLectivo", fetch = FetchType.LAZY)
	private Set<ConfiguracaoRuc> configuracaoRucs = new HashSet<ConfiguracaoRuc>(0);

	/**
	 * Same rule again: ConfiguracaoRelatorioCurso.tableLectivo owns the link.
	 */
	@OneToMany(mappedBy = "tableLectivo", fetch = FetchType.LAZY)
	private Set<ConfiguracaoRelatorioCurso> configuracaoRelatorioCursos = new HashSet<ConfiguracaoRelatorioCurso>(0);

	/** @return the root relation helper: <code>TableLectivo.FK().x().Y()</code> is the path "x.y" */
	public static FK FK()
	{
		return new FK(null);
	}

	public String getCodeLectivo()
	{
		return codeLectivo;
	}

	public void setCodeLectivo(String codeLectivo)
	{
		this.codeLectivo = codeLectivo;
	}

	public String getDescLectivo()
	{
		return descLectivo;
	}

	public void setDescLectivo(String descLectivo)
	{
		this.descLectivo = descLectivo;
	}

	public Set<Configuracao> getConfiguracaos()
	{
		return configuracaos;
	}

	public void setConfiguracaos(Set<Configuracao> configuracaos)
	{
		this.configuracaos = configuracaos;
	}

	public Set<ConfiguracaoRuc> getConfiguracaoRucs()
	{
		return configuracaoRucs;
	}

	public void setConfiguracaoRucs(Set<ConfiguracaoRuc> configuracaoRucs)
	{
		this.configuracaoRucs = configuracaoRucs;
	}

	public Set<ConfiguracaoRelatorioCurso> getConfiguracaoRelatorioCursos()
	{
		return configuracaoRelatorioCursos;
	}

	public void setConfiguracaoRelatorioCursos(Set<ConfiguracaoRelatorioCurso> configuracaoRelatorioCursos)
	{
		this.configuracaoRelatorioCursos = configuracaoRelatorioCursos;
	}

	/** Relation helper of TableLectivo: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String CODELECTIVO()
		{
			return col("codeLectivo");
		}

		public String DESCLECTIVO()
		{
			return col("descLectivo");
		}

		/**
		 * Returns the Configuracao helper rooted at "configuracaos", so a query can select years
		 * by properties of their configurations.
		 */
		public Configuracao.FK configuracaos()
		{
			return new Configuracao.FK(rel("configuracaos"));
		}

		public ConfiguracaoRuc.FK configuracaoRucs()
		{
			return new ConfiguracaoRuc.FK(rel("configuracaoRucs"));
		}

		public ConfiguracaoRelatorioCurso.FK configuracaoRelatorioCursos()
		{
			return new ConfiguracaoRelatorioCurso.FK(rel("configuracaoRelatorioCursos"));
		}
	}
}
