/*
 * Converts the legacy FUC models and FUC records into report templates and report instances, once,
 * guarded by a flag in the FUC configuration. Two transactions run side by side: the SIGES session
 * and the DIF repository. They are opened together, committed together and rolled back together.
 * The first pass rebuilds template areas from each unconverted configuration's area table. The
 * second pass creates a report instance per unmigrated FUC and copies its areas, committing in
 * batches. A PL/SQL block then rewrites old expressions in area content, and the flag is set so
 * later runs skip the work.
 */
package pt.bratevex.siges.entities.fuc.util;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import pt.bratevex.dif.content.model.IDocumentsService;
import pt.bratevex.dif.content.model.data.ContentItem;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.annotations.siges.ISIGESInstanceInitializer;
import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;
import pt.bratevex.dif.dem.managers.impl.model.IReportManagerService;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportInstanceArea;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplate;
import pt.bratevex.dif.dem.managers.impl.model.data.ReportTemplateArea;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.reporting.engine.IReportTemplateContext;
import pt.bratevex.dif.reporting.engine.ReportTemplateManager;
import pt.bratevex.dif.reporting.engine.types.AreaType;
import pt.bratevex.dif.utils.jobs.SingleRunJob;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.siges.model.ISIGESInstance;
import pt.bratevex.siges.model.data.fuc.AreasFuc;
import pt.bratevex.siges.model.data.fuc.Configuracao;
import pt.bratevex.siges.model.data.fuc.Fuc;
import pt.bratevex.siges.model.data.fuc.TableAreasFuc;
import pt.bratevex.siges.model.rules.fuc.ConfiguracaoRules;
import pt.bratevex.siges.model.rules.fuc.config.FUCConfiguration;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.IConfigurations;

/**
 * Single-run job whose whole effect happens in executeEachTime; each run checks the persisted flag
 * before doing anything.
 */
public class MigracaoDadosFUCParaReportJob extends SingleRunJob {

	public MigracaoDadosFUCParaReportJob(IDIFSession session, boolean mustHavaEncriptedDataAccess) {
		super(session, mustHavaEncriptedDataAccess);
	}

