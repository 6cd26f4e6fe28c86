/*
 * Runs every remote call through one path. A subclass fixes the operation, response class and item
 * class in its constructor and collects string fields through put. send or start queues the work
 * on TaskRunner, where request calls prepare, copies and signs the fields, POSTs them, and maps
 * the JSON reply into a fresh response object. fill and convert do that mapping by reflection:
 * they match public field names to JSON keys and recurse into arrays, lists, maps and nested
 * pojos. The fields map persists across sends, so one instance can be sent again with the same
 * values.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.io.remote.PageUrls;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.ListResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.util.FileUtil;
import cn.velnebex.aider.ttpao.util.TaskRunner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wire format of every request. The fields are POSTed as a form to the API base URL plus the
 * operation path, on a worker thread; uid and sid of the logged-in user are added where the
 * request has none. The reply is JSON {"status":0,"msg":"...","data":...}: a non-zero status
 * reaches onFailure as an ApiException(status, msg), a network or parse error as the exception
 * itself. Otherwise data's fields fill the public fields of the same name of the response class
 * (a data array fills ListResponse.list) and onSuccess gets it. Callbacks run on the worker.
 */
public abstract class BaseRequest {
    /**
     * The path appended to the API base URL, e.g. "user/login".
     */
    private final String operation;
    private final Class<? extends BaseResponse> responseClass;
    /**
     * Must be non-null when responseClass is a ListResponse and the data array has items, because
     * convert takes each element's class from it.
     */
    private final Class<?> itemClass;
    /**
     * Form values kept as strings, keyed by field name. It is a HashMap, so the order of fields in
     * the encoded form is not fixed.
     */
    private final HashMap<String, String> fields = new HashMap<String, String>();

    /**
     * @param itemClass the element class of ListResponse replies, otherwise null
     */
    BaseRequest(String operation, Class<? extends BaseResponse> responseClass, Class<?> itemClass) {
        this.operation = operation;
        this.responseClass = responseClass;
        this.itemClass = itemClass;
    }

    /**
     * Sets one form field; null removes it.
     */
    final void put(String name, Object value) {
        if (value == null) {
            fields.remove(name);
        } else {
            // String.valueOf turns numbers into their decimal text, e.g. a long 42 becomes "42".
            fields.put(name, String.valueOf(value));
        }
    }

    /**
     * Sends the fields as a urlencoded form body. The callback gets exactly one of onFailure or
     * onSuccess.
     */
    public void send(ResponseCallback<?> callback) {
        start(null, null, callback);
    }

    /**
     * Runs on the worker before the fields are read, for requests that build fields late.
     */
    void prepare() throws Exception {
    }

