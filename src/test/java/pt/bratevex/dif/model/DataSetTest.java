package pt.bratevex.dif.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.model.utils.FKRelation;

/** The dataset stand-ins over two throw-away entities (plus one with a composite id) on H2 in Oracle mode. */
public class DataSetTest {

	private static final String URL = "jdbc:h2:mem:datasettest;MODE=Oracle;DB_CLOSE_DELAY=-1";
	private static Connection keepAlive;
	private static SessionFactory factory;
	private Session session;
	private IDataSet<Item> items;

	@Entity
	@Table(name = "T_INST")
	public static class Inst extends AbstractBeanRelationsAttributes {
		private Long codeInstituic;
		private String descInstituic;

		@Id
		@Column(name = "CD_INSTITUIC")
		public Long getCodeInstituic() { return codeInstituic; }
		public void setCodeInstituic(Long v) { codeInstituic = v; }

		@Column(name = "DS_INSTITUIC")
		public String getDescInstituic() { return descInstituic; }
		public void setDescInstituic(String v) { descInstituic = v; }

		public static class FK extends FKRelation {
			public FK(String path) { super(path); }
			public String CODEINSTITUIC() { return col("codeInstituic"); }
		}
	}

	@Entity
	@Table(name = "T_ITEM")
	public static class Item extends AbstractBeanRelationsAttributes {
		private Long id;
		private Inst inst;
		private String descricao;
		private String codeLectivo;
		private Character estado;

		@Id
		@Column(name = "ID")
		public Long getId() { return id; }
		public void setId(Long v) { id = v; }

		@ManyToOne(fetch = FetchType.LAZY)
		@JoinColumn(name = "CD_INSTITUIC")
		public Inst getInst() { return inst; }
		public void setInst(Inst v) { inst = v; }

		@Column(name = "DESCRICAO")
		public String getDescricao() { return descricao; }
		public void setDescricao(String v) { descricao = v; }

		@Column(name = "CD_LECTIVO")
		public String getCodeLectivo() { return codeLectivo; }
		public void setCodeLectivo(String v) { codeLectivo = v; }

		@Column(name = "ESTADO")
		public Character getEstado() { return estado; }
		public void setEstado(Character v) { estado = v; }

		public static FK FK() { return new FK(null); }

		public static class FK extends FKRelation {
			public FK(String path) { super(path); }
			public Inst.FK inst() { return new Inst.FK(rel("inst")); }
			public String CODELECTIVO() { return col("codeLectivo"); }
		}
	}

	@Embeddable
	public static class RamoId implements Serializable {
		private static final long serialVersionUID = 1L;
		private Long codeCurso;
		private Integer codePlano;

		@Column(name = "CD_CURSO")
		public Long getCodeCurso() { return codeCurso; }
		public void setCodeCurso(Long v) { codeCurso = v; }

		@Column(name = "CD_PLANO")
		public Integer getCodePlano() { return codePlano; }
		public void setCodePlano(Integer v) { codePlano = v; }

		@Override
		public boolean equals(Object o) { return o instanceof RamoId && ((RamoId) o).codeCurso.equals(codeCurso) && ((RamoId) o).codePlano.equals(codePlano); }

		@Override
		public int hashCode() { return codeCurso.hashCode() * 31 + codePlano; }
	}

	@Entity
	@Table(name = "T_RAMO")
	public static class Ramo extends AbstractBeanRelationsAttributes {
		private RamoId id;
		private String nome;

		@EmbeddedId
		public RamoId getId() { return id; }
		public void setId(RamoId v) { id = v; }

		@Column(name = "NOME")
		public String getNome() { return nome; }
		public void setNome(String v) { nome = v; }
	}

