/*
 * Gives one SIGES instance a set of per-module directories whose getters each return a dataset
 * over one entity class. Every dataset is built by the private dataSet method with the same
 * Supplier. That supplier asks SIGESFactory for a session under this directory's name each time it
 * is called, so the directory holds no session itself. The module directories are inner,
 * non-static classes so they can reach dataSet and, through it, the supplier. The outer getters
 * return the instances built when the directory is created.
 */
package pt.bratevex.siges.model.impl;

import java.util.function.Supplier;
import org.hibernate.Session;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.siges.model.ICSEServiceDirectory;
import pt.bratevex.siges.model.ICSPServiceDirectory;
import pt.bratevex.siges.model.IFUCService;
import pt.bratevex.siges.model.IRACServiceDirectory;
import pt.bratevex.siges.model.IRAIServiceDirectory;
import pt.bratevex.siges.model.IRAPServiceDirectory;
import pt.bratevex.siges.model.IRTCServiceDirectory;
import pt.bratevex.siges.model.IRUCServiceDirectory;
import pt.bratevex.siges.model.IRUOServiceDirectory;
import pt.bratevex.siges.model.ISIGESServiceDirectory;
import pt.bratevex.siges.model.IWEBCSDServiceDirectory;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.SIGESFactory;
import pt.bratevex.siges.model.data.cse.Cursos;
import pt.bratevex.siges.model.data.cse.Histalun;
import pt.bratevex.siges.model.data.cse.Planos;
import pt.bratevex.siges.model.data.cse.Ramos;
import pt.bratevex.siges.model.data.cse.TableDiscip;
import pt.bratevex.siges.model.data.cse.TableLectivo;
import pt.bratevex.siges.model.data.csp.Funcionarios;
import pt.bratevex.siges.model.data.csp.Individuo;
import pt.bratevex.siges.model.data.csp.RegDocente;
import pt.bratevex.siges.model.data.fuc.AreasFuc;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.fuc.RepublicarFuc;
import pt.bratevex.siges.model.data.fuc.TableAreasFuc;
import pt.bratevex.siges.model.data.rac.ConfiguracaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.NotificacaoRelatorioCurso;
import pt.bratevex.siges.model.data.rac.RelatorioCurso;
import pt.bratevex.siges.model.data.rai.ConfiguracaoRai;
import pt.bratevex.siges.model.data.rai.NotificacaoRai;
import pt.bratevex.siges.model.data.rai.RelatorioAvaInst;
import pt.bratevex.siges.model.data.rap.ConfiguracaoRap;
import pt.bratevex.siges.model.data.rap.NotificacaoRap;
import pt.bratevex.siges.model.data.rap.RelatorioAtividPedagogica;
import pt.bratevex.siges.model.data.rtc.ConfiguracaoRtc;
import pt.bratevex.siges.model.data.rtc.NotificacaoRtc;
import pt.bratevex.siges.model.data.rtc.RelatorioTecnicoCientifico;
import pt.bratevex.siges.model.data.ruc.ConfiguracaoRuc;
import pt.bratevex.siges.model.data.ruc.NotificacaoRuc;
import pt.bratevex.siges.model.data.ruc.Ruc;
import pt.bratevex.siges.model.data.ruc.SurveysConfiguracao;
import pt.bratevex.siges.model.data.ruo.ConfiguracaoRuo;
import pt.bratevex.siges.model.data.ruo.NotificacaoRuo;
import pt.bratevex.siges.model.data.ruo.RelatorioUnidadeOrganica;
import pt.bratevex.siges.model.data.siges.IdiomasDic;
import pt.bratevex.siges.model.data.siges.Sigesalerts;
import pt.bratevex.siges.model.data.siges.TableDepart;
import pt.bratevex.siges.model.data.siges.TableInstituic;
import pt.bratevex.siges.model.data.siges.TablePeriodolectivo;
import pt.bratevex.siges.model.data.siges.TablePeriodos;
import pt.bratevex.siges.model.data.web_csd.Accoes;
import pt.bratevex.siges.model.data.web_csd.AccoesPerfis;
import pt.bratevex.siges.model.data.web_csd.Perfis;
import pt.bratevex.siges.model.data.web_csd.TableFuncaoDoc;
import pt.bratevex.siges.model.data.web_csd.TableTipoRegencia;

/**
 * The SIGES directory over the Hibernate session of {@link SIGESFactory}: every dataset is a {@link HibernateDataSet}
 * that asks SIGESFactory for the current thread's session on each use.
 */
