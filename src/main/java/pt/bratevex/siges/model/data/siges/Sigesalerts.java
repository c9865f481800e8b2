package pt.bratevex.siges.model.data.siges;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/**
 * A database alert (SIGES.T_SIGESALERTS): alert definition alertid (the id of the executor that handles it) fired on a row of tablename
 * ("RUC.T_RUC"), whose ROWID column (its ID as text) is tablerowid; processado "N" until the executors have run it.
 * The database triggers of siges-schema.sql (section FUNCTIONS) write these rows.
 */
@Entity
@Table(name = "T_SIGESALERTS", schema = "SIGES")
public class Sigesalerts extends AbstractBeanRelationsAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "SigesalertsSeq", sequenceName = "SIGES.SEQ_SIGESALERTS", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SigesalertsSeq")
	@Column(name = "ID")
	private Long id;

	@Column(name = "ALERTID")
	private Long alertid;

	@Column(name = "TABLENAME")
	private String tablename;

	@Column(name = "TABLEROWID")
	private String tablerowid;

	@Column(name = "PROCESSADO")
	private String processado;

	@Column(name = "DATE_CRIACAO")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateCriacao;

	@Column(name = "DATE_PROCESSAMENTO")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateProcessamento;

	/** @return the root relation helper: <code>Sigesalerts.FK().x().Y()</code> is the path "x.y" */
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

	public Long getAlertid()
	{
		return alertid;
	}

	public void setAlertid(Long alertid)
	{
		this.alertid = alertid;
	}

	public String getTablename()
	{
		return tablename;
	}

	public void setTablename(String tablename)
	{
		this.tablename = tablename;
	}

	public String getTablerowid()
	{
		return tablerowid;
	}

	public void setTablerowid(String tablerowid)
	{
		this.tablerowid = tablerowid;
	}

	public String getProcessado()
	{
		return processado;
	}

	public void setProcessado(String processado)
	{
		this.processado = processado;
	}

	public Date getDateCriacao()
	{
		return dateCriacao;
	}

	public void setDateCriacao(Date dateCriacao)
	{
		this.dateCriacao = dateCriacao;
	}

	public Date getDateProcessamento()
	{
		return dateProcessamento;
	}

	public void setDateProcessamento(Date dateProcessamento)
	{
		this.dateProcessamento = dateProcessamento;
	}

	/** Relation helper of Sigesalerts: relations in lower camel case, attribute paths in upper case. */
	public static class FK extends FKRelation {

		public FK(String path)
		{
			super(path);
		}

		public String ID()
		{
			return col("id");
		}

		public String ALERTID()
		{
			return col("alertid");
		}

		public String TABLENAME()
		{
			return col("tablename");
		}

		public String TABLEROWID()
		{
			return col("tablerowid");
		}

		public String PROCESSADO()
		{
			return col("processado");
		}

		public String DATECRIACAO()
		{
			return col("dateCriacao");
		}

		public String DATEPROCESSAMENTO()
		{
			return col("dateProcessamento");
		}
	}
}
