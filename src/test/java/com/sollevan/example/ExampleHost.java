package com.sollevan.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example host: runs a script of JS calls against the plug-in as the uni-app host would (the
 * README's start command). One JSON object a line:
 * <ul>
 * <li>{"target": module, component ref or UTS module, "method": name, "args": [...]}: a JS call</li>
 * <li>{"create": component name, "ref": ref}: a component on the page</li>
 * <li>{"target": ref, "prop": name, "value": v}: a component attribute</li>
 * <li>{"wait": event type, "timeout": ms}: waits for the next event of that type</li>
 * <li>{"sleep": ms}: lets the app run</li>
 * <li>{"answer": "grant" or "refuse"}: how the system answers permission and consent requests</li>
 * </ul>
 * Lines starting with # are comments. Not a test: surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        System.setProperty("host.script", args[0]);
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("# host failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            JSONObject step = JSON.parseObject(line);
            if (step.containsKey("create")) {
                host.component(step.getString("create"), step.getString("ref"));
            } else if (step.containsKey("prop")) {
                host.prop(step.getString("target"), step.getString("prop"), step.get("value"));
            } else if (step.containsKey("wait")) {
                host.waitEvent(step.getString("wait"), step.getLongValue("timeout") > 0 ? step.getLongValue("timeout") : 15000);
            } else if (step.containsKey("sleep")) {
                host.step(step.getLongValue("sleep"));
            } else if (step.containsKey("answer")) {
                host.grant = "grant".equals(step.getString("answer"));
                System.out.println("# the system will " + step.getString("answer"));
            } else {
                Object[] args = step.containsKey("args") ? step.getJSONArray("args").toArray() : new Object[0];
                host.call(step.getString("target"), step.getString("method"), args);
                host.step(50);
            }
        }
        host.step(500);
    }
}
