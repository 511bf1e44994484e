package us.belvara.log;

/**
 * One log line kept by a LogSubmitter until it is submitted to the log server as JSON.
 */
public class LogEntry {
    /**
     * The field names become the JSON keys levelName and message that the log server reads.
     */
    private final String levelName;
    private final String message;

    public LogEntry(String levelName, String message) {
        this.levelName = levelName;
        this.message = message;
    }
}
