// Stand-in for the framework's progress bean of a background server process (answered as JSON to the polling page).
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Progress of a background process: started/ended/failed flags, current action, counts and free text properties. Written
 * by the worker thread and read by the polling request.
 */
public class ServerProcessResult {

	private volatile String currentActionDescription;

	private volatile int currentCount;

	private volatile Date finishDate;

	private volatile boolean hasEnded;

	private volatile boolean hasFailed;

	private volatile boolean hasStarted;

	private final Map<String, String> props = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private volatile Date startDate;

	private volatile int totalCount;

	public String getCurrentActionDescription() {
		return currentActionDescription;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public boolean getHasEnded() {
		return hasEnded;
	}

	public boolean getHasFailed() {
		return hasFailed;
	}

	public boolean getHasStarted() {
		return hasStarted;
	}

	/** Whole percentage done (0 when the total is unknown). */
	public int getPercentage() {
		if (hasEnded && !hasFailed)
			return 100;
		return totalCount <= 0 ? 0 : Math.min(100, currentCount * 100 / totalCount);
	}

	/** Free text results of the process (mutable, String values). */
	public Map<String, String> getProps() {
		return props;
	}

	public Date getStartDate() {
		return startDate;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setCurrentActionDescription(String currentActionDescription) {
		this.currentActionDescription = currentActionDescription;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public void setHasEnded(boolean hasEnded) {
		this.hasEnded = hasEnded;
	}

	public void setHasFailed(boolean hasFailed) {
		this.hasFailed = hasFailed;
	}

	public void setHasStarted(boolean hasStarted) {
		this.hasStarted = hasStarted;
		if (hasStarted && startDate == null)
			startDate = new Date();
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public String toString() {
		return "ServerProcessResult[started=" + hasStarted + ", ended=" + hasEnded + ", failed=" + hasFailed + ", " + currentCount
				+ "/" + totalCount + ", " + currentActionDescription + ", " + props + "]";
	}
}
