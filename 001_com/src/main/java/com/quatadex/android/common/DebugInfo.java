/*
 * Captures where an error happened as a file, line, function and full stack text. It renders them
 * either as a Tree or as a JSONObject using the same four keys. fromThrowable takes the location
 * from the first stack frame and the text from the printed trace. fromString keeps only a given
 * stack text and fills the location with placeholder values.
 */
package com.quatadex.android.common;

import com.quatadex.android.protocol.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;

public class DebugInfo {


    String stacktrace = "";
    String file = "";
    int line = 0;
    String function = "";

    public Tree toTree() {
        Tree t = new Tree();
        t.setValue("stacktrace", this.stacktrace);
        t.setValue("file", file);
        t.setValue("line", this.line);
        t.setValue("function", function);

        return t;
    }


    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        JsonUtils.safePut(obj, "stacktrace", this.stacktrace);
        JsonUtils.safePut(obj, "file", this.file);
        JsonUtils.safePut(obj, "line", this.line);
        JsonUtils.safePut(obj, "function", this.function);
        return obj;
    }

    DebugInfo() {
    }

    DebugInfo(String file, int line, String function, String stack) {
        this.file = file;
        this.line = line;
        this.function = function;
        this.stacktrace = stack;
    }

    public static DebugInfo fromThrowable(Throwable ex) {
        if (ex == null) {
            return new DebugInfo();
        }


        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out);
        ex.printStackTrace(ps);
        // Index 0 is the frame nearest to where the throwable was created. A throwable with an
        // empty stack trace throws ArrayIndexOutOfBoundsException here.
        StackTraceElement locStackElement = ex.getStackTrace()[0];

        String file = locStackElement.getFileName();
        int line = locStackElement.getLineNumber();
        String function = locStackElement.getClassName() + "." + locStackElement.getMethodName();

        // printStackTrace indents each frame with a tab; those tabs become two spaces in the
        // stored text.
        return new DebugInfo(file, line, function, out.toString().replace("\t", "  "));
    }

    public static DebugInfo fromString(String stack) {
        // Line -1 marks the location as unknown, unlike the 0 used by the empty constructor.
        return new DebugInfo(
                "file_not_set",
                -1,
                "function_not_set",
                stack);
    }
}
