package kd.fi.er.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;

/** Runs a job's run file (src/test/resources/runs) through Host, optionally changed first. */
public final class HostRuns {
    private HostRuns() {
    }

    public static JSONObject load(String name) {
        try (InputStream in = HostRuns.class.getClassLoader().getResourceAsStream("runs/" + name + ".json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return JSON.parseObject(scanner.useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String run(String name) {
        return run(name, run -> { });
    }

    public static String run(String name, Consumer<JSONObject> change) {
        JSONObject run = load(name);
        change.accept(run);
        return Host.run(run.toJSONString());
    }

    /**
     * Whether a printed line starts with the prefix (e.g. "tripentry[0] " or "billno=") and holds every one of the
     * "key=value" parts, in whatever order the entity's fields print.
     */
    public static boolean hasLine(String out, String prefix, String... parts) {
        for (String line : out.split("\n")) {
            if (!line.startsWith(prefix)) {
                continue;
            }
            java.util.List<String> fields = java.util.Arrays.asList((line.substring(prefix.length()) + ", ").split(", "));
            boolean all = true;
            for (String part : parts) {
                all &= fields.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
