package apistub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in operations of the settings area: feedback is checked and kept in memory, in the order
 * it arrives (the upgrade answer and the files it names are served by ApiStub).
 */
public final class SettingsOps {
    private static final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();

    static void register(Map<String, ApiStub.Operation> operations) {
        operations.put("feedback/submit", SettingsOps::submitFeedback);
    }

    /** Every feedback so far, oldest first: its form fields (suggest, email, uid, imei, model). */
    public static synchronized List<Map<String, String>> feedback() {
        return new ArrayList<Map<String, String>>(feedback);
    }

    private static synchronized Object submitFeedback(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        String suggest = form.get("suggest");
        if (suggest == null || suggest.trim().length() < 5) {
            throw new ApiStub.ApiError(4000101, "Please write at least 5 characters");
        }
        String email = form.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiStub.ApiError(4000102, "Please give a valid email address");
        }
        feedback.add(new TreeMap<String, String>(form));
        return null;
    }
}
