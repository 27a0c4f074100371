package mellevex.dotcom.recollect;

import com.erad.rmisubstitute.param.dotcom.Problem;

import mellevex.dotcom.DotcomConfig;
import mellevex.util.Helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;

/**
 * Keeps information describing how a report is created.
 */
public class MetaInfo {
	String selfId;
	Calendar startTime;
	Calendar endTime;
	int numDevices;
	int numServers;
	HashSet<String> errorDevices;
	HashSet<String> warningDevices;

	/**
	 * The configured ID is preferred, and the stored ID is read only when it is null. Both may
	 * still give null, which printHeader shows as "N/A".
	 */
	public MetaInfo() {
		selfId = DotcomConfig.selfId();
		if (selfId == null) {
			selfId = DotcomConfig.staticReadSelfID();
		}
		errorDevices = new HashSet<String>();
		warningDevices = new HashSet<String>();
		numDevices = 0;
		numServers = 0;
	}
 
	/**
	 * Returns ID of the collect host.
	 */
	public String getSelfId() {
		return selfId;
	}

	/**
	 * Indicates that collect process start recording.
	 */
	public void onStart() {
		startTime = Calendar.getInstance();
	}

	/**
	 * Indicates that collect process stops recording.
	 */
	public void onEnd() {
		endTime = Calendar.getInstance();
	}

	/**
	 * Indicates that one more server is collected.
	 */
	public void incrementServers() {
		++numServers;
	}

	/**
	 * Indicates that one more device is collected.
	 */
	public void incrementDevices() {
		++numDevices;
	}

	/**
	 * Records all problems related with these devices.
	 * @param pProblems changes that have happened on some servers or devices.
	 */
	public void addProblems(Collection<Problem> pProblems) {
		// pProblems must not be null. Problems with no affected device are skipped, but their causes
		// are still walked.
		for (Problem problem : pProblems) {
			if (problem.getAffectedDevice() == null) {
				if (problem.getCause() != null) {
					addProblems(problem.getCause());
				}
				continue;
			}
			// Only ERROR and WARNING are recorded, and other severities are ignored. The sets drop
			// duplicate IDs, and one device can appear in both.
			switch (problem.getSeverity()) {
				case ERROR:
					errorDevices.add(problem.getAffectedDevice());
					break;
				case WARNING:
					warningDevices.add(problem.getAffectedDevice());
					break;
			}
			// Causes are walked depth first, so a device named only in a nested cause is still
			// recorded.
			if (problem.getCause() != null) {
				addProblems(problem.getCause());
			}
		}
	}

	/**
	 * Prints header information into the provided writer. The collect server ID is HTML-escaped.
	 */
	private void printHeader(PrintWriter writer) {
		// The header is wrapped in an HTML comment. "%1$-20s" left-aligns each label in 20
		// columns, so "Server count" (12 chars) gets 8 trailing spaces.
		writer.println("<!--");
		writer.format(
				"   %1$-20s: %2$s",
				"Collect server",
				Helper.htmlEncode(selfId == null ? "N/A" : selfId));
		writer.println();
		// If onStart or onEnd was never called, the Calendar is null and the formatter prints
		// "null" instead of a date.
		writer.format("   %1$-20s: %2$tF %2$tT", "Collect started", this.startTime);
		writer.println();
		writer.format("   %1$-20s: %2$tF %2$tT", "Collect ended", this.endTime);
		writer.println();
		writer.format("   %1$-20s: %2$d", "Server count", this.numServers);
		writer.println();
		writer.format("   %1$-20s: %2$d", "Device count", this.numDevices);
		writer.println();
		if (!errorDevices.isEmpty()) {
			writer.format("   %1$-20s: %2$s", "Error device(s)", errorDevices.toString());
			writer.println();
		}
		if (!warningDevices.isEmpty()) {
			writer.format("   %1$-20s: %2$s", "Warning device(s)", warningDevices.toString());
			writer.println();
		}
		writer.println("-->");
	}

	/**
	 * Returns the header information as a printable string, fit for inserting into a
	 * HTML document.
	 */
	public String getHeader() {
		// 256 is only the initial capacity, and the buffer grows as needed. Closing the
		// PrintWriter does not clear the StringWriter, so toString still returns the text.
		StringWriter stringWriter = new StringWriter(256);
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(stringWriter);
			printHeader(writer);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return stringWriter.toString();
	}
}
