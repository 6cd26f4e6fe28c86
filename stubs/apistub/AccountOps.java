package apistub;

import java.util.Map;

/**
 * The stand-in's account operations beyond register, log in and log out (see ApiStub): password
 * recovery, password change and the profile. The accounts live in StubStore.
 */
final class AccountOps {

    static void register(Map<String, ApiStub.Operation> operations) {
        operations.put("user/findPin", (form, body) -> {
            ApiStub.store().findPin(form.get("accountName"));
            return null;
        });
        operations.put("user/resetPassword", (form, body) -> {
            ApiStub.store().resetPassword(form);
            return null;
        });
        operations.put("user/updateProfile", (form, body) -> ApiStub.store().updateProfile(form));
    }
}
