package de.blinkt.openvpn.model;

import java.util.List;

/**
 * One slider notification with the package, version, country and activation mode it is meant for.
 */
public class NotificationItem {
    private String packageName;
    /**
     * A single character read next to versionCodes; Gson takes it from a one-character JSON
     * string.
     */
    private char versionCodeOperator;
    private String versionCodes;
    private List<String> countryCodes;
    private String activationMode;
    private Content content;

    public String getPackageName() {
        return packageName;
    }

    public char getVersionCodeOperator() {
        return versionCodeOperator;
    }

    public String getVersionCodes() {
        return versionCodes;
    }

    public List<String> getCountryCodes() {
        return countryCodes;
    }

    public String getActivationMode() {
        return activationMode;
    }

    public Content getContent() {
        return content;
    }

    /**
     * The object under "content": its type, title, message and an optional nested action.
     */
    public static class Content {
        private String type;
        private String title;
        private String message;
        private Action action;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public Action getAction() {
            return action;
        }
    }

    /**
     * The object under content's "action". Gson matches keys to field names, so the JSON key must
     * be "actionURL".
     */
    public static class Action {
        private String type;
        private String actionURL;

        public String getType() {
            return type;
        }

        public String getActionURL() {
            return actionURL;
        }
    }
}