    /**
     * With a body, the body is POSTed as contentType and the fields go into the query string.
     */
    final void start(final InputStream body, final String contentType, final ResponseCallback<?> callback) {
        // Everything runs off the caller's thread. request throws instead of returning errors, so
        // this one catch routes HTTP, JSON, reflection and ApiException failures to onFailure.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                try {
                    response = request(body, contentType);
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                }
                // onSuccess is called outside the try, so an exception it throws does not reach
                // onFailure.
                callback.onSuccess(response);
            }
        });
    }

    private BaseResponse request(InputStream body, String contentType) throws Exception {
        // prepare runs first, so any fields it puts are included in the copy below.
        prepare();
        // The form is a copy, so the added uid and sid never land in fields. A later send signs
        // again with whoever is logged in at that time.
        HashMap<String, String> form = new HashMap<String, String>(fields);
        UserInfo user = MainApp.getInstance().getCurrentUser();
        if (user != null) {
            // A uid set by the request wins: ApiRequest's setUid(7) is sent as 7 even when another
            // user is logged in. Putting null removes the field, which lets the current user's uid
            // back in.
            if (!form.containsKey("uid")) {
                form.put("uid", String.valueOf(user.uid));
            }
            // With no logged-in user, or a null sid, nothing is added and the request goes out
            // unsigned.
            if (!form.containsKey("sid") && user.sid != null) {
                form.put("sid", user.sid);
            }
        }

        String url = PageUrls.getApiBase(MainApp.getInstance()) + operation;
        String query = encodeForm(form);
        byte[] data;
        // In form mode the encoded fields are the whole body. In body mode they move to the query
        // string and the stream becomes the body.
        if (body == null) {
            data = query.getBytes("UTF-8");
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        } else {
            url = url + "?" + query;
            // The whole body is buffered so that its length is known for fixed-length streaming.
            data = FileUtil.readAll(body);
        }

        String text;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends a Content-Length of data.length and streams the bytes
            // without buffering them again.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            // Closing the output stream ends the request body before getResponseCode waits for the
            // answer.
            out.close();
            int code = conn.getResponseCode();
            // Only 200 counts as success. Any other code, even 201 or 204, fails with an
            // IOException that names the code and the operation.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered http " + code + " for " + operation);
            }
            text = new String(FileUtil.readAll(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }

        JSONObject reply = new JSONObject(text);
        // getInt throws when status is missing or not numeric, and that also ends in onFailure.
        int status = reply.getInt("status");
        if (status != 0) {
            // optString gives an empty message when msg is absent.
            throw new ApiException(status, reply.optString("msg"));
        }
        // opt gives null when data is absent. In that case a plain response keeps its default
        // values and a list response gets an empty list.
        Object value = reply.opt("data");
        // responseClass needs a no-argument constructor that reflection can reach.
        BaseResponse response = responseClass.getDeclaredConstructor().newInstance();
        if (response instanceof ListResponse) {
            List<Object> list = new ArrayList<Object>();
            // A data value that is not an array leaves the list empty instead of failing.
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    list.add(convert(array.get(i), itemClass));
                }
            }
            @SuppressWarnings("unchecked")
            ListResponse<Object> listResponse = (ListResponse<Object>) response;
            listResponse.list = list;
        } else if (value instanceof JSONObject) {
            fill(response, (JSONObject) value);
        }
        return response;
    }

    /**
     * Builds name=value pairs joined by '&', URL-encoding each side as UTF-8. For example, {a: "x
     * y", b: "1&2"} yields a=x+y&b=1%262, in HashMap order. An empty map gives an empty string.
     */
    private static String encodeForm(Map<String, String> form) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Sets each public instance field of target that json has a non-null value for.
     */
    private static void fill(Object target, JSONObject json) throws Exception {
        // getFields includes public fields inherited from superclasses, so those are filled as
        // well.
        for (Field field : target.getClass().getFields()) {
            int mod = field.getModifiers();
            String name = field.getName();
            // isNull is true both for an absent key and for JSON null, so either leaves the field
            // at its default. Static and final fields are skipped because they cannot be set here.
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || json.isNull(name)) {
                continue;
            }
            // The generic type is passed so that List<T> and Map<String, T> fields know their
            // element type.
            field.set(target, convert(json.get(name), field.getGenericType()));
        }
    }

    /**
     * Converts a JSON value to type: ints, longs, Strings, arrays, lists, string-keyed maps, or a
     * pojo filled by fill.
     */
    private static Object convert(Object value, Type type) throws Exception {
        // A parameterized type such as List<VideoItem> is reduced to its raw class for the checks
        // below. The full type is kept to find the element type.
        Class<?> cls = (Class<?>) (type instanceof ParameterizedType
                ? ((ParameterizedType) type).getRawType() : type);
        if (cls == int.class || cls == Integer.class) {
            // Going through BigDecimal lets both numbers and numeric strings work: 12, "12" and
            // 12.9 all give 12. intValue drops the fraction and, beyond int range, keeps only the
            // low 32 bits.
            return new BigDecimal(value.toString()).intValue();
        }
        if (cls == long.class || cls == Long.class) {
            // Longs are handled the same way, e.g. "1500000000000" gives 1500000000000L.
            return new BigDecimal(value.toString()).longValue();
        }
        if (cls == String.class) {
            // Any JSON value becomes its text, so the number 5 becomes "5".
            return value.toString();
        }
        if (cls.isArray()) {
            // The cast throws ClassCastException when the value is not a JSON array. Each element
            // is converted to the component type, and Array.set unboxes it for primitive arrays
            // such as int[].
            JSONArray array = (JSONArray) value;
            Object result = Array.newInstance(cls.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, convert(array.get(i), cls.getComponentType()));
            }
            return result;
        }
        if (List.class.isAssignableFrom(cls)) {
            // Requires a parameterized List type; its first type argument is the element type.
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i), itemType));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(cls)) {
            // The second type argument is the value type. Keys stay strings and keep the JSON
            // object's iteration order in a LinkedHashMap.
            Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(object.get(key), valueType));
            }
            return map;
        }
        // Any other class is treated as a pojo. It needs a no-argument constructor, and the value
        // must be a JSON object, which fill fills recursively.
        Object pojo = cls.getDeclaredConstructor().newInstance();
        fill(pojo, (JSONObject) value);
        return pojo;
    }
}
