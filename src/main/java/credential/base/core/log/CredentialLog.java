package credential.base.core.log;

import android.util.Log;

public final class CredentialLog {
    private CredentialLog() {
    }

    /**
     * Writes an error to Android's log, with {0}, {1}... in the message replaced by the args.
     */
    public static void error(String tag, String message, Object... args) {
        for (int i = 0; i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        Log.e(tag, message);
    }
}