	@BeforeAll
	static void database() throws Exception
	{
		keepAlive = DriverManager.getConnection(URL, "sa", "");
		try (Statement st = keepAlive.createStatement()) {
			st.execute("create table T_INST (CD_INSTITUIC NUMBER(10) primary key, DS_INSTITUIC VARCHAR2(100))");
			st.execute("create table T_ITEM (ID NUMBER(10) primary key, CD_INSTITUIC NUMBER(10) references T_INST, DESCRICAO VARCHAR2(100),"
					+ " CD_LECTIVO VARCHAR2(6), ESTADO CHAR(1))");
			st.execute("create table T_RAMO (CD_CURSO NUMBER(10), CD_PLANO NUMBER(5), NOME VARCHAR2(50), primary key (CD_CURSO, CD_PLANO))");
		}
		AnnotationConfiguration cfg = new AnnotationConfiguration();
		cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect");
		cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
		cfg.setProperty("hibernate.connection.url", URL);
		cfg.setProperty("hibernate.connection.username", "sa");
		cfg.setProperty("hibernate.connection.password", "");
		cfg.addAnnotatedClass(Inst.class).addAnnotatedClass(Item.class).addAnnotatedClass(Ramo.class);
		factory = cfg.buildSessionFactory();
	}

	@AfterAll
	static void close() throws Exception
	{
		factory.close();
		keepAlive.close();
	}

	@BeforeEach
	void rows() throws Exception
	{
		try (Statement st = keepAlive.createStatement()) {
			st.execute("delete from T_ITEM");
			st.execute("delete from T_INST");
			st.execute("delete from T_RAMO");
			st.execute("insert into T_INST values (1, 'Escola A')");
			st.execute("insert into T_INST values (2, 'Escola B')");
			st.execute("insert into T_ITEM values (10, 1, 'Alpha', '202425', 'S')");
			st.execute("insert into T_ITEM values (11, 1, 'Beta', '202526', 'N')");
			st.execute("insert into T_ITEM values (12, 2, 'Gamma', '202526', 'S')");
			st.execute("insert into T_ITEM values (13, null, 'Delta', '202324', 'S')");
			st.execute("insert into T_RAMO values (100, 1, 'Ramo comum')");
		}
		session = factory.openSession();
		items = new HibernateDataSet<>(Item.class, () -> session);
	}

	@AfterEach
	void closeSession()
	{
		session.close();
	}

	private static List<Long> ids(List<Item> list)
	{
		List<Long> ids = new ArrayList<>();
		for (Item i : list)
			ids.add(i.getId());
		return ids;
	}

	@Test
	void filtersJoinsSortsAndCounts() throws Exception
	{
		String instCode = Item.FK().inst().CODEINSTITUIC();
		assertEquals("inst.codeInstituic", instCode);
		assertEquals("inst", Item.FK().inst().toString());

		// equals on a relation path (String value converted to Long), sorted
		assertEquals(List.of(10L, 11L), ids(items.query().equals(instCode, "1").sortBy("id").asList()));
		// LEFT OUTER join + isNull on the relation's column keeps the row without the relation
		Query<Item> orphans = items.query().addJoin(Item.FK().inst(), JoinType.LEFT_OUTER_JOIN).isNull(instCode);
		assertEquals(List.of(13L), ids(orphans.asList()));
		// an inner join drops it
		assertEquals(3, items.query().addJoin(Item.FK().inst(), JoinType.NORMAL).count());
		// SQL snippet on the root alias this_
		assertEquals(List.of(13L), ids(items.query().addFilter(new Filter(FilterType.SQL, "this_.cd_instituic IS NULL")).asList()));
		assertEquals(List.of(12L), ids(items.query().addFilter(new Filter(FilterType.SQL, "( this_.cd_instituic IS NULL OR this_.cd_instituic IN (2))"))
				.equals("estado", "S").notEquals("id", "13").asList()));

		// sort + singleValue = first row in sort order; none = null
		assertEquals(11L, items.query().equals(Item.FK().CODELECTIVO(), "202526").sortBy("descricao", SortMode.ASCENDING).singleValue().getId());
		assertEquals("202526", items.query().sortBy("codeLectivo", SortMode.DESCENDING).sortBy("id").singleValue().getCodeLectivo());
		assertNull(items.query().equals("id", "99").singleValue());

		// count, in/notIn comma lists, LIKE = contains ignoring case, Character and filter sets (OR inside, AND outside)
		assertEquals(4L, items.query().count());
		assertEquals(2L, items.query().in("id", "10, 12").count());
		assertEquals(2L, items.query().addFilter(new Filter("id", FilterType.NOT_IN, "10,11")).count());
		assertEquals(List.of(11L, 13L), ids(items.query().like("descricao", "TA").sortBy("id").asList()));
		assertEquals(3L, items.query().equals("estado", "S").count());
		Query<Item> orSet = items.query().equals("estado", "S");
		orSet.filterSet(ConditionOperator.OR).isNull(instCode).equals(instCode, "2");
		assertEquals(List.of(12L, 13L), ids(orSet.sortBy("id").asList()));
		// getFilters is live
		Query<Item> live = items.query().equals("estado", "S").equals("codeLectivo", "202526");
		live.getFilters().remove(1);
		assertEquals(3L, live.count());
		// paging
		assertEquals(List.of(11L, 12L), ids(items.query().sortBy("id").filterResults(1, 2).asList()));

		// addField + setDistinct: distinct values, as beans with only that field set
		Query<Item> lectivos = items.query().addField("codeLectivo").setDistinct(true).sortBy("codeLectivo");
		assertEquals(3L, lectivos.count());
		List<Item> distinct = lectivos.asList();
		assertEquals("202324", distinct.get(0).getCodeLectivo());
		assertNull(distinct.get(0).getId());
		List<Item> insts = items.query().addField(instCode).setDistinct(true).isNotNull(instCode).sortBy(instCode).asList();
		assertEquals(2, insts.size());
		assertEquals("2", insts.get(1).getAttributeAsString(instCode));
		// setDistinct alone = distinct root entities
		assertEquals(4L, items.query().setDistinct(true).count());
	}

