// Stand-in for the Windows service host, which is native and does not run here. It does the host's part only:
// creates the service class named first on the command line, runs serviceMain(the other args) on a thread,
// and at a line or the end of standard input asks it to stop. Like a service, the service sees no console input.
package stubs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.boris.winrun4j.Service;

public class ServiceHost {

    public static void main(String[] args) throws Exception {
        Service service = (Service) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        System.setIn(InputStream.nullInputStream());

        Thread thread = new Thread(() -> {
            try {
                System.out.println("service main returned: " + service.serviceMain(Arrays.copyOfRange(args, 1, args.length)));
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
        thread.start();

        console.readLine();
        System.out.println("service host: stop request");
        service.serviceRequest(Service.SERVICE_CONTROL_STOP);
        thread.join();
    }
}
