package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of throwables for messages and logs.
 */
public class ThrowableHelper {

    /** The throwable's full text: its class, message and stack trace with causes. */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
