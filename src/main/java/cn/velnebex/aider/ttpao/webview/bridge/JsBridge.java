/*
 * Bridges script in a WebView to static Java methods: init scans HostJsScope once into a shared
 * table keyed by name and argument count and builds the script text kept in bridgeScript, and
 * handlePrompt answers each prompt message by looking up that table, converting the JSON arguments
 * to the parameter types and invoking the method. init has to run before any handlePrompt, because
 * the table starts empty and every lookup would otherwise end in a code 500 answer. All state is
 * static and shared by every WebView; each call gets its own WebView passed in as the first
 * argument.
 */
package cn.velnebex.aider.ttpao.webview.bridge;

import android.webkit.WebView;

import cn.velnebex.aider.ttpao.crash.ErrorLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Binds the public static methods of HostJsScope to a page object HostApp. A call
 * HostApp.name(args...) in the page becomes prompt(message) with the JSON message
 * {method, types, args}, a function argument being sent as the id of the stored function;
 * handlePrompt runs the HostJsScope method of that name and number of arguments and answers
 * {code, result}. JsCallback later runs HostApp.callback(id, status, args...), which calls the stored
 * function (and forgets it unless status is 1).
 */
public final class JsBridge {

    /**
     * The script that defines HostApp; null until init.
     */
    public static String bridgeScript;

    // "name/arity" -> method
    private static final HashMap<String, Method> methods = new HashMap<String, Method>();

    /**
     * Collects HostJsScope's methods and builds the bridge script.
     */
    public static void init() {
        // An insertion-ordered set, so overloads that differ only in argument count give one page
        // function; the page always sends its actual argument count and the Java side picks the
        // method by it.
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (Method method : HostJsScope.class.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            Class<?>[] params = method.getParameterTypes();
            // Only public static methods whose first parameter is a WebView qualify; handlePrompt
            // fills that parameter, not the page.
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
                    && params.length > 0 && params[0] == WebView.class) {
                // The key counts page arguments only, so a method f(WebView, String, int) is
                // stored as "f/2".
                methods.put(method.getName() + "/" + (params.length - 1), method);
                names.add(method.getName());
            }
        }

        StringBuilder script = new StringBuilder();
        // In the script nextId is incremented before use, so the first function id is 1; an
        // undefined argument goes as null while types keeps "undefined", so both arrays stay
        // index-aligned with the Java parameters.
        script.append("(function(){var queue={},nextId=0;")
                .append("function call(name){return function(){var args=[],types=[];")
                .append("for(var i=0;i<arguments.length;i++){var a=arguments[i],t=typeof a;")
                .append("if(t=='function'){nextId++;queue[nextId]=a;a=nextId;}")
                .append("types.push(t);args.push(a===undefined?null:a);}")
                .append("var r=JSON.parse(prompt(JSON.stringify({method:name,types:types,args:args})));")
                .append("if(r.code!=200){throw new Error(r.result);}return r.result;};}")
                .append("var app={callback:function(id,status){var f=queue[id];if(!f){return;}")
                .append("if(status!=1){delete queue[id];}f.apply(null,Array.prototype.slice.call(arguments,2));}};");
        for (String name : names) {
            script.append("app.").append(name).append("=call('").append(name).append("');");
        }
        script.append("window.HostApp=app;})();");
        bridgeScript = script.toString();
    }

    /**
     * Runs the call described by message and answers {code:200, result} or {code:500, result:
     * error text}.
     */
    public static String handlePrompt(WebView view, String message) {
        JSONObject answer = new JSONObject();
        try {
            try {
                JSONObject call = new JSONObject(message);
                String name = call.getString("method");
                JSONArray args = call.getJSONArray("args");
                JSONArray types = call.getJSONArray("types");
                // A page call with two arguments finds only a method with three parameters, the
                // WebView plus two.
                Method method = methods.get(name + "/" + args.length());
                if (method == null) {
                    throw new Exception("method " + name + " with " + args.length() + " arguments not found");
                }

                Class<?>[] params = method.getParameterTypes();
                Object[] values = new Object[params.length];
                values[0] = view;
                // Page argument i fills parameter i + 1; types comes from the same script loop, so
                // it has one entry per argument.
                for (int i = 0; i < args.length(); i++) {
                    values[i + 1] = convert(view, params[i + 1], args, types.getString(i), i);
                }

                Object result = method.invoke(null, values);
                answer.put("code", 200);
                // JSONObject.NULL keeps the result key present, since put with a plain null would
                // remove it and the page would read undefined.
                answer.put("result", result == null ? JSONObject.NULL : result);
            } catch (InvocationTargetException e) {
                // The invoked method's own exception is rethrown so that its message, not the
                // reflection wrapper's, reaches the page; a thrown Error stays wrapped and goes on
                // as the InvocationTargetException.
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        } catch (Exception e) {
            ErrorLog.logError("js call failed: " + message + "\n" + e);
            try {
                answer.put("code", 500);
                // String.valueOf turns a missing message into the text "null", which the script
                // then throws as an Error.
                answer.put("result", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // put of a string value does not fail
            }
        }
        return answer.toString();
    }

    private static Object convert(WebView view, Class<?> type, JSONArray args, String jsType, int i) throws Exception {
        // This is checked before the null test: a page function arrives as its numeric queue id,
        // and a callback parameter given any other value gets null.
        if (type == JsCallback.class) {
            return "function".equals(jsType) ? new JsCallback(view, args.getInt(i)) : null;
        } else if (args.isNull(i)) {
            return null;
        } else if (type == String.class) {
            return args.getString(i);
        } else if (type == int.class) {
            return args.getInt(i);
        } else if (type == long.class) {
            return args.getLong(i);
        } else if (type == boolean.class) {
            return args.getBoolean(i);
        } else if (type == JSONObject.class) {
            return args.getJSONObject(i);
        }
        throw new Exception("unsupported argument type " + type.getName());
    }
}
