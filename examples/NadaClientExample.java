import com.evnelor.nada.client.ConnectorMessage;
import com.evnelor.nada.client.NADAConnector;
import com.evnelor.nada.client.RemoteParameterSnapshot;

import java.util.Arrays;

/**
 * Connects to a router, prints its catalog, listens to a parameter, sets it and prints what read() hands on.
 * java -cp target/classes examples/NadaClientExample.java HOST PORT NAME VALUE
 */
public class NadaClientExample {
    public static void main(String[] args) throws Exception {
        NADAConnector connector = new NADAConnector(args[0], Integer.parseInt(args[1]), true, true);
        System.out.println("Catalog: " + Arrays.asList(connector.getParameterNames()));

        connector.listenToParameter(args[2]);
        connector.setParameterValue(args[2], args[3]);

        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            ConnectorMessage[] messages = connector.read(100);
            for (int i = 0; i < messages.length; i++) {
                RemoteParameterSnapshot snapshot = messages[i].getParameterSnapshot();
                System.out.println("Message " + messages[i].getMessageType() + ": "
                        + snapshot.getName() + " = " + snapshot.getValue());
            }
        }

        System.out.println("Last known value of " + args[2] + ": "
                + connector.getLastKnownParameterSnapshot(args[2]).getValue());
        connector.close();
    }
}
