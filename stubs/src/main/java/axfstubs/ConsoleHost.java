/*
 * Stand-in for the host that loads the command plug-ins. Start:
 *   java axfstubs.ConsoleHost <solution> <user> [<authenticated user>]
 * It opens one conversation for the user, then reads one request a line from standard input,
 *   <command namespace> key=value ... ctx:KEY=value ...
 * (ctx: entries go to the user context), runs it and prints the response.
 */
package axfstubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.commands.CommandUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;

public class ConsoleHost {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ConsoleHost <solution> <user> [<authenticated user>]");
            System.exit(2);
        }
        AxfConversation convo = new AxfConversation(UUID.randomUUID().toString(), args[1]);
        convo.setConversationItem("AUTHENTICATED_USER_ID", args.length > 2 ? args[2] : args[1]);
        AxfServiceLocator.getAxfSessionManager().setConversation(convo.getConversationId(), convo);
        System.out.println("conversation " + convo.getConversationId() + " for " + args[1]);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].length() == 0) {
                continue;
            }
            AxfRequest request = new AxfRequest();
            request.setSolutionNamespace(args[0]);
            request.setConversationId(convo.getConversationId());
            request.setUsername(args[1]);
            for (int i = 1; i < words.length; i++) {
                int equals = words[i].indexOf('=');
                String key = equals < 0 ? words[i] : words[i].substring(0, equals);
                String value = equals < 0 ? "" : words[i].substring(equals + 1);
                if (key.startsWith("ctx:")) {
                    request.getUserContext().put(key.substring(4), value);
                } else {
                    request.getRequestParameters().put(key, value);
                }
            }
            try {
                AxfResponse response = CommandUtil.executeOtherCommand(words[0], request);
                System.out.println("error code: " + response.getErrorCode() + ", message: " + response.getErrorMessage()
                                   + ", pid: " + response.getPid());
                for (ResponseCommand command : response.getResponseCommands()) {
                    System.out.println(command.getCommand() + " " + command.getValue());
                }
            } catch (AxfException e) {
                System.out.println("AxfException " + e.getMessage());
            }
        }
    }
}