public class SIGESDirectoryImpl implements ISIGESInstance {

	/**
	 * Passed to SIGESFactory.getSession on every supplier call; being final, it keeps a directory
	 * bound to one instance name.
	 */
	private final String name;
	/**
	 * The single session source shared by getSession and by every dataset this directory builds.
	 */
	private final Supplier<Session> sessions;
	/**
	 * These inner directories are created by field initializers, before the constructor body
	 * assigns sessions. They read sessions only later, through dataSet, when a getter runs, so
	 * this order causes no null read.
	 */
	private final ICSEServiceDirectory cse = new CSEServiceDirectoryImpl();
	private final ICSPServiceDirectory csp = new CSPServiceDirectoryImpl();
	private final IFUCService fuc = new FUCServiceImpl();
	private final IRACServiceDirectory rac = new RACServiceDirectoryImpl();
	private final IRAIServiceDirectory rai = new RAIServiceDirectoryImpl();
	private final IRAPServiceDirectory rap = new RAPServiceDirectoryImpl();
	private final IRTCServiceDirectory rtc = new RTCServiceDirectoryImpl();
	private final IRUCServiceDirectory ruc = new RUCServiceDirectoryImpl();
	private final IRUOServiceDirectory ruo = new RUOServiceDirectoryImpl();
	private final ISIGESServiceDirectory siges = new SIGESServiceDirectoryImpl();
	private final IWEBCSDServiceDirectory webcsd = new WEBCSDServiceDirectoryImpl();

	/**
	 * @param name the SIGES instance name given to {@link SIGESFactory#getSession(String)}; null for the default one
	 */
	public SIGESDirectoryImpl(String name)
	{
		this.name = name;
		// Nothing is looked up here: the lambda defers SIGESFactory.getSession until get() is
		// called, and makes one such call per get().
		this.sessions = () -> SIGESFactory.getSession(this.name);
	}

	/** @return the instance name (null for the default one) */
	public String getName()
	{
		// Returns the value given at construction; the supplier reads this same final field.
		return name;
	}

	@Override
	public Session getSession()
	{
		// Goes through the same supplier as the datasets, so a caller sees the session the
		// datasets use at that moment, as SIGESFactory returns it.
		return sessions.get();
	}

	private <E> IDataSet<E> dataSet(Class<E> entityClass)
	{
		// Creates a new HibernateDataSet on each call and never caches it, so two calls with the
		// same class give two objects that share only the supplier. E comes from the class
		// argument; for example, dataSet(Ruc.class) yields IDataSet<Ruc>.
		return new HibernateDataSet<E>(entityClass, sessions);
	}

	@Override
	public ICSEServiceDirectory getCSE()
	{
		// Returns the one CSE directory built with this object. Repeated calls give the same
		// instance, though its datasets are new each time.
		return cse;
	}

	@Override
	public ICSPServiceDirectory getCSP()
	{
		return csp;
	}

	@Override
	public IFUCService getFUC()
	{
		return fuc;
	}

	@Override
	public IRACServiceDirectory getRAC()
	{
		return rac;
	}

	@Override
	public IRAIServiceDirectory getRAI()
	{
		return rai;
	}

	@Override
	public IRAPServiceDirectory getRAP()
	{
		return rap;
	}

	@Override
	public IRTCServiceDirectory getRTC()
	{
		return rtc;
	}

	@Override
	public IRUCServiceDirectory getRUC()
	{
		return ruc;
	}

	@Override
	public IRUOServiceDirectory getRUO()
	{
		return ruo;
	}

	@Override
	public ISIGESServiceDirectory getSIGES()
	{
		return siges;
	}

	@Override
	public IWEBCSDServiceDirectory getWEBCSD()
	{
		return webcsd;
	}

	/**
	 * Datasets for the cse entities. TableLectivo here is the entity that TablePeriodolectivo
	 * links to through CD_LECTIVO.
	 */
	private class CSEServiceDirectoryImpl implements ICSEServiceDirectory {

		@Override
		public IDataSet<Cursos> getCursosDataSet()
		{
			// Like every getter below, this builds a new dataset object on each call, so keep the
			// returned object if it must be reused.
			return dataSet(Cursos.class);
		}

		@Override
		public IDataSet<Histalun> getHistalunDataSet()
		{
			return dataSet(Histalun.class);
		}

		@Override
		public IDataSet<Planos> getPlanosDataSet()
		{
			return dataSet(Planos.class);
		}

