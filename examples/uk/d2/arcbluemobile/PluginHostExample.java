package uk.d2.arcbluemobile;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The plugin run as Cordova runs it. Each line of the calls file named by -Dcalls is an action and a
 * JSON array of its arguments; -DgrantPermissions=true grants the permissions that initP asks for.
 * Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost(Boolean.getBoolean("grantPermissions"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] call = line.trim().split("\\s+", 2);
            System.out.println("> " + line.trim());
            host.execute(call[0], new JSONArray(call.length > 1 ? call[1] : "[]"));
            host.settle();
        }
    }
}
