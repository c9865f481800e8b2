// Stand-in for the DIF report engine's output formats.
package pt.bratevex.dif.reporting.engine.types;

public enum ReportOutputFormat {
	/** A plain PDF. */
	PDF,
	/** A PDF handed to the bound business digital signature. */
	PDF_SIGNED
}