		@Override
		public IDataSet<Ramos> getRamosDataSet()
		{
			return dataSet(Ramos.class);
		}

		@Override
		public IDataSet<TableDiscip> getTableDiscipDataSet()
		{
			return dataSet(TableDiscip.class);
		}

		@Override
		public IDataSet<TableLectivo> getTableLectivoDataSet()
		{
			return dataSet(TableLectivo.class);
		}
	}

	/**
	 * Datasets for the csp entities. Funcionarios here is the entity that Perfis links to through
	 * CD_FUNCIONARIO.
	 */
	private class CSPServiceDirectoryImpl implements ICSPServiceDirectory {

		@Override
		public IDataSet<Funcionarios> getFuncionariosDataSet()
		{
			return dataSet(Funcionarios.class);
		}

		@Override
		public IDataSet<Individuo> getIndividuoDataSet()
		{
			return dataSet(Individuo.class);
		}

		@Override
		public IDataSet<RegDocente> getRegDocenteDataSet()
		{
			return dataSet(RegDocente.class);
		}
	}

	/**
	 * Five datasets for the fuc entities, built the same way through the outer dataSet.
	 */
	private class FUCServiceImpl implements IFUCService {

		@Override
		public IDataSet<Fuc> getFucDataSet()
		{
			return dataSet(Fuc.class);
		}

		@Override
		public IDataSet<AreasFuc> getAreasFucDataSet()
		{
			return dataSet(AreasFuc.class);
		}

		@Override
		public IDataSet<Configuracao> getConfiguracaoDataSet()
		{
			return dataSet(Configuracao.class);
		}

		@Override
		public IDataSet<RepublicarFuc> getRepublicarFucDataSet()
		{
			return dataSet(RepublicarFuc.class);
		}

		@Override
		public IDataSet<TableAreasFuc> getTableAreasFucDataSet()
		{
			return dataSet(TableAreasFuc.class);
		}
	}

	/**
	 * Three datasets, each a new HibernateDataSet over the enclosing directory's supplier.
	 */
	private class RACServiceDirectoryImpl implements IRACServiceDirectory {

		@Override
		public IDataSet<RelatorioCurso> getRelatorioCursoDataSet()
		{
			return dataSet(RelatorioCurso.class);
		}

		@Override
		public IDataSet<ConfiguracaoRelatorioCurso> getConfiguracaoRelatorioCursoDataSet()
		{
			return dataSet(ConfiguracaoRelatorioCurso.class);
		}

		@Override
		public IDataSet<NotificacaoRelatorioCurso> getNotificacaoRelatorioCursoDataSet()
		{
			return dataSet(NotificacaoRelatorioCurso.class);
		}
	}

	/**
	 * Like the other report directories, this has one getter per entity class, each delegating to
	 * the outer dataSet.
	 */
	private class RAIServiceDirectoryImpl implements IRAIServiceDirectory {

		@Override
		public IDataSet<RelatorioAvaInst> getRelatorioAvaInstDataSet()
		{
			return dataSet(RelatorioAvaInst.class);
		}

		@Override
		public IDataSet<ConfiguracaoRai> getConfiguracaoRaiDataSet()
		{
			return dataSet(ConfiguracaoRai.class);
		}

		@Override
		public IDataSet<NotificacaoRai> getNotificacaoRaiDataSet()
		{
			return dataSet(NotificacaoRai.class);
		}
	}

	/**
	 * Three getters, each passing one entity class literal. Adding an entity to this module means
	 * adding one more getter that calls dataSet with its class.
	 */
	private class RAPServiceDirectoryImpl implements IRAPServiceDirectory {

		@Override
		public IDataSet<RelatorioAtividPedagogica> getRelatorioAtividPedagogicaDataSet()
		{
			return dataSet(RelatorioAtividPedagogica.class);
		}

		@Override
		public IDataSet<ConfiguracaoRap> getConfiguracaoRapDataSet()
		{
			return dataSet(ConfiguracaoRap.class);
		}

		@Override
		public IDataSet<NotificacaoRap> getNotificacaoRapDataSet()
		{
			return dataSet(NotificacaoRap.class);
		}
	}

	/**
	 * Its three datasets share the outer supplier, so they work through whichever session
	 * SIGESFactory returns for this name when each is used.
	 */
	private class RTCServiceDirectoryImpl implements IRTCServiceDirectory {

		@Override
		public IDataSet<RelatorioTecnicoCientifico> getRelatorioTecnicoCientificoDataSet()
		{
			return dataSet(RelatorioTecnicoCientifico.class);
		}