	@Override
	protected boolean executeEachTime() throws Exception {
		// When the flag is already true, the method does nothing and falls through to return true.
		if (!FUCConfiguration.getInstance().getMigracaoParaReportTemplates()) {
			ISIGESInstance        sigesInstance = ((ISIGESInstanceInitializer) DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class)).getSIGESInstance(null);
			ConfiguracaoRules     configuracaoRules = ConfiguracaoRules.getInstance(sigesInstance, "docentes");
			// Both transactions are opened before the try so the catch block can roll back each of
			// them.
			sigesInstance.getSession().beginTransaction();
			DIFRepositoryFactory.openTransaction();
			try {
				IReportManagerService reportService = (IReportManagerService) DIFIoCRegistry.getRegistry().getImplementation(IReportManagerService.class);
				IDocumentsService     cmsService    = (IDocumentsService)     DIFIoCRegistry.getRegistry().getImplementation(IDocumentsService.class);
				Query<Configuracao>   queryConfiguracoes = sigesInstance.getFUC().getConfiguracaoDataSet().query();
				List<Configuracao>    listConfiguracoes  = queryConfiguracoes.asList();
				// The heading is logged only when there is at least one configuration to convert.
				if (listConfiguracoes.size() > 0) {
					DIFLogger.getLogger().info("Conversão de Modelos da FUC");
				}
				// A configuration with a report template id counts as converted and only gets its
				// max sizes backfilled. Any other configuration is converted here.
				for (Configuracao conf : listConfiguracoes) {
					if (conf.getReportTemplateId() == null) {
						// The id of the report template returned by the rules object decides which
						// template areas are cleared before the areas are rebuilt below.
						Configuracao    newConf = configuracaoRules.inserirConfiguracao(conf).getResult();
						ReportTemplate reportTemplate = reportService.getReportTemplateDataSet().get(conf.getReportTemplateId().toString());
						Query<ReportTemplateArea> queryReportAreas = reportService.getReportTemplateAreaDataSet().query();
						queryReportAreas.equals(ReportTemplateArea.FK().reportTemplate().ID(), newConf.getReportTemplateId().toString());
						// All existing areas of that template are deleted first, so the template
						// ends up holding only the areas copied from the configuration's area
						// table.
						for (ReportTemplateArea reportTemplateArea : queryReportAreas.asList()) {
							reportService.getReportTemplateAreaDataSet().delete(reportTemplateArea.getId().toString());
						}
						Query<TableAreasFuc>   queryAreas = sigesInstance.getFUC().getTableAreasFucDataSet().query();
						queryAreas.equals(TableAreasFuc.FK().configuracao().ID(), conf.getId().toString());
						for (TableAreasFuc areaTemplate : queryAreas.asList()) {
							ReportTemplateArea area = new ReportTemplateArea();
							area.setReportTemplate(reportTemplate);
							area.setTitle(areaTemplate.getNomeArea());
							// A flag is true only for the character 'S'; any other value, such as
							// 'N', gives false.
							area.setShowTitle(areaTemplate.getTituloVisivel() == 'S');
							area.setMaxSize(areaTemplate.getNumberMaxCaracteres());
							// Any value in gerador makes the area a FreeMarker area; areas without
							// one become plain HTML.
							if (areaTemplate.getGerador() != null) {
								area.setType(AreaType.FREE_MARKER.getDBRepresentation());
							} else {
								area.setType(AreaType.HTML.getDBRepresentation());
							}
							// The CMS content is copied only when the id, the content item and its
							// blob are all present; otherwise the area is left with no content.
							if (areaTemplate.getContentId() != null) {
								ContentItem contentItem = cmsService.getContentItemDataSet().get(areaTemplate.getContentId());
								if (contentItem != null) {
									if (contentItem.getContent() != null) {
										Blob contentBlob = contentItem.getContent();
										// JDBC blob positions start at 1, so this reads the whole
										// blob in one array of the blob's full length. The bytes
										// are decoded with the platform default charset.
										String str = new String(contentBlob.getBytes(1, (int)contentBlob.length()));
										area.setContent(str);
									}
								}
					        }
							// The area is customizable when its flag is 'S' or its tipo is "P" in
							// any case; for example, costumizavel 'N' with tipo "p" still gives
							// true.
							area.setCustomizable(areaTemplate.getCostumizavel() == 'S' || "P".equalsIgnoreCase(areaTemplate.getTipo()));
							area.setMandatory(areaTemplate.getObrigatorio()    == 'S');
							area.setPosition(areaTemplate.getOrdem());
							// The area is private only when publico is exactly "N"; null, "S" or
							// lowercase "n" leave it public.
							area.setPrivate_("N".equals(areaTemplate.getPublico()));
							area = reportService.getReportTemplateAreaDataSet().insert(area);
						}
					}
					// Se já foi convertido tem de actualizar o Max Size
					else {
						Query<TableAreasFuc> queryAreas  = sigesInstance.getFUC().getTableAreasFucDataSet().query();
						queryAreas.equals(TableAreasFuc.FK().configuracao().ID(), conf.getId().toString());
						// Only source areas that have a character limit take part in the backfill.
						queryAreas.isNotNull("numberMaxCaracteres");
						for (TableAreasFuc areaTemplate : queryAreas.asList()) {
							Query<ReportTemplateArea> queryReportAreas = reportService.getReportTemplateAreaDataSet().query();
							queryReportAreas.equals(ReportTemplateArea.FK().reportTemplate().ID(), conf.getReportTemplateId().toString());
							queryReportAreas.equals("title", areaTemplate.getNomeArea());
							// The report area is matched by template id and by a title equal to
							// the area name, so the lookup relies on titles being unique within a
							// template.
							ReportTemplateArea reportTemplateArea = queryReportAreas.singleValue();
							// An existing maxSize is never overwritten; only empty ones are filled
							// from the source area.
							if (reportTemplateArea != null && reportTemplateArea.getMaxSize() == null) {
								reportTemplateArea.setMaxSize(areaTemplate.getNumberMaxCaracteres());
								reportService.getReportTemplateAreaDataSet().update(reportTemplateArea);
							}
						}
					}
					// One progress dot is logged per configuration, whichever branch it took.
					DIFLogger.getLogger().info(".");
				}
				// The template conversion is committed before the FUC pass starts. A later failure
				// therefore rolls back only work done after this point, and the new transactions
				// are reopened right away.
				DIFRepositoryFactory.getSession().getTransaction().commit();
				sigesInstance.getSession().getTransaction().commit();
				sigesInstance.getSession().beginTransaction();
				DIFRepositoryFactory.openTransaction();
				// Counts the unmigrated FUCs handled since the last batch commit.
				int count  = 0;
				Query<Fuc> queryFUCs = sigesInstance.getFUC().getFucDataSet().query();
				List<Fuc>  listFucs  = queryFUCs.asList();
				if (listFucs.size() > 0) {
					DIFLogger.getLogger().info("Conversão das FUC's");
				}
				for (Fuc fuc : listFucs) {
					// Ainda não foi migrada
					if (fuc.getReportInstanceId() == null) {
						// The institution code stays null when the FUC has no institution, which
						// changes how the model lookup below filters.
						Long codeInstituic = null;
						if (fuc.getTableInstituic() != null) {
							codeInstituic = fuc.getTableInstituic().getCodeInstituic();
						}
						// The model is found by its description, by the FUC's academic year and by
						// its institution. The FUC must therefore have an academic year.
						Query<Configuracao>   queryConfiguracao = sigesInstance.getFUC().getConfiguracaoDataSet().query();
						queryConfiguracao.equals("descricao", "Modelo FUC");
						queryConfiguracao.equals(Configuracao.FK().tableLectivo().CODELECTIVO(), fuc.getTableLectivo().getCodeLectivo());
						// A FUC without an institution is matched only to a model whose
						// institution is null.
						if (codeInstituic != null) {
							queryConfiguracao.equals(Configuracao.FK().tableInstituic().CODEINSTITUIC(), codeInstituic.toString());
						} else {
							queryConfiguracao.isNull(Configuracao.FK().tableInstituic().CODEINSTITUIC());
						}
						// When no model matches, no instance is created and the FUC keeps a null
						// reportInstanceId, although it still counts toward the batch below.
						Configuracao modelo = queryConfiguracao.singleValue();
						if (modelo != null) {
							ReportTemplate reportTemplate = ReportTemplateManager.getInstance().getReportTemplate(modelo.getReportTemplateId(), false);
							IReportTemplateContext contextClass = ReportTemplateManager.getReportTemplateContext(reportTemplate.getContextClassId());
							String businessKey  = fuc.getId().toString();
							// The title is taken from the template's context class for this FUC
							// id, with "FUC" as the fallback.
							String title        = StringUtils.nvl(contextClass.getReportInstanceContextTitle(businessKey), "FUC");
							ReportInstance newReportInstance = new ReportInstance();
							newReportInstance.setReportTemplate(reportTemplate);
							newReportInstance.setTitle(title);
							newReportInstance.setReadonly(false);
							newReportInstance.setBusinessKey(businessKey);
							ReportInstance reportInstance = reportService.getReportInstanceDataSet().insert(newReportInstance);
							// The FUC is linked to its new instance at once, so a run after a
							// failure treats it as migrated only if this update was committed.
							fuc.setReportInstanceId(reportInstance.getId());
							sigesInstance.getFUC().getFucDataSet().update(fuc);
							Query<AreasFuc>        queryAreasFUC = sigesInstance.getFUC().getAreasFucDataSet().query();
							queryAreasFUC.equals(AreasFuc.FK().fuc().ID(), fuc.getId().toString());
							// Template areas are indexed by title so that each instance area can
							// be linked to the template area of the same name. With duplicate
							// titles, the area put last wins.
							Map<String, ReportTemplateArea> mapReportTemplateArea =  new HashMap<String, ReportTemplateArea>();
							if (reportInstance.getReportTemplate().getReportTemplateAreas() != null && !reportInstance.getReportTemplate().getReportTemplateAreas().isEmpty()) {
								Iterator<ReportTemplateArea> iterator = reportInstance.getReportTemplate().getReportTemplateAreas().iterator();
								while(iterator.hasNext()) {
							        ReportTemplateArea templateArea = iterator.next();
							        mapReportTemplateArea.put(templateArea.getTitle(), templateArea);
							    }
							}
							for (AreasFuc areaInstance : queryAreasFUC.asList()) {
								ReportInstanceArea area = new ReportInstanceArea();
								area.setReportInstance(reportInstance);
								area.setTitle(areaInstance.getNomeArea());
								area.setShowTitle(areaInstance.getTituloVisivel() == 'S');
								area.setMaxSize(areaInstance.getNumberMaxCaracteres());
								// Instance areas whose name matches no template title are still
								// inserted, only without a template area link.
								ReportTemplateArea templateAreaInstance =  mapReportTemplateArea.get(areaInstance.getNomeArea());
								if (templateAreaInstance != null) {
									area.setReportTemplateArea(templateAreaInstance);
								}
								// The language is set only when the area has a dictionary
								// language, using its sigla.
								if (areaInstance.getIdiomasDic() != null) {
									area.setLanguage(areaInstance.getIdiomasDic().getSigla());
								}
								if (areaInstance.getGerador() != null) {
									area.setType(AreaType.FREE_MARKER.getDBRepresentation());
								} else {
									area.setType(AreaType.HTML.getDBRepresentation());
								}
								if (areaInstance.getContentId() != null) {
									ContentItem contentItem = cmsService.getContentItemDataSet().get(areaInstance.getContentId());
									if (contentItem != null) {
										if (contentItem.getContent() != null) {
											// The blob is read as a stream into a string. The
											// finally block closes the stream even when the
											// conversion throws.
											InputStream inputStream = contentItem.getContent().getBinaryStream();

											try {
												String str = IOUtils.toString(inputStream);
												area.setContent(str);
											} finally {
												inputStream.close();
											}
										}
									}
								}
								area.setCustomizable(areaInstance.getCostumizavel() == 'S' || "P".equalsIgnoreCase(areaInstance.getTipo()));
								area.setMandatory(areaInstance.getObrigatorio()    == 'S');
								area.setPosition(areaInstance.getOrdem());
								area.setPrivate_("N".equals(areaInstance.getPublico()));
								area = reportService.getReportInstanceAreaDataSet().insert(area);
							}
						}
						// A dot goes to standard output for every FUC taken into this branch, with
						// or without a matching model.
						System.out.print(".");
						count++;
						// Every tenth FUC commits both transactions and reopens them. For example,
						// on the tenth FUC the count reaches 10, " (10)" is printed and the count
						// resets to 0, so a failure afterwards loses at most the current batch.
						if (count % 10 == 0) {
							count = 0;
							System.out.println(" (10)");
							DIFRepositoryFactory.getSession().getTransaction().commit();
							sigesInstance.getSession().getTransaction().commit();
							sigesInstance.getSession().beginTransaction();
							DIFRepositoryFactory.openTransaction();
						}
					}
					// Já foi migrada
					else {
						// An already migrated FUC only has empty max sizes on its instance areas
						// filled from areas that have a limit.
						Query<AreasFuc>        queryAreasFUC = sigesInstance.getFUC().getAreasFucDataSet().query();
						queryAreasFUC.equals(AreasFuc.FK().fuc().ID(), fuc.getId().toString());
						queryAreasFUC.isNotNull("numberMaxCaracteres");
						for (AreasFuc areaInstance : queryAreasFUC.asList()) {
							Query<ReportInstanceArea> queryReportAreas = reportService.getReportInstanceAreaDataSet().query();
							queryReportAreas.equals(ReportInstanceArea.FK().reportInstance().ID(), fuc.getReportInstanceId().toString());
							queryReportAreas.equals("title", areaInstance.getNomeArea());
							// The lookup is by instance id and area title; a null result leaves
							// that area unchanged.
							ReportInstanceArea reportInstanceArea = queryReportAreas.singleValue();
							if (reportInstanceArea != null && reportInstanceArea.getMaxSize() == null) {
								reportInstanceArea.setMaxSize(areaInstance.getNumberMaxCaracteres());
								reportService.getReportInstanceAreaDataSet().update(reportInstanceArea);
							}
						}
					}
				}
				
				/*
				 * Falta substituir nas áreas das instâncias e dos modelos a expressão gerada em modelos antigos
				 * "planoDisciplinaAtrib.codeDuracao" por "planoDisciplinaAtrib.tablePeriodos.codePeriodo"
				 * "plandiscAtrib.codeDuracao" por "plandiscAtrib.tablePeriodos.codePeriodo"
				 */
				 
				StringBuffer sql = new StringBuffer();
				// Each update runs only when the DIF table is listed in ALL_TABLES. EXECUTE
				// IMMEDIATE keeps the block compiling even when a table is absent.
				sql.append("DECLARE \n");
				sql.append("  TOTAL NUMBER; \n");
				sql.append("BEGIN \n");
				sql.append("   SELECT COUNT(*) \n");
				sql.append("  INTO   TOTAL \n");
				sql.append("  FROM   ALL_TABLES \n");
				sql.append("  WHERE  OWNER      = 'DIF' \n");
				sql.append("  AND    TABLE_NAME = 'REPORT_TEMPLATE_AREA';    \n");
				sql.append("   \n");
				sql.append("  IF TOTAL > 0 THEN \n");
				// The inner REPLACE handles the longer prefix and the outer one the short prefix;
				// for example, "plandiscAtrib.codeDuracao" becomes
				// "plandiscAtrib.tablePeriodos.codePeriodo". The WHERE clause limits the update to
				// rows holding either old expression.
				sql.append("    EXECUTE IMMEDIATE 'UPDATE DIF.REPORT_TEMPLATE_AREA R' || chr(10) || \n");
				sql.append("                      'SET CONTENT = REPLACE(REPLACE(CONTENT,' || chr(10) || \n");
				sql.append("                      '                              ''planoDisciplinaAtrib.codeDuracao'',' || chr(10) || \n");
				sql.append("                      '                              ''planoDisciplinaAtrib.tablePeriodos.codePeriodo''),' || chr(10) || \n");
				sql.append("                      '                      ''plandiscAtrib.codeDuracao'',' || chr(10) || \n");
				sql.append("                      '                      ''plandiscAtrib.tablePeriodos.codePeriodo'')' || chr(10) || \n");
				sql.append("                      'WHERE (CONTENT LIKE ''%planoDisciplinaAtrib.codeDuracao%'' OR' || chr(10) || \n");
				sql.append("                      '       CONTENT LIKE ''%plandiscAtrib.codeDuracao%'')'; \n");
				sql.append("  END IF; \n");
				sql.append("   \n");
				sql.append("  SELECT COUNT(*) \n");
				sql.append("  INTO   TOTAL \n");
				sql.append("  FROM   ALL_TABLES \n");
				sql.append("  WHERE  OWNER      = 'DIF' \n");
				sql.append("  AND    TABLE_NAME = 'REPORT_INSTANCE_AREA';    \n");
				sql.append("   \n");
				sql.append("  IF TOTAL > 0 THEN \n");
				sql.append("    EXECUTE IMMEDIATE 'UPDATE DIF.REPORT_INSTANCE_AREA R' || chr(10) || \n");
				sql.append("                      '   SET CONTENT = REPLACE(REPLACE(CONTENT,' || chr(10) || \n");
				sql.append("                      '                                 ''planoDisciplinaAtrib.codeDuracao'',' || chr(10) || \n");
				sql.append("                      '                                 ''planoDisciplinaAtrib.tablePeriodos.codePeriodo''),' || chr(10) || \n");
				sql.append("                      '                         ''plandiscAtrib.codeDuracao'',' || chr(10) || \n");
				sql.append("                      '                         ''plandiscAtrib.tablePeriodos.codePeriodo'')' || chr(10) || \n");
				sql.append("                      'WHERE (CONTENT LIKE ''%planoDisciplinaAtrib.codeDuracao%'' OR' || chr(10) || \n");
				sql.append("                      '       CONTENT LIKE ''%plandiscAtrib.codeDuracao%'')'; \n");
				sql.append(" \n");
				sql.append("  END IF; \n");
				sql.append("END; \n");
				
				// The block runs through the JDBC connection of the FUC data set's session, and
				// the statement is closed right after it executes.
				Connection              hibConnection   = sigesInstance.getFUC().getFucDataSet().getSession().connection();
				CallableStatement       storedProc      = hibConnection.prepareCall(sql.toString());
				storedProc.execute();
				storedProc.close();
				
				// The final commit covers the FUCs left over after the last batch of ten, together
				// with the content rewrite.
				DIFRepositoryFactory.getSession().getTransaction().commit();
				sigesInstance.getSession().getTransaction().commit();

				IConfigurations      config = (IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
				FUCConfiguration fucConfiguration = FUCConfiguration.getInstance();
				// The flag is written only after every commit has succeeded. Any exception leaves
				// it false, so the job runs again and skips configurations and FUCs that already
				// have ids.
				fucConfiguration.setMigracaoParaReportTemplates(true);
				config.writeConfiguration(fucConfiguration);
				System.out.println("Exportação de FUCs terminada.");
				return true;
			} catch (Exception e) {
				// Both transactions are rolled back and the exception is rethrown, so the caller
				// sees the failure. Work committed in earlier batches stays in place.
				e.printStackTrace();
				DIFRepositoryFactory.getSession().getTransaction().rollback();
				sigesInstance.getSession().getTransaction().rollback();
				throw e;
			}
		}
		// Reached only when the migration had already been done.
		return true;
	}

}
