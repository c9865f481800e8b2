/*
 * Maps rows of FUC.T_TBAREAS_FUC, where each row describes one area of a sheet template. An area
 * has a name, a content id, a position, a type and category, Character flags for title visibility,
 * customisation and being required, a visibility text, a character limit and a generator. Each
 * area belongs eagerly to one Configuracao and one language, so a configuration's areas are found
 * by querying through configuracao() in the nested FK helper.
 */
package pt.bratevex.siges.model.data.fuc;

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
import pt.bratevex.siges.model.data.siges.IdiomasDic;

/**
 * A template area of a FUC model (FUC.T_TBAREAS_FUC).
 */
@Entity
@Table(name = "T_TBAREAS_FUC", schema = "FUC")
public class TableAreasFuc extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "TableAreasFucSeq", sequenceName = "FUC.SEQ_TBAREAS_FUC", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "TableAreasFucSeq")
	@Column(name = "ID")
	private Long id;

	@Column(name = "NOME_AREA")
	private String nomeArea;

	@Column(name = "CONTENT_ID")
	private String contentId;

	/**
	 * The position is stored as a Long. This class neither sorts areas by it nor keeps it unique
	 * per configuration, so any ordering has to be requested by the query or done by the caller.
	 */
	@Column(name = "ORDEM")
	private Long ordem;

	@Column(name = "TIPO")
	private String tipo;

	@Column(name = "CATEGORIA")
	private String categoria;

	/**
	 * These three flags are single Characters. Their allowed values are not defined here, and a
	 * null column stays null.
	 */
	@Column(name = "TITULO_VISIVEL")
	private Character tituloVisivel;

	@Column(name = "COSTUMIZAVEL")
	private Character costumizavel;

	@Column(name = "OBRIGATORIO")
	private Character obrigatorio;

	@Column(name = "PUBLICO")
	private String publico;

	/**
	 * The field name differs from its column NR_MAX_CARACTERES. JPA queries and the FK helper use
	 * the field name, "numberMaxCaracteres", and never the column name.
	 */
	@Column(name = "NR_MAX_CARACTERES")
	private Long numberMaxCaracteres;

	@Column(name = "GERADOR")
	private String gerador;

	/**
	 * Links the area to its configuration through CONFIGURACAO_FUC_ID, the same column name Fuc
	 * uses. It is eager, so loading an area also loads the configuration with its institution and
	 * school year.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "CONFIGURACAO_FUC_ID")
	private Configuracao configuracao;

	/**
	 * The language relation is eager, so it loads with every area.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ID_IDIOMA")
	private IdiomasDic idiomasDic;

	/** @return the root relation helper: <code>TableAreasFuc.FK().x().Y()</code> is the path "x.y" */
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

	public String getNomeArea()
	{
		return nomeArea;
	}

	public void setNomeArea(String nomeArea)
	{
		this.nomeArea = nomeArea;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public Long getOrdem()
	{
		return ordem;
	}

	public void setOrdem(Long ordem)
	{
		this.ordem = ordem;
	}

	public String getTipo()
	{
		return tipo;
	}

	public void setTipo(String tipo)
	{
		this.tipo = tipo;
	}

	public String getCategoria()
	{
		return categoria;
	}

	public void setCategoria(String categoria)
	{
		this.categoria = categoria;
	}

	public Character getTituloVisivel()
	{
		return tituloVisivel;
	}

	public void setTituloVisivel(Character tituloVisivel)
	{
		this.tituloVisivel = tituloVisivel;
	}

	public Character getCostumizavel()
	{
		return costumizavel;
	}

	public void setCostumizavel(Character costumizavel)
	{
		this.costumizavel = costumizavel;
	}

	public Character getObrigatorio()
	{
		return obrigatorio;
	}

	public void setObrigatorio(Character obrigatorio)
	{
		this.obrigatorio = obrigatorio;
	}

	public String getPublico()
	{
		return publico;
	}

	public void setPublico(String publico)
	{
		this.publico = publico;
	}

	public Long getNumberMaxCaracteres()
	{
		return numberMaxCaracteres;
	}

	public void setNumberMaxCaracteres(Long numberMaxCaracteres)
	{
		this.numberMaxCaracteres = numberMaxCaracteres;
	}

	public String getGerador()
	{
		return gerador;
	}

	public void setGerador(String gerador)
	{
		this.gerador = gerador;
	}

	public Configuracao getConfiguracao()
	{
		return configuracao;
	}

	public void setConfiguracao(Configuracao configuracao)
	{
		this.configuracao = configuracao;
	}

	public IdiomasDic getIdiomasDic()
	{
		return idiomasDic;
	}

	public void setIdiomasDic(IdiomasDic idiomasDic)
	{
		this.idiomasDic = idiomasDic;
	}

	/** Relation helper of TableAreasFuc: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String NOMEAREA()
		{
			return col("nomeArea");
		}

		public String CONTENTID()
		{
			return col("contentId");
		}

		public String ORDEM()
		{
			return col("ordem");
		}

		public String TIPO()
		{
			return col("tipo");
		}

		public String CATEGORIA()
		{
			return col("categoria");
		}

		public String TITULOVISIVEL()
		{
			return col("tituloVisivel");
		}

		public String COSTUMIZAVEL()
		{
			return col("costumizavel");
		}

		public String OBRIGATORIO()
		{
			return col("obrigatorio");
		}

		public String PUBLICO()
		{
			return col("publico");
		}

		/**
		 * The path follows the Java field name, so it is "numberMaxCaracteres", not the column
		 * name.
		 */
		public String NUMBERMAXCARACTERES()
		{
			return col("numberMaxCaracteres");
		}

		public String GERADOR()
		{
			return col("gerador");
		}

		/**
		 * Chaining gives paths such as "configuracao.id", the usual way to select all areas of one
		 * configuration.
		 */
		public Configuracao.FK configuracao()
		{
			return new Configuracao.FK(rel("configuracao"));
		}

		public IdiomasDic.FK idiomasDic()
		{
			return new IdiomasDic.FK(rel("idiomasDic"));
		}
	}
}