	@Test
	void idsAndWrites() throws Exception
	{
		// String and Long ids, dotted attribute reads, composite ids "a:b"
		Item alpha = items.get("10");
		assertEquals("Alpha", alpha.getDescricao());
		assertEquals("Escola A", alpha.getAttributeAsString("inst.descInstituic"));
		assertEquals(alpha, items.get(Long.valueOf(10)));
		assertNull(items.get("99"));
		assertEquals("Ramo comum", new HibernateDataSet<>(Ramo.class, () -> session).get("100:1").getNome());

		// update of a detached bean (merge), with String attribute conversion
		Item detached = new Item();
		detached.setAttributeFromString("id", "11");
		detached.setAttributeFromString("estado", "S");
		detached.setAttribute("descricao", "Beta 2");
		detached.setAttribute("codeLectivo", "202526");
		detached.setInst(items.get("10").getInst());
		items.update(detached);
		session.clear();
		assertEquals("Beta 2", items.get("11").getDescricao());
		assertEquals(Character.valueOf('S'), items.get("11").getEstado());

		// insert returns the bean; delete by String id
		Item created = new Item();
		created.setId(20L);
		created.setDescricao("Novo");
		assertEquals(20L, items.insert(created).getId());
		items.delete("10");
		session.clear();
		assertNull(items.get("10"));
		assertEquals("Novo", items.get(20L).getDescricao());

		// inside an active transaction the write is only flushed: a rollback undoes it
		session.beginTransaction();
		items.delete("20");
		session.getTransaction().rollback();
		session.clear();
		assertEquals("Novo", items.get("20").getDescricao());
	}

	@Test
	void sqlDataSet() throws Exception
	{
		String sql = "select i.id as codeItem, i.descricao as descricao, NVL(n.ds_instituic, '-') as descInst"
				+ " from T_ITEM i left join T_INST n on n.cd_instituic = i.cd_instituic";
		SQLDataSet ds = new SQLDataSet(session, sql, SQLDialect.ORACLE);
		// filter by column alias (any case), sort, paging around the statement
		List<GenericBeanAttributes> rows = ds.query().equals("descinst", "Escola A").sortBy("CODEITEM", SortMode.DESCENDING).filterResults(0, 1).asList();
		assertEquals(1, rows.size());
		assertEquals("11", rows.get(0).getAttributeAsString("codeItem"));
		assertTrue(rows.get(0).getAttributeNames().contains("DESCRICAO"));
		// a SQL snippet names result columns; count ignores paging
		assertEquals(2L, ds.query().addFilter(new Filter(FilterType.SQL, "CODEITEM > 11")).count());
		GenericBeanAttributes first = (GenericBeanAttributes) ds.query().like("descricao", "ELT").singleValue();
		assertEquals("-", first.getAttributeAsString("DescInst"));
		// over a plain JDBC connection too
		assertEquals(4L, new SQLDataSet(keepAlive, sql, SQLDialect.ORACLE).query().count());
	}
}
