package pt.bratevex.siges.model.storedprocs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.siges.model.SIGESFactory;

/**
 * Descriptions that the SIGES database functions give, read from the tables on the current thread's SIGES session.
 * No checked exceptions: a failed read gives the fallback described on each method.
 */
public class SIGESStoredProcedures {

	private SIGESStoredProcedures()
	{}

	/**
	 * @param codeLectivo a school year code, e.g. "202526"
	 * @return its description (CSE.T_TBLECTIVO.DS_LECTIVO), else the code written as "2025/2026" ("" for null)
	 */
	public static String getAnoLectivoDescription(String codeLectivo)
	{
		if (codeLectivo == null)
			return "";
		String description = queryString("SELECT DS_LECTIVO FROM CSE.T_TBLECTIVO WHERE CD_LECTIVO = ?", codeLectivo);
		if (description != null && !description.trim().isEmpty())
			return description;
		return formatAnoLectivo(codeLectivo);
	}

	/**
	 * @param codePeriodo a period code, e.g. "S1"
	 * @return its description (SIGES.T_TBPERIODOS.DS_PERIODO), else the code itself
	 */
	public static String getDescricaoPeriodo(String codePeriodo)
	{
		if (codePeriodo == null)
			return null;
		String description = queryString("SELECT DS_PERIODO FROM SIGES.T_TBPERIODOS WHERE CD_PERIODO = ?", codePeriodo);
		return description == null ? codePeriodo : description;
	}

	/** @return every period code with its description, ordered by code (empty when the read fails) */
	public static Map<String, String> getPeriodoMap()
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		try (PreparedStatement ps = connection().prepareStatement("SELECT CD_PERIODO, DS_PERIODO FROM SIGES.T_TBPERIODOS ORDER BY CD_PERIODO");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				result.put(rs.getString(1), rs.getString(2));
		} catch (SQLException | RuntimeException e) {
			System.err.println("[SIGES] getPeriodoMap: " + e.getMessage());
		}
		return result;
	}

	/** "202526" → "2025/2026"; "2025" → "2025/2026"; anything else as given. */
	static String formatAnoLectivo(String codeLectivo)
	{
		String code = codeLectivo.trim();
		if (code.matches("\\d{6}"))
			return code.substring(0, 4) + "/" + code.substring(0, 2) + code.substring(4);
		if (code.matches("\\d{4}"))
			return code + "/" + (Integer.parseInt(code) + 1);
		return code;
	}

	@SuppressWarnings("deprecation")
	private static Connection connection()
	{
		return SIGESFactory.getSession((String) null).connection();
	}

	private static String queryString(String sql, String parameter)
	{
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			ps.setString(1, parameter);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException | RuntimeException e) {
			System.err.println("[SIGES] " + sql + ": " + e.getMessage());
			return null;
		}
	}
}
