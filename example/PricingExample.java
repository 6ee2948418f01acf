import com.i2.explore.xdapi.XDConnection;
import com.i2.srm.cdm.util.CDMSvcException;
import com.i2.srm.coreservices.framework.client.cci.dispatcher.RequestProcessor;
import com.i2.srm.coreservices.framework.common.model.Command;
import com.i2.srm.coreservices.framework.common.protocol.ServiceProtocolInfo;

import java.util.ArrayList;

import org.apache.log4j.BasicConfigurator;

/**
 * Runs one Pricing command of a protocol on a catalog folder and prints each result item:
 * java -cp "target/classes:target/lib/*" example/PricingExample.java protocolFile catalogDir Command [name=value ...]
 * SubTotal and NormalizePrice get the list of a PriceResult, which takes the inputs that they don't.
 */
public class PricingExample {

    public static void main(String[] args) throws CDMSvcException {
        BasicConfigurator.configure();
        ServiceProtocolInfo protocol = new ServiceProtocolInfo(args[0]);
        RequestProcessor processor = new RequestProcessor(new XDConnection(args[1]));
        Command command = protocol.getCommand("Pricing", args[2], "Default");
        // SubTotal and NormalizePrice take a priceList that PriceResult makes; every other command
        // runs alone.
        boolean takesPriceList = args[2].equals("SubTotal") || args[2].equals("NormalizePrice");
        Command priceResult = protocol.getCommand("Pricing", "PriceResult", "Default");

        for (int i = 3; i < args.length; i++) {
            // The limit of 2 keeps any further "=" in the value; a bare name gets the value "".
            String[] pair = args[i].split("=", 2);
            String value = (pair.length > 1) ? pair[1] : "";
            // The command gets first claim on an input; only a price-list command passes the
            // inputs it rejects on to PriceResult.
            if (!command.setRequestInputAttribute(pair[0], value)
                    && !(takesPriceList && priceResult.setRequestInputAttribute(pair[0], value))) {
                System.out.println(pair[0] + " is not an input of " + args[2]);
            }
        }
        if (takesPriceList) {
            // PriceResult runs first, so its rows are the list the command works on.
            command.setRequestInputAttribute("priceList", processor.processRequest(priceResult));
        }

        ArrayList result = processor.processRequest(command);
        for (int i = 0; i < result.size(); i++) {
            System.out.println(result.get(i));
        }
    }
}