		@Override
		public IDataSet<ConfiguracaoRtc> getConfiguracaoRtcDataSet()
		{
			return dataSet(ConfiguracaoRtc.class);
		}

		@Override
		public IDataSet<NotificacaoRtc> getNotificacaoRtcDataSet()
		{
			return dataSet(NotificacaoRtc.class);
		}
	}

	/**
	 * Four datasets; getSurveysConfiguracaoDataSet sits here beside the Ruc entities.
	 */
	private class RUCServiceDirectoryImpl implements IRUCServiceDirectory {

		@Override
		public IDataSet<Ruc> getRucDataSet()
		{
			return dataSet(Ruc.class);
		}

		@Override
		public IDataSet<ConfiguracaoRuc> getConfiguracaoRucDataSet()
		{
			return dataSet(ConfiguracaoRuc.class);
		}

		@Override
		public IDataSet<NotificacaoRuc> getNotificacaoRucDataSet()
		{
			return dataSet(NotificacaoRuc.class);
		}

		@Override
		public IDataSet<SurveysConfiguracao> getSurveysConfiguracaoDataSet()
		{
			return dataSet(SurveysConfiguracao.class);
		}
	}

	/**
	 * Three datasets, returned the same way. The inner class holds an implicit reference to the
	 * enclosing directory, which is how dataSet is reached.
	 */
	private class RUOServiceDirectoryImpl implements IRUOServiceDirectory {

		@Override
		public IDataSet<RelatorioUnidadeOrganica> getRelatorioUnidadeOrganicaDataSet()
		{
			return dataSet(RelatorioUnidadeOrganica.class);
		}

		@Override
		public IDataSet<ConfiguracaoRuo> getConfiguracaoRuoDataSet()
		{
			return dataSet(ConfiguracaoRuo.class);
		}

		@Override
		public IDataSet<NotificacaoRuo> getNotificacaoRuoDataSet()
		{
			return dataSet(NotificacaoRuo.class);
		}
	}

	/**
	 * Datasets for the six siges entities mapped above. TablePeriodos and TablePeriodolectivo come
	 * as separate datasets, and Sigesalerts ids come from its own sequence on insert.
	 */
	private class SIGESServiceDirectoryImpl implements ISIGESServiceDirectory {

		@Override
		public IDataSet<TableInstituic> getTableInstituicDataSet()
		{
			return dataSet(TableInstituic.class);
		}

		@Override
		public IDataSet<TablePeriodos> getTablePeriodosDataSet()
		{
			return dataSet(TablePeriodos.class);
		}

		@Override
		public IDataSet<TablePeriodolectivo> getTablePeriodolectivoDataSet()
		{
			return dataSet(TablePeriodolectivo.class);
		}

		@Override
		public IDataSet<TableDepart> getTableDepartDataSet()
		{
			return dataSet(TableDepart.class);
		}

		@Override
		public IDataSet<Sigesalerts> getSigesalertsDataSet()
		{
			return dataSet(Sigesalerts.class);
		}

		@Override
		public IDataSet<IdiomasDic> getIdiomasDicDataSet()
		{
			return dataSet(IdiomasDic.class);
		}
	}

	/**
	 * Datasets for the five web_csd entities; reading AccoesPerfis or Perfis through these also
	 * loads their eager links.
	 */
	private class WEBCSDServiceDirectoryImpl implements IWEBCSDServiceDirectory {

		@Override
		public IDataSet<Perfis> getPerfisDataSet()
		{
			return dataSet(Perfis.class);
		}

		@Override
		public IDataSet<AccoesPerfis> getAccoesPerfisDataSet()
		{
			// AccoesPerfis rows pull in their Accoes and Perfis eagerly, and each Perfis pulls in
			// its three links, so one load here can read several tables.
			return dataSet(AccoesPerfis.class);
		}

		@Override
		public IDataSet<Accoes> getAccoesDataSet()
		{
			return dataSet(Accoes.class);
		}

		@Override
		public IDataSet<TableFuncaoDoc> getTableFuncaoDocDataSet()
		{
			return dataSet(TableFuncaoDoc.class);
		}

		@Override
		public IDataSet<TableTipoRegencia> getTableTipoRegenciaDataSet()
		{
			// Last getter of the web_csd directory; like the rest, it returns a dataset tied to
			// this directory's name through the shared supplier.
			return dataSet(TableTipoRegencia.class);
		}
	}
}
