package oracle.imaging.axf.data;

/**
 * One instruction for the client, such as OPEN_BROWSER with a URL.
 */
public class ResponseCommand {

    private final String command;
    private final String value;

    public ResponseCommand(String command, String value) {
        this.command = command;
        this.value = value;
    }

    public String getCommand() {
        return command;
    }

    public String getValue() {
        return value;
    }
}
